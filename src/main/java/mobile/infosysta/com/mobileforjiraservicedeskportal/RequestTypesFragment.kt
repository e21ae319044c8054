/*
 * Shows a service desk portal's request types under their group headings, and lets the user search
 * knowledge-base articles page by page. Once the view exists, the fragment sets up the user
 * database, the header, the list and an authorizing Picasso, then getRequests loads the portal
 * model. On the main screen it loads that model alongside the refined-theme site data, and
 * elsewhere it loads the model alone. buildRequestTypeData turns the answer into group headers and
 * request-type rows in requests or initialDataArray, and populateData binds the chosen list on the
 * UI thread. Search shares pageNumber, loadMore and searchText with the scroll listener, and
 * closing the search resets them and reloads the request types.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestListAdapter
import CustomComponent.CustomRecyclerView
import Models.RequestGroupModel
import Models.RequestListModel
import Models.UserInfoModel
import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.balysv.materialripple.MaterialRippleLayout
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.oshi.libsearchtoolbar.SearchAnimationToolbar
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import okhttp3.OkHttpClient
import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup
import java.io.IOException
import java.util.Locale

class RequestTypesFragment: Fragment() {

    /**
     * Nullable so onDetach can release them, while the rest of the class reads them with !!, for
     * example isMainScreen in getRequests and headerConfigurations.
     */
    private var portalId: Int? = 0
    private var portalTitle: String? = ""
    private var isMainScreen: Boolean? = false
    /**
     * Request types regrouped by the portal's orderMapping: each group's header followed by its
     * types in mapped order. Stays empty when the model has no orderMapping.
     */
    private val requests: ArrayList<Any> = arrayListOf()
    /**
     * Scratch list that buildRequestTypeData fills per group: a RequestGroupModel header, then
     * every matching RequestListModel in reqTypes order. With orderMapping it is emptied after
     * each group; without it, it ends up holding all groups and is what populateData shows.
     */
    private val initialDataArray: ArrayList<Any> = arrayListOf()
    /**
     * One-based page index for knowledge-base search; reset to 1 by clearItems and by each new
     * search, and raised by one for each scroll-triggered load.
     */
    private var pageNumber = 1
    var globalUser: GlobalVariableClass? = null
    var userInfoModel: UserInfoModel? = null
    private lateinit var db: UserInfoInterface
    var layoutManager: LinearLayoutManager? = null
    var adapter: RequestListAdapter? = null
    /**
     * Cleared together with the other search state in clearItems.
     */
    var kbAdapterArrayList = arrayListOf<Any>()
    var picasso: Picasso? = null
    /**
     * Last submitted query, reused unchanged for every following page.
     */
    private var searchText = ""
    var loadMore = false
    var kbArticleAdapter: RequestListAdapter? = null
    /**
     * Sent upper-cased with every knowledge-base search.
     */
    private var portalKey: String= ""

    companion object {
        /**
         * Sets the arguments directly on the new instance. An empty portalName makes
         * getPortalNameValue derive the title from the server data instead.
         */
        fun newInstance(portalId: Int, mainScreen: Boolean = false, portalName: String = "", portalKey: String = ""): RequestTypesFragment {
            val fragment = RequestTypesFragment()
            fragment.portalId = portalId
            fragment.isMainScreen = mainScreen
            fragment.portalTitle = portalName
            fragment.portalKey = portalKey
            return fragment
        }
    }

    /**
     * Releases the adapters, the cached lists and this fragment's Picasso instance. portalId and
     * isMainScreen become null here, so getRequests, headerConfigurations and getKbArticles would
     * throw on their !! reads if they ran after detach.
     */
    override fun onDetach() {

        adapter?.clearValues()
        adapter = null

        layoutManager = null

        userInfoModel?.clearValues()
        userInfoModel = null

        portalId = null

        globalUser = null

        isMainScreen = null

        portalTitle = null

        requests.clear()
        requests.iterator()

        initialDataArray.clear()
        initialDataArray.iterator()

        kbAdapterArrayList.clear()
        kbAdapterArrayList.iterator()

        picasso?.shutdown()
        picasso = null

        kbArticleAdapter = null

        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstance: Bundle?): View {
        return inflater.inflate(R.layout.request_list_fragment, parent, false)
    }

    /**
     * Order matters here: dbConfigurations assigns the lateinit db before any response can reach
     * buildRequestTypeData, globalUser is set before the adapter below dereferences it, and
     * getRequests runs last so that db, picasso and the views are ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dbConfigurations()
        headerConfigurations()
        recyclerViewConfigurations()

        globalUser = activity?.application as GlobalVariableClass

        // Adds the user's authorization header to every Picasso image request to the site's host.
        picasso = Picasso.Builder(requireContext()).downloader(OkHttp3Downloader(
                OkHttpClient.Builder()
                .addInterceptor(object : okhttp3.Interceptor {
                    @Throws(IOException::class)
                    override fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
                        val request = chain.request()
                        // Only the site's own host gets the header; an image elsewhere is fetched without it.
                        if (!UtilsClass.isInstanceHost(request.url().url(), globalUser!!.baseUrl)) return chain.proceed(request)
                        val requestBuilder = request.newBuilder()
                        // userAuthentication is a header name and value pair, used the same way in
                        // getPortalsRefinedThemeAPI.
                        requestBuilder.header(globalUser!!.userAuthentication.first, globalUser!!.userAuthentication.second)
                        val newReq = requestBuilder.build()
                        return chain.proceed(newReq)
                    }
                }).build()
        )).build()

        // Stays visible until populateData, a failed load or resetSearch hides it.
        view.findViewById<AVLoadingIndicatorView?>(R.id.pb_requestListIndicator)?.visibility = View.VISIBLE

        // Empty placeholder; populateData replaces it with a new adapter once data arrives.
        adapter = RequestListAdapter(arrayListOf(), globalUser!!, requireActivity(), picasso)

        getRequests()
    }

    /**
     * Opens the Room database and loads the stored user on a background thread. userInfoModel
     * stays null until that finishes, and buildRequestTypeData covers that gap by reading the user
     * itself.
     */
    private fun dbConfigurations () {
        db = Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info").build().userDao()

        doAsync {
            userInfoModel = db.getUser()
        }
    }

    private fun recyclerViewConfigurations() {
        layoutManager = LinearLayoutManager(activity)

        // Pull-to-refresh reloads the request types, not search results.
        requireView().findViewById<View>(R.id.requestListRecyclerViewLayout).findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)?.setOnRefreshListener {
            getRequests()
        }
        // Context.getColor(int) exists only from API 23, so older devices get a fixed color value
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<View>(R.id.requestListRecyclerViewLayout).findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(requireActivity().getColor(R.color.colorPrimary))
        } else {
            requireView().findViewById<View>(R.id.requestListRecyclerViewLayout).findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }

        requireView().findViewById<View>(R.id.requestListRecyclerViewLayout).findViewById<CustomRecyclerView?>(R.id.rv_recyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Fires only while scrolling down and once the last item is on screen, that is, when
            // childCount plus the first visible index reaches itemCount. Example: 5 children shown
            // from index 15 of 20 items gives 20 >= 20, so the next page is requested.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    if ((layoutManager?.childCount!! + layoutManager?.findFirstVisibleItemPosition()!!) >= layoutManager?.itemCount!!) {
                        // loadMore is turned on when a search starts, off while a page is on its
                        // way, and on again by its answer while results remain.
                        if (loadMore) {
                            kbArticleAdapter?.showLoading(true)
                            pageNumber += 1
                            loadMore = false
                            // Passes loadMoreData = true to the result callback, unlike the first
                            // page of a search.
                            getKbArticles(searchText, true)
                        }
                    }
                }
            }

        })
    }

    /**
     * Returns search paging to its starting state; resetSearch calls it before the request types
     * reload.
     */
    private fun clearItems() {
        pageNumber = 1
        loadMore = false
        kbAdapterArrayList.clear()
        searchText = ""
    }

    /**
     * Fetches one page of knowledge-base articles for this portal through UtilsClass, using
     * pageNumber and the page size Constants.PAGE_LIMITATION. Results and errors go to the two
     * callback objects, which hold this fragment plus, respectively, the load-more flag and the
     * query.
     */
    private fun getKbArticles(searchQuery: String, loadMoreData: Boolean = false) {
        val utilsClass = UtilsClass()
        utilsClass.getKbArticles(
                activity,
                globalUser?.baseUrl!!,
                searchQuery,
                portalId!!,
                "RequestTypesFragments",
                Constants.PAGE_LIMITATION,
                pageNumber,
                portalKey.uppercase(Locale.ROOT),
                globalUser!!,
                RequestTypesKbArticlesCallback(this, loadMoreData),
                RequestTypesKbSearchErrorCallback(this, searchQuery)
        )
    }

    /**
     * The first header action slot is hidden, and the second becomes a search button whose icon
     * and ripple both open the search field. On the main screen the back control is hidden and its
     * ripple background removed; elsewhere both the back icon and its ripple pop the back stack.
     */
    private fun headerConfigurations() {
        val materialRipple = requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple)
        materialRipple.visibility = View.GONE
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).removeCallbacks {}
        requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).removeCallbacks {}

        requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple2).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action2).setImageResource(R.drawable.search_icon)
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action2).setOnClickListener {
            doSearch()
        }

        requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple2).setOnClickListener {
            doSearch()
        }

        if (isMainScreen!!) {
            requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
            requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).removeCallbacks {}
            requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back).removeCallbacks {}
            requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setRippleBackground(0)
        } else {
            requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back).setOnClickListener {
                closeFragment()
            }

            requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener {
                closeFragment()
            }
        }
    }

    private fun closeFragment() {
        try {
            // popBackStack can throw, for instance once the fragment manager has saved its state.
            // Any exception is logged between marker lines instead of crashing the app.
            requireActivity().supportFragmentManager.popBackStack()
        } catch (exception: Exception) {
            val logFileClass = LogFileClass(requireActivity())
            logFileClass.error("======> closeFragment Exception")
            logFileClass.exception(exception)
            logFileClass.error("======> closeFragment Exception")
        }
    }

    /**
     * Opens the animated search field with the keyboard forced up. Submitting a query starts a
     * fresh paged search, and the other two callbacks given to applySearchField both end the
     * search through resetSearch.
     */
    private fun doSearch() {
        val imm: InputMethodManager = requireActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

        UtilsClass.applySearchField(requireView().findViewById<View>(R.id.header).findViewById<SearchAnimationToolbar>(R.id.sat_searchField),
            getString(R.string.startTyping),
            {
                loadMore = true
                requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_requestListIndicator)?.visibility =
                    View.VISIBLE
                // it!! throws if the field hands back null text.
                searchText = it!!
                // A new search starts at its first page, whatever page the last one reached.
                pageNumber = 1
                getKbArticles(searchText, false)
            },
            {
                resetSearch(imm)
            },
            {
                resetSearch(imm)
            }
        )
    }

    /**
     * View cleanup is posted to the UI thread, while clearItems runs right away on the calling
     * thread. getRequests then reloads the request types, and its populateData replaces the list's
     * adapter.
     */
    private fun resetSearch(inputMethodManager: InputMethodManager) {
        activity?.runOnUiThread {

            requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_requestListIndicator)?.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(requireActivity().currentFocus?.windowToken, 0)

            if (kbArticleAdapter != null) {
                kbArticleAdapter?.showLoading()
            }
        }

        clearItems()
        getRequests()
    }

    /**
     * POSTs to the customer models endpoint, asking for the portal with its request types, groups
     * and order mapping. The callback is wrapped in a Kovenant promise: it is resolved with the
     * response object, or the error is logged and the promise rejected with it.
     */
    private fun getRequestsModelAPI(): Promise<JSONObject, Exception> {
        val deferred = deferred<JSONObject, Exception>()

        val url = "${globalUser?.baseUrl}/rest/servicedesk/1/customer/models"

        url
            .httpPost()
            .body(
                JSONObject().put("models", JSONArray(arrayListOf("portal")))
                    .put("options", JSONObject().put("portalId", portalId).put("portal", JSONObject().put("id", portalId).put("expand", JSONArray(arrayListOf("reqTypes","reqGroups", "orderMapping")))))
                    .toString()
            )
            .responseJson { _, _, result ->
                result.fold({
                    deferred.resolve(it.obj())
                }, {
                    UtilsClass.writeLogs(activity, url, "getRequestsModelAPI", null, false, null, it)
                    deferred.reject(it)
                })
            }

        return deferred.promise
    }

    /**
     * GETs the refined-theme site structure with the user's authorization header;
     * getPortalNameValue looks up the portal's display name in it. It resolves, or logs and
     * rejects, the same way as getRequestsModelAPI.
     */
    private fun getPortalsRefinedThemeAPI(): Promise<JSONObject, Exception> {
        val deferred = deferred<JSONObject, Exception>()

        val url = "${globalUser?.baseUrl}/rest/refinedtheme-jsd/latest/client/site/global?loadStructures=true"

        url
            .httpGet()
            .header(mapOf(globalUser!!.userAuthentication, "Content-Type" to "application/json"))
            .responseJson { _, _, result ->
                result.fold({
                    deferred.resolve(it.obj())
                }, {
                    UtilsClass.writeLogs(activity, url, "getPortalsRefinedThemeAPI", null, false, null, it)
                    deferred.reject(it)
                })
            }

        return deferred.promise
    }

    /**
     * On the main screen both calls run in parallel, and all() succeeds only if both do. If either
     * fails, control passes to getRequestData, which reloads the model alone, so the title then
     * comes from portalTitle or the portal's own name.
     */
    private fun getRequests() {
        if (isMainScreen!!) {
            all(getRequestsModelAPI(), getPortalsRefinedThemeAPI())
                .success { result ->
                    buildRequestTypeData(result[0], result[1])
                    // requests only fills when orderMapping is present, and a size of 1 is a lone
                    // group header with nothing after it. Without orderMapping requests stays
                    // empty and initialDataArray holds every group.
                    populateData(if (requests.size <= 1) { initialDataArray } else { requests })
                }.fail {
                    getRequestData()
                }
        } else {
            getRequestData()
        }
    }

    /**
     * Loads the same portal model through UtilsClass.getModelsAPI. A parsing error is logged and
     * the shown list is not replaced.
     */
    private fun getRequestData() {
        val utilsClass = UtilsClass()

        utilsClass.getModelsAPI(
            requireActivity(),
            globalUser,
            "",
            "RequestTypesFragment",
            JSONObject().put("models", JSONArray(arrayListOf("portal")))
                .put("options", JSONObject().put("portalId", portalId).put("portal", JSONObject().put("id", portalId).put("expand", JSONArray(arrayListOf("reqTypes","reqGroups", "orderMapping")))))
                .toString(),
            false,
            {
                try {
                    buildRequestTypeData(it as JSONObject)
                    populateData(if (requests.size <= 1) { initialDataArray } else { requests })
                } catch (e: Exception) {
                    UtilsClass.writeLogs(activity, "", "getRequests", null, false, null, e)
                    val logFileClass = LogFileClass(requireActivity())
                    logFileClass.error("======> getRequests Exception")
                    logFileClass.exception(e)
                    logFileClass.error("======> getRequests Exception")
                }
            },
            {
                // The failure path only hides the loading indicator and stops the refresh spinner,
                // on the UI thread because it touches views.
                activity?.runOnUiThread {
                    requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_requestListIndicator)?.visibility = View.GONE
                    requireView().findViewById<View?>(R.id.requestListRecyclerViewLayout)?.findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                }
            }
        )
    }

    /**
     * Uses the user-language header and message when either is non-empty, otherwise the default
     * header and messageWiki; null input gives two empty strings. Example: userLanguageHeader ""
     * with userLanguageMessageWiki "Hi" yields the pair ("", "Hi"). The pair is handed to a
     * runnable and also shown in an alert dialog, both on the UI thread.
     */
    private fun showAnnouncements(it: JSONObject?) {
        val pair = if (it != null) {
            if (it.optString("userLanguageHeader", "").isNotEmpty()) {
                Pair(it.optString("userLanguageHeader", ""), it.optString("userLanguageMessageWiki", ""))
            } else if (it.optString("userLanguageMessageWiki", "").isNotEmpty()) {
                Pair(it.optString("userLanguageHeader", ""), it.optString("userLanguageMessageWiki", ""))
            } else {
                Pair(it.optString("header", ""), it.optString("messageWiki", ""))
            }
        } else {
            Pair("", "")
        }

        activity?.runOnUiThread(RequestTypesShowAnnouncementsRunnable(this, pair))
        activity?.runOnUiThread {
            AlertDialog.Builder(requireActivity())
                .setTitle(pair.first)
                .setMessage(pair.second)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Acts only when the portal object has both reqTypes and reqGroups, and it clears both lists
     * first so a refresh does not append to old rows. It then sets the header title, shows at most
     * one announcement and builds each group's rows.
     */
    private fun buildRequestTypeData(it: JSONObject, refinedThemeData: JSONObject? = null) {
        if (it.has("portal") && it.optJSONObject("portal")!!.has("reqTypes")) {
            if (it.optJSONObject("portal")!!.has("reqGroups")) {
                val portals = it.optJSONObject("portal")
                val reqGroups = portals?.getJSONArray("reqGroups")
                val reqTypes = portals?.getJSONArray("reqTypes")

                initialDataArray.clear()
                requests.clear()

                activity?.runOnUiThread {
                    requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text = getPortalNameValue(portals, refinedThemeData)
                }

                // portalAnnouncement wins when its userLanguageHeader is non-empty; otherwise
                // announcement is used if its header is non-empty. return@l1 leaves only this
                // block, so the rows are still built.
                run l1@ {
                    if (portals != null && portals.has("portalAnnouncement")) {
                        if (portals.optJSONObject("portalAnnouncement")?.optString("userLanguageHeader", "")?.isNotEmpty()!!) {
                            showAnnouncements(portals.optJSONObject("portalAnnouncement"))
                            return@l1
                        }
                    }

                    if (portals != null && portals.has("announcement")) {
                        if (portals.optJSONObject("announcement")?.optString("header", "")?.isNotEmpty()!!) {
                            showAnnouncements(portals.optJSONObject("announcement"))
                            return@l1
                        }
                    }
                }

                // A type listed under several groups is added under each of them, and a type with
                // no groups array is never shown.
                for (i in 0 until reqGroups!!.length()) {
                    val reqGroup = reqGroups.getJSONObject(i)

                    initialDataArray.add(RequestGroupModel(reqGroup.optString("name", "")))

                    for (j in 0 until reqTypes!!.length()) {
                        val reqType = reqTypes.getJSONObject(j)

                        if (reqType.has("groups")) {
                            val groupsArray = reqType.getJSONArray("groups")

                            for (k in 0 until groupsArray.length()) {
                                if (reqGroup.getInt("id") == groupsArray[k]) {
                                    initialDataArray.add(
                                            RequestListModel(
                                    reqType.optInt("id", 0),
                                    reqType.optString("name", ""),
                                    Jsoup.parse(reqType.optString("introHtml", "")).text(),
                                    UtilsClass.getRequestTypeImage(requireActivity(), reqType, userInfoModel ?: db.getUser().also { userInfoModel = it }),
                                    portals.optInt("id"),
                                    reqType
                                    ))
                                }
                            }
                        }
                    }

                    // Reorders the group's request types by the portal's order mapping
                    if (portals.has("orderMapping")) {
                        val orderMapping = portals.optJSONObject("orderMapping")

                        // initialDataArray was emptied after the previous group, so index 0 is
                        // this group's header.
                        requests.add(initialDataArray[0])

                        // orderMapping is keyed by group id as a string, and getJSONArray throws
                        // if this group has no entry. Types whose ids are missing from the group's
                        // list are left out of requests. Example: group 10 holding types 3 and 7,
                        // with mapping {"10":[7,3]}, gives the header, then type 7, then type 3.
                        for (j in 0 until orderMapping!!.getJSONArray(reqGroup.optString("id", "")).length()) {
                            val arrangeOrder = orderMapping.getJSONArray(reqGroup.optString("id", "")).getInt(j)

                            for (k in 1 until initialDataArray.size) {
                                if (initialDataArray[k] is RequestListModel) {
                                    if (arrangeOrder == (initialDataArray[k] as RequestListModel).requestId) {
                                        requests.add(initialDataArray[k])
                                    }
                                }
                            }
                        }

                        initialDataArray.clear()
                    }
                }
            }
        }
    }

    /**
     * A non-empty portalTitle from newInstance wins. Otherwise the children of the first
     * refined-theme structure are searched for a dataId equal to portalId, and that child's name
     * is used. With no match or no theme data, the result is the portal's own name, or null
     * without a portal object. Example: portalId 4 with children of dataId 2 and 4, the latter
     * named IT, gives IT.
     */
    private fun getPortalNameValue(portals: JSONObject?, refinedThemeData: JSONObject?): String? {
        if (portalTitle!!.isEmpty()) {
            return if (refinedThemeData != null) {
                val structures = refinedThemeData.optJSONArray("structures")
                val children = structures?.optJSONObject(0)?.optJSONArray("children")
                var result: String? = null
                for (i in 0 until children!!.length()) {
                    val childrenObject = children.getJSONObject(i)

                    val id = childrenObject.optInt("dataId")
                    if (portalId != null && id == portalId) {
                        result = childrenObject.optString("name", "")
                        break
                    }
                }
                if (result == null) {
                    if (portals != null) portals.optString("name", "")
                    else null
                } else {
                    result
                }
            } else {
                if (portals != null) portals.optString("name", "")
                else null
            }
        } else {
            return portalTitle
        }
    }

    /**
     * Builds a fresh adapter for the given list and posts every view change to the UI thread: the
     * content layout, the layout animation, the adapter, and hiding the loading indicator and
     * refresh spinner.
     */
    private fun populateData(requestItems: ArrayList<Any>) {
        adapter = RequestListAdapter(requestItems, globalUser!!, requireActivity(), picasso)

        activity?.runOnUiThread {
            requireView().findViewById<View?>(R.id.requestListRecyclerViewLayout)?.findViewById<ProgressConstraintLayout?>(R.id.prl_emptyState)?.showContent()
            requireView().findViewById<View?>(R.id.requestListRecyclerViewLayout)?.findViewById<CustomRecyclerView?>(R.id.rv_recyclerView)?.scheduleLayoutAnimation()
            requireView().findViewById<View?>(R.id.requestListRecyclerViewLayout)?.findViewById<CustomRecyclerView?>(R.id.rv_recyclerView)?.layoutManager = layoutManager
            requireView().findViewById<View?>(R.id.requestListRecyclerViewLayout)?.findViewById<CustomRecyclerView?>(R.id.rv_recyclerView)?.adapter = adapter
            requireView().findViewById<AVLoadingIndicatorView?>(R.id.pb_requestListIndicator)?.visibility = View.GONE
            requireView().findViewById<View?>(R.id.requestListRecyclerViewLayout)?.findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false

            // showContent has already run, so an empty list switches the layout to the empty state
            // with its no-request-types message.
            if (requestItems.size == 0) {
                requireView().findViewById<View?>(R.id.requestListRecyclerViewLayout)?.findViewById<ProgressConstraintLayout?>(R.id.prl_emptyState)?.showEmpty(R.drawable.no_service_desk_requests,
                        getString(R.string.noDataRequestTypeTitle), getString(R.string.noRequestTypes))
            }
        }
    }
}
