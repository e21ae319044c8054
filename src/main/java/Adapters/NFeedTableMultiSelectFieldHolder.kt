package Adapters

import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * A check box row of NFeedTableFieldAdapter (layout n_feed_multi_table_adapter); the adapter puts
 * the item's own column view into itemLayout.
 */
class NFeedTableMultiSelectFieldHolder(view: View) : RecyclerView.ViewHolder(view) {
    val checkBox: CheckBox = view.findViewById(R.id.checkBox)
    val itemLayout: LinearLayout = view.findViewById(R.id.ll_nFeedItemContainer)
}
