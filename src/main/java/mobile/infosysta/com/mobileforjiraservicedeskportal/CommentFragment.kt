/*
 * Shows a screen for adding a public comment to a service desk request, with optional attachments.
 * When the view is created it starts reading the stored user off the main thread, restores the
 * request and desk ids from the arguments, and wires up the header, attachment and submit
 * controls. Submitting sets disableComment and waits for the user read before running a licence
 * check. The comment is then either posted alone or sent after uploading attachments one position
 * at a time, with the temporary upload ids going out in the same request as the text. The index,
 * isError and attachmentDataTempIds fields carry this upload state between calls, and
 * onSuccessCallBack runs after a successful post.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.AttachmentsField
import Models.UserInfoModel
import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.room.Room
import com.balysv.materialripple.MaterialRippleLayout
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.json.responseJson
import com.wang.avi.AVLoadingIndicatorView
import java.io.File
import java.util.concurrent.Future
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONArray
import org.json.JSONObject

class CommentFragment : Fragment() {

    private lateinit var db: UserInfoInterface
    /**
     * Position in attachmentsField.images that uploadAttachments handles next; once it reaches the
     * list size and no error is flagged, the comment is posted.
     */
    var index = 0
    private var userInfoModel: UserInfoModel?=null
    private lateinit var userRead: Future<Unit>
    /**
     * A fragment created without newInstance keeps this empty lambda, so calling it after a post
     * does nothing.
     */
    private var onSuccessCallBack: () -> Unit = {}
    private var issueId: String? = ""
    private var serviceDeskID: Int? = 0
    var attachmentsField: AttachmentsField? = null
    /**
     * Sent as the "temporaryAttachmentIds" JSON array in the attachment post; it starts empty.
     */
    var attachmentDataTempIds: ArrayList<String>? = arrayListOf()
    /**
     * When true, uploadAttachments neither advances nor posts, and the attachment post's success
     * block skips onSuccessCallBack.
     */
    var isError: Boolean? = false
    /**
     * Guard against double submission: either submit control sets it before addComment, and each
     * post response resets it to false.
     */
    var disableComment: Boolean? = false

    override fun onDetach() {
        userInfoModel?.clearValues()
        userInfoModel = null
        issueId = null
        serviceDeskID = null
        attachmentsField = null
        attachmentDataTempIds?.clear()
        attachmentDataTempIds = null
        disableComment = null
        isError = null
        super.onDetach()
    }

    companion object {
        /**
         * The ids are set on the fields and also copied into the arguments Bundle under the keys
         * onViewCreated reads back; the callback is held only in the field.
         */
        fun newInstance(issueID: String, serviceDeskId: Int, onSuccess: () -> Unit): CommentFragment {
            val f = CommentFragment()
            f.onSuccessCallBack = onSuccess
            f.issueId = issueID
            f.serviceDeskID = serviceDeskId
            f.arguments = Bundle().apply { putString("issueId", issueID); putInt("serviceDeskId", serviceDeskId) }
            return f
        }
    }

    //Attachment ******************************************************************************************************************************
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        data?.let {
            if (requestCode == 2) {
                // Code 2 is handled whatever the result code and passes only the Intent's Uri.
                attachmentsField!!.addItem(data.data, "video", disableComment!!)
            } else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {

                // The chosen images come from the "ImagePickerImages" extra; the !! makes an
                // Intent without it throw.
                val image = it.getParcelableArrayListExtra<Parcelable>("ImagePickerImages")!!
                attachmentsField!!.addItem(image, "selectPhotos", disableComment!!)
            } else if (requestCode == 4) {

                attachmentsField!!.addItem(data, "selectVideos", disableComment!!)
            } else if (requestCode == 5) {

                attachmentsField!!.addItem(data, "selectFiles", disableComment!!)
            }
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            attachmentsField!!.addItem(null, "photo", disableComment!!)
        }
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            attachmentsField!!.addItem(null, "audio", disableComment!!)
        }

    }

    /**
     * Codes 1, 2 and 3 start photo, video and voice capture, matching the photo, video and audio
     * codes in onActivityResult; other codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            1 -> attachmentsField!!.takePhoto()

            2 -> attachmentsField!!.takeVideo()

            3 -> attachmentsField!!.recordVoice()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.comment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as AppCompatActivity
        // Each view creation builds a Room database named "user_info" and keeps only its DAO,
        // which is used for getUser and passed to the licence check.
        db = Room.databaseBuilder(
            activity,
            AppDatabase::class.java, "user_info"
        ).build().userDao()
        // The user loads off the main thread, so userInfoModel can still be null right after this.
        // addComment dereferences it with !!, so it waits for this read first.
        userRead = doAsync {
            userInfoModel = db.getUser()
        }
        // A screen rebuilt by the system has only its arguments.
        issueId = requireArguments().getString("issueId")
        serviceDeskID = requireArguments().getInt("serviceDeskId")
        initViews()
    }

    /**
     * Hides the header's action items and makes both the back arrow and the image ripple close the
     * keyboard and the fragment. It also shows the attachment icon and focuses the text area with
     * the keyboard up.
     */
    private fun initViews() {
        val title = view!!.findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title)
        title.text = getString(R.string.addComment)
        val actionBar = view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple)
        actionBar.visibility = View.GONE
        val button = view!!.findViewById<View>(R.id.header).findViewById<Button>(R.id.b_action)
        button.visibility = View.GONE
        val rightTxt = view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_rightText)
        rightTxt.visibility = View.GONE
        val ivAction = view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action)
        ivAction.visibility = View.GONE
        val back = view!!.findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back)
        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                UtilsClass.closeKeyBoard(requireActivity())
                UtilsClass.closeFragment(requireActivity())
            }
        })
        val imageActionRipple = view!!.findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple)
        imageActionRipple.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                UtilsClass.closeKeyBoard(requireActivity())
                UtilsClass.closeFragment(requireActivity())
            }
        })

        view!!.findViewById<ImageView>(R.id.iv_attachment).let {
            it.visibility = View.VISIBLE
            it.setOnClickListener(AttachmentClickListener(this))
        }

        view!!.findViewById<EditText>(R.id.et_textArea).requestFocus()
        UtilsClass.showKeyboards(activity!!, view!!.findViewById<EditText>(R.id.et_textArea))
        val comment = view!!.findViewById<Button>(R.id.b_submitComment)
        // The submit button and the approve card share this guarded path; the first tap sets
        // disableComment, so further taps on either do nothing until a post response resets it.
        comment.onClick {
            if (!disableComment!!) {
                disableComment = true
                addComment()
            }
        }
        view!!.findViewById<CardView>(R.id.cv_approve).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!disableComment!!) {
                    disableComment = true
                    addComment()
                }
            }
        })
    }

    /**
     * Shows the progress indicator before the blocking wait, which runs on the calling thread.
     * checkLicence gets the post path as its first lambda (attachment upload when any attachment
     * exists, otherwise a plain comment) and AddCommentCallback as its second.
     */
    private fun addComment() {
        view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.VISIBLE
        val uc = UtilsClass(activity)
        userRead.get()
        uc.checkLicence({
            UtilsClass.closeKeyBoard(activity!!)
            if (attachmentsField != null && attachmentsField!!.isAttachmentExist()) {
                uploadAttachments(issueId)
            } else {
                postCommentWithoutAttachment()
            }
        }, AddCommentCallback(this), userInfoModel!!, db)
    }

    /**
     * Handles one position per call. With two images and image 0 not yet attached, it starts
     * uploading image 0 and returns, and the next step depends on UploadSuccessCallback or
     * UploadFailureCallback. If image 0 were already attached, index becomes 1 and the method
     * calls itself. Once index reaches 2 with no error, it posts the comment.
     */
    fun uploadAttachments(issueId: String?) {
        attachmentsField?.let { attachmentsField ->
            if (attachmentsField.isAttachmentExist()) {

                // Checking index against the list size first keeps getAttachmentByPosition and
                // images[index] within range.
                if (index < attachmentsField.images.size && !attachmentsField.getAttachmentByPosition(index).attachedSuccessfully) {

                    val image = attachmentsField.images[index].filePath!!
                    uploadImagesPromise(image, index)
                            .success(UploadSuccessCallback(this, issueId))
                            .fail(UploadFailureCallback(this, issueId))
                } else if (index >= attachmentsField.images.size && !isError!!) {
                    postCommentWithAttachment()
                } else {

                    if (!isError!!) {
                        index++
                        uploadAttachments(issueId)
                    }
                }
            }
        }
    }

    /**
     * Posts the text as additionalComment to the request's attachment endpoint together with the
     * collected temporary ids, so the files and the comment go in one request.
     */
    private fun postCommentWithAttachment() {
        val uc = UtilsClass()
        // userInfoModel.authentication is a key-value Pair merged into the header map next to the
        // JSON content type and the experimental opt-in.
        val header = mapOf(userInfoModel!!.authentication, "Content-Type" to "application/json"
                , "X-ExperimentalApi" to "opt-in")

        val uri = "${userInfoModel?.url}/rest/servicedeskapi/request/$issueId/attachment"
        val parameter = JSONObject()
        val comment = JSONObject()
        parameter.put("public", true)
        parameter.put("additionalComment", comment.put("body", view!!.findViewById<EditText>(R.id.et_textArea).text))
        parameter.put("temporaryAttachmentIds", JSONArray(attachmentDataTempIds))
        val params = parameter.toString()
        uc.doPromise(requireActivity(), header, "CommentFragment", uri
                    , "POST", "none", dataBodyString = params).success {
            // Resets the guard on any successful response; if isError is set, the screen stays
            // open and onSuccessCallBack is not run.
            disableComment = false
            try {
                if (!isError!!) {
                    onSuccessCallBack()
                    // Failures while closing the keyboard or popping the back stack are logged
                    // here instead of reaching the outer handler.
                    try {
                        UtilsClass.closeKeyBoard(requireActivity())
                        requireActivity().supportFragmentManager.popBackStack()
                    } catch (e: Exception) {
                        disableComment = false
                        val log = LogFileClass(activity)
                        log.error("======> postCommentWithAttachment Exception")
                        log.exception(e)
                        log.error("======> postCommentWithAttachment Exception")
                    }
                }
            } catch (e: Exception) {
                disableComment = false
                UtilsClass.writeLogs(activity, "", "postCommentWithAttachment", null, false, null, e)
                val log = LogFileClass(requireActivity())
                log.error("======> postCommentWithAttachment Exception")
                log.exception(e)
                log.error("======> postCommentWithAttachment Exception")
            }
        }.fail(PostCommentWithAttachmentCallback(this))
    }


    /**
     * Wraps a Fuel multipart upload in a Kovenant deferred and sends the file as the "file" part
     * to the desk's attachTemporaryFile endpoint. UploadImagesPromiseHandler receives the deferred
     * and the url, so it decides how the returned promise settles. UploadProgressCallback receives
     * the image's index.
     */
    private fun uploadImagesPromise(fileUrl: String, index: Int): Promise<JSONObject, Response> {
        val deferred = deferred<JSONObject, Response>()
        val url = "${userInfoModel?.url}/rest/servicedeskapi/servicedesk/$serviceDeskID/attachTemporaryFile"
        Fuel.upload(url).add(FileDataPart(File(fileUrl), name = "file")).header(mapOf(userInfoModel!!.authentication,
                "X-Atlassian-Token" to "nocheck", "X-ExperimentalApi" to "opt-in")).requestProgress(UploadProgressCallback(this, index)).responseJson(UploadImagesPromiseHandler(this, deferred, url))
        return deferred.promise
    }

    /**
     * Posts only the text to the request's comment endpoint. Unlike the attachment path, it pops
     * the back stack before running onSuccessCallBack and does not consult isError.
     */
    private fun postCommentWithoutAttachment() {
        val uc = UtilsClass()
        val header = mapOf(userInfoModel!!.authentication, "Content-Type" to "application/json")

        val uri = "${userInfoModel?.url}/rest/servicedeskapi/request/$issueId/comment"
        val parameter = JSONObject()
        parameter.put("public", true)
        parameter.put("body", view!!.findViewById<EditText>(R.id.et_textArea).text)
        val params = parameter.toString()
        uc.doPromise(requireActivity(), header, "CommentFragment", uri
                , "POST", "none", dataBodyString = params).success {
            disableComment = false
            try {
                UtilsClass.closeKeyBoard(requireActivity())
                requireActivity().supportFragmentManager.popBackStack()
                onSuccessCallBack()
            } catch (e: Exception) {
                // If logging the first failure throws as well, it is logged a second time through
                // writeLogs and a LogFileClass built from requireActivity.
                try {
                    disableComment = false
                    val log = LogFileClass(activity)
                    log.error("======> postCommentWithoutAttachment Exception")
                    log.exception(e)
                    log.error("======> postCommentWithoutAttachment Exception")
                } catch (e: Exception) {
                    disableComment = false
                    UtilsClass.writeLogs(activity, "", "postCommentWithoutAttachment", null, false, null, e)
                    val log = LogFileClass(requireActivity())
                    log.error("======> postCommentWithoutAttachment Exception")
                    log.exception(e)
                    log.error("======> postCommentWithoutAttachment Exception")
                }
            }
        }.fail(PostCommentWithoutAttachmentCallback(this))
    }
}
