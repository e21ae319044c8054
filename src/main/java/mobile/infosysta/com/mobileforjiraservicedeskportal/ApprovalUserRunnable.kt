/*
 * Fills one approver row when run: it loads the approver's avatar, sets their display name, and
 * then appends the row to the approvals list inside the container view.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class ApprovalUserRunnable (private val callback: ApprovalsDataCallback,
                            private val approval: JSONObject,
                            private val approvalUser: View,
                            private val approvalContainer: View): Runnable{
    override fun run() {
        val approver: JSONObject = approval.optJSONObject("approver")!!
        // The approver's 48x48 avatar URL gets "&format=png" appended and is passed with the
        // default user icon drawable.
        UtilsClass().loadPicassoImage(callback.fragment.activity,
            approver.optJSONObject("_links")!!.optJSONObject("avatarUrls")!!.optString("48x48", "") + "&format=png", R.drawable.user_default_icon,
            "", approvalUser.findViewById(R.id.iv_approvalAvatar), callback.fragment.picasso, callback.fragment.globalUser)
        approvalUser.findViewById<TextView>(R.id.tv_approvalUserName)!!.text = approver.optString("displayName", "")
        // The row is added last, after its avatar and name are set.
        approvalContainer.findViewById<LinearLayout>(R.id.ll_approvalsContainer)!!.addView(approvalUser)
    }

}
