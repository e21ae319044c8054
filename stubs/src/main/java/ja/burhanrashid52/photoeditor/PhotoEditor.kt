// Stand-in for the unavailable PhotoEditor library (ja.burhanrashid52:photoeditor): only the members this app calls.
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ColorMatrixColorFilter
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.widget.RelativeLayout
import android.widget.TextView
import java.io.FileOutputStream
import kotlin.math.abs

/**
 * Edits the picture in a PhotoEditorView: brush strokes and erasing on its drawing layer, text
 * and emoji views that can be dragged (and pinched), a colour filter on the source, undo and
 * redo of strokes, texts and emoji, and saving the composed picture as a PNG.
 */
class PhotoEditor private constructor(
    private val context: Context,
    private val editorView: PhotoEditorView,
    private val pinchTextScalable: Boolean
) {
    private val drawing = editorView.drawingView
    /** Added strokes and views, oldest first, with their kind. */
    private val history = ArrayList<Pair<Any, ViewType>>()
    private val redoStack = ArrayList<Pair<Any, ViewType>>()
    private var listener: OnPhotoEditorListener? = null

    init {
        drawing.onStrokeStart = { listener?.onStartViewChangeListener(ViewType.BRUSH_DRAWING) }
        drawing.onStrokeDone = { stroke ->
            listener?.onStopViewChangeListener(ViewType.BRUSH_DRAWING)
            added(stroke, ViewType.BRUSH_DRAWING)
        }
    }

    class Builder(private val context: Context, private val editorView: PhotoEditorView) {
        private var pinchTextScalable = true

        fun setPinchTextScalable(scalable: Boolean) = apply { pinchTextScalable = scalable }

        fun build() = PhotoEditor(context, editorView, pinchTextScalable)
    }

    interface OnSaveListener {
        fun onSuccess(imagePath: String)
        fun onFailure(exception: Exception)
    }

    /** True while nothing has been added (or undone) since the editor was built. */
    val isCacheEmpty: Boolean
        get() = history.isEmpty() && redoStack.isEmpty()

    fun setOnPhotoEditorListener(listener: OnPhotoEditorListener) {
        this.listener = listener
    }

    /** Switches finger drawing with the brush on or off. */
    fun setBrushDrawingMode(enabled: Boolean) {
        drawing.drawingEnabled = enabled
        drawing.eraser = false
    }

    fun setBrushColor(color: Int) {
        drawing.color = color
        drawing.eraser = false
    }

    /** Stroke width in pixels. */
    fun setBrushSize(size: Float) {
        drawing.size = size
        drawing.eraser = false
    }

    /** Brush opacity in percent, 0..100. */
    fun setOpacity(opacity: Int) {
        drawing.alphaValue = opacity.coerceIn(0, 100) * 255 / 100
        drawing.eraser = false
    }

    /** Finger drawing now erases strokes. */
    fun brushEraser() {
        drawing.drawingEnabled = true
        drawing.eraser = true
    }

    fun addText(text: String, colorCode: Int) = addOverlay(TextView(context).apply {
        this.text = text
        setTextColor(colorCode)
        textSize = 24f
    }, ViewType.TEXT)

    fun addEmoji(emojiUnicode: String) = addOverlay(TextView(context).apply {
        text = emojiUnicode
        textSize = 48f
    }, ViewType.EMOJI)

    /** Changes a text view added by addText (the rootView given to onEditTextChangeListener). */
    fun editText(rootView: View, text: String, colorCode: Int) {
        // Here rootView must be the TextView itself, and any other view is ignored. In the library
        // it is the frame around the text, and the text view is looked up inside it.
        val textView = rootView as? TextView ?: return
        textView.text = text
        textView.setTextColor(colorCode)
    }

    fun setFilterEffect(filter: PhotoFilter) {
        val matrix = filter.colorMatrix()
        if (matrix == null) editorView.source.clearColorFilter()
        else editorView.source.colorFilter = ColorMatrixColorFilter(matrix)
    }

    fun undo(): Boolean {
        val (item, type) = history.removeLastOrNull() ?: return false
        when (item) {
            is View -> editorView.removeView(item)
            is BrushDrawingView.Stroke -> drawing.remove(item)
        }
        redoStack.add(item to type)
        listener?.onRemoveViewListener(type, history.size)
        return true
    }

    fun redo(): Boolean {
        val (item, type) = redoStack.removeLastOrNull() ?: return false
        when (item) {
            is View -> editorView.addView(item)
            is BrushDrawingView.Stroke -> drawing.add(item)
        }
        history.add(item to type)
        listener?.onAddViewListener(type, history.size)
        return true
    }

    /** Writes the picture as shown (filter, strokes, texts, emoji) to imagePath as a PNG. */
    fun saveAsFile(imagePath: String, onSaveListener: OnSaveListener) {
        // Saves on the calling thread and calls the listener before returning, whereas the library
        // saves in the background.
        val failure = try {
            val bitmap = editorView.composedBitmap()
            FileOutputStream(imagePath).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            null
        } catch (e: Exception) {
            e
        }
        if (failure == null) onSaveListener.onSuccess(imagePath) else onSaveListener.onFailure(failure)
    }

    private fun addOverlay(view: TextView, type: ViewType) {
        drawing.drawingEnabled = false
        view.gravity = Gravity.CENTER
        // Adds the bare TextView with no border frame or close button, unlike the library, which
        // puts added text and emoji in such a frame.
        editorView.addView(view, RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
        view.setOnTouchListener(MoveListener(view, type))
        added(view, type)
    }

    private fun added(item: Any, type: ViewType) {
        history.add(item to type)
        redoStack.clear()
        listener?.onAddViewListener(type, history.size)
    }

    /** Drags the view; a tap on a text asks to edit it; two fingers scale texts (when allowed) and emoji. */
    private inner class MoveListener(private val view: TextView, private val type: ViewType) : View.OnTouchListener {
        private val scalable = type != ViewType.TEXT || pinchTextScalable
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        private var lastX = 0f
        private var lastY = 0f
        private var moved = 0f
        private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scale = (view.scaleX * detector.scaleFactor).coerceIn(0.5f, 5f)
                view.scaleX = scale
                view.scaleY = scale
                return true
            }
        })

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            if (scalable) scaler.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    lastX = event.rawX
                    lastY = event.rawY
                    moved = 0f
                    listener?.onStartViewChangeListener(type)
                }
                MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress) {
                    val dx = event.rawX - lastX
                    val dy = event.rawY - lastY
                    view.translationX += dx
                    view.translationY += dy
                    moved += abs(dx) + abs(dy)
                    lastX = event.rawX
                    lastY = event.rawY
                }
                MotionEvent.ACTION_UP -> {
                    listener?.onStopViewChangeListener(type)
                    if (moved < touchSlop && type == ViewType.TEXT) {
                        listener?.onEditTextChangeListener(view, view.text.toString(), view.currentTextColor)
                    }
                }
            }
            return true
        }
    }
}
