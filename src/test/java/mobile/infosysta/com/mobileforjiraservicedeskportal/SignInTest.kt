/*
 * Covers how a user gets in: the redirection and login screens, wrong and empty input, site
 * answers that are malformed or refused, a dropped connection, deep links to requests and portals,
 * site address validation, sign-up, password reset and the web-page login. Helpers open the login
 * screen through HandleRedirectionActivity, type and submit credentials, follow the login screen's
 * links once they are visible, and send raw HTTP posts as another client would. Some tests change
 * the site's data or break one of its calls and put it back in a finally block; TestSite.quiet
 * runs after every test.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.MultilineTextField
import Fields.SingleSelectField
import Models.RequestListModel
import Utils.UtilsClass
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.next
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.nextIntent
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.url
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitForDialog
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.Base64
import org.json.JSONObject
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    private fun loginScreen(): LoginActivity {
        // The bare read of url is kept only for what evaluating it does in TestSite before the
        // redirection activity is built.
        url
        Robolectric.buildActivity(HandleRedirectionActivity::class.java).setup()
        // With no signed-in user, redirection must lead to the login screen carrying the site's
        // base URL.
        return next(LoginActivity::class.java).also { assertEquals(url, it.intent.getStringExtra("baseUrl")) }
    }

    private fun LoginActivity.logIn(user: String, password: String) {
        // Fills both fields and presses the button, with no waiting; each test checks the outcome
        // itself.
        findViewById<EditText>(R.id.tiet_userNameEditText).setText(user)
        findViewById<EditText>(R.id.tiet_passwordEditText).setText(password)
        findViewById<Button>(R.id.b_login).performClick()
    }

    /** Follows a link of the login screen once the site's login model has shown it. */
    private fun <T : android.app.Activity> LoginActivity.follow(link: Int, type: Class<T>): T {
        // Waits for the link to become visible, then clicks it and returns the activity that it
        // starts.
        waitFor("the link to be shown") { findViewById<View>(link).visibility == View.VISIBLE }
        findViewById<View>(link).performClick()
        return next(type)
    }

    /** A call to the site as a browser or another client would make it. */
    private fun post(path: String, body: String, vararg headers: Pair<String, String>) = (URL(url + path).openConnection() as HttpURLConnection).apply {
        // Redirects are not followed, so the caller sees the site's own status code and Set-Cookie
        // headers; setting doOutput makes HttpURLConnection send a POST.
        instanceFollowRedirects = false
        doOutput = true
        headers.forEach { (name, value) -> setRequestProperty(name, value) }
        outputStream.use { it.write(body.toByteArray()) }
    }

    private fun validate(address: String): ValidateURLActivity {
        // Builds the validation screen with no extras, types the address and presses validate; the
        // result is left for the caller to wait on.
        val screen = Robolectric.buildActivity(ValidateURLActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.ced_baseUrlEditText).setText(address)
        screen.findViewById<Button>(R.id.b_validateUrl).performClick()
        return screen
    }

    @Test
    fun logInStoresTheUserAndOpensTheDashboard() {
        loginScreen().logIn("alice", "alice123")
        next(DashboardActivity::class.java)
        // A successful login leaves the user in the app database, the base URL set and the
        // logged-in flag true.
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

    @Test
    fun signingOutForgetsTheSiteSessionSoAWrongPasswordIsThenRefused() {
        // The second test user signs in and then signs out; if the site session had survived
        // sign-out, the later wrong password could have passed.
        loginScreen().logIn("bob", "bob123")
        val dashboard = next(DashboardActivity::class.java)
        dashboard.findViewById<View>(R.id.navigation_settings).performClick()
        var rows: RecyclerView? = null
        waitFor("the sign-out row") {
            // The grid is looked up again on every poll, since it can be null just after the
            // settings tab is clicked.
            rows = dashboard.findViewById(R.id.rv_gridView)
            rows?.adapter != null && rows!!.apply { scrollToPosition(8) }.findViewHolderForAdapterPosition(8) != null
        }
        rows!!.findViewHolderForAdapterPosition(8)!!.itemView.let { it.findViewById(R.id.cl_mainViewArrow) ?: it.findViewById<View>(R.id.cl_mainViewText) }.performClick()
        (waitForDialog(string(R.string.logoutConfirmationMessage)) as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        next(HandleRedirectionActivity::class.java)
        next(LoginActivity::class.java).logIn("alice", "nope")
        waitForDialog(string(R.string.unAuthorized))
    }

    /** Has the site accept alice only with a new password while [refused] meets that, then logs her in with it on the login screen that opens. */
    private fun passwordChangedAtSite(refused: () -> Unit) {
        // The first user in the site's data; its password is changed and is always restored in the
        // finally block, so other tests keep working.
        val alice = { site: JSONObject -> site.getJSONArray("users").getJSONObject(0) }
        TestSite.server.edit { alice(it).put("password", "changed-at-site") }
        try {
            refused()
            next(LoginActivity::class.java).logIn("alice", "changed-at-site")
            next(DashboardActivity::class.java)
            // The app is left idle before the password is restored.
            TestSite.quiet()
        } finally {
            TestSite.server.edit { alice(it).put("password", "alice123") }
        }
    }

    @Test
    fun signingOutOfTheNotAuthorizedDialogOpensALoginThatWorks() {
        TestSite.signIn()
        TestSite.licencePassed()
        // The dashboard is set up before the password changes, then quietened, so only later calls
        // meet the refusal.
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        TestSite.quiet()
        passwordChangedAtSite {
            // Opening the create screen makes a call that the site now refuses, and the
            // authorization dialog's positive button leads to the login screen.
            UtilsClass.fragmentTransactions(dashboard, CreateScreenFragment.newInstance(RequestListModel(1, "Get IT help", "", "", 1, JSONObject().put("id", 1))))
            (waitForDialog(string(R.string.authorizationMessage)) as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        }
    }

    @Test
    fun aWriteRefusedForTheSessionOpensALoginThatWorks() {
        val form = TestSite.openCreateForm(1, 1)
        // Both required fields are filled so the submit gets as far as the site's write call.
        form.fieldsArray!!.filterIsInstance<MultilineTextField>()[0].getField().findViewById<EditText>(R.id.eet_textFieldEditText).setText("Mouse is broken")
        form.fieldsArray!!.filterIsInstance<SingleSelectField>()[0].setValue("High", "2")
        passwordChangedAtSite { form.requireView().findViewById<View>(R.id.b_action).performClick() }
    }

    /** Logs in while the site answers [call] ("METHOD /path") with a 200 [body]: the spinner stops, the button is usable again, no dashboard opens. */
    private fun loginEndsWithAnswer(call: String, body: String) {
        val screen = loginScreen()
        // The app is quietened before the call is broken, so that the break applies to the login
        // attempt.
        TestSite.quiet()
        TestSite.server.breakCalls(call, 200, "application/json", body)
        screen.logIn("alice", "alice123")
        waitFor("the spinner to stop") { screen.findViewById<Button>(R.id.b_login).isEnabled }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.pb_indicator).visibility)
        // Drains every started intent; none of them may be for the dashboard.
        val started = generateSequence { shadowOf(TestSite.app).nextStartedActivity }.toList()
        assertTrue(started.none { it.component?.className == DashboardActivity::class.java.name })
    }

    @Test
    fun aLoginFormAnswerThatIsNoObjectEndsTheLogin() = loginEndsWithAnswer("POST /servicedesk/customer/user/login", "[]")

    @Test
    fun aUserModelMissingFromTheAnswerEndsTheLogin() = loginEndsWithAnswer("POST /rest/servicedesk/1/customer/models", "{}")

    @Test
    fun emptyFieldsAreAskedForAndTheButtonStaysUsable() {
        val screen = loginScreen()
        screen.logIn("alice", "")
        waitForDialog(string(R.string.enterUserNamePassword))
        assertTrue(screen.findViewById<Button>(R.id.b_login).isEnabled)
    }

    @Test
    fun aConnectionLostDuringLoginIsReported() {
        // A site that answers the login form and then stops listening, so the next call finds no one.
        val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The handler starts stopping the server on another thread, then answers after 300 ms;
        // stop(5) stops accepting at once but waits up to 5 seconds for open exchanges, so this
        // answer still goes out while any later call fails to connect.
        site.createContext("/servicedesk/customer/user/login") { ex ->
            thread { site.stop(5) }
            Thread.sleep(300)
            ex.responseHeaders.add("Connection", "close")
            ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        site.start()
        // Port 0 let the system pick a free port, which is read back from the server's address.
        val intent = Intent().putExtra("baseUrl", "http://127.0.0.1:${site.address.port}")
        Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get().logIn("alice", "alice123")
        waitForDialog(string(R.string.unableToConnect))
    }

    @Test
    fun aLoggedInUserFollowingASiteLinkGoesToTheDashboardWithTheRequest() {
        TestSite.signIn()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$url/servicedesk/customer/portal/1/IT-1"))
        Robolectric.buildActivity(HandleRedirectionActivity::class.java, link).setup()
        // A signed-in user's request link must become a dashboard intent that carries the request
        // key and portal id.
        val dashboard = nextIntent(DashboardActivity::class.java)
        assertEquals("IT-1", dashboard.getStringExtra("issueKey"))
        assertEquals("1", dashboard.getStringExtra("portalId"))
        // A dashboard built from that intent must open the request's details and fill both tabs.
        val details = TestSite.shown<RequestDetailsFragment>(Robolectric.buildActivity(DashboardActivity::class.java, dashboard).setup().get())
        waitFor("the request's summary and activity") {
            TestSite.texts(details.detailsInformationFragment?.view).contains("IT-1 - Printer on floor 2 is jammed") && TestSite.texts(details.detailsCommentFragment?.view).isNotEmpty()
        }
    }

    @Test
    fun aLinkToAPortalAloneOpensTheLoginWithThatPortal() {
        // Without a signed-in user, a portal link must reach the login screen with that portal's
        // id.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$url/servicedesk/customer/portal/1"))
        Robolectric.buildActivity(HandleRedirectionActivity::class.java, link).setup()
        assertEquals("1", nextIntent(LoginActivity::class.java).getStringExtra("portalId"))
    }

    @Test
    fun aLinkToARequestTheUserCannotSeeEndsInTheErrorDialog() {
        TestSite.signIn("bob", "bob123")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$url/servicedesk/customer/portal/2/HR-1"))
        Robolectric.buildActivity(HandleRedirectionActivity::class.java, link).setup()
        val dashboard = Robolectric.buildActivity(DashboardActivity::class.java, nextIntent(DashboardActivity::class.java)).setup().get()
        val details = TestSite.shown<RequestDetailsFragment>(dashboard)
        // The request belongs to a portal this user cannot see; the test expects that dialog, with
        // the details spinner hidden.
        waitForDialog(string(R.string.addOnIsNotInstalled))
        assertEquals(View.GONE, details.requireView().findViewById<View>(R.id.pb_indicator).visibility)
    }

    @Test
    fun theSiteAddressIsCheckedBeforeLogin() {
        // An empty address, then an address with nothing listening, then the real site with a
        // trailing slash, which must reach login as the base URL without the slash.
        validate("")
        waitForDialog(string(R.string.enterURL))
        validate("http://127.0.0.1:1")
        waitForDialog(string(R.string.invalidBaseUrl))
        validate("$url/")
        assertEquals(url, nextIntent(LoginActivity::class.java).getStringExtra("baseUrl"))
        // The site's reported version is stored under its preference key.
        assertEquals("4.20.0", TestSite.prefs.getString("jiraVersion", ""))
    }

    @Test
    fun signingUpCreatesTheUserAndLogsIn() {
        TestSite.licencePassed()
        // The licence check passes and a device token is stored, so the sign-up has something to
        // register for push.
        TestSite.prefs.edit().putString("TOKEN", "device-1").apply()
        val signUp = loginScreen().follow(R.id.tv_signUp, SignUpActivity::class.java)
        // An empty submit must first ask for every field.
        signUp.findViewById<Button>(R.id.b_signUp).performClick()
        waitForDialog(string(R.string.allFieldsAreRequired))
        signUp.findViewById<EditText>(R.id.tiet_emailEditText).setText("carol@example.com")
        signUp.findViewById<EditText>(R.id.tiet_fullNameEditText).setText("Carol Cole")
        signUp.findViewById<EditText>(R.id.tiet_passwordEditText).setText("carol123")
        signUp.findViewById<Button>(R.id.b_signUp).performClick()
        nextIntent(DashboardActivity::class.java)
        waitFor("the new user to be stored") { TestSite.db().getUser()?.userName == "carol@example.com" }
        assertEquals(url, TestSite.app.baseUrl)
        // Behind a passed licence check the new user's device is registered for push.
        val models = post("/rest/servicedesk/1/customer/models", """{"models":["user"]}""", "Content-Type" to "application/json",
                "Authorization" to "Basic " + Base64.getEncoder().encodeToString("carol@example.com:carol123".toByteArray()))
        // Asks the site directly, with the new user's basic credentials, for that user's key,
        // which is where its push tokens are kept.
        val key = JSONObject(models.inputStream.reader().readText()).getJSONObject("user").getString("key")
        waitFor("the device to be registered") { "device-1" in TestSite.server.pushTokens(key) }
    }

    @Test
    fun aSignUpWhoseLoginFailsSaysSoAndStopsTheSpinner() {
        val signUp = loginScreen().follow(R.id.tv_signUp, SignUpActivity::class.java)
        // The login that follows sign-up gets an HTML 503 page instead of its usual answer.
        TestSite.server.breakCalls("POST /servicedesk/customer/user/login", 503, "text/html", "<html>gateway</html>")
        signUp.findViewById<EditText>(R.id.tiet_emailEditText).setText("dan@example.com")
        signUp.findViewById<EditText>(R.id.tiet_fullNameEditText).setText("Dan Dale")
        signUp.findViewById<EditText>(R.id.tiet_passwordEditText).setText("dan123")
        signUp.findViewById<Button>(R.id.b_signUp).performClick()
        waitForDialog(string(R.string.wrongUrl))
        assertEquals(View.GONE, signUp.findViewById<View>(R.id.pb_indicator).visibility)
    }

    @Test
    fun aCloudSignUpNeedsAValidEmail() {
        // The sign-up screen reads its address under "baseURL", spelled differently from the login
        // screen's "baseUrl".
        val intent = Intent().putExtra("baseURL", "https://acme.atlassian.net")
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get()
        // An address with nothing after the @ must be refused as invalid before any call.
        signUp.findViewById<EditText>(R.id.tiet_emailEditText).setText("carol@")
        signUp.findViewById<Button>(R.id.b_signUp).performClick()
        waitForDialog(string(R.string.enterValidEmail))
    }

    @Test
    fun aPasswordResetIsSentForTheTypedUser() {
        val login = loginScreen()
        // The name typed on the login screen is carried over to the reset screen, so reset needs
        // no typing there.
        login.findViewById<EditText>(R.id.tiet_userNameEditText).setText("alice")
        val reset = login.follow(R.id.tv_recoverPassword, ResetPasswordActivity::class.java)
        reset.findViewById<Button>(R.id.b_recoverPassword).performClick()
        waitFor("the confirmation") { ShadowToast.getTextOfLatestToast() == string(R.string.resetPasswordConfirmationMessage) }
        // The site records each reset request, and the last one must be for the typed user.
        assertEquals("alice", TestSite.server.passwordResets().last())
    }

    @Test
    fun aResetScreenOpenedWithoutASiteStillOpens() {
        // Built with no intent, so there is neither an address nor a user name.
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, reset.findViewById<View>(R.id.b_recoverPassword).visibility)
    }

    @Test
    fun aRefusedResetOnlyStopsTheSpinner() {
        val intent = Intent().putExtra("baseURL", url).putExtra("userName", "")
        val reset = Robolectric.buildActivity(ResetPasswordActivity::class.java, intent).setup().get()
        reset.findViewById<Button>(R.id.b_recoverPassword).performClick()
        // An empty user name is first refused with a dialog, before any call.
        waitForDialog(string(R.string.allFieldsAreRequired))
        reset.findViewById<EditText>(R.id.tiet_userNameEditText).setText("nobody")
        reset.findViewById<Button>(R.id.b_recoverPassword).performClick()
        val spinner = reset.findViewById<View>(R.id.pb_indicator)
        waitFor("the spinner to stop") { spinner.visibility == View.GONE }
        // A user the site refuses only stops the spinner and shows no toast.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun aWebPageLoginStoresTheUserAndOpensTheDashboard() {
        val intent = Intent().putExtra("instanceURL", "$url/servicedesk/customer")
        val sso = Robolectric.buildActivity(SSOLoginWebView::class.java, intent).setup().get()
        // The site's login page leaves its session and xsrf cookies in the web view's cookie store.
        val form = post("/servicedesk/customer/user/login", "os_username=alice&os_password=alice123&os_destination=/servicedesk/customer/portals")
        form.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().forEach { CookieManager.getInstance().setCookie(url, it.substringBefore(";")) }
        val page = sso.findViewById<WebView>(R.id.wv_SSOWebView)
        // Fires onPageFinished as if the web view had reached the portals page, which must store
        // the user and open the dashboard.
        shadowOf(page).webViewClient.onPageFinished(page, "$url/servicedesk/customer/portals")
        nextIntent(DashboardActivity::class.java)
        assertEquals("alice", TestSite.db().getUser().userName)
        // After a web-page login, requests are authenticated with a Cookie header rather than
        // credentials.
        assertEquals("Cookie", TestSite.app.userAuthentication.first)
    }
}
