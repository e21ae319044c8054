// Stand-in for the unavailable PhotoEditor library (ja.burhanrashid52:photoeditor): only the members this app calls.
package ja.burhanrashid52.photoeditor

import android.graphics.ColorMatrix
import android.view.View

/** What PhotoEditor reports back to the screen that uses it. */
interface OnPhotoEditorListener {
    /** A text view was tapped; rootView is handed back to PhotoEditor.editText. */
    fun onEditTextChangeListener(rootView: View, text: String, colorCode: Int)
    fun onAddViewListener(viewType: ViewType, numberOfAddedViews: Int)
    fun onRemoveViewListener(viewType: ViewType, numberOfAddedViews: Int)
    fun onStartViewChangeListener(viewType: ViewType)
    fun onStopViewChangeListener(viewType: ViewType)
}

/** The kinds of things added over the picture. */
enum class ViewType { BRUSH_DRAWING, TEXT, EMOJI }

/** Colour filters for the picture, each a colour matrix; NONE removes the filter. */
enum class PhotoFilter {
    /**
     * There are fewer filters than the library has, and each is a colour matrix set on the source
     * ImageView. The library renders its filters with Android's media effects on OpenGL.
     */
    NONE, BRIGHTNESS, CONTRAST, SATURATE, GRAY_SCALE, BLACK_WHITE, SEPIA, NEGATIVE, TEMPERATURE, TINT;

    internal fun colorMatrix(): ColorMatrix? = when (this) {
        NONE -> null
        BRIGHTNESS -> scaleAndShift(1f, 40f)
        CONTRAST -> scaleAndShift(1.5f, -64f)
        SATURATE -> ColorMatrix().apply { setSaturation(2f) }
        GRAY_SCALE -> ColorMatrix().apply { setSaturation(0f) }
        BLACK_WHITE -> ColorMatrix().apply { setSaturation(0f); postConcat(scaleAndShift(3f, -255f)) }
        SEPIA -> ColorMatrix().apply { setSaturation(0f); postConcat(ColorMatrix().apply { setScale(1f, 0.95f, 0.82f, 1f) }) }
        NEGATIVE -> ColorMatrix(floatArrayOf(-1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f, 0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f))
        TEMPERATURE -> ColorMatrix().apply { setScale(1.2f, 1f, 0.8f, 1f) }
        TINT -> ColorMatrix().apply { setScale(1.1f, 0.9f, 1.1f, 1f) }
    }

    /** Every colour channel times scale, plus shift (0..255 units). */
    private fun scaleAndShift(scale: Float, shift: Float) = ColorMatrix(floatArrayOf(
        scale, 0f, 0f, 0f, shift, 0f, scale, 0f, 0f, shift, 0f, 0f, scale, 0f, shift, 0f, 0f, 0f, 1f, 0f))
}
