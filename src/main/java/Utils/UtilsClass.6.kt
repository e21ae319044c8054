package Utils

import Fields.AttachmentsField
import Fields.CascadingSelectField
import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.LabelField
import Fields.MultiSelectField
import Fields.MultiUserPickerField
import Fields.MultilineTextField
import Fields.RadioSelectField
import Fields.SingleSelectField
import Fields.SingleUserPickerField
import Models.UserInfoModel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.anthonycr.grant.PermissionsManager
import com.anthonycr.grant.PermissionsResultAction
import com.fenchtose.tooltip.Tooltip
import com.fenchtose.tooltip.TooltipAnimation
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

import java.io.File
import java.text.DecimalFormat

// Companion helpers for permissions, tooltips, file provider sharing, licence dialogs
// and folder and cache sizes.
class UtilsClass {
    companion object {

        fun requestPermissions(
                activity: AppCompatActivity,
                listOfPermissions: Array<String>,
                onSuccess: () -> Unit = { },
                onDenied: () -> Unit = { }) =
                PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, listOfPermissions, object : PermissionsResultAction() {
                    override fun onGranted() {
                        onSuccess()
                    }

                    // The denied permission's name is dropped; onDenied takes no argument.
                    override fun onDenied(permission: String?) {
                        onDenied.invoke()
                    }
                })

        fun showToolTip(
                context: Context,
                description: Spanned,
                anchorView: View,
                rootView: ViewGroup,
                tooltipAnimation: TooltipAnimation = TooltipAnimation(4, 600, false),
                autoAdjustable: Boolean = true,
                tooltip: Tooltip.Tip = Tooltip.Tip(100, -2, Color.parseColor("#5C77C5"), 10)) {

            // Inflated without a parent because the Tooltip builder attaches the view to rootView.
            val view = LayoutInflater.from(context).inflate(R.layout.tool_tip_layout, null)
            view.findViewById<TextView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_toolTip).setText(description, TextView.BufferType.SPANNABLE)

