package Adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * The "loading more" row at the end of RequestListAdapter (layout load_more_view), the same view
 * RequestAdapter.FooterView shows.
 */
class LoaderView(view: View) : RecyclerView.ViewHolder(view) {
    val loaderMainView: View = view.findViewById(R.id.cl_loadMoreView)
}
