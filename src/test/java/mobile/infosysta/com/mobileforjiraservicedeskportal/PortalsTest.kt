/*
 * Exercises the dashboard's four tabs, the portals grid, each portal's request types, the
 * knowledge base search and the theme-driven layout against TestSite.server. Tests open the
 * dashboard through dashboard(), which keeps its ActivityController for recreation. They wait for
 * text to appear with waitFor and act through tap and search, which work on the visible view tree
 * as a user would. Server state carries over between tests, so each test that edits it, empties it
 * or breaks a call puts it back in a finally block. Reflection reaches private listener and paging
 * fields where no public way exists.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import Adapters.KnowledgeBaseArticleHolder
import Adapters.RequestListAdapter
import Models.KnowledgeBaseArticlesModels
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import com.github.kittinunf.fuel.Fuel
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.texts
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitForDialog
import java.util.concurrent.ConcurrentHashMap

/** The dashboard shell, the portals tab, a portal's request types and the knowledge base, against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough that the lists show every row

class PortalsTest {
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    /**
     * Set by dashboard() and used by the rotation test, which needs the controller to recreate the
     * activity.
     */
    private lateinit var controller: ActivityController<DashboardActivity>

    /**
     * Signs in before building, so the dashboard starts with a stored user.
     */
    private fun dashboard(): DashboardActivity {
        TestSite.signIn()
        controller = Robolectric.buildActivity(DashboardActivity::class.java)
        return controller.setup().get()
    }

    /**
     * Returns the same activity once the IT Help tile text shows anywhere in the window, so calls
     * can chain.
     */
    private fun DashboardActivity.portalsShown(): DashboardActivity = apply {
        waitFor("the portal tiles") { texts(window.decorView).contains("IT Help") }
    }

    /**
     * Takes the last fragment of type T in the manager's list; requireView throws if that fragment
     * has no view yet.
     */
    private inline fun <reified T : Fragment> DashboardActivity.screen(): View =
        supportFragmentManager.fragments.filterIsInstance<T>().last().requireView()

    /** Taps what shows [text], as a finger on it would reach the nearest clickable parent. */
    private fun View.tap(text: String) {
        // Finds a TextView with exactly this text, then climbs its parents until one has a click
        // listener. v!! throws when no view shows the text or no ancestor is clickable.
        var v: View? = find(this) { it is TextView && it.text.toString() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    private fun find(view: View, match: (View) -> Boolean) = TestSite.find(view, match)

    /** Runs [block] while the site's [keys] lists are empty, then puts their items back. */
    private fun withEmptySite(vararg keys: String, block: () -> Unit) {
        // Keeps each emptied array's items so they can be put back in their old order.
        val saved = HashMap<String, List<Any>>()
        // In one edit, each named array has its items copied out, then index 0 removed until it is
        // empty.
        TestSite.server.edit { site ->
            for (k in keys) site.getJSONArray(k).let { a -> saved[k] = (0 until a.length()).map(a::get); while (a.length() > 0) a.remove(0) }
        }
        // Restores even when block fails, appending the saved items back into the emptied arrays
        // in their old order.
        try { block() } finally { TestSite.server.edit { site -> for (k in keys) saved[k]!!.forEach { site.getJSONArray(k).put(it) } } }
    }

    /** Opens the header's search and types [query] into it. */
    private fun View.search(query: String) {
        // iv_action2 is the header's search icon, and the field appears after the click.
        findViewById<View>(R.id.iv_action2).performClick()
        // The EditText sits somewhere inside sat_searchField, so it is found by type rather than
        // by id.
        waitFor("the search field") { find(findViewById(R.id.sat_searchField)) { it is EditText } != null }
        (find(findViewById(R.id.sat_searchField)) { it is EditText } as EditText).setText(query)
        Thread.sleep(600) // the search waits for a pause in typing, on the wall clock
    }

    /**
     * Taps the named tile on the portals screen and waits for a request types screen showing
     * shows. That screen's view is returned for reading and searching.
     */
    private fun DashboardActivity.openPortal(name: String, shows: String): View {
        portalsShown().screen<PortalsFragment>().tap(name)
        waitFor("the request types") { supportFragmentManager.fragments.any { it is RequestTypesFragment && texts(it.view).contains(shows) } }
        return screen<RequestTypesFragment>()
    }

    @Test
    fun dashboardShowsTheFourTabsAndTheSitesPortals() {
        val activity = dashboard().portalsShown()
        // Four pages, one for each bottom navigation item.
        assertEquals(4, activity.findViewById<ViewPager>(R.id.vp_viewpager).adapter!!.count)
        val menu = activity.findViewById<BottomNavigationView>(R.id.bn_navigation).menu
        assertEquals(listOf(string(R.string.portals), string(R.string.requests), string(R.string.notification), string(R.string.settings)),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        // texts lists the screen's strings in view order; empty strings are dropped and the first
        // non-empty one is skipped before comparing.
        val portals = texts(activity.screen<PortalsFragment>())
        assertEquals(listOf("Help Center", "Welcome! How can we help?", "IT Help", "HR Services", "Facilities"),
            portals.filter { it.isNotEmpty() }.drop(1))
        // The site announcement opens as a dialog, and its first text is the title.
        assertEquals("Planned maintenance", texts(waitForDialog("Mail is offline on Sunday from 8 to 10 am.").window!!.decorView).first())
    }

    @Test
    fun anAddOnOfAnotherApiVersionStopsTheAppWithUrgentAppUpdate() {
        // Raising the add-on's apiVersion from 1 to 2 makes the app refuse it.
        TestSite.server.edit { it.getJSONObject("addOn").put("apiVersion", 2) }
        try {
            val activity = dashboard()
            waitForDialog(string(R.string.urgentAppUpdate))
            // The tabs are never set up, so the pager has no adapter.
            assertNull(activity.findViewById<ViewPager>(R.id.vp_viewpager).adapter)
            assertFalse(TestSite.app.validAddOnAPIVersion)
            // addOnVersion keeps the version read from the site, even though it was refused.
            assertEquals(2, TestSite.app.addOnVersion)
        } finally {
            TestSite.server.edit { it.getJSONObject("addOn").put("apiVersion", 1) }
        }
    }

    @Test
    fun theBadgeShowsTheUnreadCountAndFollowsProcessedRequests() {
        // The broadcast manager is a process-wide singleton: a new one for this test's application.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        TestSite.prefs.edit().putInt("unReadMessages", 3).apply()
        val activity = dashboard()
        val badge = activity.findViewById<TextView>(R.id.tv_notifications_badge)
        assertEquals("3", badge.text.toString())
        // REQUEST_PROCESSED with decrementBy 1 lowers the count from 3 to 2, on the badge and in
        // unReadMessages.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("REQUEST_PROCESSED").putExtra("decrementBy", 1))
        waitFor("the badge to count down") { badge.text.toString() == "2" }
        assertEquals(2, TestSite.prefs.getInt("unReadMessages", 0))
    }

    @Test
    fun pullToRefreshShowsTheSiteAsItIsNowAndNoPortalsShowsTheEmptyState() {
        val activity = dashboard().portalsShown()
        // Empties requests and portals while the dashboard already shows them, so only a refresh
        // can bring the empty state.
        withEmptySite("requests", "portals") {
            val refresh = activity.screen<PortalsFragment>().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
            // SwipeRefreshLayout keeps its listener in the private mListener field. Calling
            // onRefresh on it does what a pull gesture would, without a touch sequence.
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            waitFor("the empty state") { texts(activity.screen<PortalsFragment>()).contains(string(R.string.noPortalsFound)) }
            assertFalse(texts(activity.screen<PortalsFragment>()).contains("IT Help"))
            // The refresh indicator is off once the answer is handled, even when it is empty.
            assertFalse(refresh.isRefreshing)
        }
    }

    @Test
    fun aPortalTileOpensItsRequestTypesByGroupWithItsAnnouncement() {
        // Texts of the request types screen, with empty ones removed.
        val shown = texts(dashboard().openPortal("HR Services", "Ask HR a question")).filter { it.isNotEmpty() }
        assertEquals("HR Services", shown.first())
        // The last three texts are the group name, the type name and the type description.
        assertEquals(listOf("Questions", "Ask HR a question", "Questions about leave and pay."), shown.takeLast(3))
        // The portal's own announcement opens as a dialog when the portal is opened.
        assertEquals("Open enrolment", texts(waitForDialog("Benefit changes are open until Friday.").window!!.decorView).first())
    }

    @Test
    fun theHeaderIconsReopenTheAnnouncements() {
        val activity = dashboard().portalsShown()
        // The dialog is dismissed first, so the header click reaches the screen under it.
        waitForDialog("Mail is offline on Sunday from 8 to 10 am.").dismiss()
        // The portals header's iv_action reopens the site announcement as a ShowAnnouncements
        // screen.
        activity.screen<PortalsFragment>().findViewById<View>(R.id.header).findViewById<View>(R.id.iv_action).performClick()
        waitFor("the site's announcement screen") { activity.supportFragmentManager.fragments.any { it is ShowAnnouncements && texts(it.view).contains("Planned maintenance") } }
        // Going back leaves the announcement screen, so the portal tile can be tapped.
        activity.onBackPressed()
        activity.openPortal("HR Services", "Ask HR a question")
        waitForDialog("Benefit changes are open until Friday.").dismiss()
        // The same icon in the request types header opens that portal's announcement instead.
        activity.screen<RequestTypesFragment>().findViewById<View>(R.id.header).findViewById<View>(R.id.iv_action).performClick()
        waitFor("the announcement screen") { activity.supportFragmentManager.fragments.any { it is ShowAnnouncements && texts(it.view).contains("Open enrolment") } }
        val turned = controller.recreate().get() // a rotation: the system builds the screens again from what they saved
        // The fragments restored after recreate must still show the portal's announcement.
        waitFor("the announcement screen again") { turned.supportFragmentManager.fragments.any { it is ShowAnnouncements && texts(it.view).contains("Open enrolment") } }
    }

    @Test
    fun requestTypesFollowTheSitesGroupOrder() {
        // Locates the first group of the first portal in the site data.
        val group = { site: JSONObject -> site.getJSONArray("portals").getJSONObject(0).getJSONArray("groups").getJSONObject(0) }
        // Reverses the group's type order, from [1, 2] to [2, 1].
        TestSite.server.edit { group(it).put("types", JSONArray("[2, 1]")) }
        try {
            // Only these four names are kept, in screen order.
            val names = texts(dashboard().openPortal("IT Help", "Get IT help"))
                .filter { it in listOf("Common requests", "Hardware", "Get IT help", "Request new hardware") }
            // With [2, 1], Common requests lists Request new hardware before Get IT help, and
            // Hardware still lists its one type, Request new hardware.
            assertEquals(listOf("Common requests", "Request new hardware", "Get IT help", "Hardware", "Request new hardware"), names)
        } finally {
            // Back to [1, 2] for later tests.
            TestSite.server.edit { group(it).put("types", JSONArray("[1, 2]")) }
        }
    }

    @Test
    fun requestTypesShowByGroupWhenTheSiteSendsNoOrderMapping() {
        val activity = dashboard().portalsShown()
        // Asks the models endpoint for portal 1, with reqTypes and reqGroups expanded.
        val asked = JSONObject().put("models", JSONArray().put("portal"))
            .put("options", JSONObject().put("portalId", 1).put("portal", JSONObject().put("id", 1).put("expand", JSONArray("[\"reqTypes\", \"reqGroups\"]"))))
        // Fetched with the app's own auth header, so the answer is what the signed-in user would
        // receive.
        val answer = JSONObject(Fuel.post("${TestSite.url}/rest/servicedesk/1/customer/models")
            .header(mapOf(TestSite.app.userAuthentication, "Content-Type" to "application/json")).body(asked.toString()).responseString().third.get())
        // Without orderMapping, the app has only the group data to order the types by.
        answer.getJSONObject("portal").remove("orderMapping")
        // From here on, the site answers the models call with this edited body.
        TestSite.server.breakCalls("POST /rest/servicedesk/1/customer/models", 200, "application/json", answer.toString())
        val names = texts(activity.openPortal("IT Help", "Get IT help"))
            .filter { it in listOf("Common requests", "Hardware", "Get IT help", "Request new hardware") }
        // The types follow the groups' own order, Get IT help before Request new hardware, and a
        // type in two groups is listed under each.
        assertEquals(listOf("Common requests", "Get IT help", "Request new hardware", "Hardware", "Request new hardware"), names)
    }

    @Test
    fun searchFromThePortalsListsRequestTypesThenArticlesAndClearingBringsThePortalsBack() {
        val portals = dashboard().portalsShown().screen<PortalsFragment>()
        val list = portals.findViewById<View>(R.id.rv_recyclerView)
        // "leave" matches a request type's description and an article.
        portals.search("leave")
        waitFor("the search results") { texts(list).contains("Book annual leave") }
        val shown = texts(list)
        // Takes the index of the first line containing each text: the request types header, the
        // matching type, the articles header and the article.
        val order = listOf(string(R.string.sendRequestAbout), "Questions about leave and pay.", string(R.string.articles), "Book annual leave")
            .map { t -> shown.indexOfFirst { it.contains(t) } }
        // Ascending indices show the request types come before the articles, each under its
        // header. A -1 would mean a line is missing.
        assertEquals(order.sorted(), order)
        assertFalse(order.contains(-1) || shown.contains("IT Help"))
        (find(portals.findViewById(R.id.sat_searchField)) { it is EditText } as EditText).setText("")
        // Clearing the field brings the tiles back and drops the results.
        waitFor("the portals again") { texts(list).contains("IT Help") && !texts(list).contains("Book annual leave") }
    }

    @Test
    fun anArticleOpensInTheArticleViewWithTheSession() {
        val activity = dashboard().portalsShown()
        val portals = activity.screen<PortalsFragment>()
        portals.search("printer")
        waitFor("the article") { texts(portals).contains("Fix a printer jam") }
        portals.tap("Fix a printer jam")
        waitFor("the article view") { activity.supportFragmentManager.fragments.any { it is KbArticlesWebView } }
        val page = activity.screen<KbArticlesWebView>()
        assertEquals(string(R.string.articles), page.findViewById<TextView>(R.id.tv_title).text.toString())
        val web = shadowOf(page.findViewById<WebView>(R.id.wv_webView))
        // The article loads by its id under the site's knowledge base view path.
        assertEquals("${TestSite.url}/servicedesk/customer/kb/view/2", web.lastLoadedUrl)
        // The WebView request carries the session header, name and value taken from
        // app.userAuthentication.
        assertEquals(TestSite.app.userAuthentication.second, web.lastAdditionalHttpHeaders[TestSite.app.userAuthentication.first])
    }

    @Test
    fun scrollingToTheEndOfTheArticlesLoadsTheNextPage() {
        // Adds 25 articles for portal 2, ids 101 to 125, all matching "leave".
        TestSite.server.edit { site -> (1..25).forEach { site.getJSONArray("articles").put(JSONObject().put("id", 100 + it).put("portal", 2).put("title", "Leave rule $it").put("body", "Rule $it.")) } }
        try {
            val portals = dashboard().portalsShown().supportFragmentManager.fragments.filterIsInstance<PortalsFragment>().last()
            // Titles with any text between @@@ marks removed, so they compare as plain titles.
            val articles = { portals.kbAdapterArrayList.filterIsInstance<KnowledgeBaseArticlesModels>().map { it.articleTitle!!.replace("@@@.*?@@@".toRegex(), "") } }
            portals.requireView().search("leave")
            // The first page holds 20 articles.
            waitFor("the first page") { articles().size == 20 }
            // Each poll scrolls further, so the end is reached whenever the list has grown. The 25
            // added articles plus the existing match, Book annual leave, make 26.
            waitFor("the next page") { portals.requireView().findViewById<RecyclerView>(R.id.rv_recyclerView).scrollBy(0, 5000); articles().size == 26 }
            // The added articles come after the existing one, ending with the 25th.
            assertEquals("Leave rule 25", articles().last())
        } finally {
            // Trims the articles back to the first four, the ones the site started with.
            TestSite.server.edit { site -> site.getJSONArray("articles").let { a -> while (a.length() > 4) a.remove(4) } }
        }
    }

    @Test
    fun aPortalsNextArticlesComeOnceThoughTheEndScrollsByTwiceAndANewSearchStartsAtItsFirstPage() {
        // Adds 45 articles for portal 1, ids 201 to 245, all matching "rule".
        TestSite.server.edit { site -> (1..45).forEach { site.getJSONArray("articles").put(JSONObject().put("id", 200 + it).put("portal", 1).put("title", "Network rule $it").put("body", "Rule $it.")) } }
        try {
            val activity = dashboard()
            val view = activity.openPortal("IT Help", "Get IT help")
            // The request types fragment holds its article models in kbAdapterArrayList.
            val types = activity.supportFragmentManager.fragments.filterIsInstance<RequestTypesFragment>().last()
            val articles = { types.kbAdapterArrayList.filterIsInstance<KnowledgeBaseArticlesModels>().map { it.articleTitle!!.replace("@@@.*?@@@".toRegex(), "") } }
            view.search("rule")
            val spinner = view.findViewById<View>(R.id.pb_requestListIndicator)
            // The list fills in the background; the page is shown, and paging opened, when the spinner goes.
            waitFor("the first page") { articles().size == 20 && spinner.visibility == View.GONE }
            val rv = view.findViewById<RecyclerView>(R.id.rv_recyclerView)
            TestSite.server.edit { // the site answers nothing while it is edited: the finger is back at the end before the next page is in
                rv.scrollBy(0, 5000)
                rv.scrollBy(0, -100)
                rv.scrollBy(0, 5000)
            }
            // Two end scrolls were made while the site was held, but only one page arrives.
            waitFor("the next page") { articles().size >= 40 }
            TestSite.quiet()
            // Exactly rules 1 to 40 are listed, with no page loaded twice.
            assertEquals((1..40).map { "Network rule $it" }, articles())
            (find(view.findViewById(R.id.sat_searchField)) { it is EditText } as EditText).setText("network")
            Thread.sleep(600) // the search waits for a pause in typing, on the wall clock
            // The new search must restart at the first page, not continue after 40.
            waitFor("the new search's first page") { articles().size == 20 && articles().last() != "Network rule 40" }
            // "network" first matches two articles already on the site, then rules 1 to 18,
            // filling the 20 places.
            assertEquals(listOf("Connect to the VPN", "Reset your network password") + (1..18).map { "Network rule $it" }, articles())
        } finally {
            TestSite.server.edit { site -> site.getJSONArray("articles").let { a -> while (a.length() > 4) a.remove(4) } }
        }
    }

    @Test
    fun anArticleRowWithoutADescriptionReusedForOneWithItShowsTheDescription() {
        // Article 5 for portal 1 has an empty body, so its row has no description.
        TestSite.server.edit { site -> site.getJSONArray("articles").put(JSONObject().put("id", 5).put("portal", 1).put("title", "Password rules").put("body", "")) }
        try {
            val portals = dashboard().portalsShown().screen<PortalsFragment>()
            val list = portals.findViewById<RecyclerView>(R.id.rv_recyclerView)
            portals.search("password")
            // Finds the laid-out holder whose title contains title, or null when none is on
            // screen.
            fun article(title: String) = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
                .filterIsInstance<KnowledgeBaseArticleHolder>().firstOrNull { it.kbArticlesTitle.text.contains(title) }
            waitFor("both articles") { article("rules") != null && article("VPN") != null }
            // Rebinds this holder, which showed no description, with the VPN article's position,
            // as recycling would. The bind must make the description visible again rather than
            // leave it hidden.
            val row = article("rules")!!
            (list.adapter as RequestListAdapter).onBindViewHolder(row, article("VPN")!!.bindingAdapterPosition)
            assertEquals(View.VISIBLE, row.kbArticlesDescription.visibility)
        } finally {
            TestSite.server.edit { site -> site.getJSONArray("articles").let { a -> while (a.length() > 4) a.remove(4) } }
        }
    }

    @Test
    fun searchFromAPortalsRequestTypesFindsThatPortalsArticlesOnly() {
        val types = dashboard().openPortal("IT Help", "Get IT help")
        // "password leave" matches articles in more than one portal, but this screen lists only IT
        // Help's.
        types.search("password leave")
        waitFor("the portal's articles") { texts(types).contains("Reset your network password") }
        assertTrue(texts(types).contains("Connect to the VPN"))
        assertFalse(texts(types).contains("Book annual leave"))
    }

    /** Answers the site's theme call with [status] and [body] while [block] runs. */
    private fun withTheme(status: Int, body: String, block: () -> Unit) {
        // A non-200 body is served as HTML, and the .* pattern catches every theme path. mendCalls
        // in finally restores normal answers.
        TestSite.server.breakCalls("GET /rest/refinedtheme-jsd/.*", status, if (status == 200) "application/json" else "text/html", body)
        try { block() } finally { TestSite.server.mendCalls() }
    }

    @Test
    fun theGridShowsThePortalsWhenTheThemeCallFailsOrHasNoStructuresAndStopsLoadingOnAThemeItCannotRead() {
        // When the theme call fails, the grid falls back to the portal tiles.
        withTheme(404, "<html>Not found</html>") { dashboard().portalsShown() }
        // A theme with no structures also falls back to the portal tiles.
        withTheme(200, """{"globalJsdThemingActivated":true,"structures":[]}""") { dashboard().portalsShown() }
        // A layout whose only module is a navcontent with no parameters ends in the empty state,
        // with the spinner hidden.
        withTheme(200, """{"category":{"layout":{"groups":[{"sections":[{"modules":[{"type":"navcontent"}]}]}]}}}""") {
            val portals = TestSite.shown<PortalsFragment>(dashboard()).requireView()
            waitFor("the empty state") { texts(portals).contains(string(R.string.noPortalsFound)) }
            assertEquals(View.GONE, portals.findViewById<View>(R.id.pb_indicator).visibility)
        }
    }

    @Test
    fun aHelpCenterTranslatedOnlyIntoAnotherLanguageStillShowsThePortals() {
        var message = ""
        // Saves the announcement message for the finally block, sets the help center locale to
        // fr-FR and empties the message.
        TestSite.server.edit { message = it.getJSONObject("announcement").getString("message")
            it.getJSONObject("helpCenter").put("locale", "fr-FR"); it.getJSONObject("announcement").put("message", "") }
        try {
            // The test passes once the portal tiles appear despite the other locale.
            dashboard().portalsShown()
        } finally {
            TestSite.server.edit { it.getJSONObject("helpCenter").remove("locale"); it.getJSONObject("announcement").put("message", message) }
        }
    }

    /**
     * This wider screen configuration replaces the class's w360dp for this test only.
     */
    @Test
    @Config(qualifiers = "w720dp-h1600dp")
    fun aTabletWithNoPortalsListsTheHeaderAndShowsTheEmptyState() {
        withEmptySite("requests", "portals") {
            val portals = TestSite.shown<PortalsFragment>(dashboard()).requireView()
            waitFor("the empty state") { texts(portals).contains(string(R.string.noPortalsFound)) }
            // The list still gets an adapter when there are no portals.
            assertNotNull(portals.findViewById<RecyclerView>(R.id.rv_recyclerView).adapter)
        }
    }

    @Test
    fun aCategoryScreenShowsTheLinksOfANamedThemeLayout() {
        // The theme has a structure named Support whose layout holds one navhighlight link, Status
        // page.
        withTheme(200, """{"globalJsdThemingActivated":true,"structures":[{"name":"Support","layout":{"groups":[{"sections":[{"modules":""" +
            """[{"type":"navhighlight","parameters":{"primary-text":"Status page","href":"/status"}}]}]}]}}]}""") {
            val activity = dashboard()
            waitFor("the site's links") { texts(activity.window.decorView).contains("Status page") }
            // A category screen for the Support structure; portalSelected picks the structure by
            // its name.
            val category = PortalsFragment.newInstance(true, JSONArray("""[{"name":"IT Help","dataId":1}]"""), portalSelected = "Support")
            Utils.UtilsClass.fragmentTransactions(activity, category)
            waitFor("the category's links") { texts(category.view).contains("Status page") }
        }
    }

    @Test
    fun themeImagesOnAnotherHostAreFetchedWithoutTheUsersCredentials() {
        val asked = ConcurrentHashMap<String, String>()
        val images = TestSite.imageHost(asked)
        // Builds a navcontent module whose image sits on the given host name at the image server's
        // port.
        val tile = { name: String, host: String ->
            """{"type":"navcontent","parameters":{"primary-text":"$name","image":"http://$host:${images.address.port}/$name.png","href":"/$name"}}"""
        }
        try {
            withTheme(200, """{"category":{"layout":{"groups":[{"sections":[{"modules":[${tile("Wiki", "localhost")},${tile("Status", "127.0.0.1")}]}]}]}}}""") {
                dashboard()
                // Both image requests must have reached the image host before the checks run.
                waitFor("both images") { asked.size == 2 }
            }
            // The image on localhost was fetched with no credentials.
            assertEquals("", asked["/Wiki.png"])
            assertEquals(TestSite.app.userAuthentication.second, asked["/Status.png"])
        } finally {
            // Stops the image server even when the test fails, with no grace delay.
            images.stop(0)
        }
    }

    @Test
    fun anArticleSearchAnsweredWithAGatewayPageLeavesThePortalsShownAndStopsItsSpinner() {
        val fragment = dashboard().portalsShown().supportFragmentManager.fragments.filterIsInstance<PortalsFragment>().last()
        val portals = fragment.requireView()
        // Every knowledge base call now answers 502 with an HTML page.
        TestSite.server.breakCalls("GET /rest/servicedesk/knowledgebase/.*", 502, "text/html", "<html>gateway</html>")
        portals.search("leave")
        // Paging opens as the search starts and shows its spinner; the failure can hide the spinner before a look sees it.
        waitFor("the search to start") { fragment.loadMore }
        TestSite.quiet()
        // After the failure, the portal tiles are still shown.
        assertTrue(texts(portals).contains("IT Help"))
        assertEquals(View.GONE, portals.findViewById<View>(R.id.pb_indicator).visibility)
    }
}
