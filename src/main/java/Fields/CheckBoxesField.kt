/*
 * Builds a labelled group of check boxes from parallel option texts and ids, and tracks which ids
 * are checked. The constructor inflates the layout, wires the optional tooltip and adds one box
 * per option. Each box's listener is the only code that adds to or removes from selectedID, so
 * setValues and resetField change the selection by toggling boxes. The caller attaches field to
 * its form, reads selectedID when sending, and calls clearValues last.
 */
package Fields

import Utils.UtilsClass

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * A list of check boxes, one per option. It shares the radio field's layout: the boxes go into
 * its option container. items and itemsIDs are parallel by index. selectedID holds the ids of the
 * checked boxes, in the order they were checked.
 */
class CheckBoxesField(private var context: Context?, private var rootView: RelativeLayout?, labelText: String?,
                      private var items: ArrayList<String>?, private var itemsIDs: ArrayList<String>?,
                      private var required: Boolean? = false, fieldID: String?, private var description: String? = "") {

    private var checkBoxesFieldView: View? = null
    var fieldId: String? = fieldID
    val selectedID: ArrayList<String> = ArrayList()

    init {
        // Inflated without a parent, so the caller attaches it through field.
        checkBoxesFieldView = LayoutInflater.from(context).inflate(R.layout.radio_select_field, null)
        // The " *" suffix marks a required field. required is read with !!, so it must not be null
        // here.
        checkBoxesFieldView!!.findViewById<TextView>(R.id.tv_radioSelectLabel).text = if (required!!) "$labelText *" else labelText

        if (description!!.isNotEmpty()) {
            checkBoxesFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener {
                // The description is HTML. On API 24 and later it is parsed with the legacy flag,
                // and older versions use the one-argument form.
                UtilsClass.showToolTip(context!!, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(description!!, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(description!!), it, rootView!!)
            }
        } else {
            checkBoxesFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).visibility = View.GONE
        }

        // Boxes are added in index order, so child i of the container is the box for itemsIDs[i],
        // which setValues relies on.
        for (i in items!!.indices) {
            val checkBox = CheckBox(context)
            checkBox.text = items!![i]
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                // itemsIDs must be at least as long as items.
                if (isChecked) {
                    // The contains check keeps an id from being listed twice even if the listener
                    // fires again for a box already recorded.
                    if (!selectedID.contains(itemsIDs!![i])) selectedID.add(itemsIDs!![i])
                } else {
                    selectedID.remove(itemsIDs!![i])
                }
            }
            checkBoxesFieldView!!.findViewById<LinearLayout>(R.id.ll_radioContainer).addView(checkBox)
        }
    }

    val field: View
        get() = checkBoxesFieldView!!

    // Ids that are not options are ignored.
    fun setValues(ids: List<String>) {
        for (i in itemsIDs!!.indices) {
            // Setting isChecked fires the listener, which appends the id, so selectedID follows
            // itemsIDs order. For example, with options ["a","b"], passing ["b","a"] yields
            // ["a","b"]. Boxes whose ids are not passed keep their current state.
            if (ids.contains(itemsIDs!![i]))
                (checkBoxesFieldView!!.findViewById<LinearLayout>(R.id.ll_radioContainer).getChildAt(i) as CheckBox).isChecked = true
        }
    }

    fun resetField() {
        val container = checkBoxesFieldView!!.findViewById<LinearLayout>(R.id.ll_radioContainer)
        for (i in 0 until container.childCount) (container.getChildAt(i) as CheckBox).isChecked = false
        // Unchecking each box has already removed its id through the listener. The clear leaves
        // the list empty in any case.
        selectedID.clear()
    }

    // After this, field and resetField throw; nothing else is safe to call.
    fun clearValues() {
        checkBoxesFieldView = null
        context = null
        rootView = null
        required = null
        description = null
        fieldId = null
        items = null
        itemsIDs = null
        selectedID.clear()
    }
}
