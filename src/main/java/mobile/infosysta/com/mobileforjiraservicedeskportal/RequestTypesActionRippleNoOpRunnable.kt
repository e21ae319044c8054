/*
 * A private top-level object, so only code in this file can reach it.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * run has an empty body, so running or posting this changes nothing.
 */
private object RequestTypesActionRippleNoOpRunnable : Runnable {
    override fun run() {
    }
}
