/*
 * Shows the signed-in user's notification history as a paged list with pull-to-refresh.
 * checkForNotificationLicence may first load the stored user record from a Room database on a
 * background thread. checkLicense then runs the licence check: success calls getNotifications and
 * failure calls handleEmptyState. getNotifications sends a GET whose limit and offset come from
 * startAt, and its result goes to GetNotificationsArrayCallback or
 * GetNotificationsResponseCallback. Scrolling to the end moves startAt forward by limit and asks
 * for the next page, while a refresh resets the paging state and checks the licence again.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.NotificationAdapter
import CustomComponent.CustomRecyclerView
import Models.NotificationModel
import Models.UserInfoModel
import Utils.AppDatabase
import Utils.UserInfoInterface
import Utils.UtilsClass
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.balysv.materialripple.MaterialRippleLayout
import com.github.kittinunf.fuel.core.Response
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.vlonjatg.progressactivity.ProgressConstraintLayout
import com.wang.avi.AVLoadingIndicatorView
import okhttp3.OkHttpClient
import org.jetbrains.anko.doAsync

class NotificationFragment : Fragment() {

    /**
     * Null until onViewCreated builds it with an OkHttp downloader whose requests pass through
     * NotificationInterceptor.
     */
    var picasso: Picasso? = null
    var layout: LinearLayoutManager? = null
    /**
     * Offset of the next page, sent as offset by buildParams. It grows by limit for each page
     * loaded on scroll and goes back to 0 in clearValues.
     */
    private var startAt = 0
    var notificationAdapter: NotificationAdapter? = null
    var userInfoModel: UserInfoModel? = null
    /**
     * Page size, sent as limit, and the step by which startAt advances.
     */
    private var limit = 20
    /**
     * Whether a scroll to the end may ask for the next page: off while a page is asked for, and
     * after an empty page, the last one. Read and set on the UI thread.
     */
    var loadMore = true
    var notifications = arrayListOf<NotificationModel>()
    /**
     * Assigned only on the path of checkForNotificationLicence that gets past its early return,
     * and checkLicense passes it on, so that path must have run first.
     */
    private lateinit var db: UserInfoInterface
    /**
     * Lets only the first dashboard call load the user record; later dashboard calls return at
     * once unless the refreshNotifications preference is true.
     */
    private var firstCheckForNotifications = true

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.notification_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeHeader()
        initializeRecyclerView()
        // The cast throws if the application object is not a GlobalVariableClass.
        val gvc = activity?.application as GlobalVariableClass
        val builder = Picasso.Builder(context!!)
        val client = OkHttpClient.Builder()
                .addInterceptor(NotificationInterceptor(gvc)).build()
        builder.downloader(OkHttp3Downloader(client))
        picasso = builder.build()
        val pbNotificationsIndicator = view?.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationsIndicator)
        // The spinner stays visible until something hides it, for example handleEmptyState.
        pbNotificationsIndicator?.visibility = View.VISIBLE
    }

    private fun initializeRecyclerView() {

        // Context.getColor(int) exists only from API 23, so older devices get a fixed colour
        // string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view!!.findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.also {
                it.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
            }
        } else {
            view!!.findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.also {
                it.setColorSchemeColors(Color.parseColor("#5C77C5"))
            }
        }

        view!!.findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.also {
            // A refresh resets paging, sets the stored unReadMessages count to 0 and runs the
            // check with dashboardCheck false. Unless refreshNotifications is set, that goes
            // straight to checkLicense with the user record already loaded.
            it.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
                clearValues()
                val editor = activity!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
                editor.putInt("unReadMessages", 0)
                editor.apply()
                checkForNotificationLicence()

            })
        }
        layout = LinearLayoutManager(activity)
        view!!.findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<CustomRecyclerView>(R.id.rv_recyclerView)?.also {
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) { //check for scroll down
                        // Fires when the last item is on screen. For example, 8 visible children
                        // starting at position 12 of 20 items gives 8 + 12 = 20 ≥ 20, so the next
                        // page is asked for.
                        if (layout?.childCount!! + layout?.findFirstVisibleItemPosition()!! >= layout?.itemCount!! && loadMore) {
                            notificationAdapter?.showLoading(true)
                            // One page is asked for at a time; its answer allows the next.
                            loadMore = false
                            // For example, startAt 0 becomes 20, so the next request carries
                            // offset=20.
                            startAt += limit
                            getNotifications(true)
                        }
                    }
                }
            })
        }
    }

    /**
     * Sets the header up for this screen: it hides the back and action icons, clears both ripple
     * backgrounds and sets the title.
     */
    private fun initializeHeader() {
        // 50dp converted to pixels
        view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).layoutParams.width = (50F * context?.resources?.displayMetrics?.density!! + 0.5F).toInt()

        view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).removeCallbacks { }
        view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).setRippleBackground(0)

        view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).removeCallbacks { }
        view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setRippleBackground(0)

        view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).visibility = View.GONE

        view!!.findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text = getString(R.string.notification)
    }


    /**
     * Any exception thrown here is swallowed, for example userInfoModel still being null at !!. In
     * that case no request is sent and no empty state is shown.
     */
    private fun checkLicense() {
        try {
            UtilsClass(activity).also { uc ->
                uc.checkLicence(
                        { getNotifications() },
                        { state: String, _: Response? -> handleEmptyState(state) }, userInfoModel!!, db

                )
            }
        } catch (e: Exception) {
        }
    }

    fun checkForNotificationLicence(dashboardCheck: Boolean =  false) {
        // The user record is reloaded only when refreshNotifications is true, or on the first
        // dashboard call. Otherwise a non-dashboard call checks the licence with the cached
        // record, and a dashboard call does nothing.
        if ((!dashboardCheck || !firstCheckForNotifications) && !activity!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getBoolean("refreshNotifications", false)) {
            if (!dashboardCheck) {
                checkLicense()
            }
            return
        }
        // A new database handle on the "user_info" file is built on every call that reaches this
        // line.
        db = Room.databaseBuilder(
                activity as AppCompatActivity,
                AppDatabase::class.java, "user_info"
        ).build().userDao()
        val userRead = doAsync {
            userInfoModel = db.user
        }
        // checkLicense reads userInfoModel with !!, so after this 100 ms delay it waits for the
        // background read.
        Handler(Looper.getMainLooper()).postDelayed({
            // Blocks the main thread until the background read of the user record has finished.
            userRead.get()
            firstCheckForNotifications = false
            checkLicense()
        }, 100)
    }

    /**
     * Hides both the refresh and the loading spinners, then picks the empty-state picture and
     * texts by state. "noLicense" and "licenseExpired" get the licence picture and "error" gets
     * the add-on picture. Any other string gets the no-notification picture. The work runs on the
     * UI thread because the licence check may call back from another thread.
     */
    fun handleEmptyState(state: String) {
        activity!!.runOnUiThread {
            view!!.findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
            view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_notificationsIndicator)?.visibility = View.GONE
            when (state) {
                "noLicense", "licenseExpired" -> {
                    view!!.findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<ProgressConstraintLayout>(R.id.prl_emptyState).showEmpty(
                            R.drawable.no_license,
                            getString(R.string.expiredLicenseTitle),
                            getString(R.string.expiredLicense)
                    )
                }
                "error" -> {
                    view!!.findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<ProgressConstraintLayout>(R.id.prl_emptyState).showEmpty(
                            R.drawable.no_addon,
                            getString(R.string.expiredLicenseTitle),
                            getString(R.string.addOnIsNotInstalled)
                    )
                }
                else -> {
                    view!!.findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById<ProgressConstraintLayout>(R.id.prl_emptyState).showEmpty(
                            R.drawable.no_notification,
                            getString(R.string.addOnIsNotInstalledTitle),
                            getString(R.string.addOnIsNotInstalled)
                    )
                }
            }
        }
    }

    /**
     * Resets paging only, so the next request starts at offset 0 and scrolling may load pages
     * again. It does not touch the adapter's items.
     */
    private fun clearValues() {
        startAt = 0
        loadMore = true
    }

    /**
     * showMoreData goes to both callbacks: the scroll listener passes true for an appended page,
     * and the licence success path uses the default false. Cloud users hit a fixed hosted URL,
     * while others hit the servlet path under their own server url. The request headers come from
     * the user's authentication pair.
     */
    fun getNotifications(showMoreData: Boolean = false) {
        UtilsClass().doPromise(
                activity!!,
                mapOf(userInfoModel!!.authentication),
                "NotificationFragment",
                if (userInfoModel?.isCloud!!) "https://apps.vendor.example/branded-mobile-for-jira-service-desk-portal/branded/mfjsdc/NotificationsHistory${buildParams()}" else "${userInfoModel?.url}/plugins/servlet/branded/mfjsdc/NotificationsHistory${buildParams()}",
                "GET",
                "array"
        ).success(GetNotificationsArrayCallback(this, showMoreData)).fail(GetNotificationsResponseCallback(this, showMoreData))
    }


    private fun buildParams(): String {
        // For example, a non-cloud user with userKey u1 and startAt 20 gives
        // "?userKey=u1&limit=20&offset=20". A cloud user sends accountId instead and adds
        // cloudBaseUrl with the stored url.
        return "?userKey=${if (userInfoModel!!.isCloud!!) userInfoModel!!.accountId else userInfoModel!!.userKey}&limit=$limit&offset=$startAt${if (userInfoModel?.isCloud!!) "&cloudBaseUrl=${userInfoModel?.url}" else ""}"
    }

    companion object {
        fun newInstance(): NotificationFragment {
            return NotificationFragment()
        }
    }


    /**
     * On tablets with a non-empty list, opens the first notification's request details in the side
     * pane. On phones, or with an empty list, nothing happens.
     */
    fun tabletFirstItemSelected(dataItem: ArrayList<NotificationModel>) {
        if (requireActivity().resources.getBoolean(R.bool.isTablet) && !dataItem.isEmpty()) {
            activity!!.supportFragmentManager.beginTransaction().apply {
                replace(
                        R.id.fcv_detailsNotificationsFragment,
                        RequestDetailsFragment.newInstance(
                                dataItem[0].issueKey,
                                dataItem[0].portalId
                        ), "detailsNotificationsFragmentTag"
                )
                commit()
            }
        }
    }

}
