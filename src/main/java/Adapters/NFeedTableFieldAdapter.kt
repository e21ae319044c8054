/*
 * Lists the table options of an NFeed field in a RecyclerView, each row a checkbox or a radio
 * button beside the option's own prebuilt view. The field type picks one row kind for the whole
 * adapter, and binding marks a row checked when selectedItems holds an entry with the same id.
 * Errors raised while binding are caught and written to the log file instead of propagating.
 */
package Adapters

import Models.NFeedTableAutoCompleteModel

import Utils.LogFileClass
import Utils.NFeedFieldTypeEnum

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

class NFeedTableFieldAdapter(
    items: ArrayList<NFeedTableAutoCompleteModel>?,
    context: FragmentActivity?,
    selectedItems: ArrayList<NFeedTableAutoCompleteModel> = arrayListOf(),
    nFeedFieldType: NFeedFieldTypeEnum?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: ArrayList<NFeedTableAutoCompleteModel>? = items
    private var context = context
    /**
     * This adapter only reads this list, so a row's checked state changes only when that row is
     * bound again.
     */
    private val selectedItems = selectedItems
    private var nFeedFieldType = nFeedFieldType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder

        // The layout depends only on the type given at construction, never on viewType, so all
        // rows of one adapter share one holder kind; TableMultiSelect gives checkbox rows, and any
        // other value, null included, gives radio rows.
        when (nFeedFieldType) {
            NFeedFieldTypeEnum.TableMultiSelect -> {
                val view: View =
                    LayoutInflater.from(context)
                        .inflate(R.layout.n_feed_multi_table_adapter, parent, false)
                holder = NFeedTableMultiSelectFieldHolder(view)
            }

            else -> {
                val view: View =
                    LayoutInflater.from(context)
                        .inflate(R.layout.n_feed_single_table_adapter, parent, false)
                holder = NFeedTableSingleSelectFieldHolder(view)
            }
        }

        return holder
    }

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            if (holder is NFeedTableMultiSelectFieldHolder) {
                // A row counts as selected when any entry in selectedItems has the same id.
                // Matching is by id, not by object identity. A reused row starts unchecked.
                holder.checkBox.isChecked = false
                // The loop does not stop at the first match, so duplicate ids simply set the box
                // to checked again.
                if (selectedItems.isNotEmpty()) {
                    for (item in selectedItems) {
                        if (item.id == this.items!![position].id) {
                            holder.checkBox.isChecked = true
                        }
                    }
                }
                // The row shows the item's own prebuilt view, placed inside the holder's
                // container in place of the one it held, and taken from any other holder first.
                holder.itemLayout.removeAllViews()
                (this.items!![position].itemView.parent as? ViewGroup)?.removeView(this.items!![position].itemView)
                holder.itemLayout.addView(this.items!![position].itemView)
            } else if (holder is NFeedTableSingleSelectFieldHolder) {
                // Same id rule as the checkbox branch above, applied to the radio button.
                holder.radio.isChecked = false
                if (selectedItems.isNotEmpty()) {
                    for (item in selectedItems) {
                        if (item.id == this.items!![position].id) {
                            holder.radio.isChecked = true
                        }
                    }
                }
                holder.itemLayout.removeAllViews()
                (this.items!![position].itemView.parent as? ViewGroup)?.removeView(this.items!![position].itemView)
                holder.itemLayout.addView(this.items!![position].itemView)
            }
        } catch (e: Exception) {
            val lfc = LogFileClass(context)
            lfc.error("======> Nfeed adapter onBindViewHolder Exception")
            lfc.exception(e)
            lfc.error("======> Nfeed adapter onBindViewHolder Exception")
        }
    }


}
