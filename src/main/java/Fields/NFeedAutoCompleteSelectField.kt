/*
 * Shows a searchable list of options for a select field and writes the chosen options back into
 * the field that opened it. The list is first filled from the values and ids passed to
 * newInstance, then from a remote options request. newInstance must set the field type and data
 * before the view is created, because onViewCreated reads them to build the search header and the
 * first adapter. Typing feeds a one-second debounced handler: cloud users filter the loaded list
 * inside the adapter, and others get a new request that carries the typed text. Each response with
 * an options array rebuilds the adapter from nFeedItems and selectedItems; single select commits
 * on tap, multi select on the submit button.
 */
package Fields

import Adapters.NFeedAutoCompleteFieldAdapter

import CustomComponent.CustomRecyclerView

import Models.NFeedAutoCompleteFieldModel

import Utils.DownloadImage
import Utils.NFeedFieldTypeEnum
import Utils.UtilsClass

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.LevelListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.wang.avi.AVLoadingIndicatorView

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.R

import org.json.JSONArray
import org.json.JSONObject

class NFeedAutoCompleteSelectField: Fragment() {
    private var globalUser: GlobalVariableClass? = null
    private var layout: LinearLayoutManager? = null
    /**
     * Every option currently offered. It is handed to each new adapter and emptied before a
     * fetched list is added.
     */
    private var nFeedItems: ArrayList<NFeedAutoCompleteFieldModel>? = ArrayList()
    private var fieldParents: JSONArray? = null
    var nFeedItemsAdapter: NFeedAutoCompleteFieldAdapter? = null
    lateinit var nFeedFieldType: NFeedFieldTypeEnum
    /**
     * stringValues and idValues are parallel: index i of each describes one option, so
     * stringValues must be at least as long as idValues for setItems() to read it.
     */
    private var stringValues: ArrayList<String>? = ArrayList()
    private var idValues: ArrayList<String>? = ArrayList()
    /**
     * Ids chosen before the screen opened. They are matched only against idValues in setItems().
     */
    private var selectedIds: ArrayList<String>? = ArrayList()
    /**
     * Options shown as checked. The list grows from selectedIds, from options the server marks
     * isSelected, and from items still checked in the previous adapter.
     */
    private val selectedItems = ArrayList<NFeedAutoCompleteFieldModel>()
    /**
     * Expected to be a MultiSelectField or a SingleSelectField. The cloud URL builder casts
     * anything that is not a MultiSelectField to SingleSelectField.
     */
    var nFeedField: Any? = null
    /**
     * Sent as the Authorization header on cloud requests only.
     */
    private var cloudJwtStringHeader = ""
    /**
     * Goes into the cloud URL as projectId and into the server request body as projectKey.
     */
    private var projectId: Int = 0
    private var data: JSONObject? = null
    private var requestTypesID: Int = 0
    /**
     * Passed together with fieldParents to UtilsClass.getNFeedFormData to build the formData of
     * server requests.
     */
    private var fieldsArray = ArrayList<Any>()

