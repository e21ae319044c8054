package Adapters

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * A radio row of NFeedTableFieldAdapter (layout n_feed_single_table_adapter); the adapter puts the
 * item's own column view into itemLayout.
 */
class NFeedTableSingleSelectFieldHolder(view: View) : RecyclerView.ViewHolder(view) {
    val radio: RadioButton = view.findViewById(R.id.rb_nFeedItem)
    val itemLayout: LinearLayout = view.findViewById(R.id.ll_nFeedItemContainer)
}
