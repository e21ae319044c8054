package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.next
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.url
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitForDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private fun loginScreen(): LoginActivity {
        url
        Robolectric.buildActivity(HandleRedirectionActivity::class.java).setup()
        return next(LoginActivity::class.java)
    }

    private fun LoginActivity.logIn(user: String, password: String) {
        findViewById<EditText>(R.id.tiet_userNameEditText).setText(user)
        findViewById<EditText>(R.id.tiet_passwordEditText).setText(password)
        findViewById<Button>(R.id.b_login).performClick()
    }

    @Test
    fun logInStoresTheUserAndOpensTheDashboard() {
        loginScreen().logIn("alice", "alice123")
        next(DashboardActivity::class.java)
        val user = TestSite.db().getUser()
        assertEquals("alice", user.userName)
        assertEquals(url, TestSite.app.baseUrl)
        assertEquals(true, TestSite.prefs.getBoolean("isLoggedUser", false))
    }

    @Test
    fun wrongPasswordIsRefused() {
        loginScreen().logIn("alice", "nope")
        waitForDialog(string(R.string.unAuthorized))
    }
}
