/*
 * Drives two places that act on the licence answer. After a passed licence, the redirect activity
 * sends the stored device token to the site for the stored user key and records that in
 * preferences. When the licence is refused, the transition dialog ends in an alert.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.db
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.prefs
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.server
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor

/**
 * Each test runs under Robolectric, and TestSite.quiet runs after every one.
 */
@RunWith(RobolectricTestRunner::class)
class JoinedHandlersTest {
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    @Test
    fun startWithAPassedLicenceRegistersForPushAndRemembersIt() {
        TestSite.signIn()
        db().updateUser(db().getUser().apply { userKey = "JIRAUSER10100" })
        prefs.edit().putString("TOKEN", "device-1").apply()
        // Without this call the licence is refused, which is the case the second test relies on.
        TestSite.licencePassed()
        Robolectric.buildActivity(HandleRedirectionActivity::class.java).setup()
        // Registration runs in the background, so the test polls the preference flag before it
        // asks the server which tokens it holds for the key.
        waitFor("the registration to be stored") { prefs.getBoolean("isRegisteredToPushNotification", false) }
        assertEquals(setOf("device-1"), server.pushTokens("JIRAUSER10100"))
    }

    @Test
    fun refusedLicenceClosesTheTransitionDialogWithAnAlert() {
        val user = TestSite.signIn()
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // No licencePassed call precedes this, so the licence check refuses and the dialog gives
        // way to the add-on-not-installed alert.
        UtilsClass().transitionDialog(activity, user, "IT-1") { _, _ -> }
        TestSite.waitForDialog(TestSite.string(R.string.addOnIsNotInstalled))
    }
}
