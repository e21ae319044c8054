/*
 * Runs an image editor over one attachment's file, inside the form that lists the attachments.
 * onViewCreated loads the file's bitmap into the PhotoEditorView, wires the tool and filter lists,
 * and builds the PhotoEditor that every later edit goes through. Tool picks, bottom-sheet changes
 * and text-dialog results come back through the listener interfaces this class implements; each is
 * passed to that editor and updates the current-tool label. Saving writes a PNG into the folder
 * given to newInstance, then updates the attachment's row image and filePath and pops the back
 * stack. Back and close share one path: hide the filter strip, else offer to save, else leave.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.AttachmentsModel

import LanteRia.Common
import LanteRia.EditingToolsAdapter
import LanteRia.EmojiBSFragment
import LanteRia.FilterListener
import LanteRia.FilterViewAdapter
import LanteRia.ImageCropFragment
import LanteRia.PropertiesBSFragment
import LanteRia.TextEditorDialogFragment
import LanteRia.ToolType

import Utils.UtilsClass

import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateOvershootInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import com.balysv.materialripple.MaterialRippleLayout

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.PhotoFilter
import ja.burhanrashid52.photoeditor.ViewType

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * The tool adapter, filter adapter, properties sheet, emoji sheet and PhotoEditor all report to
 * this one instance through the interfaces listed here.
 */
