/*
 * Robolectric tests of the attachment flows. Each test signs in through TestSite and builds a
 * dashboard, then opens a comment screen, a create form or a media screen. It drives the
 * attachment dialog and checks the files written to the app's media folder and the screens or
 * intents they lead to. Helpers find views by text or type inside dialogs, write small JPEG
 * pictures, register an app that views any content and read back the started view intents. The
 * photo-editor tests open the editor on a bare row and pick tools from its strip by label.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import LanteRia.ImageCropFragment
import Models.AttachmentsModel
import Utils.UtilsClass
import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.app
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.dialog
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.next
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.texts
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Attachments of a comment (the sheet, files, camera, voice) and the screens that open them: photo editor, image viewer, video player. */
@RunWith(RobolectricTestRunner::class)
class AttachmentsMediaTest {
    /**
     * JUnit runs this after every test, even a failing one.
     */
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    /**
     * External storage root, then the app name, then Media. A getter, so it is worked out again on
     * each use after the test's storage roots are set.
     */
    private val folder get() = File(Environment.getExternalStorageDirectory(), string(R.string.app_name) + "/Media")

    /**
     * Signs in and resets the file roots. Grants storage access plus any extra permissions, then
     * takes a dashboard through setup (create, start, resume, visible).
     */
    private fun dashboard(vararg granted: String): DashboardActivity {
        TestSite.signIn()
        TestSite.freshFileRoots()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, *granted)
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    /** A comment screen with its attachment sheet open, as the paper-clip opens it. */
    private fun commentSheet(act: DashboardActivity): CommentFragment {
        // Issue key "IT-1" and id 1; the trailing lambda is an empty callback.
        val comment = CommentFragment.newInstance("IT-1", 1) {}
        UtilsClass.fragmentTransactions(act, comment)
        waitFor("the comment screen") { comment.view != null }
        comment.requireView().findViewById<View>(R.id.iv_attachment).performClick()
        // The sheet counts as open once a dialog showing the voice-record entry appears.
        TestSite.waitForDialog(string(R.string.voiceRecord))
        return comment
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly; null when
     * none matches.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /**
     * The first EditText found depth-first, or null.
     */
    private fun View.editText(): EditText? = this as? EditText ?: (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    /**
     * The !! make the test fail if the dialog shows no view with that label.
     */
    private fun tapInDialog(label: Int) = TestSite.waitForDialog(string(label)).window!!.decorView.withText(string(label))!!.performClick()

    /**
     * Makes the parent folders, then writes a blank ARGB picture as JPEG at quality 90 and returns
     * the file; 40 by 30 by default.
     */
    private fun picture(file: File, width: Int = 40, height: Int = 30) = file.apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Another app that views any content, so the app's "open with" intents resolve. */
    private fun viewerApp() {
        val viewer = android.content.ComponentName("viewer.app", "viewer.app.View")
        // Registers the activity, then a VIEW filter for any MIME type. The filter carries the
        // default category, which implicit startActivity intents need in order to resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("*/*") })
    }

    private fun opened(type: String): Intent {
        // Skips queued GET_CONTENT picker starts and returns the first other one. first throws if
        // the queue runs out.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action != Intent.ACTION_GET_CONTENT }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Files are shared through the app's content authority, the application id plus
        // ".provider".
        assertEquals(BuildConfig.APPLICATION_ID + ".provider", intent.data!!.authority)
        assertEquals(type, intent.type)
        return intent
    }

    @Test
    fun pickedFilesAreCopiedIntoTheMediaFolderAndOpenWhereTheirTypeBelongs() {
        val act = dashboard()
        val comment = commentSheet(act)
        tapInDialog(R.string.attachFile)
        // The picker was started for a result, so its answer can be fed back with receiveResult.
        val picker = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // A text file with a PDF header, a 40 by 30 picture and 64 zero bytes named as video, all
        // in the cache folder.
        val picked = listOf(File(app.cacheDir, "report.pdf").apply { writeText("%PDF-1.4") }, picture(File(app.cacheDir, "shot.jpg")), File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) })
        // One ClipData holding all three file URIs, the shape a multi-select pick returns.
        val clip = ClipData.newRawUri("", Uri.fromFile(picked[0])).apply { picked.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })

        val field = comment.attachmentsField!!
        waitFor("the three files") { field.attachments!!.size == 3 }
        // The list is in reverse pick order: clip.mp4 comes first and report.pdf last, and each
        // file is typed as video, image or file.
        assertEquals(listOf("video", "image", "file"), field.attachments!!.map { it.type })
        // The PDF was copied, since its text is readable from the media folder.
        assertEquals("%PDF-1.4", File(folder, "report.pdf").readText())
        assertTrue(texts(field.field).containsAll(listOf("report.pdf", "shot.jpg", "clip.mp4")))

