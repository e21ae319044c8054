/*
 * Shows the service desk portal list as a grid of tiles. Off the main screen the grid is topped by
 * a header with help-center branding, announcements and a site picker, and the header search
 * switches to paged knowledge base results. onViewCreated sets up the user DAO, the header, the
 * swipe-to-refresh list and an authenticating Picasso, then calls getPortals. getPortals runs the
 * customer models request and the refined theme request together and fills the shared dataItem
 * list in one of four ways, chosen by the shape of the theme response. It then hands a copy of
 * that list to a new PortalsAdapter, and if either request fails it falls back to getPortalsModel.
 * Refresh, search reset and site selection all reload through getPortals, while pageNumber,
 * loadMore and searchText carry search paging state between the scroll listener and getKbArticles.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.PortalsAdapter
import Adapters.RequestListAdapter

import Models.PortalHeaderModel
import Models.PortalModel
import Models.UserInfoModel

import Utils.AppDatabase
import Utils.UserInfoInterface
import Utils.UtilsClass

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import java.util.Locale

import kotlinx.android.synthetic.main.protal_fragment.*
import kotlinx.android.synthetic.main.protal_fragment.view.*

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray
import org.json.JSONObject

class PortalsFragment : Fragment() {

    /**
     * DAO for the "user_info" Room database. dbConfigurations creates it before any load, so
     * setAdapterData can read the stored user from it.
     */
    lateinit var db: UserInfoInterface
    /**
     * Filled by the background read in dbConfigurations. If that read has not finished when
     * setAdapterData runs, the user is read there directly and cached here.
     */
    var userInfoModel: UserInfoModel? = null
    /**
     * When true, no header tile is built, so dataItem holds only portal tiles, and the back
     * control closes the fragment. When false, the back control is hidden.
     */
    private var isMainScreen = false
    var picasso: Picasso? = null
    /**
     * Preset children from a category. When non-empty, they become the tiles in place of the first
     * structure's children in getBasicRefinedThemePortals.
     */
    private var portalCategoryChildren: JSONArray? = null
    /**
     * Tiles for the list: a PortalHeaderModel at index 0 when not on the main screen, then
     * PortalModel entries. The adapter receives a copy, so changes here show only after
     * setAdapterData builds a new adapter.
     */
    val dataItem = ArrayList<Any>()
    var adapter: PortalsAdapter? = null
    var layoutManager: LinearLayoutManager? = null
    var globalUser: GlobalVariableClass? = null
    /**
     * Chooses the refined theme endpoint, and empty means the global site. It is set by
     * newInstance or when a site is picked in the adapter.
     */
    private var siteId = ""
    /**
     * Name of the picked site, shown as the header's portal name in place of the first site's
     * name.
     */
    private var siteName = ""
    /**
     * With a non-empty siteId, true requests the category endpoint instead of the site endpoint.
     */
    private var isCategory: Boolean = false
    /**
     * Page of knowledge base results to request. It starts at 1, is reset to 1 by a new search and
     * by clearItems, and is raised by one each time the scroll listener asks for more.
     */
    private var pageNumber = 1
    var kbArticleAdapter: RequestListAdapter? = null
    var kbAdapterArrayList = arrayListOf<Any>()
    /**
     * Gates paging in the scroll listener. A submitted search sets it true and clearItems sets it
     * false.
     */
    var loadMore = false
    /**
     * Query of the current search, reused for every further page. It is empty once clearItems
     * runs.
     */
    private var searchText = ""
    /**
     * Passed on to RequestTypesFragment when a category layout holds a request types module.
     */
    private var portalSelected: String = ""

    companion object {
        /**
         * The arguments are stored straight on the new instance before it is attached. The
         * defaults give a non-main screen for the global site, with no preset children and no
         * category.
         */
        fun newInstance(
            isMainScreen: Boolean = false,
            portalCategoryChildren: JSONArray? = null,
            siteId: String = "",
            isCategory: Boolean = false,
            portalSelected: String = ""
        ): PortalsFragment {
            val portalsFragment = PortalsFragment()
            portalsFragment.isMainScreen = isMainScreen
            portalsFragment.portalCategoryChildren = portalCategoryChildren
            portalsFragment.portalSelected = portalSelected
            if (siteId.isEmpty()) {
                portalsFragment.siteId = ""
            } else {
                portalsFragment.siteId = siteId
            }
            portalsFragment.isCategory = isCategory
            return portalsFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.protal_fragment, container, false)
    }

    /**
     * The three configuration calls touch the inflated views, so they run here rather than in
     * onCreateView. getPortals comes last because its requests and the adapter it builds read
     * globalUser and picasso, which are set just above.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dbConfigurations()
        headerConfigurations()
        recyclerViewConfigurations()

        // Stays visible until setAdapter or a failure handler hides it.
        view.pb_indicator?.visibility = View.VISIBLE
        // The cast requires the application object to be a GlobalVariableClass. It supplies
        // baseUrl and the authentication header pair used by every request here.
        globalUser = activity?.application as GlobalVariableClass

        // Every image request made through this Picasso instance to the site's own host carries
        // the authentication header, so portal logos are fetched with the user's credentials;
        // images on any other host are fetched without it. globalUser is read per request, so it
        // must be set before the first image loads.
        picasso = Picasso.Builder(requireContext())
            .downloader(OkHttp3Downloader(OkHttpClient.Builder()
                .addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val originalRequest = chain.request()
                        if (!UtilsClass.isInstanceHost(originalRequest.url().url(), globalUser!!.baseUrl)) {
                            return chain.proceed(originalRequest)
                        }
                        val requestBuilder =
                            originalRequest.newBuilder().header(
                                globalUser!!.userAuthentication.first,
                                globalUser!!.userAuthentication.second
                            )
                        val request = requestBuilder.build()
                        return chain.proceed(request)
                    }

                }).build()))
            .build()

        // Pages knowledge base results: scrolling down to the end of the list requests the next
        // page while loadMore is true.
        view.portalRecyclerViewLayout.rv_recyclerView?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward or still scrolls, with dy of zero or less, never page.
                if (dy > 0) {
                    // The end is reached when the visible count plus the first visible index
                    // covers every item. For example, 5 visible rows starting at index 15 of 20
                    // items gives 20 >= 20 and triggers a load.
                    if (layoutManager!!.childCount + layoutManager!!.findFirstVisibleItemPosition() >= layoutManager!!.itemCount) {
                        if (loadMore) {
                            kbArticleAdapter?.showLoading(true)
                            // Raised before the request, so getKbArticles asks for the page after
                            // the one already shown.
                            pageNumber++
                            getKbArticles(searchText, true)
                        }
                    }
                }
            }
        })
        getPortals()
    }

    /**
     * Requests one page of knowledge base articles for searchQuery, using the current pageNumber
     * and Constants.PAGE_LIMITATION as page size. Results go to KbArticlesResultHandler, which
     * gets this fragment and loadMoreData; loadMoreData is true only for scroll-driven pages. On
     * failure the lambda logs the error, calls showLoading(false) on the article adapter and hides
     * the progress indicator. It shows an error response when the body carries
     * Constants.ERROR_MESSAGES.
     */
    private fun getKbArticles(searchQuery: String, loadMoreData: Boolean = false) {
        UtilsClass().getKbArticles(
            activity,
            globalUser?.baseUrl!!,
            searchQuery,
            0,
            "PortalFragment",
            Constants.PAGE_LIMITATION,
            pageNumber,
            "",
            globalUser!!,
            KbArticlesResultHandler(this, loadMoreData),
            { failure: Exception ->
                // Both requests reject with the FuelError of the failed call.
                val error = FuelError.wrap(failure)
                // The error body decoded as text. It may be empty.
                val exception = String(error.errorData)
                context?.let {
                    UtilsClass.writeExceptionsLogs(
                        it,
                        this::class.java.simpleName,
                        error,
                        "======> getKbArticles Error Exception"
                    )
                }
                // All view changes below are posted to the UI thread, and they are dropped when
                // the fragment has no activity.
                activity?.runOnUiThread {
                    kbArticleAdapter?.showLoading(false)
                    view?.pb_indicator?.visibility = View.GONE
                    Log.e(
                        this::class.java.simpleName,
                        "=====> getKbArticles failure for '$searchQuery': $exception"
                    )
                    // An empty error body skips parsing. A body that is not JSON, such as a
                    // gateway's HTML page, reads as an empty object.
                    if (exception.isNotEmpty()) {
                        val jsonException = runCatching { JSONObject(exception) }.getOrDefault(JSONObject())
                        // The raw text is checked for the key before the parsed object is read, so
                        // a body without the key is only logged.
                        if (exception.contains(Constants.ERROR_MESSAGES)) {
                            context?.let {
                                UtilsClass.writeExceptionsLogs(
                                    it,
                                    this::class.java.simpleName,
                                    Exception(jsonException.getString(Constants.ERROR_MESSAGES)),
                                    "======> getKbArticles Response Exception"
                                )
                            }
                            UtilsClass.showErrorResponse(requireActivity(), error)
                        }
                    }
                }
            }
        )
    }

    /**
     * The database is built on the calling thread, but the user read goes to a background thread
     * through doAsync, because Room refuses queries on the main thread unless configured
     * otherwise. The read may finish after getPortals starts, which is why setAdapterData can read
     * the user itself.
     */
    private fun dbConfigurations() {
        db = Room.databaseBuilder(
            requireActivity(),
            AppDatabase::class.java, "user_info"
        ).build().userDao()
        doAsync {
            userInfoModel = db.getUser()
        }
    }

    /**
     * Pull-to-refresh drops all tiles and search state through clearItems, then reloads the
     * portals.
     */
    private fun recyclerViewConfigurations() {
        layoutManager = LinearLayoutManager(activity)
        portalRecyclerViewLayout.srl_swipeRefreshLayout?.let { swipeRefreshLayout ->
            swipeRefreshLayout.setOnRefreshListener {
                clearItems()
                getPortals()
            }
        }
        // Context.getColor(int) exists only from API 23, so older devices get a fixed colour
        // instead of the theme resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            portalRecyclerViewLayout.srl_swipeRefreshLayout?.setColorSchemeColors(
                requireActivity().getColor(
                    R.color.colorPrimary
                )
            )
        } else {
            portalRecyclerViewLayout.srl_swipeRefreshLayout?.setColorSchemeColors(
                Color.parseColor(
                    "#5C77C5"
                )
            )
        }
    }

    /**
     * Sets the title and hides the first action. Phones get a search action on both the icon and
     * its ripple, and the isTablet resource turns it off on tablets. The back control closes this
     * fragment only on the main screen and is hidden otherwise.
     */
    private fun headerConfigurations() {
        header.iv_action.visibility = View.GONE
        header.tv_title.text = getString(R.string.portals)
        if (!requireActivity().resources.getBoolean(R.bool.isTablet)) {
            header.mp_imageActionRipple2.visibility = View.VISIBLE
            header.iv_action2.setImageResource(R.drawable.search_icon)
            header.iv_action2.setOnClickListener {
                doSearch()
            }
            header.mp_imageActionRipple2.setOnClickListener {
                doSearch()
            }
        }
        if (isMainScreen) {
            header.iv_back.setOnClickListener {
                UtilsClass.closeFragment(activity!!)
            }
            header.mp_imageRipple.setOnClickListener {
                UtilsClass.closeFragment(activity!!)
            }
        } else {
            header.iv_back.visibility = View.GONE
            header.mp_imageRipple.removeCallbacks { }
            header.mp_imageRipple.setRippleBackground(0)
        }
    }

    /**
     * Forces the soft keyboard open, then turns the header field into a search field with three
     * callbacks. Submitting a query starts a fresh paged search at page 1 with paging on. The
     * other two callbacks both restore the portal list through resetSearch.
     */
    private fun doSearch() {
        val inputMethodManager =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        UtilsClass.applySearchField(
            header.sat_searchField,
            getString(R.string.startTyping),
            { searchQuery: String? ->
                loadMore = true
                pageNumber = 1
                view?.pb_indicator?.visibility = View.VISIBLE
                // The non-null assertion means the search field must never pass a null query to
                // this callback.
                searchText = searchQuery!!
                getKbArticles(searchText)
            },
            {
                resetSearch(inputMethodManager)
            },
            {
                resetSearch(inputMethodManager)
            }
        )
    }

    /**
     * The view work is posted to the UI thread, but clearItems and getPortals run right away on
     * the calling thread, so the reload starts without waiting for the posted block.
     */
    private fun resetSearch(inputMethodManager: InputMethodManager) {
        activity?.runOnUiThread {
            view?.pb_indicator?.visibility = View.GONE
            inputMethodManager.hideSoftInputFromWindow(
                requireActivity().currentFocus?.windowToken,
                0
            )
            kbArticleAdapter?.showLoading()
        }
        clearItems()
        getPortals()
    }

    /**
     * Returns paging and search state to their start values and empties both item lists. The list
     * on screen stays as it is until a new adapter is set.
     */
    private fun clearItems() {
        pageNumber = 1
        loadMore = false
        kbAdapterArrayList.clear()
        searchText = ""
        dataItem.clear()
    }

    /**
     * POSTs a request for the user, portals, announcement and helpCenterBranding models. The
     * returned promise resolves with the whole response object, or rejects with the request's
     * exception after logging it. getPortals and setAdapterData read those four keys from the
     * resolved object.
     */
    private fun getPortalsModelAPI(): Promise<JSONObject, Exception> {
        val deferred = deferred<JSONObject, Exception>()
        val portalsUrl = "${globalUser?.baseUrl}/rest/servicedesk/1/customer/models"
        val body = JSONObject()
            .put(
                "models", JSONArray(
                    arrayListOf(
                        "user",
                        "portals",
                        "announcement",
                        "helpCenterBranding"
                    )
                )
            ).toString()

        // mapOf merges the authentication pair from globalUser and the JSON content type into one
        // header map.
        portalsUrl.httpPost()
            .body(body)
            .header(
                mapOf(
                    globalUser!!.userAuthentication, "Content-Type" to "application/json"
                )
            )
            .responseJson { _, response, result ->
                when (result) {
                    is Result.Failure -> {
                        Log.e("PortalsFragment", "=====> getPortalsModelAPI - $portalsUrl")
                        Log.e("PortalsFragment", "=====> getPortalsModelAPI - $response")
                        context?.let {
                            UtilsClass.writeExceptionsLogs(
                                it,
                                this::class.java.simpleName,
                                result.getException(),
                                "=====> getPortalsModelAPI failure response"
                            )
                        }
                        deferred.reject(result.getException())
                    }
                    is Result.Success -> deferred.resolve(result.get().obj())
                }
            }
        return deferred.promise
    }

    /**
     * GETs the refined theme for the current scope, always with loadStructures=true, and resolves
     * or rejects like getPortalsModelAPI. The URL follows siteId and isCategory. An empty siteId
     * gives the global site, while siteId "abc" gives .../client/site/abc with isCategory false
     * and .../client/category/abc with isCategory true.
     */
    private fun getPortalsRefinedThemeAPI(): Promise<JSONObject, Exception> {
        val deferred = deferred<JSONObject, Exception>()
        val portalsUrl = when {
            siteId.isEmpty() -> //get refined themes
                "${globalUser?.baseUrl}/rest/refinedtheme-jsd/latest/client/site/global?loadStructures=true"
            isCategory -> //get category refined themes
                "${globalUser?.baseUrl}/rest/refinedtheme-jsd/latest/client/category/$siteId?loadStructures=true"
            else -> //get site refined themes
                "${globalUser?.baseUrl}/rest/refinedtheme-jsd/latest/client/site/$siteId?loadStructures=true"
        }
        portalsUrl.httpGet()
            .header(mapOf(globalUser!!.userAuthentication, "Content-Type" to "application/json"))
            .responseJson { _, response, result ->
                when (result) {
                    is Result.Failure -> {
                        Log.e("PortalsFragment", "=====> getPortalsRefinedThemeAPI - $portalsUrl")
                        Log.e("PortalsFragment", "=====> getPortalsRefinedThemeAPI - $response")
                        context?.let {
                            UtilsClass.writeExceptionsLogs(
                                it,
                                this::class.java.simpleName,
                                result.getException(),
                                "=====> getPortalsRefinedThemeAPI failure response"
                            )
                        }
                        deferred.reject(result.getException())
                    }
                    is Result.Success -> deferred.resolve(result.get().obj())
                }
            }

        return deferred.promise
    }

    /**
     * all() resolves only when both requests succeed, and its results keep the order the promises
     * were given: index 0 is the models object and index 1 the theme object. Either rejection
     * skips success and runs fail instead. An exception while building tiles is caught, and
     * setAdapter then reattaches whatever adapter was built last.
     */
    private fun getPortals() {
        all(getPortalsModelAPI(), getPortalsRefinedThemeAPI()).success {
            try {
                val refinedThemeObject = it[1]
                val portalsModelObject = it[0]

                val portalsModelArray = portalsModelObject?.optJSONArray("portals")

                // buildGridHeaderData clears dataItem before adding the header, so off the main
                // screen every load starts from an empty list. On the main screen this call is
                // skipped and dataItem is not cleared here.
                if (!isMainScreen) {
                    buildGridHeaderData(portalsModelObject)
                }

                val structuresArray = refinedThemeObject?.optJSONArray("structures")
                // Branch order matters. A category object wins over structures, and structures
                // with a layout win over the theming switch. The basic structure children are used
                // only when none of these applies. For example, a response with both "category"
                // and layouted structures is handled only as a category.
                when {
                    refinedThemeObject != null && refinedThemeObject.has("category") -> { //category has data
                        getRefinedThemeCategory(
                            refinedThemeObject,
                            portalsModelObject,
                            portalsModelArray
                        )
                    }
                    // Only the first structure is inspected. An empty structures array falls
                    // through to the branches below.
                    structuresArray?.optJSONObject(0)?.has("layout") == true -> { //structures has data
                        getRefinedThemeLayout(
                            refinedThemeObject,
                            portalsModelObject,
                            portalsModelArray
                        )
                    }
                    isHideRefinedTheme(refinedThemeObject) -> { //theming is off, only the portals are shown
                        // The plain grid is built only if the models response has a portals key.
                        // Otherwise no tile is added.
                        if (portalsModelObject.has("portals")) buildPortalGrid(portalsModelArray)
                    }
                    else -> { //Refine Theme returned data, So building our Portal & RefineTheme grid
                        getBasicRefinedThemePortals(
                            refinedThemeObject,
                            portalsModelObject,
                            portalsModelArray
                        )
                    }
                }
                // Runs before the adapter is built, so on tablets the side pane opens as soon as
                // the tiles exist.
                tabletFirstItemSelected(dataItem)
                setAdapterData(portalsModelObject)
            } catch (exception: Exception) {
                context?.let {
                    UtilsClass.writeExceptionsLogs(
                        it,
                        "PortalFragment",
                        exception,
                        "======> getPortals Exception"
                    )
                }
                // Loading stops; with no portal tile built, the empty state shows.
                activity?.runOnUiThread {
                    setAdapter()
                }
            }
        } fail {
            // The fallback builds the plain portal grid from the models API alone.
            getPortalsModel() // fall back to the models API
        }
    }

    /**
     * Requires picasso and the user loaded by dbConfigurations. The adapter is rebuilt on every
     * load with a copy of the current dataItem, so the next load, which refills dataItem off the
     * UI thread, leaves the shown list alone.
     */
    private fun setAdapterData(portalsModelObject: JSONObject?) {
        // Picking a site in the adapter stores its id and name and reloads. The next theme request
        // then goes to that site's endpoint, and the header shows its name.
        adapter = PortalsAdapter(
            ArrayList(dataItem), userInfoModel ?: db.getUser().also { userInfoModel = it }, picasso!!, requireActivity()
        ) { siteId: String, siteName: String ->
            view?.pb_indicator?.visibility = View.VISIBLE
            this.siteId = siteId
            this.siteName = siteName
            getPortals()
        }
        requireActivity().runOnUiThread {
            setAdapter()
        }
        // The user model from the same response goes to UtilsClass.setUserData with the DAO. The
        // non-null assertion requires that a models object was received.
        UtilsClass.setUserData(
            activity,
            portalsModelObject!!.optJSONObject("user"),
            userInfoModel,
            db
        )
    }

    /**
     * Off the main screen, first offers a site picker on the header. Then it adds one tile per
     * structure child, taking id, logo and key from the portal whose id equals the child's dataId.
     * With no children at all it builds the plain portal grid instead.
     */
    private fun getBasicRefinedThemePortals(
        refinedThemeObject: JSONObject?,
        portalsModelObject: JSONObject?,
        portalsModelArray: JSONArray?
    ) {
        if (!isMainScreen) { //Showing PortalsDropDown List
            refinedThemeObject!!.optJSONArray("sites")?.let { sitesArray ->
                if (sitesArray.length() > 1) { //Showing PortalsDropDown List
                    val sitesList = arrayListOf<Pair<String, String>>()
                    if ("".isEmpty()) {
                        for (i in 0 until sitesArray.length()) {
                            val tempObj = sitesArray.getJSONObject(i)
                            val viewPermission = tempObj.optJSONObject("viewPermission")
                            viewPermission?.let {
                                // Sites without a viewPermission object, and sites whose
                                // permission type is "anonymous" in any letter case, are left out
                                // of the picker.
                                if (it.optString("type").toLowerCase(Locale.ROOT) != "anonymous") {
                                    sitesList.add(
                                        Pair(
                                            tempObj.optString("key", ""),
                                            tempObj.optString("name", "")
                                        )
                                    )
                                }
                            }

                        }
                        // The picker needs at least two remaining sites. For example, three sites
                        // of which one is anonymous leaves two, and the picker is shown with the
                        // header named after the picked site or else the first one.
                        if (sitesList.size > 1) {
                            if (dataItem[0] is PortalHeaderModel) {
                                (dataItem[0] as PortalHeaderModel).let {
                                    it.isSite = true
                                    it.siteData = sitesList
                                    it.portalName = if (siteName.isNotEmpty()) {
                                        siteName
                                    } else {
                                        sitesList[0].second
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Preset category children take priority. Otherwise the children of the first structure
        // are used.
        val childrenArray =
            if (portalCategoryChildren != null && portalCategoryChildren!!.length() > 0) {
                portalCategoryChildren
            } else {
                refinedThemeObject!!.optJSONArray("structures")?.optJSONObject(0)
                    ?.optJSONArray("children")
            }

        if (childrenArray != null && childrenArray.length() > 0) {
            for (i in 0 until childrenArray.length()) { //Getting Portals List
                val tempObj = childrenArray.getJSONObject(i)

                var logoUrl = ""
                var portalKey = ""
                var portalId = 0

                // Every portal is scanned, so when two share the id the last one wins. A child
                // that matches none keeps id 0 and an empty logo and key. For example, a child
                // with dataId 7 takes logoUrl and key from the portal with id 7.
                for (portal in 0 until portalsModelArray!!.length()) {
                    val portalData = portalsModelArray.getJSONObject(portal)
                    if (portalData.optInt("id", 0) == tempObj.optInt("dataId", 0)) {
                        portalId = portalData.optInt("id", 0)
                        logoUrl = portalData.optString("logoUrl", "")
                        portalKey = portalData.optString("key", "")
                    }
                }
                dataItem.add(
                    PortalModel(
                        portalId,
                        tempObj.optString("name", ""),
                        logoUrl,
                        portalKey,
                        tempObj.optString("itemType", ""),
                        tempObj.optString("type", ""),
                        tempObj.optString("url", ""),
                        tempObj.optJSONArray("children")
                    )
                )
            }
        } else { //Building Portals List
            if (portalsModelObject!!.has("portals")) buildPortalGrid(portalsModelArray)
        }
    }

    /**
     * Adds a tile for each section whose first module is a navhighlight, with id 0, the module's
     * primary text as name and its href as URL. A group without sections appends the full plain
     * grid, once for each such group. A layout without groups builds the plain grid alone.
     */
    private fun getRefinedThemeLayout(
        refinedThemeObject: JSONObject?,
        portalsModelObject: JSONObject?,
        portalsModelArray: JSONArray?
    ) {
        val structuresArray = refinedThemeObject?.optJSONArray("structures")
        // The header at dataItem[0] is renamed only when the structure has a non-empty name and
        // that slot holds a PortalHeaderModel; the main screen has no header.
        val firstObj = structuresArray!!.getJSONObject(0)
        val layout = firstObj.optJSONObject("layout")
        val groupArray = layout?.optJSONArray("groups")
        val portalName = firstObj.optString("name", "")
        if (portalName.isNotEmpty() && dataItem.firstOrNull() is PortalHeaderModel) {
            (dataItem[0] as PortalHeaderModel).portalName = firstObj.optString("name", "")
        }
        if (groupArray != null && groupArray.length() > 0) {
            for (i in 0 until groupArray.length()) {
                val sectionsArray = groupArray.getJSONObject(i).optJSONArray("sections")
                if (sectionsArray != null && sectionsArray.length() > 0) {
                    for (j in 0 until sectionsArray.length()) {
                        val modulesArray = sectionsArray.getJSONObject(j).optJSONArray("modules")
                        if (modulesArray != null && modulesArray.length() > 0) {
                            // Only the first module of each section is examined, so later modules
                            // never become tiles.
                            modulesArray.getJSONObject(0).let {
                                if (it.optString(
                                        "type",
                                        ""
                                    ) == "navhighlight"
                                ) {

                                    val parameters =
                                        modulesArray.getJSONObject(0).optJSONObject("parameters")
                                    dataItem.add(
                                        PortalModel(
                                            0,
                                            parameters!!.optString(
                                                "primary-text",
                                                ""
                                            ),
                                            "",
                                            "",
                                            "",
                                            "navhighlight",
                                            parameters.optString("href", "")
                                        )
                                    )
                                }
                            }
                        }
                    }
                } else { //Building Portals List
                    if (portalsModelObject!!.has("portals")) buildPortalGrid(portalsModelArray)
                }
            }
        } else { //Building Portals List
            if (portalsModelObject!!.has("portals")) buildPortalGrid(portalsModelArray)
        }
    }

    /**
     * Walks every module of every section in the category layout. A navcontent module becomes a
     * tile from its service-desk-id, primary text, image and href. Groups without sections append
     * the plain grid, and with no groups nothing is added.
     */
    private fun getRefinedThemeCategory(
        refinedThemeObject: JSONObject?,
        portalsModelObject: JSONObject?,
        portalsModelArray: JSONArray?
    ) {
        val categoryObject = refinedThemeObject?.optJSONObject("category")
        val layout = categoryObject?.optJSONObject("layout")
        val groupArray = layout?.optJSONArray("groups")
        if (groupArray != null && groupArray.length() > 0) {
            for (i in 0 until groupArray.length()) {
                val sectionsArray = groupArray.getJSONObject(i).optJSONArray("sections")
                if (sectionsArray != null && sectionsArray.length() > 0) {
                    for (j in 0 until sectionsArray.length()) {
                        val modulesArray = sectionsArray.getJSONObject(j).optJSONArray("modules")
                        if (modulesArray != null && modulesArray.length() > 0) {
                            for (k in 0 until modulesArray.length()) {
                                modulesArray.getJSONObject(k).also {
                                    if (it.optString("type") == "navcontent") {
                                        val parameters = it.optJSONObject("parameters")
                                        dataItem.add(
                                            PortalModel(
                                                parameters!!.optInt("service-desk-id", 0),
                                                parameters.optString("primary-text", ""),
                                                parameters.optString("image", ""),
                                                "",
                                                "",
                                                it.optString("type"),
                                                parameters.optString("href", "")
                                            )
                                        )
                                    }
                                    //A request types module replaces this screen with the request types of its service desk
                                    else if (it.optString("type") == "requesttypes") {
                                        val parameters = it.optJSONObject("parameters")
                                        UtilsClass.closeFragment(activity!!)
                                        UtilsClass.fragmentTransactions(
                                            activity,
                                            RequestTypesFragment.newInstance(
                                                parameters!!.optInt(
                                                    "service-desk-id",
                                                    0
                                                ), false, portalSelected
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else { //Building Portals List
                    if (portalsModelObject!!.has("portals")) buildPortalGrid(portalsModelArray)
                }
            }
        }
    }

    /**
     * Evaluates to true only when the object is null, or when globalJsdThemingActivated reads
     * false and isAdmin also reads false. A missing flag counts as true. For example,
     * {"globalJsdThemingActivated": false} gives false because isAdmin defaults to true, while
     * adding "isAdmin": false gives true.
     */
    private fun isHideRefinedTheme(refinedThemeObject: JSONObject?): Boolean {
        return when {
            refinedThemeObject == null -> {
                true
            }
            refinedThemeObject.optBoolean(
                "globalJsdThemingActivated",
                true
            ) -> { //refinedThemeObject is activated
                false
            }
            !refinedThemeObject.optBoolean("globalJsdThemingActivated", false) &&
                refinedThemeObject.optBoolean("isAdmin", true) -> { //refinedThemeObject is not Activated
                false
            }
            refinedThemeObject.optBoolean("globalJsdThemingActivated", false) ||
                refinedThemeObject.optBoolean("isAdmin", false) -> {
                false
            }
            else -> {
                true
            }
        }
    }

    /**
     * Appends one tile per portal with its id, name, logo and key, defaulting to 0 or empty
     * strings. A null array adds nothing.
     */
    private fun buildPortalGrid(portalsModelArray: JSONArray?) {
        if (portalsModelArray != null) {
            for (i in 0 until portalsModelArray.length()) {
                portalsModelArray.getJSONObject(i).let {
                    dataItem.add(
                        PortalModel(
                            it.optInt("id", 0),
                            it.optString("name", ""),
                            it.optString("logoUrl", ""),
                            it.optString("key", "")
                        )
                    )
                }
            }
        }
    }

    /**
     * Sends the same four-model body as getPortalsModelAPI; success builds the plain portal grid
     * and updates the stored user.
     */
    private fun getPortalsModel() {
        val utils = UtilsClass()
        val body = JSONObject()
            .put(
                "models", JSONArray(
                    arrayListOf(
                        "user",
                        "portals",
                        "announcement",
                        "helpCenterBranding"
                    )
                )
            ).toString()

        // Success is handled by PortalsModelHandler with this fragment. On failure the lambda
        // hides the spinner. When the raw error body contains "errorMessage", it also logs that
        // message and shows it as a toast.
        utils.getModelsAPI(
            requireActivity(),
            globalUser,
            "",
            "PortalsFragment",
            body,
            false,
            PortalsModelHandler(this),
            { error: com.github.kittinunf.fuel.core.Response ->
                activity?.runOnUiThread {
                    view?.pb_indicator?.visibility = View.GONE
                }
                val errorResponse = String(error.data)
                errorResponse.let {
                    if (errorResponse.contains("errorMessage")) {
                        val errorResponseObject = JSONObject(it)
                        context?.let { context ->
                            UtilsClass.writeExceptionsLogs(
                                context,
                                this::class.java.simpleName,
                                Exception((errorResponseObject.getString("errorMessage"))),
                                "=====> writeExceptionsLogs getModelsAPI error"
                            )
                        }
                        activity?.runOnUiThread {
                            Toast.makeText(
                                activity,
                                errorResponseObject.getString("errorMessage"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        )
    }

    /**
     * Tablets show the request types of the first portal beside the list. Index 1 is used because
     * index 0 is the header, so nothing is opened until dataItem holds a PortalModel at index 1.
     * replace() swaps out whatever the pane held before, so each reload reopens the first portal.
     */
    fun tabletFirstItemSelected(dataItem: ArrayList<Any>) {
        // On phones, or when the list has no entry at index 1, the side pane is left alone.
        if (requireActivity().resources.getBoolean(R.bool.isTablet) && dataItem.size > 1) {
            val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            val portalModel = (dataItem[1] as PortalModel)
            fragmentTransaction.replace(
                R.id.fcv_requestTypesFragment,
                RequestTypesFragment.newInstance(
                    portalModel.portalID,
                    true,
                    portalModel.portalTitle,
                    portalModel.portalKey
                ),
                "fragmentTag"
            )
            fragmentTransaction.commit()
        }
    }

    /**
     * Content is shown first and replaced by the empty state only when dataItem has no tiles. The
     * refresh spinner is stopped either way.
     */
    fun setAdapter() {
        portalRecyclerViewLayout.prl_emptyState.showContent()
        portalRecyclerViewLayout.rv_recyclerView?.scheduleLayoutAnimation()
        portalRecyclerViewLayout.rv_recyclerView?.layoutManager = layoutManager
        portalRecyclerViewLayout.rv_recyclerView?.adapter = adapter
        pb_indicator?.visibility = View.GONE
        portalRecyclerViewLayout.srl_swipeRefreshLayout.isRefreshing = false
        // The header is not a PortalModel, so a list holding only the header still counts as
        // empty.
        if (dataItem.none { it is PortalModel }) portalRecyclerViewLayout.prl_emptyState.showEmpty(
            R.drawable.no_service_desk_portals,
            getString(R.string.noDataPortalsTitle),
            getString(R.string.noPortalsFound)
        )
    }

    /**
     * Starts the list afresh with a header tile. A top-level announcement with a non-empty message
     * is shown first, and the en-US announcement of the help center branding shows only when there
     * is none. Title and description come from helpCenterBranding, with the string resources used
     * only when a key is missing. Both are empty when there is no branding.
     */
    fun buildGridHeaderData(portalsModelObject: JSONObject) {

        val helpCenterBranding = portalsModelObject.optJSONObject("helpCenterBranding")

        dataItem.clear()

        when {
            portalsModelObject.has("announcement") && portalsModelObject.optJSONObject("announcement")
                ?.optString("message", "")?.isNotEmpty()!! ->
                showAnnouncements(portalsModelObject)
            helpCenterBranding != null && helpCenterBranding.has("translations") && helpCenterBranding.optJSONObject(
                "translations"
            )?.optJSONObject("en-US")?.optString("announcementMessage", "")
                ?.isNotEmpty() == true -> {
                showAnnouncements(
                    helpCenterBranding.optJSONObject("translations")
                        ?.optJSONObject("en-US")!!
                )
            }
        }

        val title: String
        val desc: String

        if (helpCenterBranding != null) {
            title =
                helpCenterBranding.optString("helpCenterTitle", getString(R.string.welcomeMessage))
            desc = helpCenterBranding.optString(
                "sharedPortalName",
                getString(R.string.defaultPortalText)
            )
        } else {
            title = ""
            desc = ""
        }
        // The description is passed before the title.
        dataItem.add(
            PortalHeaderModel(
                desc,
                title
            )
        )
    }

    /**
     * Accepts two shapes: a branding translation with announcementHeader and announcementMessage,
     * or the models object whose announcement holds header and message. On the UI thread, the
     * header tile is updated through AnnouncementsHeaderRunnable and a dialog is shown. So every
     * load that carries an announcement shows the dialog again.
     */
    private fun showAnnouncements(modelObject: JSONObject) {
        val announcementModels = if (modelObject.has("announcementHeader")) {
            Pair(
                modelObject.optString(
                    "announcementHeader",
                    ""
                ),
                modelObject.optString(
                    "announcementMessage",
                    ""
                )
            )
        } else {
            Pair(
                modelObject.optJSONObject("announcement")?.optString("header", "")!!,
                modelObject.optJSONObject("announcement")
                    ?.optString("message", "")!!
            )
        }
        activity?.runOnUiThread(AnnouncementsHeaderRunnable(this, announcementModels))
        activity?.runOnUiThread {
            AlertDialog.Builder(requireActivity())
                .setTitle(announcementModels.first)
                .setMessage(announcementModels.second)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
