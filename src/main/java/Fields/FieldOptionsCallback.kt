/*
 * Parses an options response for a multi-level select field and builds one level per column. Each
 * option has an id, an isSelected flag and a values array with one entry per column. Column 0
 * fills the top-level field held in fields.field. Each later column gets a new single- or
 * multi-select sub-field, which is added to fieldsView and to the ll_multiLevelFields container.
 * Column 0 is parsed on the calling thread, while all view work, including the per-column passes,
 * is posted to the activity's UI thread.
 */
package Fields

import Utils.NFeedFieldTypeEnum
import android.widget.LinearLayout
import android.widget.Toast
import mobile.infosysta.com.mobileforjiraservicedeskportal.R
import org.json.JSONObject

internal class FieldOptionsCallback(private val fields: MultiLevelSelectFields): (JSONObject) -> Unit {

    override fun invoke(it: JSONObject) {
        // Keeps the raw options on the shared object so the per-column pass can read them again; a
        // missing options key yields null and leads to the branch that only hides the progress
        // bar.
        fields.items = it.optJSONArray("options")
        // dialogNeededItems holds the distinct column-0 values in first-seen order, while dataIds
        // gets one id per option. Example: values [A,x], [A,y], [B,z] with ids 1, 2, 3 give items
        // [A,B] and ids [1,2,3].
        val dialogNeededItems: ArrayList<String> = ArrayList()
        val selectedID: ArrayList<String> = ArrayList()
        val selectedFullDataArray: ArrayList<String> = ArrayList()
        if (fields.items != null) {
            for (i in 0 until fields.items!!.length()) {
                val parentData = fields.items!!.getJSONObject(i)
                val values = parentData.optJSONArray("values")
                // dataIds and fullDataArrayList are appended to without being cleared, so each
                // call adds every option again.
                fields.dataIds.add(parentData.optString("id", ""))
                values?.let { it1 -> fields.fullDataArrayList.add(it1) }
                val isSelected = parentData.optBoolean("isSelected", false)
                if (isSelected) {
                    selectedFullDataArray.add(values?.getString(0).toString())
                    selectedID.add(parentData.optString("id", ""))
                }
                // Each option needs a values array with at least one entry: !! throws on a missing
                // array and getString(0) throws a JSONException on an empty one.
                if (dialogNeededItems.indexOf(values?.getString(0)) == -1)
                    dialogNeededItems.add(values?.getString(0)!!)
            }
            // With a null activity nothing is posted, so the field keeps showing its progress bar.
            fields.activity?.runOnUiThread {
                // fields.field must be a SingleSelectField for MultiLevelSingleSelect and a
                // MultiSelectField for any other type, otherwise the cast throws
                // ClassCastException.
                if (fields.fieldTypeEnum == NFeedFieldTypeEnum.MultiLevelSingleSelect) {
                    (fields.field as SingleSelectField).setItems(dialogNeededItems, fields.dataIds)
                    // Only the first selected option is used: if option 2 of the example is
                    // selected, the field shows A with id 2.
                    if (selectedID.isNotEmpty() && selectedFullDataArray.isNotEmpty()) {
                        (fields.field as SingleSelectField).setValue(selectedFullDataArray[0].toString(), selectedID[0])
                    }
                    (fields.field as SingleSelectField).hideProgressBar()
                } else {
                    (fields.field as MultiSelectField).setItems(dialogNeededItems, fields.dataIds)
                    // Every selected column-0 value is preset, paired by position with its id.
                    if (selectedID.isNotEmpty() && selectedFullDataArray.isNotEmpty()) {
                        (fields.field as MultiSelectField).setValues(selectedFullDataArray.toTypedArray<CharSequence>(), selectedID)
                    }
                    (fields.field as MultiSelectField).hideProgressBar()
                }
                // Collect the options of every column and add one sub-field per level after the first
                val relatedFieldsDialogNeededItems: ArrayList<ArrayList<String>> = ArrayList()
                val relatedSelectedID: ArrayList<String> = ArrayList()
                val relatedSelectedValues: ArrayList<String> = ArrayList()
                // Also runs for column 0, so index 0 of relatedFieldsDialogNeededItems is filled
                // although no sub-field is built for it.
                for (k in 0 until fields.nbColumns) {
                    // Each level takes the selection of its own column only.
                    relatedSelectedValues.clear()
                    relatedSelectedID.clear()
                    if (fields.items != null) {
                        for (i in 0 until fields.items!!.length()) {
                            val parentData = fields.items!!.getJSONObject(i)
                            val values = parentData.optJSONArray("values")
                            val isSelected = parentData.optBoolean("isSelected", false)
                            if (isSelected) {
                                relatedSelectedValues.add(values!!.getString(k).toString())
                                relatedSelectedID.add(parentData.optString("id", ""))
                            }
                            // The first option seen for column k finds the list size equal to k
                            // and appends a new list; later options add their value only if it is
                            // absent. In the example, after k = 1 the list is [[A,B],[x,y,z]].
                            // Each option needs at least nbColumns values, else getString(k)
                            // throws.
                            if (relatedFieldsDialogNeededItems.isNotEmpty()){
                                if (relatedFieldsDialogNeededItems.size > k) {
                                    if (relatedFieldsDialogNeededItems[k].indexOf(values?.getString(k)) == -1)
                                        relatedFieldsDialogNeededItems[k].add(values?.getString(k)!!)
                                } else {
                                    relatedFieldsDialogNeededItems.add(arrayListOf(values?.getString(k)!!))
                                }
                            }else
                                relatedFieldsDialogNeededItems.add(arrayListOf(values?.getString(k)!!))

                        }
                        // Column 0 is shown by fields.field, so sub-fields start at column 1.
                        if (fields.fieldTypeEnum == NFeedFieldTypeEnum.MultiLevelSingleSelect && k > 0){
                            val singleSelectField = SingleSelectField(fields.activity,
                                    fields.rootView,
                                    "",
                                    null, null, fields.fieldID, null,
                                    {
                                        // On tap, the options passed to the click callback are
                                        // filtered for column k by getFilteredItems and the dialog
                                        // opens on fieldsView[k], so position k of fieldsView must
                                        // hold this level's field.
                                        fields.onClick.invoke()
                                        val items = it.optJSONArray("options")!!
                                        val getData = fields.getFilteredItems(items, k, relatedFieldsDialogNeededItems[k], fields.dataIds)
                                        (fields.fieldsView[k] as SingleSelectField).showDialogItems(getData.second, getData.first)
                                    },
                                    false, "", 0,
                                    { _, _, _ ->
                                        for (j in (k + 1) until fields.fieldsView.size) {
                                            // A change at this level resets every later
                                            // single-select level; entries of another type are
                                            // skipped.
                                            if (fields.fieldsView[j] is SingleSelectField) {
                                                (fields.fieldsView[j] as SingleSelectField).resetField()
                                            }
                                        }
                                    },
                                    false, null, false,
                                    false, fields.getHintText(k), null, "nFeed")
                            // Presets the level to column k of the first selected option, y for
                            // option 2 in the example.
                            if (relatedSelectedID.isNotEmpty() && relatedSelectedValues.isNotEmpty()) {
                                singleSelectField.setValue(relatedSelectedValues[0].toString(), relatedSelectedID[0])
                            }
                            // Appending in column order keeps each new level at the next
                            // fieldsView position.
                            fields.fieldsView.add(singleSelectField)
                            // If multiLevelSelectFieldView or the container is null, the sub-field
                            // is still kept in fieldsView but not displayed.
                            val containerlayout: LinearLayout? = fields.multiLevelSelectFieldView?.findViewById(R.id.ll_multiLevelFields)
                            containerlayout?.addView(singleSelectField.field)
                        } else if (k > 0){
                            // Built with column k-1's distinct values; on tap, its dialog shows
                            // the filtered items of column k, as in the single-select branch.
                            val multiSelectField = MultiSelectField(fields.activity,
                                    fields.rootView,
                                    "",
                                    relatedFieldsDialogNeededItems[k - 1],
                                    fields.dataIds,
                                    fields.fieldID,
                                    {
                                        fields.onClick.invoke()
                                        val items = it.optJSONArray("options")!!
                                        val getData = fields.getFilteredItems(items, k, relatedFieldsDialogNeededItems[k], fields.dataIds)
                                        (fields.fieldsView[k] as MultiSelectField).showDialogItems(getData.second, getData.first)
                                    },
                                    false, "", 0,
                                    {
                                        // A change here resets every later multi-select level.
                                        for (j in (k + 1) until fields.fieldsView.size) {
                                            if (fields.fieldsView[j] is MultiSelectField) {
                                                (fields.fieldsView[j] as MultiSelectField).resetField()
                                            }
                                        }
                                    },
                                    false, fields.userInfoModel, false,
                                    false, fields.getHintText(0), arrayListOf(), "nFeed")
                            // Unlike the single-select branch, all selected values of column k are
                            // preset.
                            if (relatedSelectedID.isNotEmpty() && relatedSelectedValues.isNotEmpty())
                                multiSelectField.setValues(relatedSelectedValues.toTypedArray<CharSequence>(), relatedSelectedID)
                            fields.fieldsView.add(multiSelectField)
                            val containerlayout: LinearLayout? = fields.multiLevelSelectFieldView?.findViewById(R.id.ll_multiLevelFields)
                            containerlayout?.addView(multiSelectField.getField())
                        }
                    } else
                        Toast.makeText(fields.activity, fields.activity?.getString(com.infosysta.mobile.mfjsdp.app4legalSupport.R.string.noItemsYet), Toast.LENGTH_SHORT).show()
                }

            }
        } else
            fields.activity?.runOnUiThread {
                // Without an options array, only the top-level field's progress bar is hidden and
                // no items or sub-fields are set.
                if (fields.fieldTypeEnum == NFeedFieldTypeEnum.MultiLevelSingleSelect) {
                    (fields.field as SingleSelectField).hideProgressBar()
                } else {
                    (fields.field as MultiSelectField).hideProgressBar()
                }
            }
    }
}
