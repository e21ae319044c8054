/*
 * Appends timestamped INFO, ERROR and EXCEPTION entries to a single text log in the app's external
 * storage folder. The log is cleared once it is a day old, and sendEmail attaches it to an email
 * along with device and app details. The constructor creates the folder tree, and every write
 * reopens the log file in append mode, so no stream stays open. sendEmail builds its default body
 * from appInfo and deviceSpecs and its recipients from supportEmail, then looks up installed mail
 * apps to decide how to launch the send.
 */
package Utils

import Models.UserInfoModel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Build.MODEL
import android.os.Build.VERSION.SDK_INT
import android.os.Environment
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.afollestad.materialdialogs.MaterialDialog

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.math.abs
import kotlin.math.roundToInt

import mobile.infosysta.com.mobileforjiraservicedeskportal.BuildConfig

import omrecorder.R

import org.json.JSONObject

class LogFileClass {
    private var mainLogFolder: File? = null
    private var context: Context? = null

    /**
     * Creates <storage>/<app_name>/Logs, making the parent first because mkdir creates only one
     * directory level. On Android R and later the storage is the app-specific external files
     * directory, and on earlier versions it is the external storage root.
     */
    constructor(ctx: Context?) {
        context = ctx
        val folder: File = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) File(
            "${context!!.getExternalFilesDir(null)}/${context?.getString(R.string.app_name)}"
        ) else File(
            "${Environment.getExternalStorageDirectory()}/${context?.getString(R.string.app_name)}"
        )
        if (!folder.exists()) folder.mkdir()
        mainLogFolder = File("${folder.absolutePath}/Logs")
        if (!mainLogFolder!!.exists()) {
            mainLogFolder!!.mkdir()
        }
    }

    /**
     * A new File object is built on every access, each pointing at Logs/_logs.txt.
     */
    private val logFile: File
        get() = File("${mainLogFolder!!.absolutePath}/_logs.txt")

    /**
     * Write failures are ignored silently here, unlike error and exception, which print the stack
     * trace.
     */
    fun info(msg: Any) {
        try {
            FileOutputStream(logFile, true).use { it.write(writeMessage("INFO", msg).toByteArray()) }
        } catch (e: Exception) {
        }
    }

    fun error(msg: Any) {
        try {
            FileOutputStream(logFile, true).use { it.write(writeMessage("ERROR", msg).toByteArray()) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun exception(e: Exception) {
        try {
            // The full stack trace text becomes the message body.
            FileOutputStream(logFile, true).use { it.write(writeMessage("EXCEPTION", Log.getStackTraceString(e)).toByteArray()) }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun purgeLogFile() {
        try {
            val logFile = logFile
            if (!logFile.exists()) return
            // Milliseconds from now back to the file's last change, negative for past times, hence
            // the abs below.
            val difference: Double = Date(logFile.lastModified()).time - Date().time.toDouble()
            try {
                // A file changed 30 hours ago gives 108,000,000 / 86,400,000 = 1 and is deleted,
                // while 20 hours gives 0 and the file is kept. roundToInt clamps very large gaps
                // to Int.MAX_VALUE, which still divides to 24 days.
                val daysDifference = abs(difference).roundToInt() / (1000 * 60 * 60 * 24)
                if (daysDifference >= 1) {
                    logFile.delete()
                }
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        }
    }

    private val appInfo: String
        get() {
            // Preference values that are missing fall back to the literal defaults shown, such as
            // "Not Checked Yet".
            return "\n\n\n\n A: Device Specs\n$deviceSpecs \n B: App Specs " +
                    "\n    1-App Version: ${context?.packageManager?.getPackageInfo(context!!.packageName, 0)?.versionName}" +
                    "\n    2-JIRA-Version: ${context?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)?.getString("jiraVersion", "Other")}" +
                    "\n    3-Add-on Version: ${context?.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)?.getString("addOnVersion", "Not Checked Yet")}"
        }

    private val deviceSpecs: String
        private get() {
            val fields = Build.VERSION_CODES::class.java.fields
            // The OS name is the name of the field at index SDK_INT in the reflected VERSION_CODES
            // field array.
            val codeName = fields[Build.VERSION.SDK_INT].name
            // The cast below requires context to be an AppCompatActivity, otherwise it throws
            // ClassCastException. Because appInfo is sendEmail's default text, calling sendEmail
            // with that default has the same requirement.
            val size = Point()
            (context as AppCompatActivity).windowManager.defaultDisplay.getSize(size)
            return "    1-OS Name: $codeName \n" + "    2-Platform Name: Android \n" + "    3-Platform Version: " + SDK_INT + " \n" + "    4-Platform Modal: " + MODEL + " \n" + "    5-Resolution (WxH): " + size.x + " x " + size.y + " \n"
        }

    /**
     * email and text default to supportEmail and appInfo, while userInfoModel has no default and
     * only affects the subject.
     */
    fun sendEmail(email: Array<String> = supportEmail,
                  text: String = appInfo,
                  subject: String = "",
                  fileToAttach: File = logFile,
                  userInfoModel: UserInfoModel?
    ) {
        // A mailto: intent with ACTION_SENDTO is used first, so the package manager query below
        // matches only apps that handle mail.
        val uri = Uri.fromParts("mailto", "", null)
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        intent.putExtra(Intent.EXTRA_EMAIL, email)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_SUBJECT, getSubject(subject, userInfoModel))
        try {
            // If the attachment URI cannot be produced, for example when the file lies outside the
            // provider's configured paths, the email goes out without it.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                    context!!, "com.infosysta.mobile.mfjsdp.app4legalSupport.provider",
                                    fileToAttach))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val matches: List<ResolveInfo> = context!!.packageManager.queryIntentActivities(intent, 0)
        // No mail app is installed
        if (matches.size == 0) {
            // With no matching mail app, an alert is shown and a chooser is still launched for the
            // intent.
            val dialog = MaterialDialog(context!!)
                    .cornerRadius(10f)
                    .title(com.infosysta.mobile.mfjsdp.app4legalSupport.R.string.alert)
                    .message(com.infosysta.mobile.mfjsdp.app4legalSupport.R.string.nomailservice)
                    .positiveButton(com.infosysta.mobile.mfjsdp.app4legalSupport.R.string.ok)
            dialog.show()
            ContextCompat.startActivity(context!!,
                    Intent.createChooser(intent, context?.getString(com.infosysta.mobile.mfjsdp.app4legalSupport.R.string.pickEmailProvider)), null)
        } else { // A mail app is installed
            // The first matching app is targeted directly.
            val packageName: String = matches[0].activityInfo.packageName
            val className: String = matches[0].activityInfo.name
            // The action switches to ACTION_SEND, which carries EXTRA_STREAM attachments, and the
            // explicit component keeps the send on that mail app.
            intent.action = Intent.ACTION_SEND
            intent.component = ComponentName(packageName, className)
            ContextCompat.startActivity(
                    context!!,
                    Intent.createChooser(intent, context?.getString(com.infosysta.mobile.mfjsdp.app4legalSupport.R.string.pickEmailProvider)),
                    null)
        }
    }

    private val supportEmail: Array<String>
        private get() {
            // With the single address here, split yields one element and the else branch returns
            // it. If the string held comma-separated addresses, the i-th would be chosen where the
            // stored selectedLanguage (default "en") equals BuildConfig.supportedLanguageCode[i].
            // An empty array would be returned when none matched.
            val emails: List<String> = "support@vendor.example".split(",")
            return if (emails.size > 1) {
                for (i in BuildConfig.supportedLanguageCode.indices) {
                    if (context?.getSharedPreferences(
                                    "myPreferences",
                                    0
                            )?.getString("selectedLanguage", "en") ==
                            BuildConfig.supportedLanguageCode[i]) return arrayOf(emails[i])
                }
                arrayOf()
            } else {
                arrayOf("support@vendor.example")
            }
        }

    /**
     * Produces a blank line followed by "[TYPE time] message", where time is the current Date in
     * its default toString form and a JSONObject message is rendered as its JSON text.
     */
    private fun writeMessage(type: String, msg: Any): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd_hh-mm-ss.SSS", Locale.getDefault())
        sdf.timeZone = TimeZone.getDefault()
        val c = Calendar.getInstance()
        val objMsg = if (msg is JSONObject) msg.toString() else msg
        return "\n\n[$type ${c.time}] $objMsg"
    }

    private fun getSubject(subject: String, userInfoModel: UserInfoModel?): String {
        var subject = subject
        // A non-empty subject is returned unchanged. An empty one becomes "<app_name>: Feedback-
        // ", followed by the user's display name when a model is given.
        if (subject.isEmpty() && userInfoModel != null) {
            subject = context?.getString(R.string.app_name) + ": Feedback- " + userInfoModel.userDisplayName
        } else if (subject.isEmpty() && userInfoModel == null) {
            subject = context?.getString(R.string.app_name) + ": Feedback- "
        } else if (subject.length <= 0) {
            //if length is <= 0, everything is empty.
            subject = ""
        }
        return subject
    }
}
