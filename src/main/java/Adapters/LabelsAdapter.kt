/*
 * Shows a list of LabelModel entries in a RecyclerView, one inflated layout_adapter row per entry,
 * setting the row's label text and calling the supplied callback with that entry when its main
 * view is tapped.
 */
package Adapters

import Models.LabelModel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

class LabelsAdapter
    (context: Context?, data: ArrayList<LabelModel>?, onItemClick: (LabelModel) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var data: ArrayList<LabelModel>? = data
    private var context = context
    private var onItemClick:  (LabelModel) -> Unit = onItemClick


    override fun getItemCount(): Int {
        return data!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.layout_adapter, parent, false)
        return LabelHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LabelHolder) {
            val label = holder
            label.label.text = (this.data!!.get(position)).label
            // The entry is looked up in data when the tap happens, at the position captured during
            // binding, so a changed list yields whatever now sits there.
            label.mainView.setOnClickListener { onItemClick(data?.get(position)!!) }
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
