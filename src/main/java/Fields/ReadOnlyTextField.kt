/*
 * Manages one read-only form field: it inflates a layout, offers a tooltip built from an HTML
 * description, and fills the value in one of two ways. initializeReadOnlyFields renders the HTML
 * value inline with tappable links. initializeWebViewReadOnlyFields shows either a "click to
 * preview" link that opens the HTML in a web-view fragment or a "no result" message. Both call the
 * onSetValueChange callback, which onValueChange replaces. After clearValues nulls the view,
 * methods using !! on it throw, while the safe-call methods do nothing.
 */
package Fields

import Models.UserInfoModel

import Utils.UtilsClass

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

import kotlinx.android.synthetic.main.read_only_select_field.view.*

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

import org.jetbrains.anko.textColor
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.select.Elements

class ReadOnlyTextField(private val context: Activity,
                        rootView: RelativeLayout, private val required: Boolean = false, private val fieldID: String,
                        private val description: String? = "", private var type: String = "",
                        private var otherData: ArrayList<String> = ArrayList(), private var data: JSONObject? = null,
                        private val parentData: JSONArray? = null, private val fieldMirror: String = "",private val userInfoModel: UserInfoModel,
                        private var onSetValueChange: () -> Unit = {}) {

    // Set once in init and set to null only by clearValues.
    private var textFieldView: View?
    var selectedIds: ArrayList<String> = ArrayList()

    init {
        // Inflated with no parent, so it is not attached here; getField hands it out.
        this.textFieldView = LayoutInflater.from(context)?.inflate(R.layout.read_only_select_field, null)
        // An empty description hides the tip icon. Otherwise tapping the icon renders the
        // description as HTML in a tooltip anchored to the icon inside rootView.
        if (description!!.isNotEmpty()) {
            textFieldView!!.iv_readOnlyTipImage.setOnClickListener { v ->
                val spanned: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(description)
                }
                UtilsClass.showToolTip(context, spanned, v, rootView)
            }
        } else {
            textFieldView!!.iv_readOnlyTipImage.visibility = View.GONE
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    //region CLEAR VALUES

    fun clearValues() {
        textFieldView = null
    }

    //endregion

    //region GET FIELD INFO

    fun getField(): View = textFieldView!!


    // Reads tv_readOnlyLabel, the label; both initializers put the shown value in
    // tv_readOnlyLabelValue instead.
    fun getValue(): String = textFieldView!!.tv_readOnlyLabel.text.toString()

    /////////////////// GET FIELD IDENTIFIER
    fun getFieldId(): String = fieldID

    fun getType(): String = type

    //endregion


    fun resetField() {
        // Clears only the value text; the label stays.
        textFieldView!!.tv_readOnlyLabelValue.text = ""
    }

    fun getOtherData(): ArrayList<String> = otherData


    //region PROGRESS BAR
    fun showLoader() {
        // The progress bar takes the right image's place; hideLoader swaps them back.
        textFieldView?.iv_readOnlyRightImage?.visibility = View.GONE
        textFieldView?.pb_readOnlySingleSelectField?.visibility = View.VISIBLE

    }

    fun hideLoader() {
        textFieldView?.pb_readOnlySingleSelectField?.visibility = View.GONE
        textFieldView?.iv_readOnlyRightImage?.visibility = View.VISIBLE
    }

    //endregion

    //region HIDE SHOW FIELD

    fun hideField() {
        // Hides the whole field container, so label and value go together.
        textFieldView?.cl_readOnlyFieldView?.visibility = View.GONE
    }

    fun showField() {
        textFieldView?.cl_readOnlyFieldView?.visibility = View.VISIBLE
    }

    //endregion

    //REGION INITIALIZE WEBVIEW READ ONLY FIELD
    fun initializeWebViewReadOnlyFields(labelText: String?, readonlyDisplay: String? = "", isResultEnabled: Boolean? = null) {
        textFieldView?.iv_readOnlyRightImage?.visibility = View.GONE
        checkDescription()

        textFieldView?.cl_readOnlyValueContainer?.visibility = View.VISIBLE
        // For non-cloud users the HTML is parsed and the text of the chosen elements is joined.
        // For example, "<div>a</div><div>b</div>" gives "ab". If there is no table and no div, the
        // result is "rest".
        val readOnlyResult: String = if (!userInfoModel.isCloud()!!) {
            val value = Jsoup.parse(readonlyDisplay)
            val s = getMetaTagsElement(value)

            if (s != null) {
                var str = ""
                for (element in s) {
                    str += element.text()
                }
                str
            } else
                "rest"

        } else {
            // For cloud users this value is never read, because the check below short-circuits on
            // isCloud.
            if (isResultEnabled != null && isResultEnabled)
                ""
            else
                "there is result"
        }


        //set Label
        if(labelText!!.isNotEmpty())
            textFieldView?.tv_readOnlyLabel?.text = labelText

        // A preview link appears only for a non-empty display that is either cloud or has parsed
        // text. For instance, non-cloud "<div></div>" parses to "" and falls to the no-result
        // branch.
        if (!readonlyDisplay.isNullOrEmpty() && (userInfoModel.isCloud()!! || readOnlyResult.isNotEmpty())) {
            textFieldView?.tv_readOnlyLabelValue?.text = context.getString(R.string.clickToPreview)
            textFieldView?.tv_readOnlyLabelValue?.textColor = context.resources.getColor(R.color.linkColor)
            // Both the whole row and the value text open the preview.
            textFieldView?.setOnClickListener { onClickListener(readonlyDisplay) }
            textFieldView?.tv_readOnlyLabelValue?.setOnClickListener { onClickListener(readonlyDisplay) }
            onSetValueChange?.invoke()
        } else {
            // Listeners are removed so a field that earlier showed a preview link stops opening
            // it.
            textFieldView?.setOnClickListener(null)
            textFieldView?.tv_readOnlyLabelValue?.setOnClickListener(null)
            textFieldView?.tv_readOnlyLabelValue?.text = context.getString(R.string.noResult)
            textFieldView?.tv_readOnlyLabelValue?.textColor = context.resources.getColor(R.color.descriptionTextColor)
            onSetValueChange?.invoke()
        }

    }

    //check if has description or not and update the UI
    private fun checkDescription() {
        // The visibility is recomputed on each initializer call, matching whatever init decided.
        if (!description.isNullOrEmpty() && description!!.isNotEmpty()) {
            textFieldView?.iv_readOnlyTipImage?.visibility = View.VISIBLE
        } else {
            textFieldView?.iv_readOnlyTipImage?.visibility = View.GONE
        }
    }

    private fun onClickListener(readonlyDisplay: String?) {
        // Hides the soft keyboard before opening the preview; the context must be an
        // AppCompatActivity for this cast.
        if (context.currentFocus != null) {
            val imm = (context as AppCompatActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(context.currentFocus?.windowToken, 0)
        }
        // The current label text becomes the preview's title argument.
        openWebView(readonlyDisplay, textFieldView?.tv_readOnlyLabel?.text.toString())
    }

    //END REGION INITIALIZE WEBVIEW READ ONLY FIELD

    //region METHODS

    private fun getMetaTagsElement(doc: Document?): Elements? {
        var elements: Elements? = null
        // A table takes precedence, and then tbody elements are used; divs are used only when no
        // table exists; otherwise the result is null.
        if (doc?.getElementsByTag("table")!!.size > 0) {
            elements = doc.getElementsByTag("tbody")
        } else if (doc?.getElementsByTag("div")!!.size > 0) {
            elements = doc.getElementsByTag("div")
        }
        return elements
    }

    private fun openWebView(readonlyDisplay: String?, label: String) {
        // A null display opens nothing; otherwise the raw HTML and label go to a new
        // NFeedWebViewReadOnlyField passed to UtilsClass.fragmentTransactions.
        if (readonlyDisplay != null)
            UtilsClass.fragmentTransactions(context as FragmentActivity, NFeedWebViewReadOnlyField.newInstance(readonlyDisplay, label, (context as AppCompatActivity).application as GlobalVariableClass))
    }

    //REGION FOR INITIALIZING READ ONLY FIELDS
    fun initializeReadOnlyFields(labelText: String?, readonlyDisplay: String?) {

        checkDescription()
        // Drops any row listener left from the web-view mode, since here the links inside the text
        // handle taps.
        textFieldView?.setOnClickListener(null)
        textFieldView?.cl_readOnlyValueContainer?.visibility = View.VISIBLE
        textFieldView?.tv_readOnlyLabelValue?.textColor = Color.parseColor("#000000")
        textFieldView?.tv_readOnlyLabel?.textSize = 13f
        // Empty labelText keeps the current label.
        if (labelText!!.isNotEmpty())
            textFieldView?.tv_readOnlyLabel?.text = labelText
        textFieldView?.iv_readOnlyRightImage?.visibility = View.VISIBLE
        textFieldView?.iv_readOnlyRightImage?.setImageResource(R.drawable.read_only)

        textFieldView?.tv_readOnlyLabelValue?.text = Html.fromHtml(readonlyDisplay)
        // LinkMovementMethod makes anchors in the rendered HTML tappable.
        textFieldView?.tv_readOnlyLabelValue?.movementMethod = LinkMovementMethod.getInstance()

        onSetValueChange?.invoke()

    }

    //END REGION FOR INITIALIZING READ ONLY FIELDS

    //end region METHODS

    /////////////////////////////////////////////////////////////////////////////

    //region DATE LIST

    fun isDate() : Boolean{
        try {

            // True only when the first option's "id" equals the first entry of its "values" array.
            // For example, {"options":[{"id":"d","values":["d"]}]} gives true. A missing data,
            // options array or values array throws, which is caught and gives false.
            if (data!!.optJSONArray("options")!!.optJSONObject(0).optString("id") == data!!.optJSONArray("options")!!.optJSONObject(0).optJSONArray("values")!!.getString(0))
                return true
        }
        catch (e: Exception){

        }
        return false
    }

    //endregion

    fun setData(data: JSONObject) {
        // Replaces the JSON that isDate inspects.
        this.data = data
    }

    fun getParentData(): JSONArray? = parentData

    fun getFieldName(): CharSequence? {
        // Null after clearValues, unlike getValue, which throws.
        return textFieldView?.tv_readOnlyLabel?.text
    }

    fun getFieldMirror(): String = fieldMirror

    fun onValueChange(onSetValueChange: () -> Unit) {
        // The new callback is run at the end of either initializer call.
        this.onSetValueChange = onSetValueChange
    }


}
