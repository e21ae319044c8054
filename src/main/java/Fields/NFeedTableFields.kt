/*
 * Shows a full-screen list of table rows for a feed field, one row per id, and highlights the rows
 * whose ids were passed in as already selected. The caller supplies the ids, the selected ids and
 * a JSON object with column names and per-row values through newInstance. Once the view exists,
 * the header is wired first. The rows are then built as inflated views and handed, together with
 * the selected subset, to NFeedTableFieldAdapter for display.
 */
package Fields

import Adapters.NFeedTableFieldAdapter

import Models.NFeedTableAutoCompleteModel

import Utils.NFeedFieldTypeEnum
import Utils.UtilsClass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

import kotlinx.android.synthetic.main.column_container_layout.view.*
import kotlinx.android.synthetic.main.fragment_n_feed_table_fields.*
import kotlinx.android.synthetic.main.fragment_n_feed_table_fields.view.*

import org.jetbrains.anko.include
import org.json.JSONObject

class NFeedTableFields: Fragment() {

    private var title = ""
    private var nFeedFieldType: NFeedFieldTypeEnum? = null
    private var valuesObject:JSONObject? = null
    /**
     * Each position in idValues lines up with the same position in the options array of
     * valuesObject.
     */
    private var idValues:ArrayList<String> = arrayListOf()
    private var selectedIds:ArrayList<String> = arrayListOf()
    private var nFeedItems:ArrayList<NFeedTableAutoCompleteModel>? = arrayListOf()
    private var nFeedTableItemsAdapter:NFeedTableFieldAdapter? = null
    private var layout: LinearLayoutManager? = null
    private val selectedItems = arrayListOf<NFeedTableAutoCompleteModel>()
    private var nFeedField:Any? = null

    companion object {
        /**
         * Fills the fields straight on the new instance, so they must be set before the fragment's
         * view is created.
         */
        fun newInstance(screenTitle: String, fieldType: NFeedFieldTypeEnum, textValues: JSONObject?,idsValues: ArrayList<String>, selectedIdsValues: ArrayList<String>, field: Any?): NFeedTableFields {
            val sFragment = NFeedTableFields()

            sFragment.title = screenTitle
            sFragment.nFeedFieldType = fieldType
            sFragment.nFeedField = field
            sFragment.valuesObject = textValues
            sFragment.idValues = idsValues
            sFragment.selectedIds = selectedIdsValues

           return sFragment
        }
    }

    /**
     * The layout manager is created again in onViewCreated, so dropping it here leaves nothing
     * stale for the next view.
     */
    override fun onDetach() {
        super.onDetach()
        layout = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_n_feed_table_fields, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeSearchHeader()

        // Must exist before setItems, because setAdapterItems hands it to the RecyclerView.
        layout = LinearLayoutManager(activity)
        setItems()
    }

    private fun initializeSearchHeader() {
        header.tv_title.text = this.title

        // Only the multi-select type keeps the header action; every other type hides it and can
        // only be closed from the back controls.
        if(nFeedFieldType == NFeedFieldTypeEnum.TableMultiSelect){
            header.iv_action.setOnClickListener {
                selectItem()
                closeFragment()
            }
            header.mp_imageActionRipple.setOnClickListener {
                selectItem()
                closeFragment()
            }
        }else{
            header.iv_action.visibility = View.GONE
            header.mp_imageActionRipple.visibility = View.GONE

            header.iv_action.removeCallbacks {  }
            header.mp_imageActionRipple.removeCallbacks {  }
        }

        header.iv_back.setOnClickListener {
            closeFragment()
        }
        header.mp_imageRipple.setOnClickListener {
            closeFragment()
        }
    }

    private fun closeFragment(){
        // Uses activity!!, so it throws if the fragment is no longer attached.
        UtilsClass.closeFragment(activity!!)
    }

    private fun setItems(){
        // Cleared so a repeated call does not add the entries twice.
        selectedItems.clear()
        nFeedItems?.clear()
        val columnNames =  valuesObject?.optJSONArray("columnNames")
        val values =  valuesObject?.optJSONArray("options")

        // For ids a and b with two columns, each row view gets up to two label/value lines read
        // from options[0].values and options[1].values.
        idValues.forEachIndexed { index, item ->
            val table: View = LayoutInflater.from(context).inflate(R.layout.column_container_layout, null, false)
            // With no column names, every row view stays empty but is still added to the list.
            if(columnNames != null && columnNames.length() > 0) {
                for (innerIndex in 0 until columnNames.length()) {
                    // Requires options to be present and each values array to be at least as long
                    // as columnNames, otherwise this throws.
                    val columnData = values!!.getJSONObject(index).optJSONArray("values")!!.getString(innerIndex)

                    // Empty cells add no line, so rows can differ in height.
                    if(columnData.isNotEmpty()) {
                        // One label/value row per non-empty column
                        table.ll_columnContainer.apply {
                            include<ViewGroup>(R.layout.column_text_layout) {
                                findViewById<TextView>(R.id.tv_leftText).text = columnNames.getString(innerIndex)
                                findViewById<TextView>(R.id.tv_value).text = columnData
                            }
                        }
                    }
                }
            }

            nFeedItems?.add(
                    NFeedTableAutoCompleteModel(
                            idValues[index],
                            table
                    )
            )

            // The selected model reuses the same row view as the list entry; if an id appears
            // twice in selectedIds, the row is added twice.
            if ( !selectedIds.isNullOrEmpty() ){
                for (i: Int in selectedIds.indices){
                    if (selectedIds[i] == idValues[index]) {
                        selectedItems.add(
                                NFeedTableAutoCompleteModel(
                                        selectedIds[i],
                                        table
                                )
                        )
                    }
                }
            }
        }

        // With ids a and b and selected id b, nFeedItems holds two entries and the adapter
        // receives one selected entry.
        setAdapterItems(selectedItems)
    }

    private fun setAdapterItems(selectedItems: ArrayList<NFeedTableAutoCompleteModel>) {
        // Runs on every call, so the row animation replays each time the adapter is rebuilt.
        nFeedTableRecyclerViewLayout.scheduleLayoutAnimation()
        nFeedTableRecyclerViewLayout.layoutManager = layout
        // A new adapter is built on each call from the current nFeedItems and the selected list.
        nFeedTableItemsAdapter = NFeedTableFieldAdapter(nFeedItems, activity!!, selectedItems, nFeedFieldType)
        nFeedTableRecyclerViewLayout.adapter = nFeedTableItemsAdapter
    }

    private fun selectItem(){
    }
}
