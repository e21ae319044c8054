/*
 * Turns a participant-search JSON array into ShareWithParticipantsModel entries and refreshes the
 * dialog's list. Parsing happens before switching to the UI thread. Once there, the handler hides
 * the indicator and appends the user's previously shared participants. It then drops every entry
 * whose id, name and avatar all match an entry in shareWithParticipantsArray, and inserts that
 * array at the front before notifying the adapter. Any exception is written both to writeLogs and
 * to the log file, and the indicator is hidden.
 */
package Utils

import Models.ShareWithParticipantsModel
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import org.json.JSONArray

/**
 * JSON array response handler for [UtilsClass.searchRequestParticipants].
 */
internal class SearchParticipantsSuccessHandler(
    val utilsClass: UtilsClass,
    val participants: ArrayList<ShareWithParticipantsModel>,
    val globalUser: GlobalVariableClass,
    val shareWithParticipantsArray: ArrayList<ShareWithParticipantsModel>,
    val picasso: Picasso,
    val recyclerView: RecyclerView,
    val dialog: MaterialDialog,
    val onProgress: () -> Unit,
    val requestId: String,
    val onFinish: () -> Unit,
    val indicator: AVLoadingIndicatorView
) : (Any) -> Unit {
    override fun invoke(it: Any) {
        try {
            // The cast throws ClassCastException if the response is not a JSONArray, which the
            // catch below handles like any parse failure. Items are appended to participants
            // without clearing it first.
            for (i in 0 until (it as JSONArray).length()) {
                val result = it.getJSONObject(i)
                participants.add(
                    ShareWithParticipantsModel(
                        utilsClass.getID(result),
                        result.optString("displayName", ""),
                        result.optString("avatar", "")
                    )
                )
            }

            utilsClass.context!!.runOnUiThread {
                if (indicator != null) indicator.visibility = View.GONE

                //Merging Participants list with already selected groups from User Object
                if (globalUser.sharedParticipants != null) {
                    participants.addAll(globalUser.sharedParticipants!!)
                }

                //Checking if any of the group exists in Current Updated Participants List then remove
                participants.toList().forEach { participant ->
                    shareWithParticipantsArray.firstOrNull { p ->
                        p.participantsId == participant.participantsId && p.participantsName == participant.participantsName && p.participantsAvatar == participant.participantsAvatar
                    }?.let {
                        // Looping over the toList() copy lets remove change participants mid-loop
                        // without a ConcurrentModificationException.
                        participants.remove(participant)
                    }
                }

                //if users are already selected, then adding group at the top of the dialog when users are searched and initialized
                participants.addAll(0, shareWithParticipantsArray)
                // Example: 3 search results plus 1 shared participant, where 1 of those 4 matches
                // one of the 2 selected entries, gives 3 remaining rows after the 2 selected ones,
                // so 5 rows in all.
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
        catch (e: Exception) {
            UtilsClass.writeLogs(utilsClass.context, "", "searchRequestParticipants", null, false, null, e)

            // The exception also goes to the local log file, framed by two identical marker lines.
            LogFileClass(utilsClass.context).apply {
                error("======> searchRequestParticipants Exception")
                exception(e)
                error("======> searchRequestParticipants Exception")
            }

            // Hiding the indicator here as well keeps the spinner from staying visible when
            // parsing fails before the success UI block is posted.
            utilsClass.context!!.runOnUiThread{
                if (indicator != null) indicator.visibility = View.GONE
            }
        }
    }
}
