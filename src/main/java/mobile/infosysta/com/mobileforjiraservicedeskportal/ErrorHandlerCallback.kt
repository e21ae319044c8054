/*
 * A continuation that does nothing, handed to the request list's error handling to run after a
 * re-login.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

/**
 * restartAPI of [GetRequestsErrorRunnable]: after a 403 the error handler logs the user in
 * again and then runs this. The list is not reloaded here; the next pull to refresh asks again
 * with the renewed session.
 */
internal class ErrorHandlerCallback : () -> Unit {
    override fun invoke() = Unit
}
