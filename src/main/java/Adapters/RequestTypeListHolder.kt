package Adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * A request type row of RequestListAdapter (layout request_list_adapter_description).
 */
class RequestTypeListHolder(view: View) : RecyclerView.ViewHolder(view) {
    val mainView: View = view.findViewById(R.id.cl_requestTypeMainView)
    val title: TextView = view.findViewById(R.id.tv_requestTypeTitle)
    val description: TextView = view.findViewById(R.id.tv_requestTypeDescription)
    val image: ImageView = view.findViewById(R.id.iv_requestTypeImage)
}
