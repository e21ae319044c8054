/*
 * A click handler for one attachment row that opens the file in another app through
 * UtilsClass.handleFileProvider. Local files open straight from filePath. Remote files are looked
 * up in the field's fileFolder under a name derived from the URL in path. If no copy is found, the
 * field's downloadFile fetches it and the callback opens the result. The derived name is built the
 * same way in both branches.
 */
package Fields

import Utils.UtilsClass
import android.view.View
import java.io.File
import java.util.Locale

/**
 * Opens an attachment through the file provider. A remote file opens from its cached copy and is
 * downloaded first if no copy exists yet.
 */
class OpenFileClickListener(
    private val field: AttachmentsField,
    private val isRemoteFile: Boolean,
    private val mimeType: String?,
    private val filePath: String,
    private val path: String?,
    private val index: Int): View.OnClickListener{
    /**
     * Remote files use path and the derived cache name, while local files use filePath directly.
     */
    override fun onClick(v: View?) {
        // The extension is the text between the last "." and the first "?". For example,
        // "…/Report.PDF?x=1" gives md5 + ".pdf". With no "?" after the dot the range is empty, so
        // the name ends in ".".
        if (isRemoteFile) {
            // Cached copy is named by the md5 of the URL plus its extension
            val file =
                File(field.fileFolder!!.absolutePath + "/" + field.md5(path!!) + "." + path.slice(
                    path.lastIndexOf(".") + 1 until path.indexOf("?")
                ).toLowerCase(Locale.ROOT))
            if (file.exists()) {
                if (mimeType != null)
                    UtilsClass.handleFileProvider(
                        field.context!!, file.absolutePath,
                        mimeType
                    )
                else
                    UtilsClass.handleFileProvider(
                        field.context!!, file.absolutePath,
                        "application/*"
                    )
            } else {
                // Clicks do nothing while isDownloadStarted is true. The callback opens the file
                // it receives.
                if (!field.isDownloadStarted!!) {
                    // The target path must match the one built above, so a later click finds the
                    // cached file.
                    field.downloadFile(
                        path,
                        index,
                        field.fileFolder!!.absolutePath + "/" + field.md5(path) + "." + path.slice(
                            path.lastIndexOf(".") + 1 until path.indexOf(
                                "?"
                            )
                        ).toLowerCase(Locale.ROOT)
                    ) {
                        // Runs when the download completes, with it as the saved file, which then
                        // opens the same way as a cached copy.
                        if (mimeType != null)
                            UtilsClass.handleFileProvider(
                                field.context!!, it.absolutePath,
                                mimeType
                            )
                        else
                            UtilsClass.handleFileProvider(
                                field.context!!, it.absolutePath,
                                "application/*"
                            )
                    }
                }
            }

        } else {
            // A local file needs no cache and opens from filePath directly.
            if (mimeType != null)
                UtilsClass.handleFileProvider(field.context!!, filePath, mimeType)
            else
                UtilsClass.handleFileProvider(field.context!!, filePath, "application/*")
        }
    }

}