    /**
     * Releases the layout manager built from the activity and the application reference; any later
     * use of globalUser!! would throw.
     */
    override fun onDetach() {
        super.onDetach()

        this.layout = null
        this.globalUser = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A search still waiting for the pause in typing has no view left to show in.
        handler.removeCallbacks(inputFinishChecker)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            com.infosysta.mobile.mfjsdp.app4legalSupport.R.layout.fragment_n_feed_auto_complete_multi_select,
            container,
            false
        )
    }

    /**
     * The order here matters. The search header is wired before globalUser is set, which works
     * because its listeners read globalUser only when the text changes. layout is created before
     * setItems() because setAdapterItems() assigns it to the recycler view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeSearchHeader()

        globalUser = activity?.application as GlobalVariableClass

        // From API 23 the refresh spinner takes the theme's primary color through
        // Activity.getColor; older versions use a fixed color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val swipeRefreshLayout: SwipeRefreshLayout? = requireView().findViewById<View>(R.id.nFeedAutoCompleteRecyclerViewLayout)
                .findViewById(R.id.srl_swipeRefreshLayout)

            swipeRefreshLayout?.setColorSchemeColors(
                activity!!.getColor(
                    com.infosysta.mobile.mfjsdp.app4legalSupport.R.color.colorPrimary
                )
            )
        } else {
            val swipeRefreshLayout: SwipeRefreshLayout? = requireView().findViewById<View>(R.id.nFeedAutoCompleteRecyclerViewLayout)
                .findViewById(R.id.srl_swipeRefreshLayout)

            swipeRefreshLayout?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }

        val swipeRefreshLayout: SwipeRefreshLayout? = requireView().findViewById<View>(R.id.nFeedAutoCompleteRecyclerViewLayout)
            .findViewById(R.id.srl_swipeRefreshLayout)

        // Pull to refresh always refetches the full, unfiltered list, whatever is typed in the
        // search box.
        swipeRefreshLayout?.setOnRefreshListener {
            getNFeedItems()
        }

        layout = LinearLayoutManager(activity)

        // The first fill uses only the values passed to newInstance. It also creates the adapter
        // that setItems(JSONArray) later reads with !!.
        setItems()
    }

    /**
     * Cloud requests put the field, project and parents in the URL, put the JWT in the headers and
     * carry no search text, because cloud search filters locally. Server requests send
     * getDataString(searchText) as the body. Both routes end in getNFeedItemsSuccess or
     * getNFeedItemsFail.
     */
    private fun getNFeedItems(searchText: String = "") {
        if(globalUser!!.isCloud) {
            UtilsClass().getNFeedFieldsDataCloud(
                activity!! as AppCompatActivity,
                null,
                getCloudBaseUrl(),
                mapOf(
                    globalUser!!.userAuthentication,
                    "Content-Type" to "application/json",
                    "Authorization" to cloudJwtStringHeader
                ),
                { itemObject ->
                    getNFeedItemsSuccess(itemObject)
                },
                {
                    getNFeedItemsFail()
                }
            )
        } else {
            UtilsClass().getNFeedFieldsData(
                activity!! as AppCompatActivity,
                null,
                "${globalUser!!.baseUrl}/rest/nfeed/3.0/nFeed/field/input/options",
                mapOf(
                    globalUser!!.userAuthentication,
                    "Content-Type" to "application/json"
                ),
                getDataString(searchText),
                { itemObject ->
                    getNFeedItemsSuccess(itemObject)
                },
                {
                    getNFeedItemsFail()
                }
            )
        }
    }

    /**
     * nFeedField is the SingleSelectField or the MultiSelectField this screen fills. With fieldId
     * 42, projectId 7 and parents ["3","5"] this gives ".../items-options/42?projectId=7&parentIds=3,5".
     */
    private fun getCloudBaseUrl(): String {
        return "https://connect.elements-apps.com/api/items-options/" + if (nFeedField is MultiSelectField)
                "${(nFeedField as MultiSelectField).getFieldId()}?projectId=$projectId${getParentIds((nFeedField as MultiSelectField).getParentData())}"
            else "${(nFeedField as SingleSelectField).fieldId}?projectId=$projectId${getParentIds((nFeedField as SingleSelectField).parentData)}"
    }

    /**
     * Clears nFeedItems on the calling thread, then rebuilds the list on the UI thread and stops
     * both loading indicators. If the response has no options array, setItems skips the adapter
     * rebuild.
     */
    private fun getNFeedItemsSuccess(response: JSONObject) {

        nFeedItems?.clear()

        activity?.runOnUiThread {
            // An answer that comes after the screen closed has nothing to show in.
            if (view == null) return@runOnUiThread
            setItems(
                response.optJSONArray("options")
            )

            requireView()
                .findViewById<AVLoadingIndicatorView>(R.id.pb_nFeedAutoCompleteMultiIndicator)
                .visibility = View.GONE

            val swipeRefreshLayout: SwipeRefreshLayout? = requireView().findViewById<View>(R.id.nFeedAutoCompleteRecyclerViewLayout)
                .findViewById(R.id.srl_swipeRefreshLayout)

            swipeRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * Only hides the indicator and the refresh spinner; nFeedItems and the adapter are left as
     * they were, so the previous list stays on screen.
     */
    private fun getNFeedItemsFail() {

        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread

            requireView()
                .findViewById<AVLoadingIndicatorView>(R.id.pb_nFeedAutoCompleteMultiIndicator)
                .visibility = View.GONE

            val swipeRefreshLayout: SwipeRefreshLayout? = requireView().findViewById<View>(R.id.nFeedAutoCompleteRecyclerViewLayout)
                .findViewById(R.id.srl_swipeRefreshLayout)

            swipeRefreshLayout?.isRefreshing = false
        }
    }

    /**
     * Both bodies name the field by data's fieldId and send the project id as projectKey along
     * with the request type. The only difference is that non-empty text adds userInput: typing
     * "abc" adds "userInput":"abc". An empty string sends no userInput, which is how cleared text
     * and pull to refresh ask for all options.
     */
    private fun getDataString(searchText: String?): String {
        return if(searchText!!.isEmpty()) {
            JSONObject()
                .put("customFieldId", data?.optString("fieldId", ""))
                .put("view", "EDIT")
                .put(
                    "fieldContext", JSONObject()
                        .put("isJsd", true)
                        .put("projectKey", this.projectId)
                        .put("requestTypeId", requestTypesID)
                )
                .put(
                    "formData", UtilsClass().getNFeedFormData(
                        fieldParents,
                        fieldsArray
                    )
                ).toString()
        } else {
            JSONObject()
                .put("customFieldId", data?.optString("fieldId", ""))
                .put("view", "EDIT")
                .put("fieldContext", JSONObject()
                    .put("isJsd", true)
                    .put("projectKey", projectId)
                    .put("requestTypeId", requestTypesID))
                .put("formData", UtilsClass().getNFeedFormData(
                    fieldParents, fieldsArray
                ))
                .put("userInput", searchText)
                .toString()
        }
    }

    /**
     * Needs the view, so it runs from onViewCreated; it focuses the search box and forces the
     * keyboard open. Multi select gets a submit button that commits the checked items and closes
     * the screen. Single select hides that button, since tapping an item commits it.
     */
    private fun initializeSearchHeader() {
        val etSearch = requireView()
            .findViewById<View>(R.id.cl_searchMainContainer)
            .findViewById<EditText>(R.id.et_searchView)

        etSearch.requestFocus()

        (activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        if(nFeedFieldType == NFeedFieldTypeEnum.MultiSelect) {
            requireView()
                .findViewById<View>(R.id.cl_searchMainContainer)
                .findViewById<RelativeLayout>(R.id.rl_submitButton)
                .setOnClickListener {
                    selectItem()
                    closeFragment()
                }
        } else {
            requireView()
                .findViewById<View>(R.id.cl_searchMainContainer)
                .findViewById<RelativeLayout>(R.id.rl_submitButton)
                .visibility = View.GONE
        }


        requireView()
            .findViewById<View>(R.id.cl_searchMainContainer)
            .findViewById<RelativeLayout>(R.id.rl_backButton)
            .setOnClickListener {
                closeFragment()
            }

        requireView()
            .findViewById<View>(R.id.cl_searchMainContainer)
            .findViewById<EditText>(R.id.et_searchView)
            .addTextChangedListener(object: TextWatcher {
                // Each keystroke cancels the pending search and records the time, so only the last
                // edit in a burst of typing runs a search.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    searchText = s.toString()

                    handler.removeCallbacks(inputFinishChecker)

                    lasTextEdit = System.currentTimeMillis()

                    // Clearing the box acts at once with no delay: cloud resets the local filter,
                    // and the server route refetches the unfiltered list.
                    if(s.toString() == ""){

                        if(globalUser!!.isCloud) {
                            nFeedItemsAdapter?.filter("")
                        } else {
                            getNFeedItems()
                        }

                    }else{
                        //il testo non e vuoto si ricomincia il timer

                        handler.postDelayed(inputFinishChecker, delay)
                    }


                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                }
            })
    }

    /**
     * Runs on the main looper, so inputFinishChecker can touch views directly.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    var lasTextEdit: Long = 0
    val delay: Long = 1000 // 1 seconds after user stops typing
    var searchText = ""

    /**
     * Posted delay ms after the last edit, so the time check normally passes: an edit at t=0 runs
     * at about t=1000, and 1000 > 0+1000-500. Server searches show the loading indicator first,
     * and getNFeedItemsSuccess or getNFeedItemsFail hides it again.
     */
    val inputFinishChecker = Runnable {
        if (System.currentTimeMillis() > lasTextEdit + delay - 500) {

            if(globalUser!!.isCloud) {
                nFeedItemsAdapter?.filter(searchText)
            } else {
                requireView()
                    .findViewById<AVLoadingIndicatorView>(R.id.pb_nFeedAutoCompleteMultiIndicator)
                    .visibility = View.VISIBLE

                getNFeedItems(
                    searchText
                )
            }
        }
    }

    /**
     * Reads the checked items from the adapter, which must already exist. Each HTML name becomes
     * styled text whose images load through getSpanDetails. Values and ids are handed to the
     * MultiSelectField in the same order.
     */
    private fun selectItem() {

        val multiSelectItems : ArrayList<NFeedAutoCompleteFieldModel> = nFeedItemsAdapter?.checkedItemsArray!!

        val values = ArrayList<CharSequence>()
        val ids = ArrayList<String>()

        for (i in multiSelectItems.indices) {
            values.add(
                Html.fromHtml(multiSelectItems[i].itemName!!, Html.ImageGetter {
                    getSpanDetails(
                        it, (nFeedField as MultiSelectField).getField().findViewById(R.id.tv_multiSelectLabel), multiSelectItems[i].itemName!!
                    )
                }, null)
            )

            ids.add(multiSelectItems[i].id!!)
        }

        (nFeedField as MultiSelectField).setValues(values.toTypedArray(), ids)
    }

    // textView is null when the field shows no value yet: there is no label to refresh then.
    internal fun getSpanDetails(source: String, textView: TextView?, dataString: String) : LevelListDrawable {
        // Html.fromHtml needs a drawable at once, so an empty LevelListDrawable is returned now
        // and filled later by DownloadImage. Sources that lack the base URL get it prefixed: with
        // baseUrl B, the source "/img/a.png" becomes B + "/img/a.png".
        val d = LevelListDrawable()

        var mySource = source

        if (source.indexOf(globalUser!!.baseUrl) == -1) {
            mySource = globalUser!!.baseUrl + source
        }

        // Without a context no download starts and the drawable stays empty. The callback sets the
        // text again and refreshes the view's drawable state once the download finishes.
        context?.let {
            val downloadImageTaskObject = DownloadImage(
                it,
                globalUser
            ) {
                // The update code
                textView?.findViewById<TextView>(R.id.tv_commentText)?.text = dataString

                textView?.refreshDrawableState()
            }

            downloadImageTaskObject.execute(mySource, d)
        }

        return d
    }

    /**
     * Adds every option, using its first value as the name. Pre-selection comes from two sources:
     * isSelected from the server, and ids still checked in the current adapter, which keeps
     * choices made before a search. The adapter must exist, which the first setItems() call
     * ensures.
     */
    private fun setItems(items: JSONArray?) {

        if (items != null) {
            for(i in 0 until items.length()) {

                val item: JSONObject = items.getJSONObject(i)

                nFeedItems?.add(NFeedAutoCompleteFieldModel(item.optString("id", ""), item.optJSONArray("values")?.getString(0)!!))

                // Set the pre-selected items as selected
                if(item.optBoolean("isSelected", false)) {
                    selectedItems.add(NFeedAutoCompleteFieldModel(item.optString("id", ""), item.optJSONArray("values")?.getString(0)!!))
                }

                if(nFeedItemsAdapter!!.checkedItemsArray.isNotEmpty()) {
                    //check OPTIONS and set items selected
                    for (j in 0 until nFeedItemsAdapter!!.checkedItemsArray.size) {
                        if (item.optString("id", "") == nFeedItemsAdapter!!.checkedItemsArray[j].id) {
                            val myModel: NFeedAutoCompleteFieldModel =
                                NFeedAutoCompleteFieldModel(
                                    item.optString(
                                        "id",
                                        ""
                                    ),
                                    item.optJSONArray("values")?.getString(0)
                                )
                            // Relies on the model's equals to skip an item already listed. Items
                            // added from isSelected above do not go through this check.
                            if (selectedItems.indexOf(myModel) == -1) {
                                selectedItems.add(
                                    myModel
                                )
                            }
                        }
                    }
                }
            }

            // Runs only when an options array arrived; a null array leaves the current adapter as
            // it is.
            setAdapterItems(selectedItems)
        }
    }

    /**
     * A new adapter is built on every call, so checked state carries over only through
     * selectedItems.
     */
    private fun setAdapterItems(selectedItems: ArrayList<NFeedAutoCompleteFieldModel>) {
        // list view
        requireView()
            .findViewById<View>(R.id.nFeedAutoCompleteRecyclerViewLayout)
            .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
            ?.scheduleLayoutAnimation()

        requireView()
            .findViewById<View>(R.id.nFeedAutoCompleteRecyclerViewLayout)
            .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
            ?.layoutManager = layout

        nFeedItemsAdapter = NFeedAutoCompleteFieldAdapter(
            nFeedItems,
            activity!!,
            selectedItems,
            nFeedFieldType,
            globalUser
        ) {
            // The click callback commits only for single select: it takes the first checked item,
            // sets its HTML name and id on the SingleSelectField, and closes the screen. Multi
            // select waits for the submit button instead.
            if(nFeedFieldType == NFeedFieldTypeEnum.SingleSelect) {
                val singleSelectedItem: NFeedAutoCompleteFieldModel = nFeedItemsAdapter?.checkedItemsArray!![0]

                (this.nFeedField as SingleSelectField).setValue(
                    Html.fromHtml(singleSelectedItem.itemName!!, Html.ImageGetter {
                        getSpanDetails(
                            it, (this.nFeedField as SingleSelectField).field.findViewById(R.id.tv_label), singleSelectedItem.itemName!!
                        )
                    }, null),
                    singleSelectedItem.id!!
                )

                closeFragment()
            }
        }

        requireView()
            .findViewById<View>(R.id.nFeedAutoCompleteRecyclerViewLayout)
            .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)
            ?.adapter = nFeedItemsAdapter
    }

    /**
     * The loop runs over idValues but reads stringValues at the same index. nFeedItems[i] matches
     * idValues[i] only while nFeedItems was empty before the loop. An empty stringValues skips the
     * loop, and the adapter is built with whatever nFeedItems holds.
     */
    private fun setItems() {
        if(stringValues!!.isNotEmpty()) {
            for(i in 0 until idValues!!.size) {
                nFeedItems?.add(NFeedAutoCompleteFieldModel(idValues!![i], stringValues!![i]))

                if(selectedIds!!.isNotEmpty()) {
                    for(j in 0 until selectedIds!!.size) {
                        if(selectedIds!![j] == idValues!![i]) {
                            selectedItems.add(
                                NFeedAutoCompleteFieldModel(selectedIds!![j], nFeedItems!![i].toString())
                            )
                        }
                    }
                }
            }
        }

        setAdapterItems(selectedItems)
    }

    /**
     * Hides the keyboard before UtilsClass closes the fragment, because the search box holds focus
     * and the keyboard was forced open.
     */
    internal fun closeFragment() {
        UtilsClass.closeKeyBoard(activity!!)
        UtilsClass.closeFragment(activity!!)
    }

    /**
     * The first id adds "&parentIds=" and later ids are joined with commas. An empty or missing
     * array adds nothing.
     */
    private fun getParentIds(directParentData: JSONArray?): String {

        var parentUrl = ""

        if (directParentData != null) for(i in 0 until directParentData.length()) {
            parentUrl += if(i == 0) {
                "&parentIds=${directParentData.getString(i)}"
            } else {
                ",${directParentData.getString(i)}"
            }
        }

        return parentUrl
    }

    companion object {
        /**
         * Sets every argument directly on the new instance before it is attached. onViewCreated
         * depends on this, since nFeedFieldType is lateinit and is read while building the search
         * header.
         */
        fun newInstance(fieldType: NFeedFieldTypeEnum, textValues: ArrayList<String>, idsValues: ArrayList<String>, selectedIdsValues: ArrayList<String>, field: Any?, directParent: JSONArray?, jwtString: String, projectItemId: Int, dataObject: JSONObject, requestTypesIDInt: Int, fields: ArrayList<Any>): NFeedAutoCompleteSelectField {

            return NFeedAutoCompleteSelectField().apply {
                this.nFeedFieldType = fieldType
                this.nFeedField = field
                this.stringValues = textValues
                this.idValues = idsValues
                this.selectedIds = selectedIdsValues
                this.fieldParents = directParent
                this.cloudJwtStringHeader = jwtString
                this.projectId = projectItemId
                this.data = dataObject
                this.requestTypesID = requestTypesIDInt
                this.fieldsArray = fields
            }
        }
    }
}
