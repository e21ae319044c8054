/*
 * Renders string fields into the fragment's field list. For each field object in the array, every
 * entry of its values array becomes a separate view, and that view is appended to the
 * cl_fieldsView container. Entries that the fragment's htmlPattern matches get a read-only layout
 * whose button opens them through OpenCloudStringClickListener, while all other entries show their
 * text directly. The shared stringView holder is overwritten for each entry, so after run it
 * refers to the last view added, or keeps its earlier value when nothing is rendered.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class CloudStringFieldsRunnable(
    val fragment: DetailsInformationTabFragment, val fields:
    JSONArray?, val stringView: Ref.ObjectRef<View>
) : Runnable {

    override fun run() {

        // A null fields array, or a field with no values array, adds nothing. Each element of
        // fields must be a JSON object, or getJSONObject throws.
        fields?.let { jsonArray ->
            for (index in 0 until jsonArray.length()) {
                val field = jsonArray.getJSONObject(index)
                val values = field.optJSONArray("values")

                values?.let { valArray ->
                    for (subIndex in 0 until valArray.length()) {
                        val value = valArray.getString(subIndex)

                        // HTML values are not shown inline; they get a read-only view opened on click
                        if (fragment.htmlPattern.matcher(value).matches()) {
                            stringView.element = LayoutInflater.from(fragment.requireContext())
                                .inflate(R.layout.details_string_nfeed_read_only_layout, null)

                            val title = stringView.element.findViewById<TextView>(R.id.tv_nFeedStringTitle)
                            title?.text = field.optString("name", "")

                            val readBtn = stringView.element.findViewById<TextView>(R.id.tv_readOnlyView)
                            readBtn?.setOnClickListener(OpenCloudStringClickListener(this, value))

                            // requireView throws if the fragment has no view, while a missing
                            // container only skips the add.
                            fragment.requireView().findViewById<LinearLayout?>(R.id.cl_fieldsView)?.addView(stringView.element)
                        } else {
                            stringView.element = LayoutInflater.from(fragment.requireContext())
                                .inflate(R.layout.details_string_layout, null)

                            val title = stringView.element.findViewById<TextView?>(R.id.tv_stringTitle)
                            title?.text = field.optString("name", "")

                            val valuesView = stringView.element.findViewById<TextView?>(R.id.tv_stringValue)
                            valuesView?.text = value

                            fragment.requireView().findViewById<LinearLayout?>(R.id.cl_fieldsView)?.addView(stringView.element)
                        }
                    }
                }
            }
        }
    }
}
