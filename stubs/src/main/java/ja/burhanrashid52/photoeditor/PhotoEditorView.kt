// Stand-in for the unavailable PhotoEditor library (ja.burhanrashid52:photoeditor): only the members this app calls.
package ja.burhanrashid52.photoeditor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

/**
 * The picture being edited: the source image, centred, with a drawing layer of the same bounds
 * over it. PhotoEditor adds text and emoji views on top.
 */
class PhotoEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RelativeLayout(context, attrs) {

    val source: ImageView = ImageView(context).apply {
        id = View.generateViewId()
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    internal val drawingView = BrushDrawingView(context)

    init {
        addView(source, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_IN_PARENT)
        })
        addView(drawingView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_LEFT, source.id)
            addRule(ALIGN_TOP, source.id)
            addRule(ALIGN_RIGHT, source.id)
            addRule(ALIGN_BOTTOM, source.id)
        })
    }

    /** The image area as shown: the filtered source with the strokes, texts and emoji over it. */
    internal fun composedBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.translate(-source.left.toFloat(), -source.top.toFloat())
        draw(canvas)
        return bitmap
    }
}

/** The layer brush strokes are drawn on; erasing strokes clear this layer only. */
internal class BrushDrawingView(context: Context) : View(context) {

    class Stroke(val path: Path, val paint: Paint)

    private val strokes = ArrayList<Stroke>()
    private var current: Stroke? = null
    var drawingEnabled = false
    var eraser = false
    var color = Color.BLACK
    var size = 25f
    /** Alpha 0..255 of new strokes. */
    var alphaValue = 255
    var onStrokeStart: (() -> Unit)? = null
    var onStrokeDone: ((Stroke) -> Unit)? = null

    fun add(stroke: Stroke) {
        strokes.add(stroke)
        invalidate()
    }

    fun remove(stroke: Stroke) {
        strokes.remove(stroke)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A layer of its own, so the eraser's CLEAR takes out strokes and not the picture below.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        for (stroke in strokes) canvas.drawPath(stroke.path, stroke.paint)
        canvas.restoreToCount(layer)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!drawingEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                current = Stroke(Path().apply { moveTo(event.x, event.y) }, newPaint()).also { strokes.add(it) }
                onStrokeStart?.invoke()
            }
            MotionEvent.ACTION_MOVE -> current?.path?.lineTo(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> current?.let {
                it.path.lineTo(event.x, event.y)
                current = null
                onStrokeDone?.invoke(it)
            }
        }
        invalidate()
        return true
    }

    private fun newPaint() = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = size
        if (eraser) {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        } else {
            color = this@BrushDrawingView.color
            alpha = alphaValue
        }
    }
}
