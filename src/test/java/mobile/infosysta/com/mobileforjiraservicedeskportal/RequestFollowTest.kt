/*
 * Drives the request list and request details screens under Robolectric against the local site
 * that TestSite provides. The tests check what the list shows and how the details' information and
 * activity tabs fill and refresh. They also check that comments, with and without pictures, reach
 * the site and appear, that file links in comments open, and that a status transition works. Every
 * test starts signed in with a passed licence and a set-up DashboardActivity, then reaches screens
 * by clicking or by pushing fragments. Loading is asynchronous, so every check polls with waitFor
 * rather than sleeping.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import CustomComponent.CustomLinkMovementMethod
import Utils.UtilsClass
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.Spannable
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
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
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough that the list shows every row, requests created by other tests included
class RequestFollowTest {
    /**
     * Runs after every test, whether it passes or fails, so TestSite.quiet is never skipped.
     */
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    /**
     * Assigned in start before each test, so every helper and test sees a fully set-up dashboard.
     */
    private lateinit var activity: DashboardActivity

    @Before
    fun start() {
        // Sign-in and the licence result are put in place before the activity is built, so that
        // its creation in setup() already sees a signed-in user with a passed licence.
        TestSite.signIn()
        TestSite.licencePassed()
        activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    /**
     * Reified so that a caller only names the expected fragment type, and TestSite.shown receives
     * it for this test's activity.
     */
    private inline fun <reified T : Fragment> fragment(): T = TestSite.shown(activity)

    /**
     * The texts of the request list's recycler as texts collects them; only rows that are laid out
     * can contribute.
     */
    private fun rows(list: RequestFragment) = texts(list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView))

    /**
     * Pushes a details fragment through the app's own fragment transaction helper, with the portal
     * defaulting to "1", and returns it only once both tabs have content.
     */
    private fun details(key: String, portal: String = "1"): RequestDetailsFragment {
        UtilsClass.fragmentTransactions(activity, RequestDetailsFragment.newInstance(key, portal))
        return shown(fragment<RequestDetailsFragment>(), key)
    }

    /** The details' first answer fills both tabs, whether it comes before or after the tabs have views. */
    private fun shown(details: RequestDetailsFragment, key: String): RequestDetailsFragment {
        // Both conditions are needed: the information tab must show the key followed by " - " and
        // the summary, and the activity tab must show any text, because either tab can finish
        // loading first.
        waitFor("the details of $key") { info(details).contains("$key - ") && activityTab(details).isNotEmpty() }
        return details
    }

    /**
     * Joins all of a tab's texts into one string so a test can search the whole tab with a single
     * contains.
     */
    private fun info(d: RequestDetailsFragment) = texts(d.detailsInformationFragment?.view).joinToString("\n")
    private fun activityTab(d: RequestDetailsFragment) = texts(d.detailsCommentFragment?.view).joinToString("\n")

    @Test
    fun requestsTabListsMyOpenRequestsAndOpensOne() {
        val list = fragment<RequestFragment>()
        // The first row is awaited because the list loads asynchronously; after that, the other
        // checks read the list as it stands.
        waitFor("my requests") { rows(list).any { it.startsWith("IT-1: Printer on floor 2 is jammed") } }
        assertTrue(rows(list).any { it.startsWith("IT-2: VPN disconnects") })
        // A request from another portal must not be listed among the signed-in user's requests.
        assertFalse(rows(list).any { it.startsWith("HR-1") })
        val rv = list.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        // Searches only the recycler's attached children for the one whose texts start with the
        // key, then clicks its wrapper as a user's tap would.
        val row = (0 until rv.childCount).map { rv.getChildAt(it) }.first { texts(it).any { t -> t.startsWith("IT-1:") } }
        row.findViewById<View>(R.id.cl_requestItemWrapper).performClick()
        // The fragment type is inferred from shown's parameter, so this waits for the details of
        // the clicked request.
        val details = shown(fragment(), "IT-1")
        assertTrue(info(details).contains("IT-1 - Printer on floor 2 is jammed"))
        assertTrue(info(details).contains("Waiting for support"))
        assertTrue(activityTab(details).contains("We are looking into it."))
    }

    @Test
    fun refreshingTheActivityEndsTheSpinnerAndAFailureIsExplained() {
        val tab = details("IT-1").detailsCommentFragment!!
        val spinner = tab.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        // The spinner is forced on so the test can see the refresh turn it off.
        spinner.isRefreshing = true
        tab.refreshActivityStreamDetailsScreen()
        waitFor("the spinner to stop") { !spinner.isRefreshing }
        // With the id changed, the next refresh asks for an unknown key, and the site's refusal
        // must come up as a dialog naming that request.
        tab.issueId = "IT-404"
        tab.refreshActivityStreamDetailsScreen()
        TestSite.waitForDialog("Request IT-404 does not exist")
    }

    @Test
    fun aGatewayPageOnRefreshingTheInformationStopsItsSpinner() {
        val tab = details("IT-1").detailsInformationFragment!!
        val spinner = tab.requireView().findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        spinner.isRefreshing = true
        // The details model call now gets an HTML 502 page instead of JSON, and the refresh must
        // still end the spinner.
        TestSite.server.breakCalls("POST /rest/servicedesk/1/customer/models", 502, "text/html", "<html>gateway</html>")
        tab.refreshDetailsScreen()
        waitFor("the spinner to stop") { !spinner.isRefreshing }
    }

    @Test
    fun shortPlainAndEmptyCommentsShowWhole() {
        val tab = details("IT-1").detailsCommentFragment!!
        // Builds one activity entry of the requester-comment type, varying only its text.
        val comment = { text: String -> JSONObject().put("type", "requester-comment").put("author", "Alice Archer").put("friendlyDate", "now")
            .put("avatarUrl", "${TestSite.url}/secure/useravatar?size=small&ownerId=alice").put("comment", text) }
        // Calls the builder directly with a short text, an empty one and an HTML paragraph; the
        // expected "Thanks" shows that the markup is rendered, not displayed.
        tab.buildActivityStreamDetailsViews(JSONObject().put("activities", JSONArray().put(comment("Ok")).put(comment("")).put(comment("<p>Thanks</p>"))))
        val rows = tab.requireView().findViewById<LinearLayout>(R.id.ll_activityStreamContainer)
        // One row per activity entry, in the order given.
        waitFor("the three comments") { rows.childCount == 3 }
        assertEquals(listOf("Ok", "", "Thanks"), (0 until 3).map { rows.getChildAt(it).findViewById<TextView>(R.id.tv_commentText).text.toString() })
    }

    @Test
    fun aCommentSentAtOnceWaitsForTheStoredUser() {
        val details = details("IT-2")
        details.detailsCommentFragment!!.requireView().findViewById<View>(R.id.fab_addComment).performClick()
        // Commits the pending transaction so the comment screen is in the fragment manager right
        // away; single fails if none or several exist.
        activity.supportFragmentManager.executePendingTransactions()
        val comment = activity.supportFragmentManager.fragments.filterIsInstance<CommentFragment>().single()
        comment.requireView().findViewById<EditText>(R.id.et_textArea).setText("Sent at once")
        // Submitted straight after typing, with no wait for the stored user, so the comment screen
        // itself has to cope with that user not being read yet.
        comment.requireView().findViewById<Button>(R.id.b_submitComment).performClick()
        waitFor("the comment in the activity") { activityTab(details).contains("Sent at once") }
    }

    /** A new request of alice's, made through the site's own create call. */
    private fun siteRequest(): String = JSONObject(Fuel.post("${TestSite.url}/rest/servicedeskapi/request")
        .header(mapOf(TestSite.app.userAuthentication, "Content-Type" to "application/json"))
        .body("""{"serviceDeskId":1,"requestTypeId":1,"requestFieldValues":{"summary":"Screen flickers"}}""").responseString().third.get()).getString("issueKey")

    /**
     * Writes a real 40×30 JPEG into the app cache, so the file holds valid image bytes for any
     * decoding or upload.
     */
    private fun picture(name: String) = File(TestSite.app.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun aCommentWithAPictureFromTheAddButtonReachesTheSiteAndShowsInTheActivity() {
        TestSite.freshFileRoots()
        // Storage permissions are granted up front so the attach path does not stop at a
        // permission request.
        shadowOf(TestSite.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val details = details("IT-1")
        details.detailsCommentFragment!!.requireView().findViewById<View>(R.id.fab_addComment).performClick()
        val comment = fragment<CommentFragment>()
        comment.requireView().findViewById<EditText>(R.id.et_textArea).setText("Any news on the printer?")
        comment.requireView().findViewById<View>(R.id.iv_attachment).performClick()
        val found = ArrayList<View>()
        // Waits for the attach dialog, then collects every view in it whose text is the attach
        // label and clicks the first one.
        TestSite.waitForDialog(TestSite.string(R.string.attachFile)).window!!.decorView.findViewsWithText(found, TestSite.string(R.string.attachFile), View.FIND_VIEWS_WITH_TEXT)
        found.first().performClick()
        // Takes the picker launch from the shadow and answers it with RESULT_OK and a file URI of
        // the made picture, as a gallery app would.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture("jammed.jpg"))))
        // Submitting waits for both the one attachment in the field and the stored user being
        // read.
        waitFor("the picture attached and the stored user read") { comment.attachmentsField?.attachments?.size == 1 && TestSite.userRead(comment) }
        comment.requireView().findViewById<Button>(R.id.b_submitComment).performClick()
        // The file name in the activity shows that the picture went up with the comment.
        waitFor("the comment and its picture in the activity") { activityTab(details).contains("Any news on the printer?") && activityTab(details).contains("jammed.jpg") }
    }

    /** Comments on alice's request [key] at the site, with [file] attached when given; returns the attachment's id. */
    private fun siteComment(key: String, text: String, file: File? = null): String {
        // Every call here carries the app's stored authentication header.
        val json = mapOf(TestSite.app.userAuthentication, "Content-Type" to "application/json")
        if (file == null) {
            Fuel.post("${TestSite.url}/rest/servicedeskapi/request/$key/comment").header(json).body(JSONObject().put("body", text).toString()).responseString().third.get()
            // A plain comment has no attachment, so the id is empty.
            return ""
        }
        val upload = Fuel.upload("${TestSite.url}/rest/servicedeskapi/servicedesk/1/attachTemporaryFile")
            .add(FileDataPart(file, name = "file", filename = file.name))
            .header(mapOf(TestSite.app.userAuthentication, "X-Atlassian-Token" to "nocheck")).responseString().third.get()
        // The id of the first temporary upload is then attached to the request together with the
        // comment text in one call.
        val temp = JSONObject(upload).getJSONArray("temporaryAttachments").getJSONObject(0).getString("temporaryAttachmentId")
        Fuel.post("${TestSite.url}/rest/servicedeskapi/request/$key/attachment").header(json)
            .body(JSONObject().put("temporaryAttachmentIds", JSONArray().put(temp)).put("additionalComment", JSONObject().put("body", text)).toString()).responseString().third.get()
        // Turns the temporary id into the id used in attachment links; for example, "temp42"
        // becomes "42".
        return temp.removePrefix("temp")
    }

    @Test
    fun tappingAFileLinkInACommentWithoutAPictureOpensItInTheWebViewerAtTheSitesPort() {
        val key = siteRequest()
        // A small file named .pdf that holds only a PDF header, so the comment gets a file link
        // and no picture.
        val id = siteComment(key, "The reading", File(TestSite.app.cacheDir, "meter-reading.pdf").apply { writeText("%PDF-1.4") })
        val tab = details(key).detailsCommentFragment!!
        var text: TextView? = null
        // Finds the tab's text view that uses CustomLinkMovementMethod and waits for its layout,
        // because the tap position below is computed from it.
        waitFor("the comment's text, with its links") {
            text = TestSite.find(tab.requireView()) { it is TextView && it.movementMethod is CustomLinkMovementMethod } as TextView?
            text?.layout != null
        }
        val spanned = text!!.text as Spannable
        // A span's end is exclusive, so minus one gives the offset of the link's last character.
        val end = spanned.getSpanEnd(spanned.getSpans(0, spanned.length, URLSpan::class.java).single()) - 1
        val layout = text!!.layout
        // The x coordinate is that character's left edge and the y coordinate is midway down its
        // line, each shifted by the view's total padding so the point lands inside the link in
        // view coordinates.
        val x = layout.getPrimaryHorizontal(end) + text!!.totalPaddingLeft
        val y = (layout.getLineTop(layout.getLineForOffset(end)) + layout.getLineBottom(layout.getLineForOffset(end))) / 2f + text!!.totalPaddingTop
        // Only an ACTION_UP is sent, directly to the movement method, so the link must open on the
        // up event alone.
        text!!.movementMethod.onTouchEvent(text!!, spanned, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        // The expected address is built from the site's own URL, so it also checks that the site's
        // port is kept.
        assertEquals("${TestSite.url}/servicedesk/customershim/secure/attachment/$id/meter-reading.pdf?fileName=meter-reading.pdf", fragment<WebViewFragment>().url)
    }

    @Test
    fun inALongActivityAPicturesCommentShowsInItsOwnRowWithItsLink() {
        val key = siteRequest()
        (1..25).forEach { siteComment(key, "Note $it", if (it == 11) picture("n11.jpg") else null) }
        val rows = details(key).detailsCommentFragment!!.requireView().findViewById<LinearLayout>(R.id.ll_activityStreamContainer)
        val comment = { n: Int -> rows.getChildAt(n).findViewById<TextView>(R.id.tv_commentText) }
        val spans = { n: Int, type: Class<*> -> (comment(n).text as? Spanned)?.let { it.getSpans(0, it.length, type) } ?: emptyArray() }
        // Only the 20 newest notes are shown, oldest first, so note 11 is in row 5 (6 + 5); a
        // drawable level of 1 on its single ImageSpan is taken as the picture having loaded.
        waitFor("the 20 newest notes, with note 11's picture loaded") { rows.childCount == 20 && (spans(5, ImageSpan::class.java).singleOrNull() as ImageSpan?)?.drawable?.level == 1 }
        // Only each comment's first line is compared, because the picture's comment holds more
        // than its note text.
        assertEquals((6..25).map { "Note $it" }, (0 until 20).map { comment(it).text.lines().first() })
        assertTrue(comment(5).movementMethod is CustomLinkMovementMethod)
        assertTrue((spans(5, URLSpan::class.java).single() as URLSpan).url.endsWith("/n11.jpg?fileName=n11.jpg"))
    }

    @Test
    fun transitionFromTheActionsSheetChangesTheStatus() {
        val details = details("IT-2")
        // The action icon in the details header opens the actions sheet.
        details.requireView().findViewById<View>(R.id.header).findViewById<View>(R.id.iv_action).performClick()
        val sheet = fragment<DialogFragment>()
        val row = sheet.requireView().findViewById<LinearLayout>(R.id.transitionContainer)
        // Picks the transition row whose texts include the transition's name.
        val respond = (0 until row.childCount).map { row.getChildAt(it) }.first { texts(it).contains("Respond to support") }
        respond.performClick()
        val transition = fragment<TransitionCommentFragment>()
        // Unlike the immediate-send test, this one waits for the stored user before typing.
        waitFor("the comment screen's stored user") { TestSite.userRead(transition) }
        transition.requireView().findViewById<EditText>(R.id.et_textArea).setText("Client 5.1")
        transition.requireView().findViewById<Button>(R.id.b_submitComment).performClick()
        // The status is awaited first and the comment second, since both come from the same
        // submit.
        waitFor("the new status") { details.detailsInformationFragment!!.requireView().findViewById<TextView>(R.id.tv_status).text == "Waiting for support" }
        waitFor("the comment in the activity") { activityTab(details).contains("Client 5.1") }
    }
}
