/*
 * Sends the remove-participant call for the chip's participant when the alert's delete button is
 * pressed, and routes the answer to the removal or failure handler.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.afollestad.materialdialogs.MaterialDialog
import org.json.JSONObject

/**
 * Delete button of the remove-participant alert opened by [ParticipantChipClickListener]: asks the
 * site to drop the participant from the request. Cloud sends PUT with the participant's
 * "accountId" as "accountId"; server sends POST with its "key" as "userKey"; a missing field sends
 * "". The chip goes once the site agrees ([ParticipantsChipRemovalAction]); a failure is shown
 * ([ParticipantsChipFailHandler]).
 */
class ParticipantsChipDialogAction internal constructor(internal val outer: ParticipantChipClickListener) : (MaterialDialog) -> Unit {

    override fun invoke(dialog: MaterialDialog) {
        val fragment = outer.fragment
        // !! throws when the fragment holds no session.
        val globalUser = fragment.globalUser!!
        // For issueId 7, cloud gives .../customer/participants/7/removeParticipant and server
        // gives .../customer/participant/removeParticipant/7, both after baseUrl.
        val url = if (globalUser.isCloud) "${globalUser.baseUrl}/rest/servicedesk/1/customer/participants/${fragment.issueId}/removeParticipant"
        else "${globalUser.baseUrl}/rest/servicedesk/1/servicedesk/customer/participant/removeParticipant/${fragment.issueId}"
        // Both the body key and the field read from the participant switch on isCloud.
        val body = JSONObject().put(if (globalUser.isCloud) "accountId" else "userKey",
                outer.participantsItem.optString(if (globalUser.isCloud) "accountId" else "key", ""))

        // The header map holds the session's auth pair plus a JSON content type. activity!! throws
        // if the fragment is detached when the button is pressed.
        UtilsClass().doPromise(fragment.activity!!, mapOf(globalUser.userAuthentication, "Content-Type" to "application/json"), "RequestFragment", url,
                if (globalUser.isCloud) "PUT" else "POST", if (globalUser.isCloud) "none" else "obj", dataBodyString = body.toString())
                .success(ParticipantsChipRemovalAction(this))
                .fail(ParticipantsChipFailHandler(this))
    }
}
