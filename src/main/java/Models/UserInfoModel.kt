/*
 * Maps the signed-in user to a Room table and derives the request header from the stored
 * credentials. authentication chooses between Basic credentials and cookies, and the aliases below
 * expose that same pair and the flags under other JVM names. Members whose getters are marked
 * @Ignore are not stored as columns.
 */
package Models

import Utils.UtilsClass
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * The signed-in user as stored in the user_info table. The constructor takes the login values:
 * the user name, the site address, the password (empty for web-page logins), the notification
 * flag passed as Authentication (1 = on), the session cookies, and the cloud flag with the
 * account id and user key. A site address holding "atlassian.net" counts as cloud when no flag
 * is given. The profile fields are filled later from the user model.
 */
@Entity(tableName = "user_info")
class UserInfoModel(
    emailAddress: String?,
    baseUrl: String?,
    password: String?,
    Authentication: Int?,
    headerCookies: String?,
    isCloud: Boolean? = baseUrl?.contains("atlassian.net"),
    accountId: String? = "",
    userKey: String? = ""
) {
    // Left null on insert, so SQLite assigns the next id.
    @PrimaryKey(autoGenerate = true) var userId: Int? = null
    @ColumnInfo(name = "url") var url: String? = baseUrl
    // Stored as a number: 1 on, 0 off.
    @ColumnInfo(name = "is_notification_enabled") var isNotificationEnabled: Int? = Authentication
    @ColumnInfo(name = "password") var password: String? = password
    @ColumnInfo(name = "user_key") var userKey: String? = userKey
    @ColumnInfo(name = "user_name") var userName: String? = emailAddress
    @ColumnInfo(name = "user_avatar") var userAvatar: String? = null
    @ColumnInfo(name = "user_display_name") var userDisplayName: String? = null
    @ColumnInfo(name = "user_email") var userEmail: String? = null
    @ColumnInfo(name = "can_change_password") var canChangePassword: Boolean? = null
    @ColumnInfo(name = "can_update_user") var canUpdateUser: Boolean? = null
    @ColumnInfo(name = "all_open_requests_count") var allOpenRequestsCount: Int? = null
    @ColumnInfo(name = "pending_approvals_count") var pendingApprovalsCount: Int? = null
    @ColumnInfo(name = "approvals_count") var approvalsCount: Int? = null
    @ColumnInfo(name = "notification_type") var notificationType: String? = null
    @ColumnInfo(name = "can_administer_jIRA") var canAdministerJIRA: Boolean? = null
    @ColumnInfo(name = "agent_for_portal") var agentForPortal: Boolean? = null
    @ColumnInfo(name = "user_cookies") var userCookies: String? = headerCookies
    @ColumnInfo(name = "is_cloud") var isCloud: Boolean? = isCloud
    @ColumnInfo(name = "account_id") var accountId: String? = accountId

    /**
     * The header every call sends: Basic authentication from the user name and password, or, for
     * a user logged in through a web page (empty password), the session cookies.
     */
    @get:Ignore
    val authentication: Pair<String, String>
        get() = if (password.isNullOrEmpty()) "Cookie" to (userCookies ?: "")
        else "Authorization" to UtilsClass.authentication(userName ?: "", password!!)

    /**
     * Without the renamed getter, this property and authentication would both compile to
     * getAuthentication and clash on the JVM.
     */
    @get:Ignore @get:JvmName("getAuthenticationHeader")
    val Authentication: Pair<String, String>
        get() = authentication

    /** Same flag as isNotificationEnabled. */
    var notificationEnabled: Int?
        @Ignore get() = isNotificationEnabled
        /**
         * The default setter name, setNotificationEnabled, is already taken by the setter of
         * isNotificationEnabled, so this one is renamed.
         */
        @JvmName("assignNotificationEnabled") set(value) {
            isNotificationEnabled = value
        }

    /**
     * The isCloud property already compiles to a getter named isCloud(), so this function needs
     * another JVM name.
     */
    @JvmName("isCloudSite")
    fun isCloud(): Boolean? = isCloud

    /**
     * The header name and value are split out here for the Picasso interceptor, which sets them
     * separately.
     */
    fun authenticationKey(): String = authentication.first

    fun authenticationString(): String = authentication.second

    /**
     * Empties this copy when its screen goes away; the stored row is not touched.
     */
    fun clearValues() {
        // Afterwards password is null, so authentication gives a Cookie header with an empty
        // value.
        userId = null; url = null; isNotificationEnabled = null; password = null; userKey = null
        userName = null; userAvatar = null; userDisplayName = null; userEmail = null
        canChangePassword = null; canUpdateUser = null; allOpenRequestsCount = null
        pendingApprovalsCount = null; approvalsCount = null; notificationType = null
        canAdministerJIRA = null; agentForPortal = null; userCookies = null; isCloud = null
        accountId = null
    }
}
