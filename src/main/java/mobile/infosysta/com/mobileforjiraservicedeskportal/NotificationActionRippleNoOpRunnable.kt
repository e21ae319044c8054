/*
 * A singleton object, so every reference is the same stateless instance.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * Its run() is empty, so executing it has no effect.
 */
object NotificationActionRippleNoOpRunnable: Runnable {

    override fun run() {

    }
}
