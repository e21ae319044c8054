package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.doAsync
import org.json.JSONObject
import Utils.UtilsClass

internal class ParticipantChipClickListener(
    private val fragment: DetailsInformationTabFragment,
    private val participantsItem: JSONObject,
    private val chipMainView: View,
    private val chipView: View
) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // This throws if the fragment is no longer attached to an activity.
        val context = fragment.activity!!
        val materialDialog = MaterialDialog(context).apply {
            cornerRadius(10.toFloat())
            title(R.string.alert)
            message(R.string.removeParticipantsConfirmationMessage)
            // The request is sent only when the delete button is tapped. Dismissing the dialog
            // leaves the participant in place.
            positiveButton(R.string.delete,click = onRemoveParticipant())
        }
        materialDialog.show()
    }

    // Sends the request that removes this participant from the issue; cloud and server use different endpoints
    private fun onRemoveParticipant() : MaterialDialog.() -> Unit {
        return {
            // Cloud sends PUT with the participant's "accountId" as "accountId". Server sends POST
            // with its "key" as "userKey". If the field is missing, an empty string is sent.
            UtilsClass().doPromise(fragment.activity!!, mapOf(fragment.globalUser!!.userAuthentication, "Content-Type" to "application/json"), tag = "RequestFragment",
                url = if (fragment.globalUser?.isCloud!!) "${fragment.globalUser?.baseUrl}/rest/servicedesk/1/customer/participants/${fragment.issueId}/removeParticipant" else "${fragment.globalUser?.baseUrl}/rest/servicedesk/1/servicedesk/customer/participant/removeParticipant/${fragment.issueId}",
                method = if (fragment.globalUser!!.isCloud) "PUT" else "POST",
                priority = if (fragment.globalUser!!.isCloud) "none" else "obj",
                body = JSONObject().put(if (fragment.globalUser?.isCloud!!) "accountId" else "userKey", participantsItem.optString(if (fragment.globalUser!!.isCloud) "accountId" else "key", "")).toString())
                .success(onParticipantRemoved(fragment))
                .fail { response: Response ->
                    fragment.activity!!.runOnUiThread {
                        // The fail callback is marshalled onto the UI thread, which the view
                        // lookups and dialog need. It clears the refresh spinner so it does not
                        // keep spinning after the error.
                        val swipeRefreshLayout = fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                        swipeRefreshLayout?.isRefreshing = false
                        MaterialDialog(fragment.activity!!).apply {
                            cornerRadius(10.toFloat())
                            title(R.string.alert)
                            doAsync { removeParticipantTask(this@apply, response) }
                            positiveButton(R.string.ok)
                        }.show()
                    }
                }
        }
    }
}
