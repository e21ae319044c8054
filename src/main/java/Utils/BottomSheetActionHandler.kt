/*
 * Dispatches a chosen bottom-sheet action label to the matching callback or UtilsClass helper. An
 * instance is used as a (String) -> Unit; invoke checks the label against the literal
 * "doTransition", then against three localized strings read from the activity's resources. Any
 * other label is treated as a notification toggle driven by notifyId. For that toggle, the
 * start-indicator callback goes to the UI thread first, and a successful notify call then reloads
 * the available actions. An unknown notifyId only hides the indicator again.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

internal class BottomSheetActionHandler(private val doTransition: () -> Unit,
                               private val context: FragmentActivity,
                               private val shareWith: () -> Unit,
                               private val globalUser: GlobalVariableClass?,
                               private val portalId: String?,
                               private val issueId: String,
                               private val startNotifyAction: () -> Unit,
                               private val notifyId: String?,
                               private val issueType: String?,
                               private val getAvailableActionsSuccess: (Any) -> Unit,
                               private val getAvailableActionsFail: (Response) -> Unit,
                               private val onNotifyFail: (Response) -> Unit,
                               private val hideIndicator: () -> Unit) : (String) -> Unit
{
    override fun invoke(it: String)
    {
        when
        {
            it == "doTransition"                                    -> doTransition()
            it == context.getString(R.string.shareWith)             -> shareWith()
            // globalUser and portalId must be non-null on this path, or the !! throws
            // NullPointerException.
            it == context.getString(R.string.shareTicketLink)       -> UtilsClass().shareTicketLink(context,
                                                                                                    globalUser!!,

                                                                                                    portalId!!, issueId)
            it == context.getString(R.string.copyRequestKeyToClipboard) -> UtilsClass()
                .copyKeyToClipBord(context, issueId)
            else                                                    ->
            {
                // runOnUiThread runs the callback at once when already on the main thread and
                // queues it otherwise, so the indicator can start from any thread.
                context.runOnUiThread { startNotifyAction() }
                // The result here depends only on notifyId: the unsubscribe id passes false to
                // notifyAction, the subscribe id passes true, and any other value, null included,
                // just hides the indicator.
                when (notifyId)
                {
                    "com.atlassian.servicedesk:cr-unsubscribe-notification" -> UtilsClass()
                        .notifyAction(false, context, globalUser!!,
                                      issueType!!, {
                                          // Runs only after the notify call succeeds; the
                                          // refreshed action list is forwarded to
                                          // getAvailableActionsSuccess or getAvailableActionsFail,
                                          // while a notify failure goes to onNotifyFail instead.
                                          UtilsClass().getAvailableActions(context, globalUser, portalId!!, issueId, { x -> getAvailableActionsSuccess(x) }, { x -> getAvailableActionsFail(x) })
                                      }, { x -> onNotifyFail(x) })

                    "com.atlassian.servicedesk:cr-subscribe-notification"   -> UtilsClass()
                        .notifyAction(true, context, globalUser!!,
                                      issueType!!, {
                                          UtilsClass().getAvailableActions(context, globalUser, portalId!!, issueId,
                                                                           { x -> getAvailableActionsSuccess(x) }, { x -> getAvailableActionsFail(x) })
                                      }, { x -> onNotifyFail(x) })
                    else                                                    -> hideIndicator()
                }
            }
        }
    }
}
