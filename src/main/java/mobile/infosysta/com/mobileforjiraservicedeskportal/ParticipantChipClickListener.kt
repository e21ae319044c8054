/*
 * Handles a tap on a participant chip by asking for confirmation in a dialog; the delete button
 * runs ParticipantsChipDialogAction, which receives this listener and so its fragment, participant
 * JSON and chip views.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import org.json.JSONObject

internal class ParticipantChipClickListener(
    val fragment: DetailsInformationTabFragment,
    val participantsItem: JSONObject,
    val chipMainView: View,
    val chipView: View
) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // The !! throws if the fragment is not attached to an activity when the chip is tapped.
        val context = fragment.activity!!
        val materialDialog = MaterialDialog(context).apply {
            cornerRadius(10.toFloat())
            title(R.string.alert)
            message(R.string.removeParticipantsConfirmationMessage)
            positiveButton(R.string.delete,click = onRemoveParticipant())
        }
        materialDialog.show()
    }

    // Sends the request that removes this participant from the issue; cloud and server use different endpoints
    private fun onRemoveParticipant() : MaterialDialog.() -> Unit {
        return ParticipantsChipDialogAction(this)
    }
}
