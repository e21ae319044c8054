/*
 * A two-level pick list form widget built from an inflated layout: a main row and a child row,
 * each with a floating label, a value container, a clear icon and a right icon. Tapping the main
 * row opens a single-choice MaterialDialog over items. The chosen index is mapped through itemsIDs
 * into selectedMainID, and the child row is reset. The child dialog then shows the childItems
 * entry whose Pair.first equals selectedMainID, and maps its index through the matching
 * childItemsIDs entry. The view and both IDs are shared by the click handlers, setters and
 * getters, and clearValues drops them, after which most methods throw.
 */
package Fields

import Utils.UtilsClass
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import mobile.infosysta.com.mobileforjiraservicedeskportal.R

/**
 * items and itemsIDs are parallel lists matched by index. childItems and childItemsIDs pair a main
 * ID with a child label list and a child ID list, also matched by index. onClick runs before
 * either dialog opens. endIcon is applied to both right images. context, labelText, description
 * and required must be non-null, because init dereferences them with !!.
 */
class CascadingSelectField(private var context: Context?, private var rootView: RelativeLayout?, private var labelText: String?, private var items: ArrayList<String>?, private var itemsIDs: ArrayList<Int>?, private var childItems: ArrayList<Pair<Int, ArrayList<String>>>?, private var childItemsIDs: ArrayList<Pair<Int, ArrayList<Int>>>?, private var fieldID: String?, private val onClick: () -> Unit = { Unit }, private var required: Boolean? = false, private var description: String? = "", endIcon: Int = com.infosysta.mobile.mfjsdp.app4legalSupport.R.drawable.arrow_down) {

    // Root of the inflated layout, which callers attach through getField. Null after clearValues.
    private var cascadingSelectField: View? = null
    // Main and child IDs are set to 0 by init and back to 0 by every clear or reset path.
    // getMainSelectedID and getChildSelectedID throw once clearValues has nulled them.
    private var selectedMainID: Int? = null
    private var selectedChildID: Int? = null

    // Set to true here and in init, and it is private and never reassigned, so every
    // isClearEnabled branch in the class runs.
    private var isClearEnabled: Boolean = true

    // Drops every reference and empties the list objects passed to the constructor, so any caller
    // still holding those lists sees them emptied too. Afterwards getField, the getters and the
    // setters throw on !!, while hideField, showField and getFieldVisibility use ?. and do nothing
    // or return null.
    fun clearValues() {
        this.cascadingSelectField = null
        this.selectedChildID = null
        this.selectedMainID = null
        this.context = null
        this.rootView = null
        this.labelText = null
        this.required = null
        this.description = null
        this.fieldID = null
        this.items?.clear()
        this.items?.iterator()
        this.items = null
        this.itemsIDs?.clear()
        this.itemsIDs?.iterator()
        this.itemsIDs = null
        this.childItems?.clear()
        this.childItems?.iterator()
        this.childItems = null
        this.childItemsIDs?.clear()
        this.childItemsIDs?.iterator()
        this.childItemsIDs = null
    }

