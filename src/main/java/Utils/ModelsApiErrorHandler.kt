/*
 * Handles a failed models API response by passing it to onFailure first, whatever its status. Only
 * a 403 goes further: on the UI thread, cloud users who have not opted out see the unauthorized
 * dialog. Everyone else logs in again with the stored credentials and then repeats getModelsAPI
 * with the same arguments and callbacks. As a result, onFailure can run once for each attempt.
 */
package Utils

import Utils.UtilsClass.Companion.showUnauthorizedDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.Response
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

internal class ModelsApiErrorHandler(
    private val utilsClass:UtilsClass,
    private val onFailure: (response: Response) -> Unit,
    private val activity: FragmentActivity,
    private val isAuthorizationDialogIgnored: Boolean,
    private val globalUser: GlobalVariableClass,
    private val baseUrl: String,
    private val fileName: String,
    private val dataBodyString: String,
    private val onSuccess: (data: Any) -> Unit): (Response) -> Unit {

    override fun invoke(it: Response) {
        onFailure(it)

        // On 403: cloud users get the unauthorized dialog, others log in again and retry the request
        if (it.statusCode == 403) {
            activity.runOnUiThread {

                // For a 403, the dialog appears only when both conditions hold. A non-cloud user,
                // or a caller that ignores the dialog, always goes to re-login.
                if (globalUser.isCloud && !isAuthorizationDialogIgnored) {
                    showUnauthorizedDialog(activity)
                } else {



                    // The cast requires an AppCompatActivity, otherwise it throws
                    // ClassCastException. Login reads URL and credentials from globalUser, while
                    // the retry uses this handler's baseUrl.
                    UtilsClass().doLogin(
                        activity as AppCompatActivity,
                        "CommonFunctions - errorHandler",
                        globalUser.baseUrl,
                        globalUser.userName,
                        globalUser.userPassword,
                        {
                            utilsClass.getModelsAPI(
                                activity,
                                globalUser,
                                baseUrl,
                                fileName,
                                dataBodyString,
                                isAuthorizationDialogIgnored,
                                onSuccess,
                                onFailure
                            )
                        }
                    )

                }
            }

        }

    }

}
