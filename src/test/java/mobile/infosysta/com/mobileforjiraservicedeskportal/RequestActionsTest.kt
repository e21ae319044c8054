/*
 * Robolectric tests that drive the dashboard's request screens against a test site: the
 * my-requests list with its status filter, search and paging, request details, the transition and
 * share dialogs, and the ⋮ actions sheet. Each test starts from a signed-in DashboardActivity
 * built in start and ends with TestSite.quiet. Helpers find the shown fragment or dialog, tap its
 * views and hand waitFor a check on view text. The site helper calls the REST API directly, so a
 * test can create requests, resolve them and read their status without going through the screens.
 * Tests that change a request mostly make a fresh one, so the shared sample requests keep their
 * state.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.RequestAdapter
import Adapters.ShareParticipantsDialogAdapter
import CustomComponent.CustomActionBottomDialogFragment
import Utils.UtilsClass
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.dialog
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.texts
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class RequestActionsTest {
    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    private lateinit var activity: DashboardActivity

    @Before
    fun start() {
        // Sign-in and the licence step come before the activity is built, so the activity is
        // created with both already in place.
        TestSite.signIn()
        TestSite.licencePassed()
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    /**
     * The reified type lets each caller name the fragment it expects, and TestSite.shown looks it
     * up on the current activity.
     */
    private inline fun <reified T : Fragment> fragment(): T = TestSite.shown(activity)

    /** A call to the site as alice, for state the screens don't make. */
    private fun site(method: String, path: String, body: JSONObject? = null): JSONObject {
        // Each call opens its own connection with a Basic header built from a fixed user and
        // password. The whole response body is read as one JSON object, so an array or an empty
        // body makes the JSONObject constructor throw. An error status makes getInputStream throw.
        val c = URL(TestSite.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice123".toByteArray()))
        c.setRequestProperty("Content-Type", "application/json")
        // doOutput has to be set before outputStream is asked for. Without a body nothing is
        // written, which is how the GET calls go.
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** A new open request of alice's in IT, made through the site's own create call. */
    private fun newRequest(summary: String) = site("POST", "/rest/servicedeskapi/request", JSONObject().put("serviceDeskId", 1).put("requestTypeId", 1)
        .put("requestFieldValues", JSONObject().put("summary", summary))).getString("issueKey")

    /**
     * Reads currentStatus.status from the request, for example "Resolved" once the resolve
     * transition has been applied.
     */
    private fun siteStatus(key: String) = site("GET", "/rest/servicedeskapi/request/$key").getJSONObject("currentStatus").getString("status")

    /** Picks [name] in the transition dialog, then sends the comment screen with no comment. */
    private fun transition(name: String) {
        // Only the laid-out children of the transitions list are searched. The check stores the
        // matching row in item and reports whether one was found, so the click below uses the row
        // found on the last try.
        val rv = dialog<MaterialDialog>().getCustomView().findViewById<RecyclerView>(R.id.rv_transitions)
        var item: View? = null
        waitFor("the transition \"$name\"") { item = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { texts(it).contains(name) }; item != null }
        item!!.performClick()
        val comment = fragment<TransitionCommentFragment>()
        // Submitting waits until the comment screen has read its stored user.
        waitFor("the comment screen's stored user") { TestSite.userRead(comment) }
        comment.requireView().findViewById<Button>(R.id.b_submitComment).performClick()
    }

    /**
     * Keeps only texts shaped like "KEY-123: summary". For example, "IT-1: …" is kept, while a
     * status label such as "Resolved" is dropped.
     */
    private fun rows(list: RequestFragment) = texts(list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)).filter { it.matches(Regex("[A-Z]+-\\d+: .*")) }

    private fun openList(): RequestFragment {
        val list = fragment<RequestFragment>()
        // IT-1 showing up means the default list's first load has arrived.
        waitFor("my requests") { rows(list).any { it.startsWith("IT-1:") } }
        return list
    }

    /**
     * Opens the status dialog and taps item [index] once its view holder is bound. In the tests
     * below, index 2 gives closed requests and index 0 gives any status.
     */
    private fun pickStatus(list: RequestFragment, index: Int) {
        list.requireView().findViewById<View>(R.id.cl_openStatusDialog).performClick()
        val rv = dialog<MaterialDialog>().getRecyclerView()
        waitFor("the status items") { rv.findViewHolderForAdapterPosition(index) != null }
        rv.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    private fun details(key: String): RequestDetailsFragment {
        // Replaces the current screen with the details of [key]. It waits for the "KEY - " header
        // in the information tab and for that tab to read its stored user.
        UtilsClass.fragmentTransactions(activity, RequestDetailsFragment.newInstance(key, "1"))
        val details = fragment<RequestDetailsFragment>()
        waitFor("the details of $key and the stored user") { info(details).contains("$key - ") && TestSite.userRead(details.detailsInformationFragment!!) }
        return details
    }

    /**
     * Joins every text of the information tab into one string, so a check can look for a key or a
     * name anywhere in it.
     */
    private fun info(d: RequestDetailsFragment) = texts(d.detailsInformationFragment?.view).joinToString("\n")
    private fun activityTab(d: RequestDetailsFragment) = texts(d.detailsCommentFragment?.view).joinToString("\n")

    /** Opens the ⋮ sheet and taps its row [id]. */
    private fun sheetRow(details: RequestDetailsFragment, id: Int): TextView {
        // Returns the row rather than tapping it, so a caller can read its text first or tap it.
        details.requireView().findViewById<View>(R.id.header).findViewById<View>(R.id.iv_action).performClick()
        val row = fragment<DialogFragment>().requireView().findViewById<TextView>(id)
        return row
    }

    /** Taps the ⋮ of [key]'s row in my requests. */
    private fun rowActions(list: RequestFragment, key: String) {
        // Looks only at laid-out RequestHolder rows. first throws if no row starting with "KEY:"
        // is on screen.
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) }.filterIsInstance<RequestAdapter.RequestHolder>()
            .first { texts(it.itemView).any { t -> t.startsWith("$key:") } }.moreAction.performClick()
    }

    @Test
    fun aRefusedDetailsAnswerForARowsActionsShowsTheSitesMessage() {
        val list = openList()
        // The models call is made to answer 500 with a JSON errorMessage before the ⋮ is tapped.
        // The dialog is then expected to carry the site's message.
        TestSite.server.breakCalls("POST /rest/servicedesk/1/customer/models", 500, "application/json", """{"errorMessage":"The site is resting"}""")
        rowActions(list, "IT-1")
        TestSite.waitForDialog("The site is resting")
    }

    @Test
    fun aRowsActionsSheetComesBackWhenTheScreenIsRebuilt() {
        // The test keeps the controller so it can recreate the screen. The activity field is
        // swapped so that the helpers read this instance.
        val screen = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        activity = screen.get()
        rowActions(openList(), "IT-2")
        waitFor("the actions sheet") { activity.supportFragmentManager.fragments.any { it is CustomActionBottomDialogFragment } }
        screen.recreate()
        // After recreate the sheet must be back in the new fragment manager, and with a view.
        waitFor("the sheet again") { screen.get().supportFragmentManager.fragments.any { it is CustomActionBottomDialogFragment && it.view != null } }
    }

    @Test
    fun statusFilterAsksForClosedRequests() {
        val list = openList()
        // HR-1 is closed, so the default list leaves it out and only the closed filter brings it
        // in.
        assertFalse(rows(list).any { it.startsWith("HR-1:") })
        pickStatus(list, 2)
        waitFor("closed requests") { rows(list).any { it.startsWith("HR-") } && rows(list).none { it.startsWith("IT-1:") } }
        assertEquals("Closed requests", list.requireView().findViewById<TextView>(R.id.tv_status).text.toString())
    }

    /** Opens the list's search and types [words] into it. */
    private fun search(list: RequestFragment, words: String) {
        list.requireView().findViewById<View>(R.id.header).findViewById<View>(R.id.iv_action).performClick()
        val field = list.requireView().findViewById<View>(R.id.header).findViewById<com.oshi.libsearchtoolbar.SearchAnimationToolbar>(R.id.sat_searchField)
        var input: android.widget.EditText? = null
        waitFor("the search field") { input = TestSite.find(field) { it is android.widget.EditText } as android.widget.EditText?; input != null }
        input!!.setText(words)
        Thread.sleep(600) // the search waits for a pause in typing, on the wall clock
    }

    @Test
    fun searchAsksForTheTypedWords() {
        // "VPN" matches IT-2 but not IT-1, so the list must lose IT-1 while keeping IT-2.
        val list = openList()
        search(list, "VPN")
        waitFor("the found request alone") { rows(list).any { it.startsWith("IT-2:") } && rows(list).none { it.startsWith("IT-1:") } }
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageAndPullToRefreshStartsOver() {
        // More closed requests than a page holds: made and resolved through the site's own calls.
        repeat(21) {
            val key = site("POST", "/rest/servicedeskapi/request", JSONObject().put("serviceDeskId", 2).put("requestTypeId", 3)
                .put("requestFieldValues", JSONObject().put("summary", "Old question $it").put("description", "Asked long ago."))).getString("issueKey")
            site("POST", "/rest/servicedeskapi/request/$key/transition", JSONObject().put("id", "11"))
        }
        val list = openList()
        pickStatus(list, 2)
        // With 21 closed requests made above, page one is full at SITE_PAGE rows, and none of them
        // is the open IT-1.
        waitFor("the first page") { list.dataForList.size == SITE_PAGE && list.dataForList.none { it.issueKey == "IT-1" } }
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // Scrolling 5000 px reaches the end of ten rows, which asks for page two. The list then
        // grows to 20 rows and pageNumber becomes 2.
        rv.scrollBy(0, 5000)
        waitFor("the next page") { list.dataForList.size == 2 * SITE_PAGE }
        assertEquals(2, list.pageNumber)
        // Reflection reads SwipeRefreshLayout's private mListener and calls onRefresh directly, as
        // a pull would. This depends on that field name.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(list.requireView().findViewById(R.id.srl_swipeRefreshLayout)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // A refresh starts over, back to page 1 with one page of rows.
        waitFor("the first page again") { list.pageNumber == 1 && list.dataForList.size == SITE_PAGE }
    }

    @Test
    fun aSearchsNextPageKeepsItsWordsAndComesOnceThoughTheEndScrollsByTwice() {
        // Closed requests, every other one about parking: made and resolved through the site's own calls.
        val permits = (1..22).mapNotNull { n ->
            val key = site("POST", "/rest/servicedeskapi/request", JSONObject().put("serviceDeskId", 2).put("requestTypeId", 3)
                .put("requestFieldValues", JSONObject().put("summary", if (n % 2 == 0) "Parking permit $n" else "Desk lamp $n").put("description", "Asked at the desk."))).getString("issueKey")
            site("POST", "/rest/servicedeskapi/request/$key/transition", JSONObject().put("id", "11"))
            // Even n gives the parking summaries, so 11 of the 22 keys are kept: 2, 4, … 22.
            key.takeIf { n % 2 == 0 }
        }
        val list = openList()
        pickStatus(list, 2)
        waitFor("closed requests") { list.dataForList.isNotEmpty() && list.dataForList.none { it.issueKey == "IT-1" } }
        search(list, "parking")
        // Page one holds SITE_PAGE permits, 10 of the 11.
        waitFor("the first page of permits") { list.dataForList.size == SITE_PAGE && list.dataForList.all { it.summary.startsWith("Parking permit") } }
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        rv.scrollBy(0, 5000)
        // Scrolling back and to the end again while page two is still loading is a second
        // end-of-list scroll. It must not start another fetch.
        rv.scrollBy(0, -100)
        rv.scrollBy(0, 5000) // the finger back at the end before the next page is in
        waitFor("the next page") { list.dataForList.size > SITE_PAGE }
        TestSite.quiet()
        // Page two brings the one permit left, making 11 keys. A second fetch of page two would
        // repeat that key, and the sorted lists would then differ.
        assertEquals(permits.sorted(), list.dataForList.map { it.issueKey }.sorted())
        assertEquals(2, list.pageNumber)
    }

    @Test
    fun tappingTheStatusInTheDetailsTransitionsTheRequest() {
        // A fresh request is made so that resolving it leaves the shared sample requests
        // unchanged.
        val key = newRequest("Monitor flickers")
        val tab = details(key).detailsInformationFragment!!.requireView()
        tab.findViewById<TextView>(R.id.tv_status).performClick()
        transition("Resolve this issue")
        waitFor("the new status") { tab.findViewById<TextView>(R.id.tv_status).text == "Resolved" }
        // The screen and the site must both show the new status.
        assertEquals("Resolved", siteStatus(key))
    }

    @Test
    fun aRowsStatusInTheListTransitionsTheRequest() {
        val key = newRequest("Keyboard misses keys")
        val list = fragment<RequestFragment>()
        // The any-status filter lists the new open request next to resolved ones, which is why the
        // wait below also asks for a resolved item.
        pickStatus(list, 0)
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // The row is found again on each call, since the recycler can rebind its children between
        // taps.
        fun row() = (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.startsWith("$key:") } }
        waitFor("any status, $key among them") { list.dataForList.any { it.isResolved } && row() != null }
        row()!!.findViewById<View>(R.id.tv_requestStatus).performClick()
        transition("Resolve this issue")
        waitFor("the row's new status") { row()?.let { texts(it).contains("Resolved") } == true }
        assertEquals("Resolved", siteStatus(key))
    }

    @Test
    fun approvingBobsRequestChangesItsStatus() {
        // IT-3 awaits approval from the signed-in user, whose name must show among the approvers.
        val details = details("IT-3")
        val tab = details.detailsInformationFragment!!.requireView()
        waitFor("the approval buttons and the awaiting approval") {
            tab.findViewById<View>(R.id.cv_approvalDecision).visibility == View.VISIBLE && texts(tab).contains("Alice Archer")
        }
        // The approval container must list the approval exactly once.
        assertEquals(1, texts(tab.findViewById(R.id.ll_approvalsContainer)).count { it == "Manager approval" })
        tab.findViewById<Button>(R.id.b_approve).performClick()
        // Approving moves IT-3 on to "Waiting for support", and the decision must also appear in
        // the activity tab.
        waitFor("the approved status") { tab.findViewById<TextView>(R.id.tv_status).text == "Waiting for support" }
        waitFor("the decision in the activity") { activityTab(details).contains("approved", ignoreCase = true) }
    }

    @Test
    fun sharingWithBobAddsHimAndItsChipRemovesHim() {
        val details = details("IT-2")
        sheetRow(details, R.id.share).performClick()
        val share = dialog<MaterialDialog>()
        // The query is set without submitting. The first row of the results is then the found
        // user.
        share.getCustomView().findViewById<SearchView>(R.id.customDialogSearchView).setQuery("bob", false)
        val found = share.getCustomView().findViewById<RecyclerView>(R.id.customDialogRecyclerView)
        waitFor("bob in the search") { texts(found).contains("Bob Baker") }
        found.getChildAt(0).performClick()
        share.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("bob's chip") { info(details).contains("Bob Baker") }
        val chip = details.detailsInformationFragment!!.requireView().findViewById<View>(R.id.iv_chipClear)
        chip.performClick()
        // Clearing the chip asks for confirmation in an AlertDialog, and the positive button
        // carries out the removal.
        dialog<androidx.appcompat.app.AlertDialog>().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the removal") { ShadowToast.getTextOfLatestToast()?.contains("Bob Baker") == true }
        // Asks the models call for reqDetails of IT-2 on portal 1, so the check reads the site's
        // participant list itself rather than the screen.
        val models = JSONObject().put("models", JSONArray().put("reqDetails")).put("options", JSONObject().put("portalId", "1").put("reqDetails", JSONObject().put("key", "IT-2")))
        assertFalse(site("POST", "/rest/servicedesk/1/customer/models", models).getJSONObject("reqDetails").getJSONArray("participants").toString().contains("bob"))
        // The screen is reloaded to check that the chip stays gone after fresh data.
        details.detailsInformationFragment!!.refreshDetailsScreen()
        waitFor("the details again, without bob") { info(details).contains("IT-2 - ") && !info(details).contains("Bob Baker") }
    }

    @Test
    fun aParticipantsRowReusedForAnotherShowsItsOwnCheck() {
        val users = { site: JSONObject -> site.getJSONArray("users") }
        // A third user is added to the site data, so the share dialog lists two rows to choose
        // from.
        TestSite.server.edit { site -> users(site).put(JSONObject().put("name", "dan").put("key", "JIRAUSER10109").put("displayName", "Dan Dyer").put("email", "dan@example.com")) }
        try {
            val details = details("IT-2")
            sheetRow(details, R.id.share).performClick()
            val found = dialog<MaterialDialog>().getCustomView().findViewById<RecyclerView>(R.id.customDialogRecyclerView)
            waitFor("two to share with") { found.findViewHolderForAdapterPosition(1) != null }
            val first = found.findViewHolderForAdapterPosition(0) as ShareParticipantsDialogAdapter.ParticipantViewHolder
            first.shareWithMainView.performClick()
            assertTrue(first.checkbox.isChecked)
            (found.adapter as ShareParticipantsDialogAdapter).onBindViewHolder(first, 1)
            assertFalse(first.checkbox.isChecked)
        } finally {
            // The added user is removed even when the test fails, so other tests see the original
            // user list.
            TestSite.server.edit { site -> users(site).remove((0 until users(site).length()).first { users(site).getJSONObject(it).getString("name") == "dan" }) }
        }
    }

    @Test
    fun notifyOffFromTheSheetTurnsTheRowToNotifyMe() {
        // IT-2 is used so that IT-1's history stays as the notifications tests expect it.
        val details = details("IT-2") // not IT-1, whose history the notifications tests read
        val notify = sheetRow(details, R.id.notify)
        assertEquals("Don't notify me", notify.text.toString())
        notify.performClick()
        waitFor("the sheet's new row") {
            // The sheet is opened again on every try, because the new label shows only in a sheet
            // built after the change.
            details.requireView().findViewById<View>(R.id.header).findViewById<View>(R.id.iv_action).performClick()
            activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().any {
                it.view?.findViewById<TextView>(R.id.notify)?.text == "Notify me"
            }
        }
    }

    @Test
    fun theTransitionScreenRebuiltByTheSystemStillTransitions() {
        val key = newRequest("Mouse wheel sticks")
        // The transition's name and id come from the site, so the comment screen below is built
        // exactly as a pick in the dialog would build it.
        val values = site("GET", "/rest/servicedeskapi/request/$key/transition").getJSONArray("values")
        val resolve = (0 until values.length()).map { values.getJSONObject(it) }.first { it.getString("name") == "Resolve this issue" }
        val controller = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        UtilsClass.fragmentTransactions(controller.get(), TransitionCommentFragment.newInstance(Models.TransitionModel(resolve.getString("name"), JSONObject(), resolve.getString("id")), key) {})
        TestSite.shown<TransitionCommentFragment>(controller.get())
        // Recreate stands for the system rebuilding the activity. The rebuilt comment screen must
        // keep its title and still submit the right transition.
        controller.recreate()
        val comment = TestSite.shown<TransitionCommentFragment>(controller.get())
        assertEquals("Resolve this issue", comment.requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text)
        comment.requireView().findViewById<Button>(R.id.b_submitComment).performClick()
        waitFor("the new status at the site") { siteStatus(key) == "Resolved" }
    }

    @Test
    fun shareLinkSendsTheRequestAddressAndCopyKeyFillsTheClipboard() {
        val details = details("IT-1")
        sheetRow(details, R.id.shareTicketLink).performClick()
        // Sharing the link starts a chooser, and the real send intent is inside it as
        // EXTRA_INTENT.
        val chooser = shadowOf(TestSite.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${TestSite.url}/servicedesk/customer/portal/1/IT-1", send.getStringExtra(Intent.EXTRA_TEXT))
        sheetRow(details, R.id.copyKey).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy key puts the bare key on the clipboard and shows the copied toast.
        assertEquals("IT-1", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(TestSite.string(R.string.copied), ShadowToast.getTextOfLatestToast())
    }

    private companion object {
        /**
         * Rows per page of the list, as the paging tests count them: page one holds 10, and two
         * pages hold 20.
         */
        const val SITE_PAGE = 10
    }
}
