/*
 * Builds the share-participants list and wires the dialog's submit button, using fields shared
 * through the success handler's state. On submit, the checked items are split into organisation
 * ids (the Int items) and participant names (every other item). One PUT request adds them to the
 * request. Success and failure both switch to the UI thread to call onFinish and cancel the
 * dialog, and a failure also shows an alert. The runnable touches views, so it must run on the UI
 * thread. The loading indicator is hidden as soon as setup ends, not when the user submits.
 */
package Utils

import Adapters.ShareParticipantsDialogAdapter
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

internal class SearchParticipantsSetupRunnable(
    private val state: SearchParticipantsSuccessHandler,
) : Runnable {

    override fun run() {
        //Add all values to participants adapter list
        val participantsAdapter = ShareParticipantsDialogAdapter(
            state.participants,
            state.globalUser,
            state.utilsClass.context,
            state.shareWithParticipantsArray as ArrayList<Any>,
            state.picasso,
        )

        // Scheduled before the adapter is attached, so the animation plays on the first layout of
        // the new items.
        state.recyclerView?.scheduleLayoutAnimation()
        state.recyclerView?.layoutManager = LinearLayoutManager(state.utilsClass.context)
        state.recyclerView?.adapter = participantsAdapter

        // The click reads the checked items from this adapter at press time, not when the button
        // is wired.
        state.dialog.positiveButton(
            click = { materialDialog ->
                val checkedItemsArray = participantsAdapter.getCheckedItemsArray()

                if (checkedItemsArray != null) {
                    // A null array does nothing. An empty one shows the "no items selected" toast
                    // and leaves the dialog open.
                    if (checkedItemsArray.size > 0) {
                        state.onProgress()
                        // The progress callback runs and the dialog closes before the request is
                        // sent, so the user cannot submit twice.
                        materialDialog.dismiss()

                        val participantsArray: ArrayList<String> = arrayListOf()
                        val organizationArray: ArrayList<Int> = arrayListOf()

                        // For example, the checked items [3, "user1"] give organizationArray [3]
                        // and participantsArray ["user1"]. The body is then
                        // {"usernames":["user1"],"organisationIds":[3]} on a server, or uses
                        // "accountIds" on cloud, sent to the ".../share" or ".../add" endpoint.
                        for (i in 0 until checkedItemsArray.size) {
                            if (checkedItemsArray[i] is Int) {
                                organizationArray.add(checkedItemsArray[i] as Int)
                            } else {
                                participantsArray.add(checkedItemsArray[i] as String)
                            }
                        }

                        //Add participants
                        state.utilsClass.doPromise(
                            activityFragment = state.utilsClass.context!!,
                            headers = mapOf(
                                state.globalUser.userAuthentication,
                                "Content-Type" to "application/json",
                            ),
                            fileName = "ShareWithParticipantsAdapter",
                            url = if (!state.globalUser.isCloud) {
                                "${state.globalUser.baseUrl}/rest/servicedesk/1/customer/participants/${state.requestId}/share"
                            } else {
                                "${state.globalUser.baseUrl}/rest/servicedesk/1/customer/participants/${state.requestId}/add"
                            },
                            method = "PUT",
                            dataBodyString = JSONObject().put(
                                if (!state.globalUser.isCloud) "usernames" else "accountIds",
                                JSONArray(participantsArray),
                            )
                                .put("organisationIds", JSONArray(organizationArray))
                                .toString(),
                        )
                            .success {
                                // The promise callbacks are not assumed to be on the main thread,
                                // so every UI change is posted back to it.
                                state.utilsClass.context!!.runOnUiThread {
                                    state.onFinish()
                                    state.dialog.cancel()
                                }
                            }
                            .fail { response ->
                                state.utilsClass.context!!.runOnUiThread {
                                    // onFinish runs on both paths, so whatever onProgress started
                                    // is always ended.
                                    state.onFinish()
                                    state.dialog.cancel()

                                    // Built from the activity context because the original dialog
                                    // is being cancelled.
                                    MaterialDialog(state.utilsClass.context as AppCompatActivity).show {
                                        cornerRadius(literalDp = 10f)
                                        title(R.string.alert)
                                        // The error text is derived from the response in the
                                        // background, so the alert first appears with only its
                                        // title and OK button. The message is filled in once
                                        // getErrorData returns, falling back to the
                                        // unableToConnect string.
                                        doAsync {
                                            val text = UtilsClass.getErrorData(
                                                context,
                                                response,
                                                R.string.unableToConnect,
                                            )
                                            uiThread { message(text = text) }
                                        }
                                        positiveButton(R.string.ok)
                                    }
                                }
                            }
                    } else {
                        // Uses the activity context, which is also forced non-null just below.
                        Toast.makeText(
                            state.utilsClass.context,
                            state.utilsClass.context!!.getString(R.string.noItemsSelected),
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                }
            },
            text = state.utilsClass.context!!.getString(R.string.submit),
        )

        // Hidden right after the list and button are set up, independent of any request.
        state.indicator.visibility = View.GONE
    }
}
