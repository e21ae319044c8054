/*
 * Runs after the user names a recorded audio clip. It renames field.audioPath, copies the
 * recording there and fills in the audio row with size, name, open and delete handlers. It then
 * adds both an AttachmentsModel and the row view to the field, at the end when uploading or at the
 * front otherwise. Doing both the same way keeps the attachments list indexes aligned with the
 * ll_imageContainer child indexes, which the delete handler depends on.
 */
package Fields

import Models.AttachmentsModel
import Utils.UtilsClass
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.afollestad.materialdialogs.MaterialDialog
import mobile.infosysta.com.mobileforjiraservicedeskportal.R
import java.io.File
import java.text.DecimalFormat

class AudioNameInputCallback(
    private val dialog: MaterialDialog,
    private val field: AttachmentsField,
    private val audioFile: File,
    private val audioFieldView: View,
    private val isUploading: Boolean
) : (MaterialDialog, CharSequence) -> Unit {
    /**
     * For example, audioPath /x/rec.wav and input memo give /x/memo.wav. Only the input text p2 is
     * read; p1 is ignored.
     */
    override fun invoke(p1: MaterialDialog, p2: CharSequence) {
        // Replace the file name part of the path with the entered name
        field.audioPath = field.audioPath!!.replace(
            field.audioPath!!.substring(
                field.audioPath!!.lastIndexOf("/") + 1,
                field.audioPath!!.length
            ), p2.toString() + ".wav",
            false
        )
        // Overwrites any existing file at the new path. This local audioFile shadows the
        // parameter, so all code below uses the copy.
        val audioFile = audioFile.copyTo(File(field.audioPath!!), true)
        audioFieldView.findViewById<ImageView>(R.id.iv_audioDeleteImage)
            .setOnClickListener {
                // Does nothing while disableActions is true. The list index comes from the row's
                // position in the container, so both must stay in the same order.
                if (!field.disableActions!!) {
                    field.attachments!!.removeAt(
                        field.attachmentFieldView!!.findViewById<LinearLayout>(R.id.ll_imageContainer).indexOfChild(
                            audioFieldView
                        )
                    )
                    field.attachmentFieldView!!.findViewById<LinearLayout>(
                        R.id.ll_imageContainer
                    ).removeView(audioFieldView)
                }
            }
        val size = audioFile.length().toInt()
        val kb = size / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        val tb = gb / 1024.0
        val format = DecimalFormat("0.00")
        audioFieldView.findViewById<TextView>(R.id.tv_audioSize).text =
            when {
                tb > 1 -> format.format(tb) + " TB"
                gb > 1 -> format.format(gb) + " GB"
                mb > 1 -> format.format(mb) + " MB"
                kb > 1 -> format.format(kb) + " KB"
                else -> "$size Byte"
            }
        audioFieldView.findViewById<TextView>(R.id.tv_audioName).text =
            audioFile.name


        audioFieldView.findViewById<ConstraintLayout>(R.id.cl_audioMainView)
            .setOnClickListener {
                // Opens the copied file, not the original, through the helper with an audio MIME
                // type.
                UtilsClass.handleFileProvider(dialog.context, audioFile.absolutePath, "audio/*")
            }

        // The list and view insertions below must use matching positions, or deletes remove the
        // wrong attachment.
        if (isUploading)
            field.attachments!!.add(
                AttachmentsModel(
                    type = "audio",
                    view = audioFieldView,
                    filePath = audioFile.absolutePath
                )
            )
        else
            field.attachments!!.add(
                0,
                AttachmentsModel(
                    type = "audio",
                    view = audioFieldView,
                    filePath = audioFile.absolutePath
                )
            )
        if (isUploading)
            field.attachmentFieldView!!.findViewById<LinearLayout>(
                R.id.ll_imageContainer
            ).addView(
                audioFieldView
            )
        else
            field.attachmentFieldView!!.findViewById<LinearLayout>(
                R.id.ll_imageContainer
            ).addView(audioFieldView, 0)
    }

}