        viewerApp()
        // Index 2 is the PDF, which goes to the outside viewer as application/pdf.
        field.attachments!![2].view.performClick()
        assertTrue(opened("application/pdf").data.toString().endsWith("/report.pdf"))
        field.attachments!![1].view.performClick()
        val image = next(ImageViewFullScreenActivity::class.java)
        assertEquals(string(R.string.imagePreview), image.findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text)
        // The viewer shows the picture at its own width of 40 pixels.
        assertEquals(40, (image.findViewById<ImageView>(R.id.snappy_image_viewer).drawable as BitmapDrawable).bitmap.width)
        field.attachments!![0].view.performClick()
        val player = next(VideoPlayer::class.java)
        // The player plays the media-folder copy, not the cache original.
        assertEquals(File(folder, "clip.mp4").path, shadowOf(player.findViewById<VideoView>(R.id.vv_videoView)).videoPath)
    }

    @Test
    fun aCommentsPictureThatFailsToUploadShowsTheErrorOnItsRowAndARetryAnsweredOddlyEnds() {
        val act = dashboard()
        TestSite.licencePassed()
        val comment = commentSheet(act)
        tapInDialog(R.string.attachFile)
        val picker = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture(File(app.cacheDir, "jammed.jpg")))))
        // Both conditions must hold before the comment is sent.
        waitFor("the picture attached and the stored user read") { comment.attachmentsField!!.attachments!!.size == 1 && TestSite.userRead(comment) }
        comment.requireView().findViewById<EditText>(R.id.et_textArea).setText("Any news?")
        // From now on every matching upload answers 500 with an errorMessage, and the row should
        // show that message.
        TestSite.server.breakCalls("POST .*/attachTemporaryFile", 500, "application/json", """{"errorMessage":"Upload refused"}""")
        comment.requireView().findViewById<View>(R.id.b_submitComment).performClick()
        // The row's error label is found by its "error" tag; tapping it starts the retry.
        val error = comment.attachmentsField!!.attachments!![0].view.findViewWithTag<TextView>("error")
        waitFor("the error on the picture's row") { error.visibility == View.VISIBLE && error.text == "Upload refused" }
        // After the failed send, commenting is enabled again.
        assertEquals(false, comment.disableComment)
        // The retry's upload is answered with a body that is not an object: it fails too, and commenting is free again.
        TestSite.server.mendCalls()
        TestSite.server.breakCalls("POST .*/attachTemporaryFile", 200, "application/json", "[]")
        error.performClick()
        // The tap blocks commenting at once, before the retry's answer arrives.
        assertEquals(true, comment.disableComment)
        waitFor("the retry to end") { comment.disableComment == false }
    }

    @Test
    fun aVideoThatCannotPlayOpensInAnotherAppAndAPictureCanBeOpenedWithOne() {
        dashboard()
        viewerApp()
        // 64 zero bytes with an mp4 name, placed in the media folder.
        val video = File(folder, "clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        val player = Robolectric.buildActivity(VideoPlayer::class.java, Intent().putExtra("videoPath", video.path)).setup().get()
        assertEquals(string(R.string.videoPlayer), player.findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text)
        // Fires the player's error listener directly, which hands the file to another app.
        shadowOf(player.findViewById<VideoView>(R.id.vv_videoView)).onErrorListener.onError(null, 1, 0)
        assertTrue(opened("video/*").data.toString().endsWith("/clip.mp4"))

        val photo = picture(File(folder, "shot.jpg"))
        val viewer = Robolectric.buildActivity(ImageViewFullScreenActivity::class.java, Intent().putExtra("imagePath", photo.path)).setup().get()
        // iv_action2 in the viewer's header opens the picture in another app.
        viewer.findViewById<View>(R.id.header).findViewById<View>(R.id.iv_action2).performClick()
        assertTrue(opened("image/*").data.toString().endsWith("/shot.jpg"))
    }

    @Test
    fun aCameraPhotoIsWrittenToTheMediaFolderAndOpensInTheEditor() {
        val act = dashboard(Manifest.permission.CAMERA)
        val comment = commentSheet(act)
        tapInDialog(R.string.takePhoto)
        val camera = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera writes the picture where the app's shared link points (the media folder of external storage).
        val out = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals(BuildConfig.APPLICATION_ID + ".provider", out.authority)
        // Strips that prefix to write the picture where the camera was told to.
        picture(File(Environment.getExternalStorageDirectory(), out.path!!.removePrefix("/external/")))
        // No result data, as with cameras that write straight to EXTRA_OUTPUT.
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitFor("the photo") { comment.attachmentsField!!.attachments!!.size == 1 }

        val photo = comment.attachmentsField!!.attachments!!.single()
        assertEquals("photo", photo.type)
        // Photos are kept directly in the media folder.
        assertEquals(folder.path, File(photo.filePath!!).parent)
        photo.view.performClick()
        waitFor("the editor") { act.supportFragmentManager.fragments.any { it is PhotoEditorFragment } }
    }

    @Test
    fun aVoiceRecordingAsksForTheMicrophoneThenIsKeptAsAWavFileUnderItsSuggestedName() {
        val act = dashboard()
        val comment = commentSheet(act)
        tapInDialog(R.string.voiceRecord)
        // RECORD_AUDIO is requested only when the voice entry is tapped.
        val asked = shadowOf(act).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        (TestSite.waitForDialog("00:01") as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        val naming = dialog<MaterialDialog>()
        // The naming dialog's EditText holds the suggested name, which is accepted unchanged.
        val suggested = naming.window!!.decorView.editText()!!.text.toString()
        naming.getActionButton(WhichButton.POSITIVE).performClick()

        val audio = comment.attachmentsField!!.attachments!!.single()
        assertEquals(File(folder, "$suggested.wav").path, audio.filePath)
        assertTrue(texts(comment.attachmentsField!!.field).contains("$suggested.wav"))
        val wav = File(audio.filePath!!).readBytes()
        // A 44-byte WAV header: the RIFF size at 4 is the file size minus 8, the sample rate at 24
        // is 44100 and the data size at 40 is the file size minus 44. For example, a file of 88244
        // bytes gives 88236 and 88200.
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(wav.size - 8, header.getInt(4))
        assertEquals("WAVEfmt ", String(wav, 8, 8))
        assertEquals(44100, header.getInt(24))
        assertEquals("data", String(wav, 36, 4))
        assertEquals(wav.size - 44, header.getInt(40))
    }

    @Test
    fun attachPhotosOnAFormOpensThePickerAtTheFirstAllowAndADenialSaysSo() {
        val form = TestSite.openCreateForm(1, 1)
        val act = form.requireActivity()
        // Each call taps the form's first attachment child and picks attach photos. It returns the
        // storage permission request that follows.
        val attach = {
            ((form.attachmentsField!!.field as android.view.ViewGroup).getChildAt(0)).performClick()
            tapInDialog(R.string.attachPhotos)
            shadowOf(act).lastRequestedPermission.also { assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), it.requestedPermissions) }
        }
        val denied = attach()
        // A denial shows the select-file error toast and starts no picker.
        act.onRequestPermissionsResult(denied.requestCode, denied.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(string(R.string.selectFileError), ShadowToast.getTextOfLatestToast())
        // The permission is asked again after the denial.
        val allowed = attach()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        act.onRequestPermissionsResult(allowed.requestCode, allowed.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // With access granted, the picker opens for images only.
        assertEquals("image/*", shadowOf(act).nextStartedActivityForResult.intent.type)
    }

    /**
     * Builds a bare row with an image view, wraps it and the picture in a photo model and opens
     * the editor on it. Returns once the picture and the tool strip both show.
     */
    private fun editor(act: DashboardActivity, photo: File): Pair<PhotoEditorFragment, AttachmentsModel> {
        val row = FrameLayout(act).apply { addView(ImageView(act).apply { id = R.id.image }) }
        val model = AttachmentsModel("photo", row, photo.path)
        UtilsClass.fragmentTransactions(act, PhotoEditorFragment.newInstance(folder, model))
        val editor = TestSite.shown<PhotoEditorFragment>(act)
        waitFor("the picture and the tools") {
            editor.requireView().findViewById<ja.burhanrashid52.photoeditor.PhotoEditorView>(R.id.pev_photoEditor).source.drawable != null &&
                editor.requireView().findViewById<RecyclerView>(R.id.rvConstraintTools).childCount > 0
        }
        return editor to model
    }

    private fun PhotoEditorFragment.tool(label: String) {
        val tools = requireView().findViewById<RecyclerView>(R.id.rvConstraintTools)
        // Scrolls through the first eight tool positions until one shows the label; first throws
        // if none does.
        val position = (0 until 8).first { p ->
            tools.scrollToPosition(p)
            waitFor("tool $p") { tools.findViewHolderForAdapterPosition(p) != null }
            tools.findViewHolderForAdapterPosition(p)!!.itemView.withText(label) != null
        }
        tools.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun theEditorAddsTextAndSavesTheEditedPictureAsTheAttachmentsFile() {
        val act = dashboard()
        val (editor, model) = editor(act, picture(File(folder, "IMG_1.jpg")))
        assertEquals(string(R.string.imageEditor), editor.requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text)
        editor.tool(string(R.string.label_text))
        val textDialog = TestSite.shown<DialogFragment>(act)
        textDialog.requireView().editText()!!.setText("Hello")
        textDialog.requireView().withText(string(R.string.done))!!.performClick()
        waitFor("the text on the picture") { texts(editor.requireView().findViewById(R.id.pev_photoEditor)).contains("Hello") }

        editor.requireView().findViewById<View>(R.id.imgSave).performClick()
        waitFor("the editor to close") { act.supportFragmentManager.fragments.none { it is PhotoEditorFragment } }
        // Saving writes a new file, so the model's path changes.
        assertNotEquals(File(folder, "IMG_1.jpg").path, model.filePath)
        // The new file sits in the media folder and its name ends in "].png".
        assertTrue(model.filePath!!.startsWith(folder.path) && model.filePath!!.endsWith("].png"))
        assertTrue(BitmapFactory.decodeFile(model.filePath).width > 0)
        // The row's image view shows the saved picture.
        assertTrue(model.view.findViewById<ImageView>(R.id.image).drawable != null)
    }

    @Test
    fun cropDoneReturnsTheCroppedPictureToTheAttachment() {
        val act = dashboard()
        val (editor, model) = editor(act, picture(File(folder, "IMG_3.jpg"), 40, 30))
        editor.tool(string(R.string.cropImage))
        val crop = TestSite.shown<ImageCropFragment>(act)
        assertEquals(string(R.string.cropImage), crop.requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text)
        // b_action in the crop header confirms the crop.
        crop.requireView().findViewById<View>(R.id.header).findViewById<View>(R.id.b_action).performClick()
        waitFor("the crop screen to close") { act.supportFragmentManager.fragments.none { it is ImageCropFragment } }
        val cropped = BitmapFactory.decodeFile(model.filePath)
        // The default crop area is smaller than the 40 by 30 picture in both directions.
        assertTrue(cropped.width < 40 && cropped.height < 30)
    }

    @Test
    fun theEditorAndItsCropRebuiltByTheSystemCloseWithoutTheirAttachment() {
        dashboard()
        // A separate dashboard controller is built, so the test can recreate it.
        val screen = Robolectric.buildActivity(DashboardActivity::class.java).setup()
        val (editor, _) = editor(screen.get(), picture(File(folder, "IMG_4.jpg")))
        editor.tool(string(R.string.cropImage))
        TestSite.shown<ImageCropFragment>(screen.get())
        TestSite.quiet()
        screen.recreate()
        // The rebuilt editor and crop screen have no attachment to work on and close.
        waitFor("the rebuilt editor and crop screen to close") { screen.get().supportFragmentManager.fragments.none { it is PhotoEditorFragment || it is ImageCropFragment } }
    }

    @Test
    fun theEditorRotatesAndOnBackClosesTheFilterStripThenAsksBeforeDroppingEdits() {
        val act = dashboard()
        val (editor, model) = editor(act, picture(File(folder, "IMG_2.jpg"), 40, 30))
        val source = { (editor.requireView().findViewById<ja.burhanrashid52.photoeditor.PhotoEditorView>(R.id.pev_photoEditor).source.drawable as BitmapDrawable).bitmap }
        editor.tool("\u21BB")
        // A 40 by 30 picture turned a quarter becomes 30 by 40.
        waitFor("the turned picture") { source().width to source().height == 30 to 40 }

        editor.tool(string(R.string.label_filter))
        val current = editor.requireView().findViewById<TextView>(R.id.txtCurrentTool)
        assertEquals(string(R.string.label_filter), current.text)
        // The first close only folds the filter strip: the tool label goes back to the app name
        // and the editor stays open.
        editor.requireView().findViewById<View>(R.id.imgClose).performClick()
        assertEquals(string(R.string.app_name), current.text)
        assertTrue(editor.isAdded)

        editor.tool(string(R.string.label_emoji))
        val emojis = TestSite.shown<DialogFragment>(act).requireView() as RecyclerView
        waitFor("the emojis") { emojis.findViewHolderForAdapterPosition(0) != null }
        val emoji = texts(emojis.findViewHolderForAdapterPosition(0)!!.itemView).single()
        emojis.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the emoji on the picture") { texts(editor.requireView().findViewById(R.id.pev_photoEditor)).contains(emoji) }
        editor.requireView().findViewById<View>(R.id.imgClose).performClick()
        // With an emoji added, close asks before dropping the edits.
        val ask = dialog<AlertDialog>()
        assertTrue(texts(ask.window!!.decorView).contains(string(R.string.imageEditorExitConfirmationMessage)))
        // The neutral button discards: the editor closes and the model keeps the original path.
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("the editor to close") { act.supportFragmentManager.fragments.none { it is PhotoEditorFragment } }
        assertEquals(File(folder, "IMG_2.jpg").path, model.filePath)
    }
}
