/*
 * Shows an attachment's image in a crop view. When the header's done button is pressed, it stores
 * the cropped bitmap in the device image store, points the attachment and the photo editor's
 * source view at the stored file, and pops itself off the back stack. newInstance fills the two
 * lateinit fields that onViewCreated and the done handler both read. onCreateView inflates the
 * layout, and onViewCreated then fills the crop view and wires the shared header.
 */
package LanteRia

import Models.AttachmentsModel

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.balysv.materialripple.MaterialRippleLayout
import com.edmodo.cropper.CropImageView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

import ja.burhanrashid52.photoeditor.PhotoEditorView

import java.io.ByteArrayOutputStream

class ImageCropFragment : Fragment() {
    /**
     * Attachment being cropped: its filePath supplies the image shown and, after done, is replaced
     * with the stored crop's path.
     */
    private lateinit var attachments: AttachmentsModel
    /**
     * Editor view whose source image is swapped for the cropped file on done; this fragment only
     * writes to it.
     */
    private lateinit var photoEditorView: PhotoEditorView
    /**
     * Creates the fragment for the given attachment and editor view.
     */
    companion object {
        fun newInstance(attachments: AttachmentsModel, photoEditorView: PhotoEditorView): ImageCropFragment {
            val frag = ImageCropFragment()
            // onViewCreated reads both lateinit fields, so the fragment must be built through this
            // method; one rebuilt by the system through the plain constructor has them unset and closes.
            frag.attachments=attachments
            frag.photoEditorView=photoEditorView
            return frag
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.image_crop_fragment, container,false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rebuilt by the system (rotation, process restore), the crop has neither its attachment
        // nor the editor's view, which can't be kept in a Bundle, so it closes.
        if (!::attachments.isInitialized) {
            activity!!.supportFragmentManager.beginTransaction().remove(this).commit()
            return
        }
        val cropImageView = getView()!!.findViewById<CropImageView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.civ_cropView)
        // The bitmap shown comes from Common.rotatedImages on the attachment's path; a null
        // filePath throws here.
        cropImageView.setImageBitmap( Common.rotatedImages(attachments.filePath!!))
        val header =getView()!!.findViewById<View>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.header)

        val imageBack = header.findViewById<ImageView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.iv_back)
        // The back icon and its ripple wrapper both pop the stack, so a tap on either leaves
        // without changing the attachment.
        imageBack.setOnClickListener { activity!!.supportFragmentManager.popBackStack() }

        val imageRipple = header.findViewById<MaterialRippleLayout>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.mp_imageRipple)
        imageRipple.setOnClickListener { activity!!.supportFragmentManager.popBackStack() }

        val tvTitle = header.findViewById<TextView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_title)
        tvTitle.text=getString(R.string.cropImage)


        val actionButton = header.findViewById<Button>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.b_action)
        actionButton.text=getString(R.string.done)

        val actionButtonImage = header.findViewById<ImageView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.iv_action)
        // On the right, only the text button b_action stays visible; the icon action and its
        // ripple are hidden.
        actionButtonImage.visibility= View.GONE

        val imageActionRipple = header.findViewById<MaterialRippleLayout>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.mp_imageActionRipple)
        imageActionRipple.visibility=View.GONE

        val rightTextRipple = header.findViewById<MaterialRippleLayout>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.mp_rightText)
        rightTextRipple.visibility=View.VISIBLE

        // The same b_action view that was found as actionButton above.
        val doneButton=header.findViewById<Button>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.b_action)
        doneButton.setOnClickListener {
            val bundle = Bundle()
            val croppedImage = getView()!!.findViewById<CropImageView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.civ_cropView).croppedImage
            croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, ByteArrayOutputStream())
            // Store the cropped image in the media store and read back its file path
            val cursor = context!!.contentResolver.query(Uri.parse(MediaStore.Images.Media.insertImage(context!!.contentResolver, croppedImage, "Title", null)), null, null, null, null)
            cursor!!.moveToFirst()
            // The path is read from the DATA column of the inserted image's row.
            val columnIndex =cursor!!.getColumnIndex(MediaStore.Images.Media.DATA)
             val picturePath = cursor!!.getString(columnIndex)
            cursor.close()
            bundle.putString("cropPath",picturePath)
            // Writing filePath on the shared attachment model means later readers of it get the
            // cropped file instead of the original.
            attachments.filePath=picturePath
            photoEditorView.source.setImageURI(Uri.parse(picturePath))
            // The stack is popped only after the attachment and editor view are updated.
            activity!!.supportFragmentManager.popBackStack()
        }
    }
}
