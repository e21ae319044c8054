/*
 * Runnable that clears the given GlobalVariableClass user state when run.
 */
package Utils

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

internal class LogoutRunnable(private val globalUser: GlobalVariableClass) : Runnable
{
    override fun run()
    {
        globalUser.clearGlobalUser()
    }
}
