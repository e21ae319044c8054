package Adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * A request group (or section) title row of RequestListAdapter (layout request_list_header_layout).
 * The adapter shows either the title or the description, never both.
 */
class RequestGroupHolder(view: View) : RecyclerView.ViewHolder(view) {
    val requestGroupMainView: View = view.findViewById(R.id.cl_requestGroupMainView)
    val groupTitle: TextView = view.findViewById(R.id.tv_groupTitle)
    val groupDescription: TextView = view.findViewById(R.id.tv_groupDescription)
}
