package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.texts
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough that the list shows every row, requests created by other tests included
class RequestFollowTest {
    private lateinit var activity: DashboardActivity

    @Before
    fun start() {
        TestSite.signIn()
        TestSite.licencePassed()
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    private inline fun <reified T : Fragment> fragment(): T = TestSite.shown(activity)

    private fun rows(list: RequestFragment) = texts(list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView))

    private fun details(key: String, portal: String = "1"): RequestDetailsFragment {
        UtilsClass.fragmentTransactions(activity, RequestDetailsFragment.newInstance(key, portal))
        return shown(fragment<RequestDetailsFragment>(), key)
    }

    /** The first answer can come before the tabs have views (they are made at layout), so the tabs are pulled to refresh. */
    private fun shown(details: RequestDetailsFragment, key: String): RequestDetailsFragment {
        waitFor("the tabs") { details.detailsInformationFragment?.view != null && details.detailsCommentFragment?.view != null }
        details.detailsInformationFragment!!.refreshDetailsScreen()
        details.detailsCommentFragment!!.refreshActivityStreamDetailsScreen()
        waitFor("the details of $key") { info(details).contains("$key - ") && activityTab(details).isNotEmpty() }
        return details
    }

    private fun info(d: RequestDetailsFragment) = texts(d.detailsInformationFragment?.view).joinToString("\n")
    private fun activityTab(d: RequestDetailsFragment) = texts(d.detailsCommentFragment?.view).joinToString("\n")

    @Test
    fun requestsTabListsMyOpenRequestsAndOpensOne() {
        val list = fragment<RequestFragment>()
        waitFor("my requests") { rows(list).any { it.startsWith("IT-1: Printer on floor 2 is jammed") } }
        assertTrue(rows(list).any { it.startsWith("IT-2: VPN disconnects") })
        assertFalse(rows(list).any { it.startsWith("HR-1") })
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).any { t -> t.startsWith("IT-1:") } }
        row.findViewById<View>(R.id.cl_requestItemWrapper).performClick()
        val details = shown(fragment(), "IT-1")
        assertTrue(info(details).contains("IT-1 - Printer on floor 2 is jammed"))
        assertTrue(info(details).contains("Waiting for support"))
        assertTrue(activityTab(details).contains("We are looking into it."))
    }

    @Test
    fun refreshingTheActivityEndsTheSpinnerAndAFailureIsExplained() {
        val tab = details("IT-1").detailsCommentFragment!!
        val spinner = tab.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        spinner.isRefreshing = true
        tab.refreshActivityStreamDetailsScreen()
        waitFor("the spinner to stop") { !spinner.isRefreshing }
        tab.issueId = "IT-404"
        tab.refreshActivityStreamDetailsScreen()
        TestSite.waitForDialog(TestSite.string(R.string.alert))
    }

    @Test
    fun commentIsStoredAndShownInTheActivity() {
        val details = details("IT-1")
        OpenCommentFragmentAction(details.detailsCommentFragment!!)()
        val comment = fragment<CommentFragment>()
        comment.requireView().findViewById<EditText>(R.id.et_textArea).setText("Any news on the printer?")
        comment.requireView().findViewById<Button>(R.id.b_submitComment).performClick()
        waitFor("the comment in the activity") { activityTab(details).contains("Any news on the printer?") }
    }

    @Test
    fun transitionFromTheActionsSheetChangesTheStatus() {
        val details = details("IT-2")
        details.requireView().findViewById<View>(R.id.header).findViewById<View>(R.id.iv_action).performClick()
        val sheet = fragment<DialogFragment>()
        val row = sheet.requireView().findViewById<LinearLayout>(R.id.transitionContainer)
        val respond = (0 until row.childCount).map { row.getChildAt(it) }.first { texts(it).contains("Respond to support") }
        respond.performClick()
        val transition = fragment<TransitionCommentFragment>()
        transition.requireView().findViewById<EditText>(R.id.et_textArea).setText("Client 5.1")
        transition.requireView().findViewById<Button>(R.id.b_submitComment).performClick()
        waitFor("the new status") { details.detailsInformationFragment!!.requireView().findViewById<TextView>(R.id.tv_status).text == "Waiting for support" }
        waitFor("the comment in the activity") { activityTab(details).contains("Client 5.1") }
    }
}
