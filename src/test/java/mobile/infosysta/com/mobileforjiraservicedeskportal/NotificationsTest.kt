/*
 * Tests the notification history tab, the push message service and the image interceptor against
 * TestSite.server. Another user's comments are posted directly over HTTP with siteCall. The
 * signed-in user's dashboard is then opened with openDashboard, and its notifications tab is read,
 * clicked and scrolled. The unread count lives in the unReadMessages preference and shows on the
 * dashboard badge, and the tests check both together. Tests that count broadcast receivers first
 * clear the LocalBroadcastManager singleton, so activities from earlier tests do not enter the
 * count.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.app
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.db
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.prefs
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.texts
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * User key that openDashboard writes into the stored user after sign-in.
 */
const val ALICE_KEY = "JIRAUSER10100"

/** Calls the stand-in site outside the app, as [user] would from elsewhere; gives the status. */
fun siteCall(method: String, path: String, user: String, password: String, body: String = ""): Int {
    // The URL joins TestSite.url and the path, so the request reaches the same server the app
    // talks to.
    val c = URL(TestSite.url + path).openConnection() as HttpURLConnection
    c.requestMethod = method
    // Basic authentication: user u with password p sends "Basic " followed by the Base64 of "u:p".
    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray()))
    c.setRequestProperty("Content-Type", "application/json")
    // doOutput must be set before outputStream is opened; with an empty body neither happens and
    // the request goes out without one.
    if (body.isNotEmpty()) c.doOutput = true
    if (body.isNotEmpty()) c.outputStream.use { it.write(body.toByteArray()) }
    // Reading responseCode sends the request and waits for the answer. The body is never read, and
    // the connection is disconnected before the code is returned.
    return c.responseCode.also { c.disconnect() }
}

/**
 * Signs alice in with her user key stored, as the login's user model leaves it, and opens the dashboard.
 * The local broadcast manager is a process singleton: a fresh process has none yet.
 */
fun openDashboard(password: String = "alice123"): DashboardActivity {
    // Clears the private static instance by reflection, so the next getInstance builds a fresh
    // manager for this test's application.
    LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    TestSite.signIn("alice", password)
    // Reads the stored user, sets its userKey and writes the record back.
    db().updateUser(db().getUser().apply { userKey = ALICE_KEY })
    // The pager gets its adapter after setup returns, so the wait polls for it. A pager not yet
    // found reads as not ready instead of failing.
    return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        .also { d -> waitFor("the tabs") { d.findViewById<View>(R.id.vp_viewpager)?.let { (it as androidx.viewpager.widget.ViewPager).adapter } != null } }
}

/**
 * Badge text as a plain string, to compare with the unReadMessages count.
 */
