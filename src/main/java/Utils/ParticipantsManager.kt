/*
 * Fills the share-with-participants dialog and sends the selection. Search results become rows in
 * ShareParticipantsDialogAdapter, which tracks the checked entries, and the submit button turns
 * those entries into a PUT body. onProgress and onFinish bracket the request, and a failure also
 * shows an alert with the server's error text.
 */
package Utils

import Adapters.ShareParticipantsDialogAdapter
import Models.ParticipantsModel
import Models.ShareWithParticipantsModel
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Picasso
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import org.json.JSONArray
import org.json.JSONObject

class ParticipantsManager {
    /**
     * Lists the users found by the participant search in the share dialog (from
     * [UtilsClass.searchRequestParticipants]) and wires its submit button, which shares the request
     * with everyone checked. Runs on the UI thread. Users are identified by user name on a server
     * site and by account id on cloud; Int entries of the checked list are organisation ids.
     */
    fun displayDialogData(
        participants: ArrayList<Any>,
        shareWithParticipantsArray: ArrayList<Any>?,
        picasso: Picasso?,
        rvParticipants: RecyclerView,
        dialog: MaterialDialog,
        onProgress: () -> Unit,
        requestId: String,
        context: AppCompatActivity,
        onFinish: () -> Unit
    ) {
        // The cast throws unless the Application is GlobalVariableClass. Its isCloud flag picks
        // the row keys, the body key and the endpoint below.
        val globalUser = context.application as GlobalVariableClass
        // Entries that are not ParticipantsModel are dropped.
        val items = ArrayList(participants.filterIsInstance<ParticipantsModel>().map {
            ShareWithParticipantsModel(if (globalUser.isCloud) it.accountId else it.id, it.displayName, it.avatarUrl)
        })
        val adapter = ShareParticipantsDialogAdapter(items, globalUser, context, shareWithParticipantsArray, picasso)
        // Scheduled before the adapter is set, so the animation plays for the first rows.
        rvParticipants.scheduleLayoutAnimation()
        rvParticipants.layoutManager = LinearLayoutManager(context)
        rvParticipants.adapter = adapter

        dialog.positiveButton(text = context.getString(R.string.submit)) { materialDialog ->
            val checked = adapter.getCheckedItemsArray()
            // Nothing is sent and the dialog stays open.
            if (checked.isNullOrEmpty()) {
                Toast.makeText(context, context.getString(R.string.noItemsSelected), Toast.LENGTH_SHORT).show()
                return@positiveButton
            }
            onProgress()
            materialDialog.dismiss()
            // Every entry that is not an Int goes to the user list, and Ints go to
            // organisationIds. Example on a server site: checked ["user1", 12] gives
            // {"usernames":["user1"],"organisationIds":[12]}.
            val body = JSONObject()
                .put(if (globalUser.isCloud) "accountIds" else "usernames", JSONArray(checked.filter { it !is Int }))
                .put("organisationIds", JSONArray(checked.filterIsInstance<Int>()))
            val url = "${globalUser.baseUrl}/rest/servicedesk/1/customer/participants/$requestId/" + if (globalUser.isCloud) "add" else "share"
            // Kovenant runs success and fail callbacks on its own dispatcher, hence runOnUiThread
            // in both. userAuthentication is sent as one header pair next to the JSON content
            // type.
            UtilsClass(context).doPromise(context, mapOf(globalUser.userAuthentication, "Content-Type" to "application/json"), "ParticipantsManager", url, "PUT", dataBodyString = body.toString())
                .success { context.runOnUiThread { onFinish() } }
                .fail { response: Response ->
                    context.runOnUiThread {
                        // onFinish also runs before the alert on failure, so the progress UI is
                        // torn down on either outcome.
                        onFinish()
                        MaterialDialog(context).show {
                            cornerRadius(10F)
                            title(R.string.alert)
                            // getErrorData may return null, in which case the generic
                            // unable-to-connect text is shown.
                            message(text = UtilsClass.getErrorData(context, response, R.string.unableToConnect) ?: context.getString(R.string.unableToConnect))
                            positiveButton(R.string.ok)
                        }
                    }
                }
        }
    }
}
