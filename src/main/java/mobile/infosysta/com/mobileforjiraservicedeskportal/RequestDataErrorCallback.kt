/*
 * A callback object shared by every use; calling it has no effect.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * restartAPI of [RequestDataRunnable], used as a value: after a 403 the error handler logs the
 * user in again and then runs this. The request types are not reloaded here; the next pull to
 * refresh asks again with the renewed session.
 */
internal object RequestDataErrorCallback : () -> Unit {
    /**
     * Returns Unit at once, so a re-login ends with no further call.
     */
    override fun invoke() = Unit
}
