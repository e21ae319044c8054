/*
 * Builds a cascading select field whose levels narrow each other's options. The constructor
 * inflates a container, sets the label and an HTML tooltip, and creates the first level as a
 * single-select or multi-select field depending on fieldTypeEnum. It then requests that level's
 * options from the nFeed options endpoint. fieldsView holds the levels by index, and
 * getFilteredItems compares option rows against choices made at lower indices. clearValues drops
 * the activity and other references, after which any method that uses activity!! throws.
 */
package Fields

import Models.UserInfoModel
import Utils.NFeedFieldTypeEnum
import Utils.UtilsClass
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.R as PortalR
import org.json.JSONArray

class MultiLevelSelectFields(
    var activity: FragmentActivity?,
    var rootView: RelativeLayout?,
    private var labelText: String?,
    var fieldID: String?,
    private var required: Boolean? = false,
    private var description: String? = "",
    var userInfoModel: UserInfoModel,
    var nbColumns: Int = 0,
    private val mainView: LinearLayout,
    private val fieldsArray: ArrayList<Any>?,
    private var dataBodyString: String,
    var fieldTypeEnum: NFeedFieldTypeEnum,
    private val fieldPosition: Int,
    private val reporterFieldsCount: Int,
    private val nFeedTableCount: Int,
    val onClick: () -> Unit = {}
) {

    // Select fields per level in index order; index 0 is the first-level field created in
    // initializeFields.
    var fieldsView: ArrayList<Any> = ArrayList()
    // The first-level field, typed as Any so it can hold either a SingleSelectField or a
    // MultiSelectField; the casts below rely on fieldTypeEnum matching the type stored here.
    var field: Any? = null
    var items: JSONArray? = null
    var fullDataArrayList: ArrayList<JSONArray> = ArrayList()
    var multiLevelSelectFieldView: View? = null
    // Option ids meant to line up one-to-one with the option rows, so getFilteredItems can pick
    // dataIds[s] for row s.
    val dataIds = ArrayList<String>()

    init {
        this.multiLevelSelectFieldView =
            LayoutInflater.from(activity)
                .inflate(
                    R.layout.multi_level_select_fields_layout,
                    null
                )
        // description is non-null by default (""); passing null here throws. When it is empty, the
        // tip icon is hidden instead of wired.
        if (description!!.isNotEmpty()) {
            this.multiLevelSelectFieldView?.findViewById<ImageView>(PortalR.id.iv_tipImage)
                ?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // Android N and above need the flagged fromHtml overload; older releases
                        // only have the one-argument form.
                        UtilsClass.showToolTip(
                            activity!!,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Html.fromHtml(description!!, Html.FROM_HTML_MODE_LEGACY)
                            } else {
                                Html.fromHtml(description!!)
                            },
                            p0!!,
                            rootView!!
                        )
                    }
                })
        } else
            this.multiLevelSelectFieldView?.findViewById<ImageView>(PortalR.id.iv_tipImage)?.visibility =
                View.GONE

        this.multiLevelSelectFieldView
            ?.findViewById<TextView>(PortalR.id.tv_singleSelectLabel)?.text = labelText

        // Runs last, so the label and tooltip are already set on the view before it is inserted
        // into mainView.
        initializeFields()
    }

    private fun initializeFields() {
        if (fieldTypeEnum == NFeedFieldTypeEnum.MultiLevelSingleSelect) {
            field = SingleSelectField(
                activity = activity,
                rootView = rootView,
                labelText = "",
                fieldID = fieldID,
                onClick = {
                    onClick()
                },
                checkAutoComplete = false,
                userImageUrl = "",
                onItemSelected = object : (CharSequence, String, Int) -> Unit {
                    override fun invoke(p1: CharSequence, p2: String, p3: Int) {
                        // Selecting in the first level clears every other level in fieldsView,
                        // since their option lists depend on earlier choices.
                        fieldsView.forEachIndexed { index, any ->
                            if (index != 0) {
                                if (any is SingleSelectField) {
                                    any.resetField()
                                }
                            }
                        }
                    }
                },
                isMultiLangSupport = false,
                hintText = getHintText(0),
                fieldType = "nFeed"
            )

            // runOnUiThread runs the block at once on the UI thread and posts it otherwise, so
            // fieldsView may still be empty when getFieldDataAPI starts the request. If activity
            // is null, nothing is added.
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    fieldsView.add(field as SingleSelectField)
                    multiLevelSelectFieldView?.findViewById<LinearLayout>(PortalR.id.ll_multiLevelFields)
                        ?.addView((field as SingleSelectField).field)
                    (field as SingleSelectField).showProgressBar()
                }
            })
            getFieldDataAPI()
        } else {
            // The multi-select branch mirrors the single-select one, but only SingleSelectField
            // values feed getFilteredItems.
            field = MultiSelectField(
                context = activity,
                rootView = rootView,
                labelText = "",
                fieldID = fieldID,
                onClick = {
                    onClick()
                },
                onSetValue = object : (ArrayList<String>) -> Unit {
                    override fun invoke(p1: ArrayList<String>) {
                        fieldsView.forEachIndexed { index, any ->
                            if (index != 0) {
                                if (any is MultiSelectField) {
                                    any.resetField()
                                }
                            }
                        }
                    }
                },
                userInfoModel = userInfoModel,
                hint = getHintText(0),
                fieldType = "nFeed"
            )

            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    fieldsView.add(field as MultiSelectField)
                    multiLevelSelectFieldView?.findViewById<LinearLayout>(PortalR.id.ll_multiLevelFields)
                        ?.addView((field as MultiSelectField).getField())
                    (field as MultiSelectField).showProgressBar()
                }
            })
            getFieldDataAPI()
        }
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                // The same index is used for fieldsArray and mainView so both stay in step. For
                // example, fieldPosition 5, reporterFieldsCount 2 and nFeedTableCount 1 give index
                // 6. The index must lie within each container's current size or the insert throws.
                fieldsArray?.add(
                    (fieldPosition + reporterFieldsCount - nFeedTableCount),
                    multiLevelSelectFieldView!!
                )
                mainView.addView(
                    multiLevelSelectFieldView,
                    (fieldPosition + reporterFieldsCount - nFeedTableCount)
                )
            }
        })

    }


    private fun getFieldDataAPI() {

        // Requires a non-null activity that is an AppCompatActivity. The success and failure
        // handlers receive this instance. dataBodyString is sent as the body, and the
        // authentication pair joins the JSON content type in the headers.
        UtilsClass().getNFeedFieldsData(
            activity!! as AppCompatActivity,
            baseUrl = "${userInfoModel.url}" + "/rest/nfeed/3.0/nFeed/field/input/options",
            headers = mapOf(
                userInfoModel.authentication,
                "Content-Type" to "application/json"
            ),
            dataBodyString = dataBodyString,
            onSuccess = FieldOptionsCallback(this),
            onFail = FieldOptionsErrorCallback(this)
        )


    }

    // Keeps only the options of this level whose earlier columns match the values selected in previous levels.
    fun getFilteredItems(
        options: JSONArray = JSONArray(),
        fieldPosition: Int,
        items: ArrayList<String>,
        dataIds: ArrayList<String>
    ): Pair<ArrayList<String>, ArrayList<String>> {

        // The parameter fieldPosition shadows the class field of the same name and means the level
        // being filled. The returned pair holds ids first and option texts second.
        var itemsArrayList: ArrayList<String> = ArrayList()
        val values: ArrayList<Pair<Int, String>> = ArrayList()
        val ids: ArrayList<String> = ArrayList()

        for (i in 0 until fieldPosition) {
            if (i < fieldPosition && fieldsView[i] is SingleSelectField) {
                // Placeholder hints from getHintText count as no selection, so an untouched level
                // does not filter anything.
                if ((fieldsView[i] as SingleSelectField).value.isNotEmpty() &&
                    (fieldsView[i] as SingleSelectField).value != activity!!.getString(R.string.filterWith) &&
                    (fieldsView[i] as SingleSelectField).value != activity!!.getString(R.string.pleaseSelect)
                ) {
                    values.add(i to (fieldsView[i] as SingleSelectField).value)
                }
            }
        }

        // The first level, or any level with no prior choices (including all multi-select levels),
        // gets the full items and dataIds unchanged.
        if (fieldPosition == 0) {
            itemsArrayList.addAll(items)
            ids.addAll(dataIds)
        } else if (values.isEmpty()) {
            itemsArrayList.addAll(items)
            ids.addAll(dataIds)
        } else {

            // An option row is kept when, for every earlier level with a choice, its column of that
            // level equals the chosen value. Its text for this level is added once, since
            // duplicates are skipped by text.
            for (s in 0 until options.length()) {
                // Example: the first level chose "Europe" and the rows are ["Europe","France"],
                // ["Asia","Japan"] and ["Europe","France"]. For fieldPosition 1, rows 0 and 2
                // match, and row 0 adds "France" with dataIds[0]. dataIds must have an entry for
                // every row s reached, or indexing throws.
                if (values.all { it.second == options.getJSONObject(s).optJSONArray("values")!!.getString(it.first) }) {
                    if (options.getJSONObject(s).optJSONArray("values")!!.getString(
                            fieldPosition
                        ) !in itemsArrayList
                    ) {
                        ids.add(dataIds[s])
                        itemsArrayList.add(
                            options.getJSONObject(s).optJSONArray("values")!!.getString(
                                fieldPosition
                            )
                        )
                    }
                }
            }
        }
        return Pair(ids, itemsArrayList)
    }

    // Only the last column shows the pleaseSelect hint; earlier ones show filterWith. With
    // nbColumns 3, positions 0 and 1 get filterWith and position 2 gets pleaseSelect. With the
    // default nbColumns of 0, no position matches.
    fun getHintText(fieldPosition: Int): String = if (fieldPosition == nbColumns - 1) {
        activity!!.getString(R.string.pleaseSelect)
    } else {
        activity!!.getString(R.string.filterWith)
    }


    // Releases references held by this field. Afterwards getHintText, getFieldDataAPI and
    // getFilteredItems fail on activity!!, and getFieldId returns null.
    fun clearValues() {
        activity = null
        rootView = null
        labelText = null
        fieldID = null
        required = null
        description = null
        items = null
        dataIds.clear()
        dataIds.iterator()
        fullDataArrayList.clear()
        fullDataArrayList.iterator()
    }

    fun getFieldId() = fieldID


    // Toggles only the inner main layout's visibility; the container stays in mainView and
    // fieldsArray, so positions of other views do not shift.
    fun hideField() {
        multiLevelSelectFieldView?.findViewById<ConstraintLayout>(PortalR.id.cl_multiLevelSelectFieldMainView)?.visibility =
            View.GONE
    }

    fun showField() {
        multiLevelSelectFieldView?.findViewById<ConstraintLayout>(PortalR.id.cl_multiLevelSelectFieldMainView)?.visibility =
            View.VISIBLE
    }
}
