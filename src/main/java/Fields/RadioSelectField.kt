/*
 * Builds one radio-button form field from an inflated layout: a label, one button per item and a
 * tooltip icon. The constructor draws the label and buttons, and `setItems` gives each button a
 * click handler. A click maps the button's position in the group to the matching entry of
 * `itemsIDs`, stores it in `selectedID` and passes it to `onValueChange`. `selectedID` holds 0
 * when nothing or "none" is chosen. Optional fields get an extra leading "none" button, so child
 * positions are item positions plus one. After `clearValues`, every method that uses `!!` throws.
 */
package Fields

import Utils.UtilsClass

import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * `items` and `itemsIDs` are parallel lists matched by position. For an optional field `setItems`
 * inserts into the caller's `items` list itself.
 */
class RadioSelectField(private var context : Context?, private var rootView : RelativeLayout?, private var labelText : String?, private var items : ArrayList<String>?, private var itemsIDs : ArrayList<Int>?,
                       private var required : Boolean? = false, private var fieldID : String?,
                       private var description : String? = "",
                       private var onValueChange: (Int?) -> Unit = {}) {

    private var radioSelectFieldView : View? = null
    // Becomes null only through `clearValues`, and `getSelectedID` then throws.
    private var selectedID : Int? = null

    init {
        // The view is inflated with no parent, so the caller must attach `getField()` to a
        // container.
        radioSelectFieldView =  LayoutInflater.from(context).inflate(R.layout.radio_select_field, null)
        selectedID = 0

        // `required` must already be non-null here, since both calls dereference it with `!!`.
        setFloatingLabel(labelText!!)
        setItems(items!!)



        // A non-empty description is shown as an HTML tooltip anchored to the icon inside
        // `rootView`. An empty one does nothing.
        radioSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener {
            if(description!!.isNotEmpty()){
            UtilsClass.showToolTip(context!!, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(description!!, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(description!!), it, rootView!!)
            }
        }

    }

    // `hideField`, `showField` and `getFieldVisibility` still work after this. Clearing `items`
    // also empties the list the caller passed in.
    fun clearValues(){
        radioSelectFieldView = null
        selectedID = null
        context = null
        rootView = null
        labelText = null
        fieldID = null
        required = null
        description = null
        items?.clear()
        items?.iterator()
        items = null

        itemsIDs?.clear()
        itemsIDs?.iterator()
        itemsIDs = null

    }

    fun getField() : View{
        return radioSelectFieldView!!
    }

    fun getFieldId() : String?{
        return fieldID
    }

    // A required label "Name" becomes "Name *", and an optional one becomes "Name ".
    fun setFloatingLabel(text : String){
        if(required!!){
            radioSelectFieldView!!.findViewById<TextView>(R.id.tv_radioSelectLabel).text = "$text *"
        }else {
            radioSelectFieldView!!.findViewById<TextView>(R.id.tv_radioSelectLabel).text = "$text "
        }
    }

    // Strips every asterisk, so "Name *" comes back as "Name " with its trailing space.
    fun getFloatingLabelText() : String{
        return radioSelectFieldView!!.findViewById<TextView>(R.id.tv_radioSelectLabel).text.toString().replace("*","")
    }

    // Appends " *" on each true call and leaves `required` unchanged, so the button-to-ID mapping
    // is unaffected.
    fun setRequired(isRequired: Boolean){
        if(isRequired){
            radioSelectFieldView!!.findViewById<TextView>(R.id.tv_radioSelectLabel).text = radioSelectFieldView!!.findViewById<TextView>(R.id.tv_radioSelectLabel).text.toString() + " *"
        } else {
            radioSelectFieldView!!.findViewById<TextView>(R.id.tv_radioSelectLabel).text = radioSelectFieldView!!.findViewById<TextView>(R.id.tv_radioSelectLabel).text.toString()
        }
    }

    // Returns null once `clearValues` has dropped the view.
    fun getFieldVisibility(): Int?{
        if(radioSelectFieldView!= null) {
            return radioSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_radioSelectFieldView)?.visibility
        }
        return null
    }

    private fun setItems(values: ArrayList<String>){

        // Optional fields get a leading "none" entry, which shifts the button indexes by one
        if(!required!!){
            values.add(0,context!!.getString(R.string.none))
        }

        for (i in 0..(values.size - 1)) {

            val rdBtn = RadioButton(context)
            rdBtn.text = values[i]

            // The tint is applied only above Lollipop. Above M the theme-aware overload is used.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    rdBtn.buttonTintList = context!!.resources.getColorStateList(R.color.colorSecondaryDark, null)
                } else {
                    rdBtn.buttonTintList = context!!.resources.getColorStateList(R.color.colorSecondaryDark)
                }
            }

            rdBtn.setOnClickListener {
                // Matching is by text, so any button whose label equals the "none" string yields
                // 0.
                selectedID = if(rdBtn.text == context!!.getString(R.string.none)){
                    0
                } else {
                    if(!required!!) {
                        // With IDs [7, 9], the buttons are [none, A, B]. Clicking B (child 2)
                        // gives `itemsIDs[1]`, which is 9.
                        itemsIDs!![radioSelectFieldView!!.findViewById<RadioGroup>(R.id.ll_radioContainer).indexOfChild(rdBtn) - 1]
                    }else {
                        itemsIDs!![radioSelectFieldView!!.findViewById<RadioGroup>(R.id.ll_radioContainer).indexOfChild(rdBtn)]
                    }

                }
                onValueChange(selectedID!!)
            }
            radioSelectFieldView!!.findViewById<RadioGroup>(R.id.ll_radioContainer).addView(rdBtn)
        }
    }

    // An id of 0, or one not in `itemsIDs`, checks nothing and keeps `selectedID`. `onValueChange`
    // is not called. In the optional example above, id 9 is found at position 1 and checks child
    // 2.
    fun setValues(id : Int =  0){

        for (i in 0..(itemsIDs!!.size - 1)){
            if(id != 0){
                if(itemsIDs!![i] != null && id == itemsIDs!![i]){
                    if(!required!!){
                        (radioSelectFieldView!!.findViewById<RadioGroup>(R.id.ll_radioContainer).getChildAt(i + 1) as RadioButton).isChecked = true
                    } else {
                        (radioSelectFieldView!!.findViewById<RadioGroup>(R.id.ll_radioContainer).getChildAt(i) as RadioButton).isChecked = true
                    }
                    selectedID = id
                }
            }
        }
    }

    fun getSelectedID(): Int {
        return selectedID!!
    }

    // Unchecks every button without calling `onValueChange`.
    fun resetField(){
        radioSelectFieldView!!.findViewById<RadioGroup>(R.id.ll_radioContainer).clearCheck()
        selectedID = 0
    }

    fun hideField(){
        radioSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_radioSelectFieldView)?.visibility = View.GONE
    }

    fun showField(){
        radioSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_radioSelectFieldView)?.visibility = View.VISIBLE
    }

    // Replaces the callback set in the constructor. Only later clicks use it.
    fun onValueChange(onValueChange: (Int?) -> Unit = {}){
        this.onValueChange = onValueChange
    }

}
