/*
 * Covers attachment viewing against the local site. A helper uploads a file through
 * attachTemporaryFile, as the create form does, and builds its download link. The page opens in a
 * WebViewFragment inside a signed-in dashboard. A WebView download is imitated by fetching the
 * link's headers with Fuel and calling the registered download listener. The tests check where
 * files land under the app's Media folder, which intent opens them, and that the spinner stops on
 * refused or failed downloads. Each test registers a viewer app before an open, and quiet runs
 * after each test.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.OpenFileClickListener
import Utils.UtilsClass
import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.app
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.url
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The web viewers: an attachment page with its download, and the plain page viewer. */
@RunWith(RobolectricTestRunner::class)
class WebViewerTest {
    /**
     * Waiting here keeps late answers from this test's screens out of the next test, which shares
     * the same site.
     */
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    /**
     * This is a getter, so it resolves the external storage of the running test. The folder is
     * named after app_name.
     */
    private val media get() = File(Environment.getExternalStorageDirectory(), string(R.string.app_name) + "/Media")

    /** Alice's file on the site (uploaded as the form does), and its attachment link. */
    private fun attachment(name: String, text: String): String {
        val file = File.createTempFile("upload", ".bin").apply { writeText(text) }
        // The upload sends the session header together with X-Atlassian-Token set to nocheck,
        // which the site requires for this route. If the upload fails, result.get() throws.
        val (_, _, result) = Fuel.upload("$url/rest/servicedeskapi/servicedesk/1/attachTemporaryFile")
            .add(FileDataPart(file, name = "file", filename = name))
            .header(mapOf(app.userAuthentication, "X-Atlassian-Token" to "nocheck")).responseString()
        // Stripping the temp prefix turns the temporary id into the number the download route
        // matches: for example, temp7 becomes 7.
        val id = JSONObject(result.get()).getJSONArray("temporaryAttachments").getJSONObject(0).getString("temporaryAttachmentId").removePrefix("temp")
        // The site's route matches only the id, so the trailing file name is ignored. The saved
        // name comes from the Content-Disposition header instead.
        return "$url/servicedesk/customershim/secure/attachment/$id/file?fileName=file"
    }

