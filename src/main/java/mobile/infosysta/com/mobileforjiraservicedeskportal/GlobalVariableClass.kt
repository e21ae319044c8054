/*
 * Keeps the signed-in session in memory on the application object and tears it down in three
 * widening stages. Screens read baseUrl, userAuthentication and isCloud to build their calls.
 * clearGlobalUser resets only these fields. clearData also drops the saved cookie header and
 * empties the stored user table. logOut also resets the login, licence and notification
 * preferences and the web cookies, then calls clearData. Each property's JVM setter is renamed to
 * assign..., so the explicit set... methods below can exist beside it without a name clash.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.ShareWithParticipantsModel
import Utils.AppDatabase
import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import androidx.room.Room
import org.jetbrains.anko.doAsync

/**
 * The application object. It holds the session of the signed-in user in memory: the site address,
 * the authentication header sent with every call, the cloud flag, the credentials used to log in
 * again after a 403, and the add-on state checked by the dashboard.
 */
class GlobalVariableClass : Application() {

    /**
     * The site address that calls are built on, e.g. baseUrl plus a REST path. Empty after
     * clearGlobalUser.
     */
    @set:JvmName("assignBaseUrl")
    var baseUrl: String = ""

    /**
     * Header name and value kept as one pair, so callers pass it straight to
     * mapOf(userAuthentication). The value is empty until a session is set.
     */
    @set:JvmName("assignUserAuthentication")
    var userAuthentication: Pair<String, String> = "Authorization" to ""

    /**
     * Chooses between the cloud and server forms of a call, e.g. PUT with accountId versus POST
     * with userKey when a participant is removed.
     */
    var isCloud: Boolean = false

    @set:JvmName("assignUserName")
    var userName: String = ""

    @set:JvmName("assignUserPassword")
    var userPassword: String = ""

    // Open until a version check fails: calls are held back only after the add-on was found
    // missing or incompatible.
    var validAddOnAPIVersion: Boolean = true

    // The apiVersion the add-on reported, 0 until it is asked.
    var addOnVersion: Int = 0

    /**
     * Null means no list is held; clearGlobalUser returns it to null.
     */
    var sharedParticipants: ArrayList<ShareWithParticipantsModel>? = null

    fun setBaseUrl(baseUrl: String) {
        this.baseUrl = baseUrl
    }

    fun setUserAuthentication(userAuthentication: Pair<String, String>) {
        this.userAuthentication = userAuthentication
    }

    /**
     * Kotlin names isCloud's own getter isCloud() and its setter setCloud(), so getIsCloud and
     * setIsCloud need no JvmName to avoid a clash.
     */
    fun getIsCloud(): Boolean = isCloud

    fun setIsCloud(isCloud: Boolean) {
        this.isCloud = isCloud
    }

    fun setUserName(userName: String) {
        this.userName = userName
    }

    fun setUserPassword(userPassword: String) {
        this.userPassword = userPassword
    }

    /**
     * Forgets the session held in memory.
     */
    fun clearGlobalUser() {
        baseUrl = ""
        userAuthentication = "Authorization" to ""
        isCloud = false
        userName = ""
        userPassword = ""
        // Back to the open default, so a new session does not start with calls held back.
        validAddOnAPIVersion = true
        addOnVersion = 0
        sharedParticipants = null
    }

    /**
     * Forgets the session, the site's session cookies with it, and deletes the stored user, so the
     * next login starts from an empty table. The rows are deleted off the main thread, as the
     * database requires.
     */
    fun clearData() {
        // Memory first, then preferences, then the database. The table deletion is only queued and
        // may still be running when clearData returns.
        clearGlobalUser()
        getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().remove("headerCookies").apply()
        // Builds a new Room instance over the same "user_info" database on every call.
        val db = Room.databaseBuilder(this, AppDatabase::class.java, "user_info").build()
        doAsync { db.clearAllTables() }
    }

    /**
     * Ends the session when the site no longer accepts it: the login, licence and notification
     * state and the web cookies are reset and the stored user removed. The caller opens the login
     * screen.
     */
    fun logOut() {
        // apply commits in the background; readers of these preferences see the new values at
        // once.
        getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isLoggedUser", false)
            .putBoolean("isValidAddOn", false)
            .putInt("unReadMessages", 0)
            .putInt("notificationID", 0)
            .putLong("checkLicenseTimer", 0)
            .apply()
        // The null callback means no notice is given when the removal finishes.
        CookieManager.getInstance().removeAllCookies(null)
        clearData()
    }
}
