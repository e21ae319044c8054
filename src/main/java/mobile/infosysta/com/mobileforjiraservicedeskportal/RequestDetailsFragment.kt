/*
 * Shows one service-desk request as a header plus a two-tab pager, with an action menu built from
 * the request's details. onViewCreated sets up an image loader that sends the user's auth header,
 * wires the header and starts the details fetch, then creates the two tab fragments. The fetch
 * answer sets the title and issue type, fills the action list through getActions, and is handed to
 * each tab once its view exists. The action menu, share search and notification callbacks all end
 * in refreshDetailsFragment, which reloads both tabs and empties the transition list. onDetach
 * releases the loader, the pending search, the tab fragments and every field.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.DetailsTabsFragmentPagerAdapter
import CustomComponent.CustomActionBottomDialogFragment
import Models.TransitionModel
import Utils.UtilsClass
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView
import okhttp3.OkHttpClient
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Tab fragment for one request; the actions menu opens only after getActions has filled the list
 * of supported items.
 */
class RequestDetailsFragment : Fragment(),
    CustomActionBottomDialogFragment.ItemClickListener {
    private var adapter: DetailsTabsFragmentPagerAdapter? = null
    var dialog: MaterialDialog? = null
    var globalUser: GlobalVariableClass? = null
    var picasso: Picasso? = null
    /**
     * Set by newInstance; passed to the details fetch, the tabs, the share search and the action
     * menu.
     */
    var issueId : String? = ""
    // Input Checker
    var handler: Handler? = Handler(Looper.getMainLooper())
    /**
     * Time of the latest keystroke in the share dialog; the debounced search compares against it.
     */
    var lasTextEdit: Long? = 0
    var delay: Long? = 1000 // 1 seconds after user stops typing
    /**
     * Latest share-search text; the debounced runnable reads it when it fires.
     */
    var searchText: String? = ""
    var inputFinishChecker: Runnable? = null

    /**
     * Participants collected by the share dialog; emptied each time a new share dialog opens.
     */
    var shareWithParticipantsArray : ArrayList<Any>? = ArrayList()
    /**
     * Gates initiateBottomSheet; false until getActions runs, so the call in onViewCreated opens
     * nothing.
     */
    private var isActionAvailable: Boolean? = false
    /**
     * Keys of the menu entries to offer; getActions clears and rebuilds it from each details
     * answer.
     */
    private var supportedItemsArrayList: ArrayList<String>? =
        arrayListOf("transition", "shareWith", "notify", "shareTicketLink", "copyKey")
    private var notifyText : String? = ""
    /**
     * Key of the notification action to send, taken from the server's item key or chosen from the
     * subscribe state.
     */
    private var notifyId : String? = ""
    private var portalId : String? = ""
    var issueType : String? = ""
    /**
     * Grows on each getActions call and is only emptied by refreshDetailsFragment, so a refresh
     * must come before actions are read again or entries repeat.
     */
    private var transitionItems: ArrayList<TransitionModel>? = ArrayList()

    var detailsInformationFragment : DetailsInformationTabFragment? = null
    var detailsCommentFragment : DetailsCommentTabFragment? = null


    companion object {
        /**
         * Sets both ids straight on the new instance, to be read later by onViewCreated.
         */
        fun newInstance(idForIssue: String, idForPortal: String): RequestDetailsFragment {
            val myFragment = RequestDetailsFragment()
            myFragment.issueId = idForIssue
            myFragment.portalId = idForPortal
            return myFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.request_details_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        globalUser = activity?.application as GlobalVariableClass

        // Every image request to the site's host gets the auth header. The name and value are read from the current
        // user pair at request time.
        picasso = Picasso.Builder(requireContext())
            .downloader(OkHttp3Downloader(OkHttpClient.Builder()
            .addInterceptor { chain ->
                // Only the site's own host gets the header; an image elsewhere is fetched without it.
                if (!UtilsClass.isInstanceHost(chain.request().url().url(), globalUser!!.baseUrl)) return@addInterceptor chain.proceed(chain.request())
                val newRequest: okhttp3.Request = chain.request().newBuilder()
                    .header(globalUser!!.userAuthentication.first, globalUser!!.userAuthentication.second)
                    .build()
                chain.proceed(newRequest)
            }
            .build())).build()
        initializeInputFinishChecker()
        initializeHeaderView()
        initiateBottomSheet()

        // A missing, empty or "0" portal id skips the fetch and shows the update-add-on alert; the
        // tabs are still built below.
        if (portalId != null && portalId!!.isNotEmpty() && portalId != "0") {
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.VISIBLE
            getDetails()
        } else {
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
            MaterialDialog(requireActivity())
                .cornerRadius(10f)
                .title(R.string.alert)
                .message(R.string.updateAddOn)
                .positiveButton(R.string.ok)
                .show()
        }

        // Tabs are built after the fetch starts; the answer reaches them on the UI thread, after
        // this method. Exceptions here are swallowed so the header stays usable.
        try {
            setUpTabs()
        } catch (_: Exception) {
        }
    }

    /**
     * Fetches the request details once and passes the answer or the failure to both tabs and the
     * action list.
     */
    private fun getDetails() {

        UtilsClass().getDetailsData(
            requireActivity(), globalUser!!, portalId!!, issueId!!,
            { data, dataArray, dataObject ->
                // An answer that comes after the user has left the screen has no view to fill.
                if (view == null) return@getDetailsData
                // Empty when the answer has no issue id; later handed to the action menu.
                issueType = data.optJSONObject("reqDetails")?.optJSONObject("issue")?.optString("id", "")
                requireView().findViewById<View>(R.id.header)?.let {
                    // Shows the request key, or the default title when the answer has no key.
                    it.findViewById<TextView>(R.id.tv_title)?.text = data.optJSONObject("reqDetails")?.optString(
                        "key",
                        getString(R.string.requestDetailsTitle)
                    )
                }
                getActions(data)
                // The indicator is hidden through runOnUiThread so the callback can be invoked off
                // the main thread. The pager gives the tabs their views at its first layout, which
                // may come after this answer, so each tab builds it (or, below, shows the failure)
                // once its view is there.
                activity?.runOnUiThread {
                    // LiveData gives a new observer its current value at once, so a tab whose view
                    // already exists builds right away; the same data is built again each time
                    // that tab's view is recreated, for as long as this fragment's view lives.
                    detailsInformationFragment?.viewLifecycleOwnerLiveData?.observe(viewLifecycleOwner) {
                        if (it != null) detailsInformationFragment?.buildDetailsViews(data, dataArray, dataObject)
                    }
                    detailsCommentFragment?.viewLifecycleOwnerLiveData?.observe(viewLifecycleOwner) {
                        if (it != null) detailsCommentFragment?.buildActivityStreamDetailsViews(data)
                    }
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
                }
            },
            {
                // Failure path: each tab shows the error once its view is there, and the indicator
                // is hidden either way.
                activity?.runOnUiThread {
                    detailsInformationFragment?.viewLifecycleOwnerLiveData?.observe(viewLifecycleOwner) { owner ->
                        if (owner != null) detailsInformationFragment?.getDetailsFailure(it)
                    }
                    detailsCommentFragment?.viewLifecycleOwnerLiveData?.observe(viewLifecycleOwner) { owner ->
                        if (owner != null) detailsCommentFragment?.getDetailsFailure(it)
                    }
                    view?.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
                }
            })
    }

    /**
     * Rebuilds supportedItemsArrayList from one details answer. On a server site each item key in
     * reqDetails.actionSections picks an entry: subscribe or unsubscribe keys give "notify" with
     * the item's label and key, workflow keys add a transition from params, share keys give
     * "shareWith". On cloud sites the flags workflowTransitions, subscribeAction and
     * canShareRequest are read instead. Example: a server item with the subscribe key and one
     * workflow item with transitionId 21 gives ["notify", "shareTicketLink", "copyKey",
     * "transition"].
     */
    internal fun getActions(data: JSONObject) {
        isActionAvailable = true
        val actionSections = data.optJSONObject("reqDetails")?.optJSONArray("actionSections")
        // Cleared first so the menu shows only what this answer allows; transitionItems is not
        // cleared here.
        supportedItemsArrayList?.clear()
        // A server answer without actionSections falls to neither branch, leaving only the shared
        // entries added after it.
        if (actionSections!=null && !globalUser!!.isCloud) {

            for (i in 0 until actionSections.length()) {
                val section = actionSections.optJSONObject(i)
                val sectionData = section?.optJSONArray("items")
                if (sectionData != null) {
                    for (j in 0 until sectionData.length()) {
                        val actionItem = sectionData.optJSONObject(j)

                        if (actionItem != null) {
                            if (actionItem.optString("key")
                                    .indexOf("com.atlassian.servicedesk:cr-unsubscribe-notification") != -1 ||
                                actionItem.optString("key")
                                    .indexOf("com.atlassian.servicedesk:cr-subscribe-notification") != -1
                            ) {
                                supportedItemsArrayList?.add("notify")
                                notifyText = actionItem.optString("label", "")
                                notifyId = actionItem.optString("key")
                            }

                            if (actionItem.optString("key", "")
                                    .indexOf("com.atlassian.servicedesk:workflow") != -1
                            ) {
                                // A workflow item with no params throws here.
                                val transitionParams = actionItem.optJSONObject("params")
                                transitionItems?.add(
                                    TransitionModel(
                                        transitionParams!!.optInt("transitionId", 0),
                                        transitionParams.optString("submitName")
                                    )
                                )
                            }
                            if (actionItem.optString("key", "")
                                    .indexOf("com.atlassian.servicedesk:cr-share-request") != -1
                            ) {
                                supportedItemsArrayList?.add("shareWith")
                            }
                        }
                    }
                }


            }
        } else if (globalUser?.isCloud!!) {
            if (data.optJSONObject("reqDetails")!!.has("workflowTransitions")) {
                if (data.optJSONObject("reqDetails")?.optJSONArray("workflowTransitions")!!
                        .length() > 0
                ) {
                    for (i in 0 until data.optJSONObject("reqDetails")?.optJSONArray(
                        "workflowTransitions"
                    )!!.length()
                    ) {
                        val transitionItem =
                            data.optJSONObject("reqDetails")?.optJSONArray("workflowTransitions")
                                ?.optJSONObject(i)
                        transitionItems?.add(
                            TransitionModel(
                                transitionItem!!.optInt("id", 0),
                                transitionItem.optString("name")
                            )
                        )
                    }
                }
            }
            if (data.optJSONObject("reqDetails")!!.has("subscribeAction")) {
                if (data.optJSONObject("reqDetails")!!.optString("subscribeAction").length > 0
                ) {
                    supportedItemsArrayList?.add("notify")
                    // "subscribe" means the user can subscribe, so the label reads as
                    // notifications off; "unsubscribe" gives the opposite label and key, and any
                    // other value adds "notify" with the previous text and id.
                    if (data.optJSONObject("reqDetails")!!.optString("subscribeAction") == "subscribe"
                    ) {
                        notifyText = getString(R.string.notificationOff)
                        notifyId = "com.atlassian.servicedesk:cr-subscribe-notification"
                    } else if (data.optJSONObject("reqDetails")!!.optString("subscribeAction") == "unsubscribe"
                    ) {
                        notifyText = getString(R.string.notificationOn)
                        notifyId = "com.atlassian.servicedesk:cr-unsubscribe-notification"
                    }
                }
            }
            if (data.optJSONObject("reqDetails")!!.optBoolean("canShareRequest", false)
            ) {
                supportedItemsArrayList?.add("shareWith")
            }
        }
        if (data.optJSONObject("reqDetails")!!.optBoolean("canRemoveParticipants", false)) {
            supportedItemsArrayList?.add("canRemoveParticipants")
        }
        // Link sharing and key copy are offered for every request, cloud or server.
        supportedItemsArrayList?.add("shareTicketLink")
        supportedItemsArrayList?.add("copyKey")
        // Added last, and only when this or an earlier call collected at least one transition.
        if (transitionItems!!.isNotEmpty()) {
            supportedItemsArrayList?.add("transition")
        }
    }

    /**
     * Both tabs get the shared image loader and user. The information tab also gets the menu list
     * and a callback that reloads the comment tab.
     */
    private fun setUpTabs() {
        detailsInformationFragment = DetailsInformationTabFragment.newInstance(issueId,portalId, picasso!!, globalUser!!,
            supportedItemsArrayList!!,{
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
            },{
                detailsCommentFragment?.refreshActivityStreamDetailsScreen()
            })

        detailsCommentFragment = DetailsCommentTabFragment.newInstance(issueId,portalId, picasso!!,globalUser!!,{
            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
        })


        // Set up tabs
        requireView().findViewById<TabLayout>(R.id.tl_detailsTabs).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.vp_tabsViewPager))
        // A limit of 2 keeps both tabs alive when switching, so their observers and views stay in
        // place.
        requireView().findViewById<ViewPager>(R.id.vp_tabsViewPager).offscreenPageLimit = 2
        // The tabs live in the activity's fragment manager, not a child manager, which is why
        // onDetach removes them by hand.
        adapter = DetailsTabsFragmentPagerAdapter(requireActivity().supportFragmentManager, requireActivity())
        adapter!!.addFragment(detailsInformationFragment!!)
        adapter!!.addFragment(detailsCommentFragment!!)
        requireView().findViewById<ViewPager>(R.id.vp_tabsViewPager).adapter = adapter
    }

    /**
     * Builds the debounced share search that the dialog's text callback reposts on each keystroke.
     */
    private fun initializeInputFinishChecker() {
        inputFinishChecker = Runnable {
            // Runs only if at least 500 ms have passed since the last edit. Example: last edit at
            // 10,000 ms, posted with the 1000 ms delay, runs at 11,000 ms; 11,000 > 10,500, so the
            // search runs.
            if (System.currentTimeMillis() > lasTextEdit!! + delay!! - 500) {
                // Drops the submit button's old listeners before the search sets up new ones for
                // the new results.
                dialog?.positiveButton(text = getString(R.string.submit))?.clearPositiveListeners()
                // On cloud an empty query is sent as "a", so clearing the field still lists
                // participants.
                if (globalUser!!.isCloud && searchText?.length == 0) {
                    // Do Search Jira
                    UtilsClass().onTextChanged("a", requireActivity(), dialog, issueId, globalUser, shareWithParticipantsArray, picasso,
                        {
                            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.VISIBLE
                        },{
                            refreshDetailsFragment()
                        })
                } else if (globalUser!!.isCloud && searchText?.length!! > 0) {
                    // Do Search Jira
                    UtilsClass().onTextChanged(searchText!!, requireActivity(), dialog, issueId, globalUser, shareWithParticipantsArray, picasso,
                        {
                            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.VISIBLE
                        },{
                            refreshDetailsFragment()
                        })
                } else {
                    // Do Search Jira
                    UtilsClass().onTextChanged(searchText!!, requireActivity(), dialog, issueId, globalUser, shareWithParticipantsArray, picasso,
                        {
                            requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.VISIBLE
                        },{
                            refreshDetailsFragment()
                        })
                }
            }
        }
    }

    /**
     * Both tabs reload and the transition list is emptied, so the next getActions starts with no
     * transitions.
     */
    internal fun refreshDetailsFragment() {
        detailsInformationFragment?.refreshDetailsScreen()
        detailsCommentFragment?.refreshActivityStreamDetailsScreen()
        transitionItems?.clear()
    }

    override fun onDetach() {
        super.onDetach()
        picasso?.shutdown()
        // Cancels a pending search so it cannot run against a detached fragment.
        handler!!.removeCallbacks(inputFinishChecker!!)
        shareWithParticipantsArray?.iterator()
        shareWithParticipantsArray?.clear()
        supportedItemsArrayList?.iterator()
        supportedItemsArrayList?.clear()
        transitionItems?.iterator()
        transitionItems?.clear()
        detailsInformationFragment?.onDetach()
        detailsCommentFragment?.onDetach()
        // getItem(0) and getItem(1) must exist, which holds once setUpTabs has run;
        // commitAllowingStateLoss lets removal go ahead even after state has been saved.
        activity?.supportFragmentManager?.beginTransaction()
            ?.remove(adapter?.getItem(0)!!)?.commitAllowingStateLoss()
        activity?.supportFragmentManager?.beginTransaction()
            ?.remove(adapter?.getItem(1)!!)?.commitAllowingStateLoss()
        // Every field is nulled after teardown, so any later call that uses them with !! throws.
        lasTextEdit = null
        delay = null
        searchText = null
        inputFinishChecker = null
        dialog = null
        isActionAvailable = null
        notifyText = null
        notifyId = null
        issueId = null
        handler = null
        picasso = null
        shareWithParticipantsArray = null
        supportedItemsArrayList = null
        globalUser = null
        portalId = null
        issueType = null
        transitionItems = null
        adapter = null
        detailsInformationFragment = null
        detailsCommentFragment = null
    }

    private fun initializeHeaderView() {
        // On tablets the back arrow and its ripple are hidden; on phones both close this fragment.
        if (requireContext().resources.getBoolean(R.bool.isTablet)) {
            requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
            requireView().findViewById<View>(R.id.header)
                .findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).visibility = View.GONE
            requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back)?.removeCallbacks(
                {
                })
            requireView().findViewById<View>(R.id.header)
                .findViewById<MaterialRippleLayout>(R.id.mp_imageRipple)?.removeCallbacks(
                {
                })
        } else {
            requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back)?.apply {
                setOnClickListener {
                    UtilsClass.closeFragment(requireActivity())
                }
            }
            requireView().findViewById<View>(R.id.header)
                .findViewById<MaterialRippleLayout>(R.id.mp_imageRipple)?.apply {
                setOnClickListener {
                    UtilsClass.closeFragment(requireActivity())
                }
            }
        }
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action)
            ?.setImageResource(R.drawable.vertical_dots)
        // The dots icon and its ripple both open the action menu, which does nothing until actions
        // are known.
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action)
            ?.apply {
                setOnClickListener {
                    initiateBottomSheet()
                }
            }
        requireView().findViewById<View>(R.id.header)
            .findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple)?.apply {
            setOnClickListener {
                initiateBottomSheet()
            }
        }

        // Title starts as the default text until the details answer puts the request key there.
        requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title)?.apply {
            setOnClickListener { }
            text = getString(R.string.requestDetailsTitle)
        }
    }

    /**
     * Opens the action menu with the current supported items, notification state and transitions.
     * The callbacks are positional; in order they refresh both tabs with progress shown, open the
     * share dialog, mark actions unavailable and refresh, report a notify failure, handle the
     * actions answer, handle its failure, and stop the tabs' progress.
     */
    private fun initiateBottomSheet() {
        if (isActionAvailable!!) {
            UtilsClass.initiateBottomSheet(requireActivity(), issueId, portalId,
                supportedItemsArrayList, notifyText, notifyId, transitionItems, globalUser, issueType,{
                    detailsInformationFragment?.handleRefreshProgress(true)
                    detailsCommentFragment?.handleRefreshProgress(true)
                    refreshDetailsFragment()
                },{
                    // A new dialog for each share, and the participant list is emptied so earlier
                    // picks don't carry over.
                    dialog = MaterialDialog(requireActivity())
                    shareWithParticipantsArray?.clear()
                    UtilsClass().shareWith(requireActivity(), dialog!!, globalUser,{
                        // Runs the search at once with the given text, with no debounce.
                        UtilsClass().onTextChanged(
                            it!!, requireActivity(), dialog, issueId, globalUser,
                            shareWithParticipantsArray, picasso,{
                                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.VISIBLE
                            },
                            {
                                refreshDetailsFragment()
                            }
                        )
                    },{
                        // Each keystroke cancels the pending search and posts a new one after
                        // delay, so only the last edit in a burst searches.
                        searchText = it
                        handler!!.removeCallbacks(inputFinishChecker!!)
                        lasTextEdit = System.currentTimeMillis()
                        handler!!.postDelayed(inputFinishChecker!!, delay!!)
                    })
                },{
                    // Actions are disabled until the next actions answer sets the flag again.
                    isActionAvailable = false
                    detailsInformationFragment?.handleRefreshProgress(true)
                    detailsCommentFragment?.handleRefreshProgress(true)
                    refreshDetailsFragment()
                },{
                    onNotifyFail(it)
                },{
                    getAvailableActionsSuccess(it)
                },{
                    getAvailableActionsFail()
                },{
                    detailsInformationFragment?.handleRefreshProgress(false)
                    detailsCommentFragment?.handleRefreshProgress(false)
                })
        }
    }

    override fun onItemClick(item: String) {
    }

    /**
     * Rebuilds the action list from the fresh answer, then stops both tabs' progress on the UI
     * thread.
     */
    private fun getAvailableActionsSuccess(data: Any) {
        // The actions call answers with the raw response, whose body is the details model.
        getActions(JSONObject(String((data as com.github.kittinunf.fuel.core.Response).data)))
        requireActivity().runOnUiThread {
            detailsInformationFragment?.handleRefreshProgress(false)
            detailsCommentFragment?.handleRefreshProgress(false)
        }
    }

    private fun getAvailableActionsFail() {
        // A failed actions call keeps the menu closed until a later answer resets the flag.
        isActionAvailable = false
        requireActivity().runOnUiThread {
            detailsInformationFragment?.handleRefreshProgress(false)
            detailsCommentFragment?.handleRefreshProgress(false)
        }
    }

    /**
     * Re-enables the menu and shows an alert whose message is loaded from the failed response off
     * the main thread.
     */
    private fun onNotifyFail(it: com.github.kittinunf.fuel.core.Response) {
        isActionAvailable = true
        requireActivity().runOnUiThread {
            detailsInformationFragment?.handleRefreshProgress(false)
            detailsCommentFragment?.handleRefreshProgress(false)
            MaterialDialog(requireActivity()).show {
                cornerRadius(10f)
                title(R.string.alert)
                // Reading the error text runs in the background; uiThread puts it on the dialog
                // once it is ready.
                doAsync {
                    val text = UtilsClass.getErrorData(activity, it, R.string.unableToConnect)
                    uiThread { dialog -> dialog.message(text = text) }
                }
                positiveButton(R.string.ok)
            }
        }
    }
}
