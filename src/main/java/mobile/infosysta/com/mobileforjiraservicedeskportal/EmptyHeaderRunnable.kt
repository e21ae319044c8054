/*
 * A Runnable whose run does nothing, for callers that require one.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal object EmptyHeaderRunnable : Runnable {
    override fun run() {
    }
}
