/*
 * Hands a successful models response to LoginUiUpdate on the UI thread.
 */
package Utils

class LoginResponseSuccess(val request: LoginRequest): Function1<Any, Unit> {
    override fun invoke(it: Any) {
        // Only exceptions thrown while posting, or while running the update synchronously on the
        // UI thread, reach this catch.
        try {
            request.activity.runOnUiThread(LoginUiUpdate(this,it))
        } catch (e: Exception) {
            UtilsClass.writeLogs(request.activity, "", "authenticateUser", null, false,null,e)
            LogFileClass(request.activity).let { log ->
                log.error("======> authenticateUser Exception")
                log.exception(e)
                log.error("======> authenticateUser Exception")
            }
            // The error is logged first, then reported.
            request.onLoginException()
        }
    }
}