class PhotoEditorFragment() : Fragment(),
    OnPhotoEditorListener,
    View.OnClickListener,
    PropertiesBSFragment.Properties,
    EmojiBSFragment.EmojiListener,
    EditingToolsAdapter.OnItemSelected,
    FilterListener {

    /**
     * This is the folder for saved PNGs. Only saveImage reads it, and it must be non-null there.
     */
    private var imageFolderFile : File? = null
    private var mPhotoEditor: PhotoEditor? = null
    private var mPropertiesBSFragment: PropertiesBSFragment? = null
    private var mEmojiBSFragment: EmojiBSFragment? = null
    private var mWonderFont: Typeface? = null
    /**
     * Both adapters are built at construction with this fragment as their listener, and initViews
     * attaches them to the two RecyclerViews. Field initializers run only once, so after onDetach
     * nulls these fields they stay null if the instance is attached again.
     */
    private var mEditingToolsAdapter: EditingToolsAdapter? = EditingToolsAdapter(this)
    private var mFilterViewAdapter: FilterViewAdapter? = FilterViewAdapter(this)
    /**
     * showFilter reuses this set, cloning it from the live layout on each call.
     */
    private var mConstraintSet: ConstraintSet? = ConstraintSet()
    private var attachment: AttachmentsModel? = null

    /**
     * This is true while the filter strip is on screen. onBackPressed checks it before anything
     * else. It becomes null only in onDetach.
     */
    private var mIsFilterVisible: Boolean? = false
    /**
     * This is the total rotation in degrees and has no bound. It goes down 90 per left turn and up
     * 90 per right turn, so right, right, left leaves 90. The total, not one step, is passed with
     * the file path to Common.rotateImage.
     */
    private var rotationConstant: Float? = 0f


    companion object {
        /**
         * Both values are set on the new instance before it is shown. onViewCreated, saving and
         * rotation all depend on them; an instance rebuilt by the system without them closes.
         */
        fun newInstance(imageFolder: File, attachmentObject: AttachmentsModel) = PhotoEditorFragment().apply {
            imageFolderFile = imageFolder
            attachment = attachmentObject
        }
    }

    /**
     * Every field is cleared here, including the attachment. If the instance comes back, the
     * attachment check in onViewCreated removes it before initViews or any !! use of these fields
     * runs.
     */
    override fun onDetach() {
        imageFolderFile = null
        attachment = null
        mPhotoEditor = null
        mPropertiesBSFragment = null
        mEmojiBSFragment = null
        mWonderFont = null
        mEditingToolsAdapter = null
        mFilterViewAdapter = null
        mConstraintSet = null
        mIsFilterVisible = null
        rotationConstant = null
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.photo_editor_fragment_layout, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Rebuilt by the system (rotation, process restore), the editor has no attachment: its row
        // can't be kept in a Bundle and the form is rebuilt without it, so the editor closes.
        if (attachment == null) {
            requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
            return
        }
        // The bitmap goes into the editor view's inner source ImageView before the PhotoEditor is
        // built on the same view.
        val imgSrc = requireView().findViewById<PhotoEditorView>(R.id.pev_photoEditor).source
        // Both !! operators throw if the attachment has no filePath.
        imgSrc.setImageBitmap(Common.rotatedImages(attachment!!.filePath!!))
        initViews()
        // mPhotoEditor is assigned only here, so every later mPhotoEditor!! depends on this
        // fragment having passed the attachment check. setPinchTextScalable lets the user
        // pinch-scale added text.
        mPhotoEditor = PhotoEditor.Builder(requireActivity(), requireView().findViewById(R.id.pev_photoEditor))
            .setPinchTextScalable(true)
            .build()
        // With this fragment registered, taps on existing text reach onEditTextChangeListener.
        mPhotoEditor!!.setOnPhotoEditorListener(this)
    }
    private fun initViews() {
        // The font must be present in the app's assets, or createFromAsset fails here.
        val emojiFont: String = "beyond_wonderland.ttf"
        mWonderFont = Typeface.createFromAsset(requireActivity().assets, emojiFont)
        // Each sheet is created once per view and shown again on each tool pick. Their listeners
        // route colour, opacity, size and emoji choices back to the callbacks below.
        mPropertiesBSFragment = PropertiesBSFragment()
        mEmojiBSFragment = EmojiBSFragment()
        mEmojiBSFragment!!.setEmojiListener(this)
        mPropertiesBSFragment!!.setPropertiesChangeListener(this)
        val llmTools = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvConstraintTools).apply {
            layoutManager = llmTools
            adapter = mEditingToolsAdapter
        }
        val llmFilters = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvFilterView).apply {
            layoutManager = llmFilters
            adapter = mFilterViewAdapter
        }
        requireView().findViewById<ImageView>(R.id.imgUndo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgRedo).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgSave).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.imgClose).setOnClickListener(this)
        // The header back arrow and its ripple both lead to onBackPressed, as imgClose does, so
        // all three exits share the filter, save and leave checks.
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back).setOnClickListener{ onBackPressed() }
        requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener{ onBackPressed() }
        requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).apply {
            text = getString(R.string.imageEditor)
        }
        // The header's action icon and its ripple are hidden because the editor has no header
        // action.
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).apply {
            visibility = View.GONE
        }
        requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).apply {
            visibility = View.GONE
        }
    }
    /**
     * Slides the filter list in or out by re-anchoring its horizontal constraints. When visible,
     * its start and end are pinned to the parent's start and end, so it spans the width. When
     * hidden, its start is pinned to the parent's end and its end is cleared, which places it just
     * past the right edge.
     */
    private fun showFilter(isVisible: Boolean) {
        mIsFilterVisible = isVisible
        mConstraintSet!!.clone(requireView().findViewById<ConstraintLayout>(R.id.rootView))
        if (isVisible) {
            mConstraintSet!!.clear(requireView().findViewById<RecyclerView>(R.id.rvFilterView).id, ConstraintSet.START)
            mConstraintSet!!.connect(requireView().findViewById<RecyclerView>(R.id.rvFilterView).id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            mConstraintSet!!.connect(requireView().findViewById<RecyclerView>(R.id.rvFilterView).id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        } else {
            // Connecting START to the parent's END pushes the list off screen, and clearing END
            // stops it being stretched back.
            mConstraintSet!!.connect(requireView().findViewById<RecyclerView>(R.id.rvFilterView).id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.END)
            mConstraintSet!!.clear(requireView().findViewById<RecyclerView>(R.id.rvFilterView).id, ConstraintSet.END)
        }
        val changeBounds = ChangeBounds()
        changeBounds.duration = 350
        changeBounds.interpolator = AnticipateOvershootInterpolator(1.0f)
        // beginDelayedTransition has to come before applyTo. The 350 ms ChangeBounds then animates
        // the constraint change instead of jumping to it.
        TransitionManager.beginDelayedTransition(requireView().findViewById<ConstraintLayout>(R.id.rootView), changeBounds)
        mConstraintSet!!.applyTo(requireView().findViewById<ConstraintLayout>(R.id.rootView))
    }

    /**
     * PhotoEditor calls this when existing text is tapped. The dialog opens with that text and
     * colour, and onDone edits the same view in place. The TEXT tool, by contrast, adds new text.
     */
    override fun onEditTextChangeListener(rootView: View, text: String, colorCode: Int) {
        val textEditorDialogFragment: TextEditorDialogFragment = TextEditorDialogFragment.show(requireActivity() as AppCompatActivity, text, colorCode)
        textEditorDialogFragment.setOnTextEditorListener(object: TextEditorDialogFragment.TextEditor {
            override fun onDone(inputText: String, colorCode: Int) {
                mPhotoEditor!!.editText(rootView, inputText, colorCode)
                requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_text)
            } })
    }

    /**
     * The add, remove, start and stop hooks are required by OnPhotoEditorListener and do nothing
     * here.
     */
    override fun onAddViewListener(viewType: ViewType, numberOfAddedViews: Int) { }

    override fun onRemoveViewListener(viewType: ViewType, numberOfAddedViews: Int) { }

    override fun onStartViewChangeListener(viewType: ViewType) { }

    override fun onStopViewChangeListener(viewType: ViewType) { }

    /**
     * This handles the four image buttons registered in initViews and ignores any other id.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.imgUndo -> {
                mPhotoEditor!!.undo()
            }
            R.id.imgRedo -> {
                mPhotoEditor!!.redo()
            }
            R.id.imgSave -> {
                // Save from the toolbar writes the file at once, without the confirmation dialog.
                saveImage()
            }
            R.id.imgClose -> {
                onBackPressed()
            }
        }
    }

    /**
     * The three property callbacks each set the label to brush, because the properties sheet is
     * opened only from the BRUSH tool.
     */
    override fun onColorChanged(colorCode: Int) {
        mPhotoEditor!!.setBrushColor(colorCode)
        requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_brush)
    }

    override fun onOpacityChanged(opacity: Int) {
        mPhotoEditor!!.setOpacity(opacity)
        requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_brush)
    }

    override fun onBrushSizeChanged(brushSize: Int) {
        mPhotoEditor!!.setBrushSize(brushSize.toFloat())
        requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_brush)
    }

    override fun onEmojiClick(emojiUnicode: String) {
        mPhotoEditor!!.addEmoji(emojiUnicode)
        requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_emoji)
    }

    /**
     * The dialog offers three outcomes. Save calls saveImage, which leaves only on success. Cancel
     * keeps the editor open. Discard pops the back stack without writing, so the attachment keeps
     * its current file and image.
     */
    private fun showSaveDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(requireContext().getString(R.string.imageEditorExitConfirmationMessage))
        builder.setPositiveButton(requireContext().getString(R.string.saveImageEditor)) { _, _ -> saveImage() }
        builder.setNegativeButton(requireContext().getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        builder.setNeutralButton(requireContext().getString(R.string.discardImageEditor)) { _, _ -> requireActivity().supportFragmentManager.popBackStack() }
        builder.create().show()
    }

    /**
     * The filter applies at once. The strip stays visible until back hides it.
     */
    override fun onFilterSelected(photoFilter: PhotoFilter) {
        mPhotoEditor!!.setFilterEffect(photoFilter)
    }

    override fun onToolSelected(toolType: ToolType) {
        when (toolType) {
            ToolType.BRUSH -> {
                mPhotoEditor!!.setBrushDrawingMode(true)
                requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_brush)
                mPropertiesBSFragment!!.show(requireActivity().supportFragmentManager, mPropertiesBSFragment!!.getTag())
            }
            ToolType.TEXT -> {
                val textEditorDialogFragment = TextEditorDialogFragment.show(requireActivity() as AppCompatActivity)
                textEditorDialogFragment.setOnTextEditorListener(object : TextEditorDialogFragment.TextEditor {
                    override fun onDone(inputText: String, colorCode: Int) {
                        mPhotoEditor!!.addText(inputText, colorCode)
                        requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_text)
                    } })
            }
            ToolType.ERASER -> {
                mPhotoEditor!!.brushEraser()
                requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_eraser)
            }
            // showFilter(true) sets mIsFilterVisible, so the next back press hides the strip
            // instead of leaving.
            ToolType.FILTER -> {
                requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.label_filter)
                showFilter(true)
            }
            ToolType.EMOJI -> {
                mEmojiBSFragment!!.show(requireActivity().supportFragmentManager, mEmojiBSFragment!!.getTag())
            }
            ToolType.CROP -> {
                // The crop screen receives the same attachment and the live editor view. Its
                // transaction is done by UtilsClass.fragmentTransactions.
                UtilsClass.fragmentTransactions(
                    activity,
                    ImageCropFragment.newInstance(attachment!!, requireView().findViewById<PhotoEditorView>(R.id.pev_photoEditor)))
            }
            ToolType.ROTATELEFT -> {
                // Rotation is recomputed from the file each time and does not add onto the shown
                // bitmap. For example, left twice gives -180 relative to the file.
                rotationConstant = rotationConstant?.minus(90.0f)
                // The source check guards only the view. A null filePath still throws at the !!
                // operator.
                if (requireView().findViewById<PhotoEditorView?>(R.id.pev_photoEditor)?.source != null) requireView().findViewById<PhotoEditorView>(R.id.pev_photoEditor).source.setImageBitmap(Common.rotateImage(attachment?.filePath!!, rotationConstant!!))
            }
            ToolType.ROTATERIGHT -> {
                rotationConstant = rotationConstant?.plus(90.0f)
                if (requireView().findViewById<PhotoEditorView?>(R.id.pev_photoEditor)?.source != null) requireView().findViewById<PhotoEditorView?>(R.id.pev_photoEditor)?.source?.setImageBitmap(Common.rotateImage(attachment?.filePath!!, rotationConstant!!))
            }
            else -> { } } }

    /**
     * Builds a file name and hands it to PhotoEditor.saveAsFile, which reports through
     * OnSaveListener. Only onSuccess changes the attachment or leaves the screen. On failure the
     * stack trace is printed and the editor stays open.
     */
    private fun saveImage() {
        try {
            val dateFormat = SimpleDateFormat("yyyy-MM-DD hh-mm-ss ", Locale.getDefault())
            dateFormat.timeZone = TimeZone.getDefault()
            val mImagename: String = dateFormat.format(Calendar.getInstance().getTime())
            // The name is the folder path, a slash, the formatted current time with its trailing
            // space, the app name, and then "].png".
            val fileName: String = imageFolderFile!!.absolutePath + "/" + mImagename + requireContext().getString(R.string.app_name) + "].png"
            val file = File(fileName)
            mPhotoEditor!!.saveAsFile(file.absolutePath, object : PhotoEditor.OnSaveListener {
                override fun onSuccess(imagePath: String) {
                    // attachment.view is the attachment's row in the form. Decoding the saved file
                    // into its image shows the edit once this fragment is popped.
                    attachment!!.view.findViewById<ImageView>(R.id.image).setImageBitmap(BitmapFactory.decodeFile(imagePath))
                    // Repointing filePath means a later open, crop or rotate reads the edited
                    // file.
                    attachment!!.filePath = imagePath
                    requireActivity().supportFragmentManager.popBackStack()
                }
                override fun onFailure(exception: Exception) { exception.printStackTrace() } }) } catch (e: IOException) { e.printStackTrace() } }

    /**
     * The order matters here. An open filter strip is closed first and the label is reset to the
     * app name. Otherwise, if the editor's cache is not empty, the save dialog decides what
     * happens. Only with an empty cache does back pop straight away.
     */
    private fun onBackPressed() {
        if (mIsFilterVisible!!) {
            showFilter(false)
            requireView().findViewById<TextView>(R.id.txtCurrentTool).setText(R.string.app_name)
        } else if (!mPhotoEditor!!.isCacheEmpty) {
            showSaveDialog()
        } else {
            requireActivity().supportFragmentManager.popBackStack() } }
}