    init {
        // Inflated with a null parent, so the view is not attached anywhere until a caller adds
        // getField() to a container.
        this.cascadingSelectField = LayoutInflater.from(context).inflate(com.infosysta.mobile.mfjsdp.app4legalSupport.R.layout.cascading_select_field, null)
        this.selectedChildID = 0
        this.selectedMainID = 0
        isClearEnabled = true

        // Must come after inflation, since both calls look up views in cascadingSelectField.
        this.setFloatingLabel(labelText!!)
        this.setRightIcon(endIcon)

        // A non-empty description enables the tip icon; an empty one hides it. The HTML is parsed
        // on every tap, using FROM_HTML_MODE_LEGACY on API 24 and above.
        if (description!!.isNotEmpty())
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener {
                val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(description!!, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(description!!)
                UtilsClass.showToolTip(this.context!!, spanned, it, this.rootView!!)
            }
        else this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_tipImage).visibility = ImageView.GONE

        // Clears both displayed values and both IDs.
        this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainClear).setOnClickListener {
            this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabelValue).text = ""
            this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabelValue).text = ""
            this.selectedMainID = 0
            this.selectedChildID = 0
            // 16 is the label size with no value and 13 is the size with one, as set by
            // setMainValue and setValue.
            this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).textSize = 16F
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainRightImage).top = 2
            this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeMainValueContainer).visibility = ConstraintLayout.GONE
            if (isClearEnabled) {
                this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainClear).visibility = ImageView.GONE
                this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.GONE
            }
            // Also hides the child value container, so the child row disappears until a main value
            // is chosen again.
            this.hideChildValueContainer()
        }

        // The label and the value text both open the same main dialog, always after onClick.
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).setOnClickListener {
            this.onClick()
            this.onMainClickListener()
        }

        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabelValue).setOnClickListener {
            this.onClick()
            this.onMainClickListener()
        }

        // Clears only the child; the main value and ID stay. INVISIBLE keeps the icon's space,
        // unlike the GONE used by the main clear.
        this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).setOnClickListener {
            this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabelValue).text = ""
            this.selectedChildID = 0
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.INVISIBLE
        }

        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabel).setOnClickListener {
            this.onClick()
            this.onChildClickListener()
        }

        this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeChildValueContainer).setOnClickListener {
            this.onClick()
            this.onChildClickListener()
        }
    }

    // With required true, "Country" is shown as "Country *".
    fun setFloatingLabel(text: String) {
        if (required!!)
            this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).text = "$text *"
        else this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).text = text
    }

    fun getFloatingLabelText(): String {
        // Removes every asterisk but leaves the space before it, so "Country *" returns "Country
        // ".
        return this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).text!!.toString().replace("*", "")
    }

    // Each true call appends " *" to whatever the label shows, so two calls give "X * *". A false
    // call sets the text to itself, so any asterisk already present stays. The required field
    // itself is not updated.
    fun setRequired(isRequired: Boolean) {
        if (isRequired)
            this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).text = "${this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).text} *"
        else this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).text = this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).text.toString()
    }

    fun getFieldVisibility(): Int? {
        return this.cascadingSelectField?.findViewById<ConstraintLayout>(R.id.cl_cascadingSelectFieldView)?.visibility
    }

    private fun setRightIcon(resID: Int) {
        this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainRightImage).setImageResource(resID)
        this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildRightImage).setImageResource(resID)
    }

    fun getField(): View {
        // Throws after clearValues.
        return this.cascadingSelectField!!
    }

    fun getMainValue(): String {
        // Returns the displayed text, which is empty when nothing is chosen or after a clear.
        return this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabelValue).text.toString()
    }

    fun getChildValue(): String {
        return this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabelValue).text.toString()
    }

    fun getFieldId(): String? {
        return this.fieldID
    }

    // Changes only the display; the main ID must be set separately. Calling setChildValue("")
    // reveals the child row with an empty value, so a main choice always exposes the child picker.
    fun setMainValue(newValue: String) {
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabelValue).text = newValue
        this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeMainValueContainer).visibility = ConstraintLayout.VISIBLE
        if (isClearEnabled)
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainClear).visibility = ImageView.VISIBLE
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).textSize = 13F
        setChildValue("")
    }

    fun setMainSelectedValue(newMainSelectedValue: Int) {
        // Changes only the ID, not the display. The child dialog uses this value to pick its list.
        this.selectedMainID = newMainSelectedValue
    }

    fun setChildSelectedValue(newChildSelectedValue: Int) {
        this.selectedChildID = newChildSelectedValue
    }

    // An empty value hides the clear icon but keeps its space; any other value shows it.
    fun setChildValue(newValue: String) {
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabelValue).text = newValue
        this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeChildValueContainer).visibility = ConstraintLayout.VISIBLE
        if (newValue.isEmpty())
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.INVISIBLE
        else {
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.VISIBLE
            if (isClearEnabled)
                this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.VISIBLE
        }
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabel).textSize = 13F
    }

    fun getMainSelectedID(): Int {
        return this.selectedMainID!!
    }

    fun getChildSelectedID(): Int {
        return this.selectedChildID!!
    }

    // Unlike the main clear handler, also restores the child label size to 16 and hides the child
    // container directly.
    fun resetField() {
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabelValue).text = ""
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabelValue).text = ""
        this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeMainValueContainer).visibility = ConstraintLayout.GONE
        if (isClearEnabled)
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainClear).visibility = ImageView.GONE
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).textSize = 16F
        this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainRightImage).top = 2
        this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeChildValueContainer).visibility = ConstraintLayout.GONE
        if (isClearEnabled)
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.GONE
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabel).textSize = 16F
        this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildRightImage).top = 2

        this.selectedMainID = 0
        this.selectedChildID = 0
    }

    // Sets both displays and both IDs in one step. Unlike setMainValue, it does not call
    // setChildValue(""), so childValue is kept. For example, setValue("A", 3, "", 0) shows "A" and
    // an empty child row with its clear icon invisible.
    fun setValue(mainValue: String, mainId: Int, childValue: String, childId: Int) {
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabelValue).text = mainValue
        this.selectedMainID = mainId
        this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeMainValueContainer).visibility = ConstraintLayout.VISIBLE
        if (isClearEnabled)
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainClear).visibility = ImageView.VISIBLE
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeMainLabel).textSize = 13F
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabelValue).text = childValue
        this.selectedChildID = childId
        this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeChildValueContainer).visibility = ConstraintLayout.VISIBLE
        if (childValue.isEmpty())
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.INVISIBLE
        else {
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.VISIBLE
            if (isClearEnabled)
                this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.VISIBLE
        }
        this.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabel).textSize = 13F
    }

    fun hideField() {
        // Hides the whole field through its container view; showField restores it.
        this.cascadingSelectField?.findViewById<ConstraintLayout>(R.id.cl_cascadingSelectFieldView)?.visibility = ConstraintLayout.GONE
    }

    fun showField() {
        this.cascadingSelectField?.findViewById<ConstraintLayout>(R.id.cl_cascadingSelectFieldView)?.visibility = ConstraintLayout.VISIBLE
    }

    // Also hides the main clear icon, although the main clear handler has already done this.
    private fun hideChildValueContainer() {
        this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildRightImage).top = 2
        this.cascadingSelectField!!.findViewById<ConstraintLayout>(R.id.cl_cascadeChildValueContainer).visibility = ConstraintLayout.GONE
        if (isClearEnabled) {
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeMainClear).visibility = ImageView.GONE
            this.cascadingSelectField!!.findViewById<ImageView>(R.id.iv_cascadeChildClear).visibility = ImageView.GONE
        }
    }

    private fun onChildClickListener() {
        // The ID list is fetched once, before the dialog opens, from the selectedMainID at that
        // moment. The index the dialog returns is then looked up in that same list. If no main
        // item is chosen and no Pair has first 0, both lists are empty and the dialog shows no
        // items.
        val itemsIDs: ArrayList<Int> = this.getChildItemsIDs()
        MaterialDialog(this.context!!).apply {
            cornerRadius(10F)
            title(com.infosysta.mobile.mfjsdp.app4legalSupport.R.string.selectAnItem)
            listItemsSingleChoice(items = this@CascadingSelectField.getChildItems()) { _, index, text ->
                this@CascadingSelectField.setChildValue(text.toString())
                // Set after setChildValue, because setChildValue only updates the display.
                selectedChildID = itemsIDs[index]
            }
            show()
        }
    }

    private fun onMainClickListener() {
        MaterialDialog(this.context!!).apply {
            cornerRadius(10F)
            title(com.infosysta.mobile.mfjsdp.app4legalSupport.R.string.selectAnItem)
            // For example, with items ["A","B"] and itemsIDs [10,20], picking index 1 shows "B"
            // and sets selectedMainID to 20, so the child dialog then lists the childItems entry
            // keyed 20. If itemsIDs is shorter than items, the lookup throws
            // IndexOutOfBoundsException.
            listItemsSingleChoice(items = this@CascadingSelectField.items) { _, index, text ->
                this@CascadingSelectField.cascadingSelectField!!.findViewById<TextView>(R.id.tv_cascadeChildLabelValue).text = ""
                // The child ID is reset before the main ID changes, so a child from the previous
                // main item never stays selected.
                this@CascadingSelectField.selectedChildID = 0
                this@CascadingSelectField.setMainValue(text.toString())
                this@CascadingSelectField.selectedMainID = this@CascadingSelectField.itemsIDs!![index]
            }
            show()
        }
    }

    // Child IDs belonging to the currently selected main item, or an empty list if none match
    private fun getChildItemsIDs(): ArrayList<Int> {
        var items: ArrayList<Int> = arrayListOf()
        // The first Pair whose key matches wins. The stored list itself is returned rather than a
        // copy.
        for (i in 0 until childItemsIDs!!.size) {
            if (childItemsIDs!![i].first == this.selectedMainID) {
                items = childItemsIDs!![i].second
                break
            }
        }
        return items
    }

    // Child labels belonging to the currently selected main item, or an empty list if none match
    private fun getChildItems(): ArrayList<String> {
        var items: ArrayList<String> = arrayListOf()
        // Mirrors getChildItemsIDs, so labels and IDs line up by index only if both Pair lists use
        // the same keys with lists of equal length.
        for (i in 0 until childItems!!.size) {
            if (childItems!![i].first == this.selectedMainID) {
                items = childItems!![i].second
                break
            }
        }
        return items
    }

}
