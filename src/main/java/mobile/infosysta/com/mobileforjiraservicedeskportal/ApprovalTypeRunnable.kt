/*
 * Writes the given approval's name into the container's approval type label when run, falling back
 * to empty text.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView
import org.json.JSONObject

class ApprovalTypeRunnable (private val approvalContainer: View,
                            private val lastApproval: JSONObject) : Runnable{
    override fun run() {
        approvalContainer.findViewById<TextView>(R.id.tv_approvalType)!!.text = lastApproval.optString("name", "")
    }
}