    private fun dashboard(): DashboardActivity {
        TestSite.signIn()
        // This drops FileProvider roots cached by an earlier test, whose external storage is gone.
        // The write permission is granted before the dashboard starts.
        TestSite.freshFileRoots()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    /** The attachment page open in the dashboard, as a comment's link opens it. */
    private fun page(link: String, act: DashboardActivity = dashboard()): Pair<DashboardActivity, WebViewFragment> {
        val fragment = WebViewFragment.newInstance(link)
        UtilsClass.fragmentTransactions(act, fragment)
        // lastLoadedUrl becomes non-null once the fragment has called loadUrl, which is all that
        // loading means here.
        waitFor("the page to load") { fragment.view?.findViewById<WebView>(R.id.wv_webView)?.let { shadowOf(it).lastLoadedUrl } != null }
        return act to fragment
    }

    /** What the WebView does when the page is a file: it hands the link and the site's headers to the download listener. */
    private fun WebViewFragment.download(link: String, disposition: String? = null) {
        // The link is fetched with the session only to read the site's Content-Disposition header;
        // the body is discarded.
        val (_, response, _) = Fuel.get(link).header(mapOf(app.userAuthentication)).response()
        val webView = requireView().findViewById<WebView>(R.id.wv_webView)
        // A disposition passed in replaces the site's header, so a test can try names the site
        // would not send. Without either one, first() throws NoSuchElementException.
        shadowOf(webView).downloadListener.onDownloadStart(link, "", disposition ?: response.headers["Content-Disposition"].first(), "text/plain", 2)
    }

    /** Another app that views any content, so the app's "open with" intents resolve. */
    private fun viewerApp() {
        val viewer = ComponentName("viewer.app", "viewer.app.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        // Any MIME type with the default category, so whatever type the app puts on its VIEW
        // intent, this activity matches it.
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
    }

    @Test
    fun anAttachmentPageLoadsWithTheSessionAndItsDownloadLandsInTheMediaFolderAndOpens() {
        // Signing in first sets app.userAuthentication, which the upload helper sends.
        TestSite.signIn()
        val link = attachment("notes.txt", "hello")
        val (act, fragment) = page(link)
        val webView = fragment.requireView().findViewById<WebView>(R.id.wv_webView)
        assertEquals(link, shadowOf(webView).lastLoadedUrl)
        // The page must carry the same Authorization header as the app's API calls, so the site
        // recognises the session.
        assertEquals(mapOf(app.userAuthentication), shadowOf(webView).lastAdditionalHttpHeaders)
        assertEquals(string(R.string.showAttachments), fragment.requireView().findViewById<TextView>(R.id.tv_title).text)

        viewerApp()
        fragment.download(link)
        val saved = File(media, "CommentsFiles/notes.txt")
        // Both conditions must hold: the file has been written, and the fragment has been removed
        // after starting the viewer.
        waitFor("the download to open") { saved.exists() && !fragment.isAdded }
        assertEquals("hello", saved.readText())
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("text/plain", open.type)
        // The open intent goes through the app's FileProvider authority rather than a file path,
        // and ends with the saved relative path.
        assertTrue(open.data.toString().startsWith("content://" + BuildConfig.APPLICATION_ID + ".provider/") && open.data.toString().endsWith("/CommentsFiles/notes.txt"))
        assertTrue(act.supportFragmentManager.fragments.none { it is WebViewFragment })
    }

    @Test
    fun aDownloadNamedOutsideTheFolderStaysInItOrIsRefusedAndAFailedOneStopsTheSpinner() {
        TestSite.signIn()
        // For an upload named ../escape.txt, the saved file must be CommentsFiles/escape.txt, and
        // nothing may appear one level up in Media.
        val link = attachment("../escape.txt", "up")
        val (act, fragment) = page(link)
        fragment.download(link)
        waitFor("the download") { File(media, "CommentsFiles/escape.txt").exists() && !fragment.isAdded }
        assertFalse(File(media, "escape.txt").exists())
        val (_, unspaced) = page(link, act)
        // This second page opens in the same dashboard. Its disposition has no space after the
        // semicolon and must still give plain.txt.
        unspaced.download(link, "attachment;filename=\"plain.txt\"")
        waitFor("the download named without a space") { File(media, "CommentsFiles/plain.txt").exists() && !unspaced.isAdded }

        val (_, refused) = page(link, act)
        // A name of only .. leaves nothing to save. The download is refused, the spinner hides and
        // the page stays open.
        refused.download(link, "attachment; filename=\"..\"")
        waitFor("the refusal") { !refused.isDownloading }
        assertEquals(View.GONE, refused.requireView().findViewById<View>(R.id.pb_indicator).visibility)
        assertTrue(refused.isAdded)

        val (_, failed) = page(link, act)
        // The test expects attachment 999 to be absent from the site, so the fetch fails. The
        // spinner must stop, and no x.txt may be written.
        failed.download("$url/servicedesk/customershim/secure/attachment/999/x?fileName=x", "attachment; filename=\"x.txt\"")
        waitFor("the failure") { !failed.isDownloading }
        assertEquals(View.GONE, failed.requireView().findViewById<View>(R.id.pb_indicator).visibility)
        assertFalse(File(media, "CommentsFiles/x.txt").exists())
    }

    @Test
    fun aRemoteAttachmentIsDownloadedOnceWithTheSessionThenOpensFromItsCopyAndAMissingOneShowsAnError() {
        TestSite.signIn()
        val act = dashboard()
        val comment = CommentFragment.newInstance("IT-1", 1) {}
        UtilsClass.fragmentTransactions(act, comment)
        waitFor("the comment screen") { comment.view != null }
        // Clicking the attachment icon builds the comment's attachments field, which the click
        // listener below needs.
        comment.requireView().findViewById<View>(R.id.iv_attachment).performClick()
        val field = comment.attachmentsField!!
        viewerApp()
        // Rewrites the link into the remote attachment form, named plan.txt with download=1. The
        // site still serves it by id.
        val link = attachment("plan.txt", "remote").replace("/file?fileName=file", "/plan.txt?download=1")
        OpenFileClickListener(field, true, "text/plain", "", link, 0).onClick(null)
        // The local copy is named by field.md5 of the link plus .txt, so the same link always maps
        // to the same file in Media.
        val copy = File(media, field.md5(link) + ".txt")
        waitFor("the download to open") { shadowOf(app).nextStartedActivity?.action == Intent.ACTION_VIEW }
        assertEquals("remote", copy.readText())
        // Overwriting the copy lets the second click show that it opens the local copy: the text
        // stays cached, so nothing was downloaded again.
        copy.writeText("cached")
        OpenFileClickListener(field, true, "text/plain", "", link, 0).onClick(null)
        // There is no waitFor here, because opening an existing copy starts the viewer within the
        // click.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertEquals("cached", copy.readText())

        val missing = "$url/servicedesk/customershim/secure/attachment/999/gone.txt?download=1"
        OpenFileClickListener(field, true, "text/plain", "", missing, 0).onClick(null)
        // The error text starts with the copy's name and a colon, and may appear anywhere in the
        // dashboard's views.
        waitFor("the error") { TestSite.texts(act.window.decorView).any { it.startsWith(field.md5(missing) + ".txt: ") } }
        assertEquals(false, field.isDownloadStarted)
        assertFalse(File(media, field.md5(missing) + ".txt").exists())
    }

    @Test
    fun thePageViewerShowsItsTitleAndLoadsItsAddress() {
        // BasicWebViewActivity reads its title and url from these extras. Only the address handed
        // to loadUrl is checked; nothing is fetched.
        val intent = Intent(app, BasicWebViewActivity::class.java).putExtra("title", "How to log in").putExtra("url", "$url/help")
        val act = Robolectric.buildActivity(BasicWebViewActivity::class.java, intent).setup().get()
        assertEquals("How to log in", act.findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text)
        assertEquals("$url/help", shadowOf(act.findViewById<WebView>(R.id.wv_webView)).lastLoadedUrl)
    }
}
