/*
 * Wraps an inflated text-input layout as one form field that callers attach with getField and then
 * read or write by id. The constructor inflates the layout, sets the hint label, shows or hides
 * the tip icon, and picks the input mode from type. It also links a text watcher to a clear icon:
 * the watcher shows the icon only while there is text, and tapping the icon empties the field.
 * Every method works through textFieldView. After clearValues sets it to null, the hide, show and
 * visibility methods do nothing, and the methods that use !! throw, so clearValues must be the
 * last call.
 */
package Fields

import CustomComponent.CustomEditText

import Utils.DrawableClickListener
import Utils.UtilsClass

import android.app.Activity
import android.os.Build
import android.text.Editable
import android.text.Html
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.textfield.TextInputLayout
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.R as PortalR

import java.util.ArrayList

/**
 * Known type values are "singleLine" and "number". otherData is stored as given and handed back by
 * getOtherData as the same list.
 */
class MultilineTextField  (private val context: Activity,
                           rootView: RelativeLayout,
                           labelText : String?,
                           private val required : Boolean = false,
                           private val fieldID : String,
                           description : String? = "",
                           private var type : String = "",
                           private var otherData : ArrayList<String> = ArrayList()) {


    /**
     * Root of the inflated layout. It is nullable only so clearValues can drop it.
     */
    private var textFieldView : View?

    init {
        val mInflater = LayoutInflater.from(context)
        // Inflated with a null parent, so the view is not in any hierarchy until the caller adds
        // the result of getField.
        textFieldView = mInflater.inflate(R.layout.multi_line_text_field, null)

        // setFloatingLabel reads required, which the constructor has already set, so the asterisk
        // is decided here.
        if (labelText != null){
            setFloatingLabel(labelText)
        }

        // A null or empty description hides the tip icon.
        if (!description.isNullOrEmpty()){
            // The description is parsed as HTML each time the icon is tapped. API 24 and later use
            // legacy mode; older devices use the one-argument form.
            textFieldView!!.findViewById<ImageView>(PortalR.id.iv_tipImage).setOnClickListener { view->
                UtilsClass.showToolTip(context,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
                    else
                        Html.fromHtml(description),
                    view,
                    rootView)
            }
        }else{
            textFieldView!!.findViewById<ImageView>(PortalR.id.iv_tipImage).visibility = View.GONE
        }

        // Any type other than these two keeps the layout's default input settings.
        if (type == "singleLine"){
            textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).isSingleLine = true
        }else if (type == "number"){
            textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }

        // Tapping the right (clear) drawable empties the field
        textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).setDrawableClickListener(object :
            DrawableClickListener {
            // Only the RIGHT drawable, the clear icon, reacts; taps on other positions are
            // ignored.
            override fun onClick(target: DrawableClickListener.DrawablePosition) {
                when (target) {
                    DrawableClickListener.DrawablePosition.RIGHT -> {
                        resetField()
                    }
                    else->{}
                }
            }
        })

        textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Typing "a" adds the clear icon on the right, and deleting it removes every compound
            // drawable. The RIGHT click target therefore exists only while the field has text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty()){
                    textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.clear,0)
                }else{
                    textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
                }
            }
        })
    }

    /**
     * Both methods toggle the inner constraint layout, not the root view.
     */
    fun hideField (){
        textFieldView?.findViewById<ConstraintLayout>(PortalR.id.cl_multiLineTextFieldMainView)?.visibility = View.GONE
    }

    fun showField(){
        textFieldView?.findViewById<ConstraintLayout>(PortalR.id.cl_multiLineTextFieldMainView)?.visibility = View.VISIBLE
    }

    fun clearValues(){
        textFieldView = null
    }

    fun getField():View {
        return textFieldView!!
    }

    /**
     * Returns null when the layout holds no edit text; otherwise it returns Unit.
     */
    fun clearFocus(): Unit? {
        return textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).editText?.clearFocus()
    }

    fun getValue():String{
        return textFieldView!!.findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).text.toString()
    }

    fun getFieldId():String{
        return fieldID
    }

    fun getType(): String {
        return type
    }

    /**
     * An empty newValue is ignored, so this cannot empty the field; resetField does that.
     */
    fun setValue(newValue: String) {
        if (newValue.isNotEmpty()){
            textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).setText(newValue)
        }
    }

    fun resetField(){
        // Setting "" fires onTextChanged with empty text, which removes the clear icon.
        textFieldView!!.findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).setText("")
    }

    fun loseFocus(){
        textFieldView!!.findViewById<CustomEditText>(PortalR.id.eet_textFieldEditText).clearFocus()
    }

    fun getOtherData(): ArrayList<String> {
        return otherData
    }

    /**
     * true appends " *" to whatever hint is current, so "Name" becomes "Name *".
     */
    fun setRequired(isRequired : Boolean){
        if (isRequired){
            textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).hint = textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).hint.toString() + " *"
        }else{
            textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).hint = textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).hint.toString()
        }
    }

    /**
     * Returns null once clearValues has run; otherwise it returns the inner layout's View
     * visibility constant.
     */
    fun getFieldVisibility():Int? {
        return textFieldView?.findViewById<ConstraintLayout>(PortalR.id.cl_multiLineTextFieldMainView)?.visibility
    }

    fun getFloatingLabelText():String{
        // Every "*" is removed but spaces are kept, so "Name *" returns "Name " with a trailing
        // space.
        return textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).hint!!.toString().replace("*","")
    }

    /**
     * With required, "Name" is shown as "Name *"; otherwise the text is used as given.
     */
    private fun setFloatingLabel(text : String){
        if (required){
            textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).hint = "$text *"
        }else{
            textFieldView!!.findViewById<TextInputLayout>(PortalR.id.tfb_textFieldBox).hint  = text
        }
    }
}
