/*
 * Hosts the main dashboard: a four-page ViewPager driven by a bottom navigation bar, a
 * notification badge on the third tab, and Play in-app flexible update checks. onViewCreated opens
 * the Room DAO, links navigation both ways (a tap moves the pager, and a page change checks the
 * item and swaps icons), attaches the badge, registers a local broadcast receiver, then calls
 * setupViewPager. For a cloud user setupViewPager fills the pager directly; otherwise it first
 * calls an API version check. onResume creates the update manager and listener and decides whether
 * to start an update flow, and onDestroyView unregisters the receiver and listener. When both ids
 * given to newInstance are non-empty, a request details screen is opened once setup is done.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.ViewPagerAdapter
import Models.UserInfoModel
import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.room.Room
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import okhttp3.OkHttpClient
import org.jetbrains.anko.doAsync

class DashboardFragment : Fragment() {
    /**
     * Filled on a background thread in onViewCreated, so it stays null until that query returns.
     */
    var userInfoModel: UserInfoModel? = null
    /**
     * Empty by default; a request details screen is opened only when both this and portalId are
     * non-empty.
     */
    private var issueId: String = ""
    private var portalId: String = ""

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var db: UserInfoInterface
    /**
     * Created in onViewCreated and filled by setBottomNavigationFragments; page order is 0
     * portals, 1 requests, 2 notifications, 3 settings.
     */
    private var adapter: ViewPagerAdapter? = null
    /**
     * Built in setupViewPager and handed to SettingsFragment.updateData when the settings page is
     * selected; null until then.
     */
    private var picasso: Picasso? = null
    /**
     * Inflated into the third navigation item in onViewCreated; manageBadgeNumber dereferences it
     * with !!, so that method must not run before then.
     */
    private var badge: View? = null
    private var appUpdateManager: AppUpdateManager? = null
    private var updateListener: InstallStateUpdatedListener? = null
    /**
     * Kept so that onDestroyView can unregister the same receiver instance.
     */
    private var badgeReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * Both ids default to empty, which skips opening request details in onViewCreated.
         */
        fun newInstance(idForIssue: String = "", idForPortal: String = ""): DashboardFragment {
            return DashboardFragment().apply {
                issueId = idForIssue
                portalId = idForPortal
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.dashboard_fragment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The query runs inside doAsync because Room rejects queries on the main thread by
        // default.
        db =
            Room.databaseBuilder(activity!!, AppDatabase::class.java, "user_info").build()
                .userDao()
        doAsync {
            userInfoModel = db.getUser()
        }
        adapter = ViewPagerAdapter(activity!!.supportFragmentManager)

        val viewPager = requireView().findViewById<ViewPager>(R.id.vp_viewpager)
        // With four pages, a limit of 4 keeps every page alive instead of rebuilding pages as the
        // user moves away.
        viewPager?.offscreenPageLimit = 4


        val navigation = requireView().findViewById<BottomNavigationView>(R.id.bn_navigation)
        // Maps menu items to page indexes: notifications 2, portal 0, request 1, settings 3.
        navigation?.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_notifications -> {
                    val viewPager =
                        requireView().findViewById<ViewPager>(R.id.vp_viewpager)
                    viewPager?.currentItem = 2
                }
                R.id.navigation_portal -> {
                    val viewPager =
                        requireView().findViewById<ViewPager>(R.id.vp_viewpager)
                    viewPager?.currentItem = 0
                }
                R.id.navigation_request -> {
                    val viewPager =
                        requireView().findViewById<ViewPager>(R.id.vp_viewpager)
                    viewPager?.currentItem = 1
                }
                R.id.navigation_settings -> {
                    val viewPager =
                        requireView().findViewById<ViewPager>(R.id.vp_viewpager)
                    viewPager?.currentItem = 3
                }
            }
            // Returning false stops the view from marking the tapped item; the checked state is
            // set in onPageSelected instead, after the page changes.
            false
        }

        // Holds the last checked item across page changes; the listener below captures and updates
        // it.
        var prevMenuItem: MenuItem? = null
        val viewPagerForListeners =
            requireView().findViewById<ViewPager>(R.id.vp_viewpager)
        viewPagerForListeners?.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // On the first change there is no previous item, so item 0, the one checked at
                // start, is unchecked instead.
                if (prevMenuItem != null) {
                    prevMenuItem?.isChecked = false;
                } else {
                    val bottomNavigationView =
                        requireView().findViewById<BottomNavigationView>(R.id.bn_navigation)
                    bottomNavigationView.menu.getItem(0).isChecked = false
                }

                val bottomNavigationView =
                    requireView().findViewById<BottomNavigationView>(R.id.bn_navigation)

                // The page position is used directly as the menu index, so adapter order and menu
                // order must match.
                bottomNavigationView.menu.getItem(position).isChecked = true

                // Chooses the icon set by comparing the item title with string resources; a title
                // matching none leaves the icons unchanged.
                when (bottomNavigationView.menu.getItem(position).title) {
                    getString(R.string.portals) -> {
                        bottomNavigationView.menu.getItem(0).setIcon(
                            R.drawable.home_blue
                        )
                        bottomNavigationView.menu.getItem(1).setIcon(
                            R.drawable.request_list_gray
                        )
                        bottomNavigationView.menu.getItem(2).setIcon(
                            R.drawable.notification_gray
                        )
                        bottomNavigationView.menu.getItem(3).setIcon(
                            R.drawable.settings_gray
                        )
                    }

                    getString(R.string.requests) -> {
                        bottomNavigationView.menu.getItem(1).setIcon(
                            R.drawable.request_list_blue
                        )
                        bottomNavigationView.menu.getItem(0).setIcon(
                            R.drawable.home_gray
                        )
                        bottomNavigationView.menu.getItem(2).setIcon(
                            R.drawable.notification_gray
                        )
                        bottomNavigationView.menu.getItem(3).setIcon(
                            R.drawable.settings_gray
                        )
                    }

                    // Besides the icons, this branch casts the adapter page to
                    // NotificationFragment to run its licence check, so a different page at this
                    // index would throw ClassCastException.
                    getString(R.string.notification) -> {
                        bottomNavigationView.menu.getItem(2).setIcon(
                            R.drawable.notification_blue
                        )
                        bottomNavigationView.menu.getItem(1).setIcon(
                            R.drawable.request_list_gray
                        )
                        bottomNavigationView.menu.getItem(0).setIcon(
                            R.drawable.home_gray
                        )
                        bottomNavigationView.menu.getItem(3).setIcon(
                            R.drawable.settings_gray
                        )
                        (adapter!!.getItem(position) as NotificationFragment).checkForNotificationLicence(
                            true
                        )
                    }
                    // The settings page is cast to SettingsFragment and refreshed with the shared
                    // Picasso instance before its icon turns blue.
                    getString(R.string.settings) -> {
                        (adapter!!.getItem(position) as SettingsFragment).updateData(picasso)
                        bottomNavigationView.menu.getItem(3).setIcon(
                            R.drawable.settings_blue
                        )
                        bottomNavigationView.menu.getItem(1).setIcon(
                            R.drawable.request_list_gray
                        )
                        bottomNavigationView.menu.getItem(2).setIcon(
                            R.drawable.notification_gray
                        )
                        bottomNavigationView.menu.getItem(0).setIcon(
                            R.drawable.home_gray
                        )
                    }
                }
                // Remembered so that the next selection unchecks this item.
                prevMenuItem = bottomNavigationView.menu.getItem(position)
            }
        })

        // Relies on the menu view being the first child of BottomNavigationView; any other layout
        // makes the cast throw.
        val menuView =
            requireView().findViewById<BottomNavigationView>(R.id.bn_navigation)?.getChildAt(0) as BottomNavigationMenuView
        badge = LayoutInflater.from(activity)
            .inflate(R.layout.notification_badge, menuView, false)
        // Child 2 is the notifications item, matching page 2, so the badge sits on that tab.
        val itemView = menuView.getChildAt(2) as BottomNavigationItemView
        itemView.addView(badge)

        // Shows the stored unread count right away, before any broadcast arrives.
        manageBadgeNumber(activity!!)

        // Updates the notification badge whenever a request has been processed, until this view
        // is destroyed
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing extra gives 0, which only redraws the stored count; for example a
                // stored 5 with decrementBy 1 shows 4.
                manageBadgeNumber(context, intent.getIntExtra("decrementBy", 0))
            }
        }.also { badgeReceiver = it }, IntentFilter("REQUEST_PROCESSED"))

        // Runs after the badge is in place; for non-cloud users the pages depend on the version
        // check result.
        setupViewPager()

        // Opens request details on top of the dashboard, for example when the fragment was created
        // with both ids set.
        if (issueId.isNotEmpty() && portalId.isNotEmpty()) {
            UtilsClass.fragmentTransactions(
                activity,
                RequestDetailsFragment.newInstance(issueId, portalId)
            )
        }
    }

    /**
     * Request code 2 matches the one passed to startUpdateFlowForResult in onResume; with
     * RESULT_OK the completion snackbar is offered, and every other result is only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        val lfc = LogFileClass(activity!!)
        lfc.info("======> onActivityResult : requestCode = $requestCode, resultCode = $resultCode and data = $data")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2) {
            lfc.info("======> onActivityResult : requestCode = 2")
            if (resultCode == Activity.RESULT_OK) {
                lfc.info("======> onActivityResult : RESULT_OK")
                UtilsClass.popupSnackBarForCompleteUpdate(
                    activity as AppCompatActivity,
                    requireView().findViewById<ConstraintLayout>(R.id.cl_dashboardMainView),
                    appUpdateManager!!,
                    updateListener!!
                )
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // The manager and listener are created on the first resume and kept, so a later resume
        // registers the same listener again rather than one more. onActivityResult and the
        // snackbar calls depend on both having been set here first.
        appUpdateManager = appUpdateManager ?: AppUpdateManagerFactory.create(activity!!)
        // DOWNLOADED offers the restart snackbar, INSTALLED removes the listener, and DOWNLOADING
        // updates a progress notification from the byte counts.
        updateListener = updateListener ?: object : InstallStateUpdatedListener {
            override fun onStateUpdate(state: InstallState) {
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    UtilsClass.popupSnackBarForCompleteUpdate(
                        activity as AppCompatActivity,
                        requireView().findViewById<ConstraintLayout>(R.id.cl_dashboardMainView),
                        appUpdateManager!!,
                        updateListener!!
                    )
                } else if (state.installStatus() == InstallStatus.INSTALLED) {
                    appUpdateManager?.unregisterListener(updateListener!!)
                } else if (state.installStatus() == InstallStatus.DOWNLOADING) {
                    UtilsClass().notificationProgressBarBuilder(
                        activity as AppCompatActivity,
                        state.bytesDownloaded(),
                        state.totalBytesToDownload()
                    )
                }
            }
        }
        // The update info arrives asynchronously and selects one of three paths: start a new flow,
        // reattach to a flow already running, or finish an update already downloaded.
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener {
            // Prompts only if an update is available, flexible updates are allowed, and the prompt
            // was never shown (stored 0) or was last shown at least 86,400,000 ms ago; shown at T,
            // a resume at T+23h skips and one at T+25h prompts.
            if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(
                    AppUpdateType.FLEXIBLE
                ) && (activity!!.getSharedPreferences(
                    "myPreferences",
                    AppCompatActivity.MODE_PRIVATE
                ).getLong("UpdateDialogShow", 0L) == 0L || System.currentTimeMillis() - activity!!.getSharedPreferences(
                    "myPreferences",
                    AppCompatActivity.MODE_PRIVATE
                ).getLong(
                    "UpdateDialogShow",
                    0L
                ) >= 24 * 60 * 60 * 1000)
            ) {
                // Registered before the flow starts so that download progress and completion reach
                // the listener.
                appUpdateManager?.registerListener(updateListener!!)
                appUpdateManager?.startUpdateFlowForResult(
                    it,
                    AppUpdateType.FLEXIBLE,
                    activity!!,
                    2
                )
                // Saving the time now starts the 24-hour wait measured above.
                activity?.getSharedPreferences("myPreferences", AppCompatActivity.MODE_PRIVATE)?.edit()
                    ?.putLong("UpdateDialogShow", System.currentTimeMillis())
                    ?.apply()
            } else if (it.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // Reattaches the listener to an update already in progress, removing any earlier
                // registration first.
                appUpdateManager?.unregisterListener(updateListener!!)
                appUpdateManager?.registerListener(updateListener!!)
            } else if (it.installStatus() == InstallStatus.DOWNLOADED) {
                // The update finished downloading while the listener was not attached, so the
                // restart snackbar is offered here and the listener is removed.
                UtilsClass.popupSnackBarForCompleteUpdate(
                    activity as AppCompatActivity,
                    requireView().findViewById<ConstraintLayout>(R.id.cl_dashboardMainView),
                    appUpdateManager!!,
                    updateListener!!
                )
                appUpdateManager?.unregisterListener(updateListener!!)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The badge receiver and the update listener both reach this view, so they go with it.
        badgeReceiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        updateListener?.let { appUpdateManager?.unregisterListener(it) }
    }

    /**
     * Reads unReadMessages; when non-zero it shows the count minus decrementBy and stores that
     * result, for example 5 with decrementBy 2 shows and saves 3; when zero it only clears the
     * badge background.
     */
    fun manageBadgeNumber(context: Context, decrementBy: Int = 0) {
        val unreadMessages =
            context.getSharedPreferences("myPreferences", AppCompatActivity.MODE_PRIVATE).getInt(
                "unReadMessages",
                0
            )
        // The decrement is applied only when the stored count is non-zero, so a zero count is
        // never written back.
        if (unreadMessages != 0) {
            if (decrementBy != 0) {
                badge!!.findViewById<TextView?>(R.id.tv_notifications_badge).text =
                    (unreadMessages - decrementBy).toString()
                activity?.getSharedPreferences("myPreferences", AppCompatActivity.MODE_PRIVATE)?.edit()
                    ?.putInt("unReadMessages", unreadMessages - decrementBy)?.apply()
            } else {
                badge!!.findViewById<TextView?>(R.id.tv_notifications_badge).text =
                    unreadMessages.toString()
            }
            badge!!
                .findViewById<TextView>(R.id.tv_notifications_badge)
                .setBackgroundResource(R.drawable.notification_badge)

        } else {
            // Resource 0 removes the background but leaves the badge text unchanged.
            badge!!
                .findViewById<TextView>(R.id.tv_notifications_badge)
                .setBackgroundResource(0)
        }
    }

    /**
     * The order of the addFragment calls fixes the page indexes used by the navigation listener
     * and by the casts in onPageSelected.
     */
    fun setBottomNavigationFragments() {
        adapter!!.addFragment(PortalsFragment.newInstance())
        adapter!!.addFragment(RequestFragment.newInstance())
        adapter!!.addFragment(NotificationFragment.newInstance())
        adapter!!.addFragment(SettingsFragment.newInstance())

        val viewPager =
            requireView().findViewById<ViewPager>(R.id.vp_viewpager)
        // The adapter is set only after all four pages are added, so the pager sees the full list
        // at once.
        viewPager.adapter = adapter
    }

    private fun setupViewPager() {
        // The application object must be GlobalVariableClass; otherwise the cast throws.
        val globalUser = activity?.application as GlobalVariableClass
        // Every image request made through this Picasso instance goes through an OkHttp client
        // that adds DashboardInterceptor.
        picasso = Picasso.Builder(context!!)
            .downloader(
                OkHttp3Downloader(
                    OkHttpClient.Builder()
                        .addInterceptor(DashboardInterceptor(globalUser))
                        .build()
                )
            )
            .build()
        // Only the cloud branch fills the pager here; otherwise the version check result goes to
        // ApiVersionCheckHandler or ApiVersionLicenceHandler, and both receive this fragment.
        if (globalUser.isCloud) {
            setBottomNavigationFragments()
        } else {
            checkAPIVersion(globalUser)
        }
    }

    private fun checkAPIVersion(globalUser: GlobalVariableClass) {
        // Sends a GET with no parameters, tagged getApiVersion, to the add-on info path under the
        // user's base URL.
        UtilsClass(activity).doPromise(
            activity!!,
            mapOf(),
            "getApiVersion",
            globalUser.baseUrl + "/plugins/servlet/branded/mfjsdc/AddonInfo",
            "GET"
        )
            .success(ApiVersionCheckHandler(this, globalUser))
            .fail(ApiVersionLicenceHandler(this, globalUser))
    }
}
