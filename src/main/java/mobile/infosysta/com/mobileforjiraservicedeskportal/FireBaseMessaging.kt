/*
 * Turns Firebase push messages about service requests into system notifications and keeps the push
 * token. onMessageReceived parses the JSON string in the message's "data" entry and, only when
 * both issueKey and portalId are non-empty, hands them with big_text to sendNotification.
 * sendNotification updates counters and a refresh flag in the "myPreferences" shared preferences,
 * sends a local "REQUEST_PROCESSED" broadcast, sets the launcher badge and posts a notification
 * that opens HandleRedirectionActivity with the issue extras. onNewToken writes the token to the
 * same preferences file.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONObject

class FireBaseMessaging : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
        broadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // The "data" entry must be present, since the !! throws when it is missing; the JSON is
        // parsed again for every field read, and a message lacking either issueKey or portalId is
        // dropped without a notification.
        if (!JSONObject(remoteMessage.data["data"]!!).optString(
                "issueKey",
                ""
            ).equals("")
        )
            if (!JSONObject(remoteMessage.data["data"]!!).optString(
                    "portalId",
                    ""
                ).equals("")
            )

                sendNotification(
                    JSONObject(remoteMessage.data["data"]!!).optString(
                        "issueKey",
                        ""
                    ),
                    JSONObject(remoteMessage.data["data"]!!).optString(
                        "portalId",
                        ""
                    ),
                    JSONObject(remoteMessage.data["data"]!!).optString(
                        "big_text",
                        ""
                    )
                )
    }

    /**
     * The token is stored under "TOKEN" in "myPreferences", replacing any earlier one.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        LogFileClass(this).info("A new Token has been registered")
        val sp =
            application.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
        val spe = sp.edit()
        spe.putString("TOKEN", token)
        spe.apply()
    }

    private lateinit var notificationChannel: NotificationChannel
    private fun sendNotification(
        issueKey: String,
        portalId: String,
        notificationMessage: String
    ) {
        // The stored id starts at 0, so the first notification gets id 1, the next 2, and so on; a
        // fresh id per message keeps notifications from replacing each other.
        var mNotificationId =
            applicationContext.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                .getInt("notificationID", 0)
        mNotificationId++
        var mUnreadMessages =
            applicationContext.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                .getInt("unReadMessages", 0)
        // The unread count grows by one per notification, e.g. a stored 4 becomes 5, which is
        // written back and shown as both the launcher badge and the notification number.
        mUnreadMessages++
        val sharedPreferences =
            applicationContext.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
        val sharedPreferencesEditor = sharedPreferences.edit()

        sharedPreferencesEditor.putInt("notificationID", mNotificationId)
        sharedPreferencesEditor.putInt("unReadMessages", mUnreadMessages)
        // Marks that notification data changed, for code that reads this flag from the shared
        // preferences.
        sharedPreferencesEditor.putBoolean("refreshNotifications", true)
        sharedPreferencesEditor.apply()

        // Channels exist only on API 26 and later; the lateinit field is assigned only here and
        // read only under the same check below, so on older devices it is never touched. The id
        // "1" must match the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            notificationChannel = NotificationChannel(
                "1",
                getString(R.string.channel_name),
                importance
            ).apply {
                enableLights(true)
            }
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
        }

        val localBroadcastManager = LocalBroadcastManager.getInstance(baseContext)
        val localBroadcast =
            Intent("REQUEST_PROCESSED")
        // Tells receivers in this process that a new request notification arrived.
        localBroadcastManager.sendBroadcast(localBroadcast)

        val resultIntent = Intent(this, HandleRedirectionActivity::class.java)
        resultIntent.putExtra("issueKey", issueKey)
        resultIntent.putExtra("portalId", portalId)
        // CLEAR_TOP drops activities above an existing HandleRedirectionActivity instead of
        // stacking another copy.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ShortcutBadger.applyCount(getApplicationContext(), mUnreadMessages)
        val mBuilder = NotificationCompat.Builder(this,"1")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Set required fields, including the small icon and the text.
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentText("$issueKey - $notificationMessage")
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.mfjsd_notification_icon)
            // Provide a large icon, shown with the notification in the
            // notification drawer.
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    applicationContext.resources,
                    R.mipmap.ic_launcher
                )
            )
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            // Set pending intent: the request code is the notification's id, so each
            // notification keeps its own request key and portal.
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    mNotificationId,
                    resultIntent,
                    PendingIntent.FLAG_ONE_SHOT
                )
            )
            .setNumber(mUnreadMessages)
            // Set the content for Notification
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText("$issueKey - $notificationMessage")
            )

        val mNotificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must be registered before notify, or the notification on channel "1" is
            // not shown on API 26 and later; registering an existing id again keeps the channel's
            // current settings.
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
        mNotificationManager.notify( mNotificationId, mBuilder.build())

    }

    private var broadcaster: LocalBroadcastManager? = null
}
