/*
 * A single-choice field. A tap runs onClick and, unless checkAutoComplete is set, opens a
 * MaterialDialog list built from items and itemsIDs. A pick replaces the chip, stores the shown
 * text and id, and then calls onItemSelected so the caller can react. A direct setValue also
 * replaces the chip but does not call it. showProgressBar swaps the end icon for a spinner while
 * the caller works. The chip's clear icon and resetField empty the field again. The getters expose
 * the label, type and value for building requests, and clearValues releases the view and context
 * at the end.
 */
package Fields

import Models.UserInfoModel

import Utils.UtilsClass

import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.google.android.flexbox.FlexboxLayout
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import okhttp3.OkHttpClient

import org.json.JSONArray

/**
 * Picks one value from a list. It shares the multi-select layout: the chosen value is shown as a
 * single chip, with the user's avatar when userImageUrl is given. selectedID is "" while nothing
 * is chosen.
 *
 * fieldType tells how the value is sent (see UtilsClass.constructAPIData): "nFeed",
 * "organisationpicker", or "" for a plain select; the fieldId "priority" sends the label. With
 * checkAutoComplete a tap runs only onClick, which opens a search screen instead of the list.
 */
class SingleSelectField(
    var activity: FragmentActivity?,
    var rootView: RelativeLayout?,
    labelText: String?,
    private var items: ArrayList<String?>? = ArrayList(),
    private var itemsIDs: ArrayList<String>? = ArrayList(),
    fieldID: String?,
    private var userImageUrl: String? = "",
    private val onClick: () -> Unit = {},
    private var required: Boolean? = false,
    private var description: String? = "",
    endIcon: Int = R.drawable.arrow_down,
    private var onItemSelected: (CharSequence, String, Int) -> Unit = { _, _, _ -> },
    private val checkAutoComplete: Boolean = false,
    private val userInfoModel: UserInfoModel? = null,
    isMultiLangSupport: Boolean = false,
    private val isShowFlyingHint: Boolean = true,
    hintText: String = "",
    val parentData: JSONArray? = null,
    private val fieldType: String = "",
    val fieldMirror: String = ""
) {

    // Inflated without a parent, so the caller places it through field.
    private var singleSelectFieldView: View? = null
    var fieldId: String? = fieldID
    // Only setValue and resetField change it, which keeps it in step with shownValue and the chip.
    var selectedID: String = ""
        private set
    private var shownValue: String = ""

    init {
        singleSelectFieldView = LayoutInflater.from(activity).inflate(R.layout.multi_select_field, null)
        val label = singleSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel)
        // Sub-levels of a multi-level field have no label and show the hint instead.
        label.text = if (labelText.isNullOrEmpty()) hintText else if (required!!) "$labelText *" else labelText
        // Labels in right-to-left languages follow the locale's direction.
        if (isMultiLangSupport) label.textDirection = View.TEXT_DIRECTION_LOCALE
        // endIcon replaces the default down arrow. showProgressBar hides this same view while
        // loading.
        singleSelectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setImageResource(endIcon)

        if (description!!.isNotEmpty()) {
            singleSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener {
                UtilsClass.showToolTip(activity!!, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(description!!, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(description!!), it, rootView!!)
            }
        } else {
            singleSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).visibility = View.GONE
        }

        singleSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView).setOnClickListener {
            // onClick runs first in both modes, before any list is shown.
            onClick()
            if (!checkAutoComplete) showDialog()
        }
    }

    val field: View
        get() = singleSelectFieldView!!

    // The label without the required marker, as sent with cloud request properties.
    val fieldName: String
        get() = singleSelectFieldView?.findViewById<TextView>(R.id.tv_multiSelectLabel)?.text?.toString()?.replace(" *", "") ?: ""

    val fieldTypeItem: String
        get() = fieldType

    fun getFieldType(): String = fieldType

    // The shown text of the chosen item, "" when none. Read both as value and as getValue().
    @get:JvmName("valueText")
    val value: String
        get() = shownValue

    fun getValue(): String = shownValue

    fun setItems(itemsArray: ArrayList<out String?>, itemsIDsArray: ArrayList<String>) {
        // The texts are copied into a new list. The ids list is kept as passed, so later changes
        // the caller makes to it also show up here.
        items = ArrayList<String?>(itemsArray)
        itemsIDs = itemsIDsArray
    }

    // Shows newValue as the only chip. The chip's clear icon resets the field.
    fun setValue(newValue: CharSequence, id: String) {
        val container = singleSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer)
        // Old chips are removed first, so at most one chip is ever shown.
        container.removeAllViews()
        val chipView = LayoutInflater.from(activity).inflate(R.layout.custum_chip_view, null)
        chipView.findViewById<TextView>(R.id.tv_label).text = newValue
        val avatar = chipView.findViewById<RoundedImageView>(R.id.riv_avatar)
        if (userImageUrl.isNullOrEmpty()) {
            avatar.visibility = View.GONE
        } else {
            // The avatar request carries the user's authentication header when a user is known and it goes to the site's host.
            Picasso.Builder(activity!!).downloader(OkHttp3Downloader(OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // Only the site's own host gets the header; an avatar elsewhere is fetched without it.
                if (userInfoModel != null && UtilsClass.isInstanceHost(chain.request().url().url(), userInfoModel.url)) request.header(userInfoModel.authenticationKey(), userInfoModel.authenticationString())
                chain.proceed(request.build())
            }.build())).build().load(userImageUrl).placeholder(R.drawable.user_default_chip_icon).error(R.drawable.user_default_chip_icon).into(avatar)
        }
        // Clearing through the chip resets the field without calling onItemSelected.
        chipView.findViewById<ImageView>(R.id.iv_chipClear).setOnClickListener { resetField() }
        container.addView(chipView)
        // shownValue and selectedID are set after the chip is added, so they always describe the
        // chip on screen.
        shownValue = newValue.toString()
        selectedID = id
        // The smaller label makes room for the chip above it, and resetField restores size 16.
        if (isShowFlyingHint) singleSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize = 13f
    }

    // Replaces the list and opens it at once. items and ids are parallel by index.
    fun showDialogItems(newItems: ArrayList<String>, newItemsIds: ArrayList<String>) {
        items = ArrayList<String?>(newItems)
        itemsIDs = newItemsIds
        showDialog()
    }

    private fun showDialog() {
        // Null texts appear as empty rows, so the rows stay aligned with itemsIDs by index.
        val names = items!!.map { it ?: "" }
        // An empty list shows nothing to choose from, so a toast says so instead.
        if (names.isEmpty()) {
            Toast.makeText(activity, R.string.noItemsYet, Toast.LENGTH_SHORT).show()
            return
        }
        MaterialDialog(activity!!).show {
            cornerRadius(10f)
            title(R.string.selectAnItem)
            // indexOf gives -1 when selectedID is "" or not in the list, so no row starts
            // selected. Otherwise the current choice is marked.
            listItemsSingleChoice(items = names, initialSelection = itemsIDs!!.indexOf(selectedID)) { _, index, text ->
                setValue(text, itemsIDs!![index])
                // Called after setValue, so a listener that reads value or selectedID already sees
                // the new choice.
                onItemSelected(text, itemsIDs!![index], index)
            }
        }
    }

    fun showProgressBar() {
        // The ?. calls make these methods do nothing once clearValues has dropped the view.
        singleSelectFieldView?.findViewById<ImageView>(R.id.iv_rightImage)?.visibility = View.GONE
        singleSelectFieldView?.findViewById<ProgressBar>(R.id.pb_singleSelectField)?.visibility = View.VISIBLE
    }

    fun hideProgressBar() {
        singleSelectFieldView?.findViewById<ProgressBar>(R.id.pb_singleSelectField)?.visibility = View.GONE
        singleSelectFieldView?.findViewById<ImageView>(R.id.iv_rightImage)?.visibility = View.VISIBLE
    }

    fun resetField() {
        singleSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer).removeAllViews()
        singleSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize = 16f
        shownValue = ""
        // Listeners are not told here that the value was cleared.
        selectedID = ""
    }

    // After this, every member that reads the view with !! throws.
    fun clearValues() {
        singleSelectFieldView = null
        activity = null
        rootView = null
        required = null
        description = null
        items = null
        itemsIDs = null
        // items and itemsIDs are null afterwards, so showDialog and showDialogItems would also
        // throw.
        userImageUrl = null
    }
}
