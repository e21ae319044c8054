/*
 * Checks UtilsClass.checkLicence in both outcomes, and the database's stored user. checkLicence
 * takes a success callback and a failure callback that receives a reason string. A refusal also
 * writes false to the isValidAddOn preference and turns notifications off for the stored user, and
 * checkLicenceErrorChecker turns the reason into an alert. The last test runs one user through
 * insert, read, update and delete.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.UserInfoModel
import Utils.UtilsClass
import android.content.Intent
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.url
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitForDialog

@RunWith(RobolectricTestRunner::class)
class LicenceAndUserStoreTest {
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    /**
     * LoginActivity is built with the site address in its baseUrl extra, to give UtilsClass and
     * the error checker an activity that can show dialogs.
     */
    private fun screen() = Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("baseUrl", url)).setup().get()

    @Test
    fun aRefusedLicenceTurnsTheAddOnOffAndIsExplained() {
        val screen = screen()
        TestSite.signIn()
        val db = TestSite.db()
        // An empty result means no callback has run yet, and waitFor polls until one of them
        // writes it.
        var result = ""
        UtilsClass(screen).checkLicence({ result = "valid" }, { r, _ -> result = r }, db.getUser(), db)
        waitFor("the licence answer") { result.isNotEmpty() }
        assertEquals("noLicense", result)
        // The default here is true, so reading false proves the refusal wrote the flag.
        assertFalse(TestSite.prefs.getBoolean("isValidAddOn", true))
        // The stored user may be updated after the failure callback has run, hence the wait.
        waitFor("notifications to be turned off for the stored user") { db.getUser().notificationEnabled == 0 }
        UtilsClass.checkLicenceErrorChecker(result, screen)
        waitForDialog(string(R.string.expiredLicense))
    }

    @Test
    fun aLicencePassedWithinADayIsNotAskedAgain() {
        TestSite.licencePassed()
        var result = ""
        // A site that would not answer: only the cached check can pass.
        val user = UserInfoModel("alice", "http://127.0.0.1:1", "alice123", 1, "", false, "", "")
        UtilsClass(screen()).checkLicence({ result = "valid" }, { r, _ -> result = r }, user, TestSite.db())
        // There is no waitFor here: the success callback has already run by the time checkLicence
        // returns.
        assertEquals("valid", result)
    }

    @Test
    fun theUserStoreRoundTripsAUser() {
        TestSite.db().insertUser(UserInfoModel("alice", "http://site", "alice123", 1, "JSESSIONID=1", false, "", "JIRAUSER10100"))
        val stored = TestSite.db().getUser()
        assertEquals(listOf("alice", "http://site", "alice123", "JSESSIONID=1", "JIRAUSER10100"),
                listOf(stored.userName, stored.url, stored.password, stored.userCookies, stored.userKey))
        // isCloud reads back as the false passed to the constructor.
        assertEquals(false, stored.isCloud)
        stored.userDisplayName = "Alice Archer"
        stored.notificationEnabled = 0
        TestSite.db().updateUser(stored)
        val updated = TestSite.db().getUser()
        assertEquals("Alice Archer" to 0, updated.userDisplayName to updated.notificationEnabled)
        // Deleting the only stored user makes getUser return null.
        TestSite.db().delete(updated)
        assertNull(TestSite.db().getUser())
    }
}
