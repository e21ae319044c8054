package Adapters

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * A check box row of NFeedAutoCompleteFieldAdapter (layout n_feed_multi_auto_complete_adapter).
 * The name view carries the id tv_commentText, which the adapter's image getter looks up again.
 */
class NFeedAutoCompleteMultiSelectFieldHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainView: View = view.findViewById(R.id.cl_nFeedItemMainView)
    val itemName: TextView = view.findViewById(R.id.tv_commentText)
    val checkBox: CheckBox = view.findViewById(R.id.checkBox)
}
