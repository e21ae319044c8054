/*
 * Shows a paged, filterable list of service desk requests and refills it from the server.
 * onViewCreated fills the filter item lists, starts the local user lookup, wires the header, list
 * and filter cards, and builds an image loader that adds the auth header; then it loads the first
 * page. getRequests builds one JSON body from the fragment's mutable filter fields and paging
 * state, and passes the fragment itself to the success and error handlers. Scrolling to the end
 * increments pageNumber and asks for the next page, while refresh and search first call
 * clearValues to start again at page 1.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestAdapter

import CustomComponent.CustomRecyclerView

import Models.ItemModel
import Models.RequestModel
import Models.TitleModel
import Models.UserInfoModel

import Utils.AppDatabase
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

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.balysv.materialripple.MaterialRippleLayout
import com.oshi.libsearchtoolbar.SearchAnimationToolbar
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jetbrains.anko.doAsync
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class RequestFragment : Fragment() {
    var globalUser: GlobalVariableClass? = null
    var requestAdapter: RequestAdapter? = null
    /**
     * Gate for fetching the next page: the scroll listener asks for a page only while this is
     * true, and clearValues sets it back to true.
     */
    var loadMore = true
    /**
     * status, requester, portalId and requestTypeId go into the allReqFilter options unchanged;
     * portalId and requestTypeId also go into the approval options, and clearValues leaves all
     * four as they are.
     */
    var status = "open"
    var requester = ""
    var requestTypeId: Int? = 0
    var portalId: Int? = 0
    var picasso: Picasso? = null
    var dataForList = arrayListOf<RequestModel>()
    var dataRequestTypeServiceDesk = arrayListOf<Any>()
    private var dataRequestType = arrayListOf<ItemModel>()
    var layout: LinearLayoutManager? = null
    lateinit var db: UserInfoInterface
    var userInfoModel: UserInfoModel? = null
    /**
     * Picks the body kind in getRequests: when empty the request uses allReqFilter, otherwise
     * approvalListFilter with this value as approvalQueryType.
     */
    var approvalsRequesterItem = ""
    /**
     * Sent as selectedPage. It starts at 1, the scroll listener increments it and clearValues
     * resets it to 1.
     */
    var pageNumber = 1
    /**
     * Both lists hold TitleModel entries built from string arrays, with the item's index as its
     * id; clearValues rebuilds them.
     */
    val titleHeaderRequestDialogItems = arrayListOf<Any>()
    val requesterDialogItem = arrayListOf<Any>()
    /**
     * Sent as filter in both body kinds. clearValues does not reset it, so a pull-to-refresh keeps
     * the last search query.
     */
    private var searchTerm = ""

    companion object {
        fun newInstance(): RequestFragment = RequestFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.request_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These steps look up views through requireView, so they can only run here, after
        // onCreateView has returned a view.
        populateFilterArrayLists()
        dbConfigurations()
        headerConfigurations()
        recyclerViewConfigurations()
        actionsShipsConfigurations()
        // The application must be a GlobalVariableClass or this cast throws. getRequests and the
        // image interceptor both dereference globalUser with !!, so it has to be set before either
        // runs.
        globalUser = activity?.application as GlobalVariableClass
        val picassoBuilder: Picasso.Builder = Picasso.Builder(requireContext())
        // Image requests to the site's host carry the user's authentication header
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                // Only the site's own host gets the header; an image elsewhere is fetched without it.
                if (!UtilsClass.isInstanceHost(chain.request().url().url(), globalUser!!.baseUrl)) return@addInterceptor chain.proceed(chain.request())
                val newRequest: Request = chain.request().newBuilder()
                    .header(globalUser!!.userAuthentication.first, globalUser!!.userAuthentication.second)
                    .build()
                chain.proceed(newRequest)
            }.build()
        // Every image this Picasso instance fetches goes through the client above, so each request
        // to the site's host carries the auth header.
        picasso = picassoBuilder.downloader(OkHttp3Downloader(client))
            .build()
        // The loading indicator is shown before the first page request goes out.
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)?.visibility = View.VISIBLE
        getRequests()
    }

    /**
     * Only the scroll listener passes true; the flag is handed on to GetRequestsSuccessHandler
     * unchanged.
     */
    fun getRequests(loadMoreData: Boolean = false) {
        UtilsClass().getModelsAPI(
            requireActivity(),
            globalUser,
            fileName = "RequestFragment",
            dataBodyString = if (approvalsRequesterItem.isEmpty()) JSONObject().put(
                "models",
                JSONArray(
                    if (globalUser!!.isCloud) arrayListOf(
                        "allReqFilter",
                        "portalsAndRequestTypes",
                        "organisations",
                        "user"
                    ) else arrayListOf(
                        "allReqFilter",
                        "organisations", "user"
                    )
                )
            ).put(
                "options",
                JSONObject().put(
                    "allReqFilter",
                    JSONObject().put("reporter", requester)
                        .put("status", status)
                        .put("portalId", portalId)
                        .put("requestTypeId", requestTypeId)
                        .put("filter", searchTerm)
                        .put("selectedPage", pageNumber)
                )
            ).toString() else JSONObject().put(
                "models",
                JSONArray(
                    if (globalUser!!.isCloud) arrayListOf(
                        "approvalListFilter",
                        "portalsAndRequestTypes",
                        "organisations"
                    ) else arrayListOf(
                        "approvalListFilter",
                        "organisations"
                    )
                )
            ).put(
                "options",
                JSONObject().put(
                    "approvalListFilter",
                    JSONObject().put("approvalQueryType", approvalsRequesterItem)
                        .put("filter", searchTerm)
                        .put("portalId", portalId)
                        .put("requestTypeId", requestTypeId)
                        .put("selectedPage", pageNumber)
                )
            ).toString(),
            // On the UI thread: the handler refills the list the shown adapter reads.
            onSuccess = { json -> activity?.runOnUiThread { GetRequestsSuccessHandler(this, loadMoreData)(json) } },
            onFailure = GetRequestsErrorHandler(this)
        )
    }

    private fun actionsShipsConfigurations() {
        requestTypeActionShip()
        openStatusActionShip()
        openRequesterActionShip()
        serviceRequestActionShip()
    }

    private fun serviceRequestActionShip() {
        // An empty holder passed to the listener, so it starts with no dialog.
        val serviceDeskRequestDialog = Ref.ObjectRef<MaterialDialog?>()
        requireView().findViewById<CardView>(R.id.cl_openServiceDesks)
            .setOnClickListener(ServiceRequestClickListener(this, serviceDeskRequestDialog))
    }

    private fun openRequesterActionShip() {
        requireView().findViewById<CardView>(R.id.cl_openRequesterDialog)
            .setOnClickListener(RequesterDialogOnClickListener(this))
    }

    private fun openStatusActionShip() {

        requireView().findViewById<CardView>(R.id.cl_openStatusDialog)
            .setOnClickListener(StatusDialogOnClickListener(this))
    }

    private fun requestTypeActionShip() {
        requireView().findViewById<MaterialRippleLayout>(R.id.mp_openRequestsTypesDialog)
            .setOnClickListener(RequestTypeClickListener(this))
    }

    private fun recyclerViewConfigurations() {
        // Context.getColor(int) exists only from API 23 (M), so older devices get a fixed colour
        // instead of the theme resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(
                    requireActivity().getColor(
                        R.color.colorPrimary
                    )
                )
        } else {
            requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
                .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(
                    Color.parseColor("#5C77C5")
                )
        }
        // Pull to refresh clears the cached request-type lists, resets paging and loads page 1
        // again.
        requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
            .findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
            ?.setOnRefreshListener {
                refreshRequestList()
            }
        // Kept in a field because the scroll listener reads childCount, the first visible position
        // and itemCount from this manager.
        layout = LinearLayoutManager(activity)
        requireView().findViewById<View>(R.id.requestRecyclerViewLayout)
            .findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.let {
                it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // Load the next page once the list is scrolled to its end
                        if (dy > 0) {
                            // Fires when the last item is on screen. With 10 children attached,
                            // the first visible at position 40 and 50 items, 10 + 40 >= 50
                            // triggers. loadMore must also be true; clearValues and each answer
                            // set it back to true.
                            if ((layout?.childCount!! + layout?.findFirstVisibleItemPosition()!!) >= layout?.itemCount!! && loadMore) {
                                // The adapter shows its loading row before the page request goes
                                // out.
                                requestAdapter?.showLoading(true)
                                pageNumber++
                                // Off until this page is in or has failed, so the scroll events
                                // meanwhile ask for no other page.
                                loadMore = false
                                getRequests(true)
                            }
                        }
                    }
                })
            }
    }

    /**
     * Sets the header title. The search icon and its ripple both open the search field, and the
     * back arrow is hidden.
     */
    private fun headerConfigurations() {
        requireView().findViewById<View>(R.id.header)
            .findViewById<TextView>(R.id.tv_title)
            .text = getString(R.string.title_request_header)
        requireView().findViewById<View>(R.id.header)
            .findViewById<ImageView>(R.id.iv_action)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    doSearch()
                }
            })
        requireView().findViewById<View>(R.id.header)
            .findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    doSearch()
                }
            })
        requireView().findViewById<View>(R.id.header)
            .findViewById<ImageView>(R.id.iv_back)
            .visibility = View.GONE
        requireView().findViewById<View>(R.id.header)
            .findViewById<MaterialRippleLayout>(R.id.mp_imageRipple)
            .removeCallbacks(EmptyHeaderRunnable)
        requireView().findViewById<View>(R.id.header)
            .findViewById<MaterialRippleLayout>(R.id.mp_imageRipple)
            .setRippleBackground(0)
    }

    /**
     * Opens the Room database named user_info. Room rejects main-thread queries by default, so
     * db.user is read in doAsync, and userInfoModel stays null until that background read
     * finishes.
     */
    private fun dbConfigurations() {
        db = Room.databaseBuilder(
            activity as AppCompatActivity,
            AppDatabase::class.java, "user_info"
        )
            .build().userDao()
        doAsync {
            userInfoModel = db.user
        }
    }

    /**
     * Appends to the lists without clearing them, so a second call alone would double every entry;
     * clearValues clears them first. Example: an array with "a" and "b" yields TitleModel("0","a")
     * and TitleModel("1","b").
     */
    internal fun populateFilterArrayLists() {
        resources.getStringArray(R.array.titleHeaderRequestDialogItems)
            .toList()
            .forEachIndexed { index, element ->
                titleHeaderRequestDialogItems.add(
                    TitleModel(
                        index.toString(),
                        element
                    )
                )
            }
        resources.getStringArray(R.array.requesterDialogItem)
            .toList()
            .forEachIndexed { index, element ->
                requesterDialogItem.add(TitleModel(index.toString(), element))
            }
    }


    /**
     * Clears the request-type lists and resets paging and filter items before reloading, so the
     * next answer starts again from page 1.
     */
    internal fun refreshRequestList() {
        dataRequestTypeServiceDesk.clear()
        dataRequestType.clear()
        clearValues()
        getRequests()
    }


    /**
     * Forces the soft keyboard open and sets up the search toolbar. The query callback shows the
     * indicator, resets paging, stores the query and reloads. The close callback hides the
     * keyboard.
     */
    private fun doSearch() {
        var imm: InputMethodManager =
            requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        UtilsClass.applySearchField(
            requireView().findViewById<View>(R.id.header)
                .findViewById<SearchAnimationToolbar>(R.id.sat_searchField),
            getString(R.string.startTyping), { query ->
                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_requestIndicator)
                    ?.visibility = View.VISIBLE
                // clearValues runs before the new term is stored so the search starts at page 1
                // with loadMore on.
                clearValues()
                searchTerm = query!!
                getRequests()
            },
            { imm.hideSoftInputFromWindow(requireActivity().currentFocus?.windowToken, 0) })
    }

    /**
     * Resets only the paging state and the filter dialog items; status, requester, portalId,
     * requestTypeId and searchTerm keep their values.
     */
    internal fun clearValues() {
        requesterDialogItem.clear()
        titleHeaderRequestDialogItems.clear()
        populateFilterArrayLists()
        loadMore = true
        pageNumber = 1
    }

    /**
     * Does anything only when the isTablet bool resource is true and the list has at least one
     * item. It then puts the details of item 0 into the fcv_detailsFragment container under the
     * tag fragmentDetailsTag, passing the portalId as a string.
     */
    internal fun tabletFirstItemSelected(dataItem: ArrayList<RequestModel>) {
        if (requireActivity().resources.getBoolean(R.bool.isTablet)) {
            if (dataItem.isNotEmpty()) {
                val transaction = requireActivity().supportFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.fcv_detailsFragment,
                    RequestDetailsFragment.newInstance(
                        dataItem[0].issueKey,
                        dataItem[0].portalId.toString()
                    ),
                    "fragmentDetailsTag"
                )
                transaction.commit()
            }
        }
    }

}
