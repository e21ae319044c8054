/*
 * Checks the dashboard's settings tab: the signed-in header and version row, clearing the media
 * folder and the cache, the push switch against the licence and the site's registrations, choosing
 * a language from the site's list or the app's own, the mail and link intents, and signing out.
 * Helpers open a fresh dashboard with a given password, scroll a row into view by its adapter
 * position before clicking it, and pull started intents off the application's shadow. Rows are
 * addressed by fixed positions: 0 push, 1 language, 2 mail, 3 and 4 links, 5 media, 6 cache, 7
 * version, 8 sign-out.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.github.kittinunf.fuel.Fuel
import com.google.android.material.switchmaterial.SwitchMaterial
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.app
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.next
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.prefs
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.server
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitForDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    /**
     * Assigned by settings, so header views can be read from the same dashboard whose rows are
     * used.
     */
    private lateinit var dashboard: DashboardActivity

    /** The settings tab of a fresh dashboard, once its rows are built. */
    private fun settings(password: String = "alice123"): RecyclerView {
        // The password is passed on to openDashboard, which lets one test start with a password
        // the site refuses.
        dashboard = openDashboard(password)
        dashboard.findViewById<View>(R.id.navigation_settings).performClick()
        val rows = dashboard.findViewById<RecyclerView>(R.id.rv_gridView)
        // Waits until the adapter is set and row 0 is bound, so callers never work on an empty
        // grid.
        waitFor("the settings rows") { rows.adapter != null && rows.findViewHolderForAdapterPosition(0) != null }
        return rows
    }

    private fun RecyclerView.row(n: Int): View {
        // The recycler binds only rows near the visible area, so the row is scrolled to before its
        // holder is looked up, and the lookup is null until it is bound.
        scrollToPosition(n)
        waitFor("row $n") { findViewHolderForAdapterPosition(n) != null }
        return findViewHolderForAdapterPosition(n)!!.itemView
    }

    /**
     * Clicks the row's arrow part when it has one, and otherwise its text part.
     */
    private fun RecyclerView.click(n: Int) = row(n).let { (it.findViewById(R.id.cl_mainViewArrow) ?: it.findViewById<View>(R.id.cl_mainViewText)).performClick() }

    private fun started(action: String): Intent {
        var found: Intent? = null
        // Drains started activities from the shadow until one has the wanted action; any earlier
        // ones are discarded.
        waitFor("an intent $action") { found = shadowOf(app).nextStartedActivity; found?.action == action }
        return found!!
    }

    /** The device registered for push at the site, as a registration at login leaves it. */
    private fun registered() {
        // Stores the token and the registration flag locally, then registers that same token at
        // the site, so that the app and the site agree before the test starts.
        prefs.edit().putString("TOKEN", "token-7").putBoolean("isRegisteredToPushNotification", true).apply()
        assertEquals(200, siteCall("POST", "/plugins/servlet/branded/mfjsdc/Customer?userKey=$ALICE_KEY&deviceType=android&token=token-7", "alice", "alice123"))
    }

    @Test
    fun theHeaderShowsWhoIsSignedInAndTheRowsTheirValues() {
        val rows = settings()
        waitFor("alice's name") { dashboard.findViewById<TextView>(R.id.tv_userName).text.toString() == "Alice Archer" }
        assertEquals("alice@example.com", dashboard.findViewById<TextView>(R.id.tv_userEmail).text.toString())
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        // Row 7 shows the installed versionName and hides its update button, and the update-dialog
        // time stays at its default of 0.
        assertEquals(version, rows.row(7).findViewById<TextView>(R.id.tv_textValue).text.toString())
        assertEquals(View.GONE, rows.row(7).findViewById<View>(R.id.mp_updateButton).visibility)
        assertEquals(0L, prefs.getLong("UpdateDialogShow", 0L))
    }

    @Test
    fun clearingTheMediaFolderAndTheCacheEmptiesThem() {
        // The media folder sits under external storage, named after the app's name.
        val media = File(Environment.getExternalStorageDirectory(), string(R.string.app_name) + "/Media").apply { mkdirs() }
        File(media, "photo.jpg").writeBytes(ByteArray(2048))
        File(app.cacheDir, "page.tmp").writeBytes(ByteArray(4096))
        val rows = settings()
        // The size text is read before clearing so that a change can be seen afterwards.
        val mediaSize = rows.row(5).findViewById<TextView>(R.id.tv_textValue).text.toString()
        rows.click(5)
        assertEquals(string(R.string.folderDeleteSuccessfully), ShadowToast.getTextOfLatestToast())
        assertFalse(media.exists())
        assertTrue(mediaSize != rows.row(5).findViewById<TextView>(R.id.tv_textValue).text.toString())
        rows.click(6)
        assertEquals(string(R.string.cacheDeleteSuccessfully), ShadowToast.getTextOfLatestToast())
        assertFalse(File(app.cacheDir, "page.tmp").exists())
    }

    @Test
    fun pushCanBeTurnedOnOnlyWithAValidAddOn() {
        val switch = settings().row(0).findViewById<SwitchMaterial>(R.id.s_switchButton)
        // Without licencePassed the add-on check fails, so turning the switch on must show the
        // expired-licence dialog and leave it off.
        switch.isChecked = false
        switch.performClick()
        waitForDialog(string(R.string.expiredLicense))
        assertFalse(switch.isChecked)
        // The default of true makes a missing key fail this assertion, so the preference must
        // actually have been written as false.
        assertFalse(prefs.getBoolean("isNotificationChecked", true))
    }

    @Test
    fun thePushSwitchUnregistersAndRegistersAtTheSite() {
        TestSite.licencePassed()
        registered()
        val switch = settings().row(0).findViewById<SwitchMaterial>(R.id.s_switchButton)
        assertTrue(switch.isChecked)
        switch.performClick()
        // Turning the switch off must remove the device's token at the site; turning it on must
        // register exactly that token again.
        waitFor("the device unregistered") { server.pushTokens(ALICE_KEY).isEmpty() }
        assertFalse(prefs.getBoolean("isNotificationChecked", true))
        switch.performClick()
        waitFor("the device registered") { server.pushTokens(ALICE_KEY) == setOf("token-7") }
        // The two flags are polled together because both are written after the registration call
        // returns.
        waitFor("the registration kept") { prefs.getBoolean("isRegisteredToPushNotification", false) && prefs.getBoolean("isNotificationChecked", false) }
    }

    /** Picks [language] in the language list, then sees the app restart in it. */
    private fun pickLanguage(language: String) {
        val found = ArrayList<View>()
        // Finds the language's label in the dialog, then clicks its parent, which is the clickable
        // row.
        waitForDialog(language).window!!.decorView.findViewsWithText(found, language, View.FIND_VIEWS_WITH_TEXT)
        (found.single().parent as View).performClick()
        // The language change restarts the app through HandleRedirectionActivity with
        // isLanguageChanged set.
        assertTrue(next(HandleRedirectionActivity::class.java).intent.getBooleanExtra("isLanguageChanged", false))
    }

    @Test
    fun anyOfTheSitesLanguagesCanBeChosenAndTheAppFollowsWhenItHasIt() {
        settings().click(1)
        pickLanguage("Français")
        // The full locale and the bare language code are stored under separate keys.
        assertEquals("fr_FR", prefs.getString("translationSelectedLanguage", ""))
        assertEquals("fr", prefs.getString("selectedLanguage", ""))
        // Asks the site directly to confirm that it recorded the same choice.
        val atSite = Fuel.post("${TestSite.url}/rest/intenso/translation/1.0/configuration/languages").header(mapOf(app.userAuthentication)).responseString().third.get()
        assertEquals("fr_FR", JSONObject(atSite).getString("selectedLanguage"))
    }

    @Test
    fun withoutTheSitesSwitcherListTheAppsOwnListShows() {
        // The language entries of the site's configuration.
        val languages = { site: JSONObject -> site.getJSONArray("languages").let { a -> (0 until a.length()).map(a::getJSONObject) } }
        val enabled = ArrayList<Boolean>()
        // Records each enabled flag and then disables them all; the finally block restores the
        // flags by index, in the same order, even if the test fails.
        server.edit { site -> languages(site).forEach { enabled.add(it.getBoolean("enabled")); it.put("enabled", false) } }
        try {
            val rows = settings()
            rows.click(1)
            waitForDialog("Українська")
            // After the fallback list shows, the row's arrow is back and its progress indicator is
            // hidden.
            assertEquals(View.VISIBLE, rows.row(1).findViewById<View>(R.id.tv_arrow).visibility)
            assertEquals(View.GONE, rows.row(1).findViewById<View>(R.id.pb_SettingsItemIndicator).visibility)
        } finally {
            server.edit { site -> languages(site).forEachIndexed { i, l -> l.put("enabled", enabled[i]) } }
        }
    }

    @Test
    fun withoutTheSiteLanguagesTheAppsOwnListIsOffered() {
        // The site refuses the stored password, so it gives no translation languages.
        settings("changed-elsewhere").click(1)
        // The app's own list spells the name in lower case, unlike the site's list.
        pickLanguage("français")
        assertEquals("fr", prefs.getString("selectedLanguage", ""))
    }

    @Test
    fun supportMailAndLinksLeaveTheApp() {
        val rows = settings()
        rows.click(2)
        // Mail goes through a chooser, so the address is read from the intent the chooser wraps.
        val mail = started(Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        rows.click(3)
        assertEquals("https://docs.vendor.example/display/ISSLA/Products+Policies", started(Intent.ACTION_VIEW).dataString)
        rows.click(4)
        assertEquals("https://docs.vendor.example/x/roCk", started(Intent.ACTION_VIEW).dataString)
    }

    @Test
    fun signingOutUnregistersAndReturnsToTheLogin() {
        registered()
        settings().click(8)
        (waitForDialog(string(R.string.logoutConfirmationMessage)) as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("the device unregistered") { server.pushTokens(ALICE_KEY).isEmpty() }
        // The default of true makes the assertion fail unless sign-out wrote false.
        assertFalse(prefs.getBoolean("isLoggedUser", true))
        // Sign-out passes through the redirection screen before the login screen opens.
        next(HandleRedirectionActivity::class.java)
        next(LoginActivity::class.java)
    }
}
