/*
 * On click, opens value in the fragment's web view, titled with the tv_nFeedStringTitle text;
 * throws NullPointerException if that TextView or its text is absent.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import android.widget.TextView

class OpenCloudStringClickListener(private val owner: CloudStringFieldsRunnable,
                                   private val value: String): View.OnClickListener {
    override fun onClick(view: View?) {
        owner.fragment.openWebView(value, owner.stringView.element.findViewById<TextView>(R.id.tv_nFeedStringTitle)?.text?.toString()!!)
    }
}