fun DashboardActivity.badge() = findViewById<TextView>(R.id.tv_notifications_badge).text.toString()

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    // Selects the tab by clicking its bottom navigation item, then returns the recycler inside the
    // notifications layout.
    private fun DashboardActivity.notificationsTab(): RecyclerView {
        findViewById<View>(R.id.navigation_notifications).performClick()
        return findViewById<View>(R.id.notificationRecyclerViewLayout).findViewById(R.id.rv_recyclerView)
    }

    // Posts as another user, so the comment lands in the signed-in user's history. The 200 check
    // fails the test at once if the site rejects the post.
    private fun comment(text: String) =
        assertEquals(200, siteCall("POST", "/rest/servicedeskapi/request/IT-1/comment", "bob", "bob123", """{"body":"$text"}"""))

    // The push payload is a single data entry, "data", whose value is a JSON string the service
    // parses.
    private fun message(data: String) = RemoteMessage.Builder("app@fcm").addData("data", data).build()

    @Test
    fun historyListsWhatOthersDidAndARowOpensTheRequest() {
        comment("The toner is empty too.")
        TestSite.licencePassed()
        // Starting at three unread makes the drop to two after the row click visible.
        prefs.edit().putInt("unReadMessages", 3).apply()
        val dashboard = openDashboard()
        val list = dashboard.notificationsTab()
        waitFor("bob's comment in the list") { texts(list).contains("Bob Baker commented: The toner is empty too.") }
        // Position 0 holds the row for the posted comment, the only history entry.
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("IT-1 Printer on floor 2 is jammed", row.findViewById<TextView>(R.id.tv_notificationTitle).text.toString())
        row.performClick()
        val details = TestSite.shown<RequestDetailsFragment>(dashboard)
        // The information and comment fragments load separately, so both are polled together.
        waitFor("the request's summary and activity") {
            texts(details.detailsInformationFragment?.view).contains("IT-1 - Printer on floor 2 is jammed") && texts(details.detailsCommentFragment?.view).any { it.contains("The toner is empty too.") }
        }
        // Opening the row counts one message as read: 3 becomes 2, both in preferences and on the
        // badge.
        assertEquals(2, prefs.getInt("unReadMessages", 0))
        assertEquals("2", dashboard.badge())
    }

    @Test
    fun aReadRowShownInTheHolderOfAnUnreadRowLosesTheHighlight() {
        // Two comments give two rows; with one unread, row 0 is highlighted and row 1 is not.
        repeat(2) { comment("Jammed again $it") }
        TestSite.licencePassed()
        prefs.edit().putInt("unReadMessages", 1).apply()
        val list = openDashboard().notificationsTab()
        // Row 1 only has a holder once it is laid out, so this wait also covers the load.
        waitFor("a read row under the unread one") { list.findViewHolderForAdapterPosition(1) != null }
        val unread = list.findViewHolderForAdapterPosition(0)!!
        // Binds row 1's data into row 0's holder, as recycling would; the bind must reset the
        // background to white rather than keep the highlight.
        @Suppress("UNCHECKED_CAST")
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(unread, 1)
        assertEquals(Color.WHITE, (unread.itemView.background as? ColorDrawable)?.color)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOnceAndStopsAfterTheLast() {
        // With 22 comments a second page exists; the first page fills the adapter with 21 items.
        repeat(22) { comment("Still jammed $it") }
        TestSite.licencePassed()
        val dashboard = openDashboard()
        val list = dashboard.notificationsTab()
        waitFor("the first page") { (list.adapter?.itemCount ?: 0) == 21 }
        // Reads the fragment's private startAt paging offset by reflection, fresh on each call.
        val offset = { NotificationFragment::class.java.getDeclaredField("startAt").apply { isAccessible = true }.getInt(TestSite.shown<NotificationFragment>(dashboard)) }
        // The user keeps scrolling at the end before the next page comes: it is asked for once.
        list.scrollBy(0, 100000)
        list.scrollBy(0, -1)
        list.scrollBy(0, 100000)
        waitFor("the second page") { (list.adapter?.itemCount ?: 0) > 21 }
        TestSite.quiet()
        // startAt at 20 shows the next page was asked for once, despite the repeated end scrolls.
        assertEquals(20, offset())
        // The page after it is empty, the last: scrolling on asks for nothing more.
        repeat(2) { list.scrollBy(0, -1); list.scrollBy(0, 100000); TestSite.quiet() }
        // Of the two further end scrolls, only one moves startAt, from 20 to 40; the other leaves
        // it there.
        assertEquals(40, offset())
    }

    @Test
    fun anErrorPageForTheHistoryShowsTheConnectionError() {
        TestSite.licencePassed()
        // The history call now answers 502 with an HTML page instead of JSON.
        TestSite.server.breakCalls("GET /plugins/servlet/branded/mfjsdc/NotificationsHistory", 502, "text/html", "<html>gateway</html>")
        val dashboard = openDashboard()
        dashboard.notificationsTab()
        waitFor("the connection error") { texts(dashboard.findViewById(R.id.notificationRecyclerViewLayout)).contains(string(R.string.unableToConnect)) }
    }

    @Test
    fun theDashboardsAndNotificationsImagesCarryTheSessionOnlyToTheSite() {
        TestSite.signIn()
        val asked = java.util.concurrent.ConcurrentHashMap<String, String>()
        val images = TestSite.imageHost(asked)
        try {
            // The interceptor sits alone on a bare OkHttp client, so it alone decides which
            // requests carry the session.
            val client = okhttp3.OkHttpClient.Builder().addInterceptor(NotificationInterceptor(app)).build()
            // Both calls go to the same image server port under two host names; only the name
            // differs. Each response is closed to release its connection.
            for (host in listOf("localhost", "127.0.0.1")) client.newCall(okhttp3.Request.Builder().url("http://$host:${images.address.port}/$host.png").build()).execute().close()
        } finally {
            images.stop(0)
        }
        assertEquals(mapOf("/localhost.png" to "", "/127.0.0.1.png" to app.userAuthentication.second), asked)
    }

    @Test
    fun aClosedDashboardNoLongerHearsProcessedRequests() {
        // A fresh manager, so the count below covers only this dashboard's receivers.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        TestSite.signIn()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        TestSite.quiet()
        // The manager's private receivers map, read by reflection. The map object itself is held,
        // so the later check sees the removals.
        val receivers = LocalBroadcastManager::class.java.getDeclaredField("mReceivers").apply { isAccessible = true }.get(LocalBroadcastManager.getInstance(app)) as Map<*, *>
        // Setup registered exactly one receiver.
        assertEquals(1, receivers.size)
        dashboard.pause().stop().destroy()
        // Destroying the activity unregistered it, leaving no receiver.
        assertTrue(receivers.isEmpty())
    }

    @Test
    fun withoutAPassedLicenceTheRefusalIsTheEmptyState() {
        // No licencePassed call precedes this, so the licence is refused.
        val dashboard = openDashboard()
        dashboard.notificationsTab()
        waitFor("the expired-licence state") { texts(dashboard.findViewById(R.id.notificationRecyclerViewLayout)).contains(string(R.string.expiredLicense)) }
    }

    @Test
    fun eachPushMessageShowsANotificationThatOpensItsOwnRequest() {
        val dashboard = openDashboard()
        val service = Robolectric.buildService(FireBaseMessaging::class.java).create().get()
        service.onMessageReceived(message("""{"issueKey":"IT-1","portalId":"1","big_text":"Bob commented"}"""))
        service.onMessageReceived(message("""{"issueKey":"HR-1","portalId":"2","big_text":"Sam asked a question"}"""))
        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Starting from 0 unread, each message adds one, giving two notifications and a badge of
        // 2.
        waitFor("both notifications and the badge") { manager.allNotifications.size == 2 && dashboard.badge() == "2" }
        // Notifications are keyed by content text, which the service builds as issue key, " - ",
        // then big_text.
        val shown = manager.allNotifications.associateBy { shadowOf(it).contentText.toString() }
        // Each notification's pending intent keeps its own extras, so the second message did not
        // overwrite the first one's intent.
        val open = shadowOf(shown.getValue("HR-1 - Sam asked a question").contentIntent).savedIntent
        assertEquals(HandleRedirectionActivity::class.java.name, open.component!!.className)
        assertEquals("HR-1" to "2", open.getStringExtra("issueKey") to open.getStringExtra("portalId"))
        val first = shadowOf(shown.getValue("IT-1 - Bob commented").contentIntent).savedIntent
        assertEquals("IT-1" to "1", first.getStringExtra("issueKey") to first.getStringExtra("portalId"))
        assertEquals(2, prefs.getInt("unReadMessages", 0))
    }

    @Test
    fun aNewTokenIsKeptAndAMessageWithoutAnIssueIsIgnored() {
        val service = Robolectric.buildService(FireBaseMessaging::class.java).create().get()
        // onNewToken keeps the token under TOKEN, the same preference the push registration test
        // seeds before registering.
        service.onNewToken("token-42")
        assertEquals("token-42", prefs.getString("TOKEN", ""))
        // A payload without issueKey is dropped: no notification is shown, and unReadMessages
        // stays at its default of 0.
        service.onMessageReceived(message("""{"portalId":"1","big_text":"no issue"}"""))
        assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
        assertEquals(0, prefs.getInt("unReadMessages", 0))
    }
}
