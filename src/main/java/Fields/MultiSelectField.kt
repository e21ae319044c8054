/*
 * A form field that shows a label, an optional tooltip and a wrapping row of removable chips for
 * the chosen values, and opens a searchable dialog list to pick them. Construction inflates the
 * layout, builds an image loader that adds the user's authentication header for the site's host,
 * and wires the label, hint, tooltip and row tap. showDialogItems builds a CustomDialogAdapter
 * that is handed the same selectedIDs list; its select button passes the adapter's values to
 * setValues, which adds chips and reports selectedIDs through onSetValue. Chip removal depends on
 * chip order matching selectedIDs order. clearValues releases everything, after which most methods
 * throw on their `!!`.
 */
package Fields

import Adapters.CustomDialogAdapter

import Models.CustomDialogModels
import Models.UserInfoModel

import Utils.UtilsClass

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.flexbox.FlexboxLayout
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

import okhttp3.OkHttpClient

import org.json.JSONArray

/**
 * context, labelText and required must be non-null when constructed, since init dereferences them
 * with `!!`; endIcon is only used during init.
 */
class MultiSelectField(
    private var context: Context?,
    private var rootView: RelativeLayout?,
    private var labelText: String?,
    private var items: ArrayList<String>?=ArrayList(),
    private var itemsIDs: ArrayList<String>?=ArrayList(),
    private var fieldID: String?,
    private val onClick: () -> Unit = {},
    private var required: Boolean? = false,
    private var description: String? = "",
    endIcon: Int = R.drawable.right_arrow,
    private var onSetValue: (ArrayList<String>) -> Unit = {},
    var isReference:Boolean=false,
    private val userInfoModel: UserInfoModel,
    var isShowDialogRequired:Boolean=true,
    private var isShowFlyingHint:Boolean=true,
    private var hint:String="",
    private var otherData:ArrayList<String> = arrayListOf(),
    val fieldType:String = "",
    private val parentData: JSONArray?=null
) {

    var adapter: CustomDialogAdapter? = null
    var multiSelectFieldView:View?=null
    // Position i in this list is meant to belong to the chip at position i in ll_ShipContainer,
    // because chip removal deletes by that index.
    private var selectedIDs:ArrayList<String>?=ArrayList()

    // Holds the values array from the last setValues call, and is emptied by resetField.
    private var fieldValues:Array<CharSequence> = arrayOf()

    // For search
    var handler: Handler?=Handler(Looper.getMainLooper())
    var delay: Long? = 550 // milliseconds to wait after the user stops typing
    // Time of the most recent keystroke in the dialog search box, compared against in
    // inputFinishChecker.
    var lasTextEdit: Long? = 0
    // Latest query text, read by inputFinishChecker when the delayed filter runs.
    var searchText:String?=""
    var picasso:Picasso?=null


    // The layout must be inflated first, because every following step looks up views inside
    // multiSelectFieldView.
    init {
        multiSelectFieldView = LayoutInflater.from(context).inflate(
            R.layout.multi_select_field,
            null
        )

        // Every image request from this Picasso instance to the site's host carries the user's authentication header.
        // The instance is shut down in clearValues.
        picasso= Picasso.Builder(context!!).downloader(OkHttp3Downloader(OkHttpClient.Builder().addInterceptor { chain ->
            val originalRequest = chain.request()
            // Only the site's own host gets the header; an image elsewhere is fetched without it.
            if (!UtilsClass.isInstanceHost(originalRequest.url().url(), userInfoModel.url)) return@addInterceptor chain.proceed(originalRequest)
            // The header name and value both come from userInfoModel, so each image request to the
            // host carries the current user's credentials.
            val newRequest = originalRequest.newBuilder()
                .header(userInfoModel.authenticationKey(), userInfoModel.authenticationString())
                .build()
            chain.proceed(newRequest)
        }.build()))
            .build()

        // Passing required as null would throw here, since setLabel reads it with `!!`.
        setLabel(labelText!!)

        setRightIcon(endIcon)

        // A non-empty hint replaces the label just set, so with labelText "Owner" and hint "Pick
        // owners" the field first shows "Pick owners" in the description color, pushed down by a
        // 24 pixel top margin.
        if (hint.isNotEmpty()) {
            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text=hint
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).setTextColor(context!!.resources.getColor(R.color.descriptionTextColor,null))
            } else {
                multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).setTextColor(context!!.resources.getColor(R.color.descriptionTextColor))
            }
            val params = multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = 24
            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).layoutParams = params
        }

        // The description is rendered as HTML, using legacy mode on API 24 and above, and rootView
        // must be a ViewGroup for the tooltip cast to succeed.
        if (description!!.isNotEmpty()) {
            multiSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener(object:View.OnClickListener{
                override fun onClick(view: View?) {
                    UtilsClass.showToolTip(
                        context!!,
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)Html.fromHtml(description!!,Html.FROM_HTML_MODE_LEGACY)else Html.fromHtml(description!!),
                        view!!,
                        rootView as ViewGroup
                    )
                }
            })
        } else {
            multiSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).visibility = View.GONE
        }

        // Tapping the row only calls onClick; opening the dialog is left to that callback.
        multiSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView).setOnClickListener {
            onClick.invoke()
        }
    }

    // Stores the given lists by reference and does not rebuild an open dialog.
    fun setItems(itemsArray:ArrayList<String>, itemsIDsArray:ArrayList<String>?) {
        this.items = itemsArray
        this.itemsIDs = itemsIDsArray

    }

    // Calling this twice throws, because the second call dereferences the already nulled
    // selectedIDs; clearing the lists also empties them for any caller holding the same
    // references.
    fun clearValues() {
        multiSelectFieldView = null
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

        selectedIDs!!.clear()
        selectedIDs!!.iterator()
        selectedIDs=null

        // Shuts down the authenticated loader; the adapter was given this same instance.
        picasso?.shutdown()
        picasso=null
        adapter?.clearValues()
        adapter=null
    }

    fun getField(): View {
        return multiSelectFieldView!!
    }


    fun setLabel(text: String) {
        if (required!!) {
            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text = "$text *"
        } else {
            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text = text
        }
    }

    // Strips every asterisk, so a required label "Name *" comes back as "Name " with a trailing
    // space.
    fun getFloatingLabelText(): String {
        return multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text!!.toString().replace("*","")
    }

    // Appends " *" on each true call, so two calls turn "Name" into "Name * *"; a false call
    // removes every " *".
    fun setRequired(isRequired: Boolean) {
        if (isRequired) {
            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text = "${multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text} *"
        } else {
            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text =
                (multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text).toString().replace(" *", "")
        }
    }

    // Returns null once clearValues has run, instead of throwing.
    fun getFieldVisibility(): Int? {
        return multiSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView)?.visibility
    }

    private fun setRightIcon(resID: Int) {
        multiSelectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setImageResource(resID)
    }

    fun getFieldId(): String? {
        return fieldID
    }


    // Throws after clearValues, whereas getSelectedItems returns null in that state.
    fun getSelectedIDs():ArrayList<String>{
        return selectedIDs!!
    }

    // Chips are appended, not replaced, so callers clear ll_ShipContainer first as the dialog
    // does; each id in ids is appended to selectedIDs even when context is null and no chips are
    // made.
    fun setValues(values: Array<CharSequence>, ids: ArrayList<String>? = ArrayList()) {
        fieldValues =values

        if(context!=null) {
            for (i in 0 until values.size) {
                val chipView =
                    LayoutInflater.from(context)?.inflate(R.layout.custum_chip_view, null)
                chipView?.findViewById<ImageView>(R.id.iv_chipClear)?.visibility = View.VISIBLE
                chipView?.findViewById<RoundedImageView>(R.id.riv_avatar)?.visibility = View.GONE
                chipView?.findViewById<TextView>(R.id.tv_label)?.text = values[i].toString()
                chipView?.findViewById<ImageView>(R.id.iv_chipClear)?.setOnClickListener {
                    // Deletes the ID at the chip's position: with chips A, B, C and IDs 1, 2, 3,
                    // clearing B at index 1 removes ID 2.
                    selectedIDs!!.removeAt(multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer).indexOfChild(chipView))
                    multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer).removeView(chipView)
                    // When the last chip goes, the label returns to hint styling and to 16sp if
                    // the flying hint is enabled.
                    if (multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer).childCount == 0) {
                        if (hint.isNotEmpty()) {
                            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).text =
                                hint
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel)
                                    .setTextColor(
                                        context!!.resources.getColor(
                                            R.color.descriptionTextColor,
                                            null
                                        )
                                    )
                            } else {
                                multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel)
                                    .setTextColor(
                                        context!!.resources.getColor(R.color.descriptionTextColor)
                                    )
                            }
                        }
                        if(isShowFlyingHint)
                            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize =
                                16f
                    }
                    // The callback receives the live selectedIDs list, not a copy.
                    onSetValue.invoke(selectedIDs!!)
                }
                // Any chip present turns the label gray.
                multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel)
                    .setTextColor(Color.parseColor("#737373"))
                multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer)
                    .addView(chipView)
            }
        }
        for (_id in ids!!) {
            selectedIDs?.add(_id)
        }
        // With at least one chip and the flying hint on, the label shrinks to 13sp to sit above
        // the chips.
        if(multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer).childCount>0 && isShowFlyingHint)
            multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize=13f
        onSetValue.invoke(selectedIDs!!)
    }
    // Replaces the reference, so an adapter built earlier keeps the previous list.
    fun setSelectedItems(newItemsIds:ArrayList<String>) {
        selectedIDs = newItemsIds
    }

    fun getSelectedItems():ArrayList<String>? {
        return selectedIDs
    }

    fun getFieldValues():Array<CharSequence>{
        return fieldValues
    }

    // Always restores 16sp regardless of isShowFlyingHint, and reports a new empty list rather
    // than selectedIDs.
    fun resetField() {
        multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer).removeAllViews()
        selectedIDs?.clear()
        fieldValues= arrayOf()
        multiSelectFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize=16f
        onSetValue.invoke(ArrayList())
    }

    fun getItems():ArrayList<String>? {
        return items
    }

    fun getItemsID():ArrayList<String>? {
        return itemsIDs
    }

    // Swaps the right icon for the spinner; hideProgressBar swaps them back.
    fun showProgressBar() {
        multiSelectFieldView?.findViewById<ImageView>(R.id.iv_rightImage)?.visibility=View.GONE
        multiSelectFieldView?.findViewById<ProgressBar>(R.id.pb_singleSelectField)?.visibility=View.VISIBLE
    }

    fun hideField() {
        multiSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView)?.visibility=View.GONE
    }

    fun showField() {
        multiSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView)?.visibility=View.VISIBLE
    }

    fun hideProgressBar() {
        multiSelectFieldView?.findViewById<ProgressBar>(R.id.pb_singleSelectField)?.visibility=View.GONE
        multiSelectFieldView?.findViewById<ImageView>(R.id.iv_rightImage)?.visibility=View.VISIBLE
    }

    // newItemsId must be at least as long as newItems, since IDs are read by the same index.
    fun showDialogItems(newItems: ArrayList<String>? = ArrayList(), newItemsId:ArrayList<String> = ArrayList()) {
        // Returns early only when the dialog is not required and newItems is empty; a null
        // newItems here throws.
        if(isShowDialogRequired==false && newItems!!.isEmpty())
            return
        val dialog=MaterialDialog(context!!).cornerRadius(10f).customView(R.layout.custom_dialog_layout, scrollable = true, noVerticalPadding = true, horizontalPadding = false)
        dialog.show()

        val multiSelectDetails = arrayListOf<CustomDialogModels>()

        val recyclerView= dialog.getCustomView().findViewById<RecyclerView>(R.id.customDialogRecyclerView)

        val aiv_indicator= dialog.getCustomView().findViewById<AVLoadingIndicatorView>(R.id.aiv_indicator)

        // The loading indicator stays hidden because the list is filled straight away.
        aiv_indicator.visibility=View.GONE

        // When isReference is true the dialog is shown but no list, button or search handling is
        // set up here.
        if(!isReference) {
            if(newItems!=null)
                for(i in newItems.withIndex()){
                    multiSelectDetails.add(CustomDialogModels(newItemsId[i.index], i.value))
                }

                // Built even when newItems is null, giving an empty list.
                adapter = CustomDialogAdapter(
                    multiSelectDetails,
                    userInfoModel,
                    context,
                    selectedIDs,
                    picasso = picasso
                )


            recyclerView?.scheduleLayoutAnimation()

            recyclerView?.layoutManager =
                LinearLayoutManager(context)

            recyclerView?.adapter = adapter

            // Listen to "OK" action
            dialog.positiveButton(text = (context as AppCompatActivity).getString(R.string.select)) { materialDialog ->
                if (adapter?.getCheckedItemsArray()?.isNotEmpty()!!) {
                    multiSelectFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer)
                        .removeAllViews()

                    // Empty ids are passed, so selectedIDs is not appended to here and keeps
                    // whatever the shared list already holds.
                    setValues(adapter?.getValues()!!, ArrayList())
                    materialDialog.cancel()
                }
            }

            // Add filter functionality
            dialog.getCustomView().findViewById<SearchView>(R.id.customDialogSearchView)
                .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(searchedText: String?): Boolean {
                        return true
                    }

                    // Each keystroke cancels the pending filter and schedules it again 550 ms
                    // later, so filtering runs only once typing pauses.
                    override fun onQueryTextChange(searchedText: String): Boolean {
                        searchText = searchedText
                        handler!!.removeCallbacks(inputFinishChecker)
                        lasTextEdit = System.currentTimeMillis();
                        handler!!.postDelayed(inputFinishChecker, delay!!);
                        return true
                    }
                })
        }
    }

    // Replaces the callback that setValues, chip removal and resetField report to.
    fun onValueChange(onSetValue: (ArrayList<String>) -> Unit = {}) {
        this.onSetValue = onSetValue
    }

    // Filters the dialog list once typing has paused
    var inputFinishChecker = Runnable {
        kotlin.run {
            // With delay 550 the check passes once more than 50 ms have elapsed since the last
            // edit, so a run posted 550 ms after that edit passes it.
            if (System.currentTimeMillis() > (lasTextEdit!!.toLong() + delay!!.toLong() - 500)) {
                adapter?.filter(searchText!!)
            }
        }
    }

    fun getOtherData(): ArrayList<String> {
        return otherData
    }

    fun getParentData(): JSONArray? {
        return parentData
    }

}
