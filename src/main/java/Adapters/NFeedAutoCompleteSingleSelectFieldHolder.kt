package Adapters

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * A radio row of NFeedAutoCompleteFieldAdapter (layout n_feed_single_auto_complete_adapter).
 * The name view carries the id tv_commentText, which the adapter's image getter looks up again.
 */
class NFeedAutoCompleteSingleSelectFieldHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainViewRadio: View = view.findViewById(R.id.cl_nFeedItemMainView)
    val itemNameRadio: TextView = view.findViewById(R.id.tv_commentText)
    val radio: RadioButton = view.findViewById(R.id.rb_nFeedItem)
}