            Tooltip.Builder(context)
                    .anchor(anchorView)
                    .content(view)
                    .into(rootView)
                    .withTip(tooltip)
                    .autoAdjust(autoAdjustable)
                    .animate(tooltipAnimation)
                    .show()
        }

        fun handleFileProvider(
                context: Context, filePath: String, dataAndType: String = "image/*",
                intentActions: String = Intent.ACTION_VIEW,
                intentFlag: Int = Intent.FLAG_GRANT_READ_URI_PERMISSION,
                providerAuthority: String = "com.infosysta.mobile.mfjsdp.app4legalSupport.provider") {

            //This method expects a file path; the content Uri is built through the FileProvider

            try {
                val intent = Intent(intentActions)
                // getUriForFile throws when the path lies outside the paths set up for this
                // authority. The exception is caught and logged below.
                val contentUri = FileProvider.getUriForFile(context, providerAuthority, File(filePath))
                // Assigning flags replaces every existing flag, so it has to come before the
                // addFlags call below.
                intent.flags = intentFlag
                intent.setDataAndType(contentUri, dataAndType)
                // The intent is started only when some activity can handle it; with no handler the
                // call does nothing.
                if (intent.resolveActivity(context.packageManager) != null) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent, null)
                    } else {
                        ActivityCompat.startActivity(context, intent, null)
                    }
                }
            } catch (exception: Exception) {
                // The failure is written through writeLogs and to the log file between two marker
                // lines. Nothing is rethrown, so the caller sees no error.
                writeLogs(context, "", "handleFileProvider", null, false, null, exception)
                val lfc = LogFileClass(context)
                lfc.error("======> handleFileProvider Exception")
                lfc.exception(exception)
                lfc.error("======> handleFileProvider Exception")
            }
        }

        /**
         * This method has no try/catch, so exceptions from getUriForFile or the start call reach
         * the caller.
         */
        fun handleShareFileProvider(
                context: Context, filePath: String, intentChooserTitle: String,
                dataAndType: String = "image/*", intentActions: String = Intent.ACTION_SEND,
                providerAuthority: String = "com.infosysta.mobile.mfjsdp.app4legalSupport.provider") {

            val intent = Intent(intentActions)
            val attUri: Uri = FileProvider.getUriForFile(context, providerAuthority, File(filePath))
            intent.type = dataAndType
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(Intent.EXTRA_STREAM, attUri)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                context.startActivity(intent, null)
            } else {
                // On newer API levels the send intent is wrapped in a chooser with the given
                // title. The chooser gets the new-task flag because it is started from a plain
                // Context.
                ActivityCompat.startActivity(context, Intent.createChooser(intent, intentChooserTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null)
            }
        }

        /**
         * array must be non-null or the !! throws. Only MultilineTextField entries lose focus;
         * other entries are skipped.
         */
        fun loseFocus(array: ArrayList<Any>?) {
            for (i in array!!.indices) {
                if (array[i] is MultilineTextField)
                    (array[i] as MultilineTextField).clearFocus()
            }
        }

        fun getHeaders(
                userInfoModel: UserInfoModel,
                cookieString: String): Map<String, String> =
                when {
                    // isCloud must be non-null. When it is true, userCookies is not read because
                    // || short-circuits; otherwise userCookies must be non-null too. Cloud users
                    // and users with stored cookies send only the authentication header; all
                    // others also send cookieString as the Cookie header.
                    userInfoModel.isCloud!! || userInfoModel.userCookies!!.isNotEmpty() ->
                        mapOf(userInfoModel.authentication)
                    else -> mapOf(userInfoModel.authentication, "Cookie" to cookieString)
                }

        fun resetField(
                activity: AppCompatActivity?, fieldsArray: ArrayList<Any>?,
                fieldsDataArray: ArrayList<Any>?,
                attachmentDataTempIds: ArrayList<String>?,
                attachmentsField: AttachmentsField?) {

            // activity must be non-null. The keyboard is hidden first; if nothing has focus, the
            // token is null.
            val imm: InputMethodManager = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)

            if (fieldsArray != null)
                // The index i ties fieldsArray to fieldsDataArray. For an item of no listed type,
                // the entry at the same position in fieldsDataArray is reset instead. So
                // fieldsDataArray must then be non-null and at least as long as fieldsArray, or
                // this throws.
                for ((i, item) in fieldsArray.withIndex()) {
                    when (item) {
                        is MultilineTextField -> {
                            item.resetField()
                            item.loseFocus()
                        }
                        is SingleSelectField -> if (item.fieldId != "priority") item.resetField() //As priority is a default field and we don't want it to reset
                        is DateTimeField -> item.resetField()
                        is SingleUserPickerField -> if (item.fieldType?.isEmpty()!!) item.resetField() //As if its default field, then we don't want it to reset
                        is MultiUserPickerField -> item.resetField()
                        is LabelField -> item.resetField()
                        is MultiSelectField -> item.resetField()
                        is RadioSelectField -> item.resetField()
                        is CheckBoxesField -> item.resetField()
                        is CascadingSelectField -> item.resetField()
                        else -> {
                            when {
                                fieldsDataArray!!.isNotEmpty() && fieldsDataArray[i] is MultilineTextField -> {
                                    (fieldsDataArray[i] as MultilineTextField).resetField()
                                    (fieldsDataArray[i] as MultilineTextField).loseFocus()
                                }
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is SingleSelectField -> if ((fieldsDataArray[i] as SingleSelectField).fieldId != "priority") (fieldsDataArray[i] as SingleSelectField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is DateTimeField -> (fieldsDataArray[i] as DateTimeField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is SingleUserPickerField -> if ((fieldsDataArray[i] as SingleUserPickerField).fieldType?.isEmpty()!!) (fieldsDataArray[i] as SingleUserPickerField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is MultiUserPickerField -> (fieldsDataArray[i] as MultiUserPickerField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is LabelField -> (fieldsDataArray[i] as LabelField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is MultiSelectField -> (fieldsDataArray[i] as MultiSelectField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is RadioSelectField -> (fieldsDataArray[i] as RadioSelectField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is CheckBoxesField -> (fieldsDataArray[i] as CheckBoxesField).resetField()
                                fieldsDataArray.isNotEmpty() && fieldsDataArray[i] is CascadingSelectField -> (fieldsDataArray[i] as CascadingSelectField).resetField()
                            }
                        }
                    }
                }
            // Attachments are cleared even when fieldsArray is null.
            attachmentDataTempIds?.clear()
            attachmentsField?.clearAttachments()
        }

        fun checkLicenceErrorChecker(it: String, activity: AppCompatActivity) {
            // "licenseExpired" and "noLicense" share the expired-licence dialog. Any unrecognised
            // value shows the same add-on dialog as "error".
            when (it) {
                "licenseExpired", "noLicense" -> {
                    MaterialDialog(activity).show {
                        cornerRadius(10.0F)
                        title(R.string.expiredLicenseTitle)
                        message(R.string.expiredLicense)
                        positiveButton(R.string.ok)
                    }
                }
                "no-internet" -> {
                    MaterialDialog(activity).show {
                        cornerRadius(10.0F)
                        title(R.string.noConnectionTitle)
                        message(R.string.unableToConnect)
                        positiveButton(R.string.ok)
                    }
                }
                "error" -> {
                    MaterialDialog(activity).show {
                        cornerRadius(10.0F)
                        title(R.string.addOnIsNotInstalledTitle)
                        message(R.string.addOnIsNotInstalled)
                        positiveButton(R.string.ok)
                    }
                }
                else -> {
                    MaterialDialog(activity).show {
                        cornerRadius(10.0F)
                        title(R.string.addOnIsNotInstalledTitle)
                        message(R.string.addOnIsNotInstalled)
                        positiveButton(R.string.ok)
                    }
                }
            }
        }

        fun getMediaFolderSize(context: Context): String {

            // The folder sits under the external storage root and is named after app_name. Only
            // this root is created when missing; a missing Media subfolder reports 0.
            val rootPath = Environment.getExternalStorageDirectory().toString() + "/" + context.getString(omrecorder.R.string.app_name)
            var file = File(rootPath)

            if (!file.exists())
                file.mkdir()
            file = File(file.absolutePath + "/Media")

            return fullSize(getFileFolderSize(file, context))
        }

        fun fullSize(fileSize: Long): String {
            var size = fileSize.toDouble()
            var type = ""

            // Each division by 1024 moves up one binary unit, so kb, mb and gb hold the same size
            // at three scales.
            size /= 1024
            val kb = size
            size /= 1024
            val mb = size
            size /= 1024
            val gb = size

            // Picks the largest unit whose value is at least 1. Anything under 1 MB, including
            // sizes under 1 KB, is shown in KB.
            if (gb < 1) {
                if (mb < 1) {
                    size = kb
                    type = " KB"
                } else {
                    size = mb
                    type = " MB"
                }
            } else {
                size = gb
                type = " GB"
            }

            // Worked example: 1,572,864 bytes gives kb 1536, mb 1.5 and gb about 0.0015, so the MB
            // branch wins and "##.##" prints 1.5. Zero bytes prints 0 with KB.
            return DecimalFormat("##.##").format(size) + " " + type
        }

        private fun getFileFolderSize(dir: File, context: Context): Long {
            var size: Long = 0
            try {
                if (dir.exists()) {
                    if (dir.isDirectory) {
                        // Files add their length and subdirectories recurse. Any exception,
                        // including a null listing, makes this level return 0 and drops what it
                        // had counted so far.
                        for (file in dir.listFiles()!!) {
                            size += if (file.isFile)
                                file.length()
                            else
                                getFileFolderSize(file, context)
                        }
                    } else if (dir.isFile) {
                        size += dir.length()
                    }
                }
            } catch (ex: Exception) {
                writeLogs(context, "", "getFileFolderSize", null, false, null, ex)
                val lfc = LogFileClass(context)
                lfc.error("======> getFileFolderSize Exception")
                lfc.exception(ex)
                lfc.error("======> getFileFolderSize Exception")
                return 0
            }

            return size
        }

        fun cacheSize(context: Context?): String {
            var size: Long = 0
            // context must be non-null. The top level of cacheDir is listed here and subfolders go
            // through getFileFolderSize. An error inside a subfolder counts that subfolder as 0,
            // but errors at this top level are not caught here.
            if (context!!.cacheDir.exists() && context.cacheDir.isDirectory) {
                for (file in context.cacheDir.listFiles()!!) {
                    size += if (file.isFile)
                        file.length()
                    else
                        getFileFolderSize(file, context)
                }
            } else if (context.cacheDir.exists() && context.cacheDir.isFile) {
                size += context.cacheDir.length()
            }

            return fullSize(size)
        }

    }

}
