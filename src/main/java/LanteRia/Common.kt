/*
 * Decodes pictures from file paths and turns them upright by their EXIF orientation, adding an
 * extra turn when asked. It also builds the colour swatch row that the editors use. rotatedImages
 * and rotateImage share exifDegrees, and colorRow reads the fixed colors table.
 */
package LanteRia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.io.IOException

/**
 * Image helpers shared by the photo editor, the crop screen and the full-screen viewer.
 */
object Common {

    /**
     * Ten swatches, shown left to right in this order.
     */
    private val colors = intArrayOf(
        Color.WHITE, Color.BLACK, Color.parseColor("#E53935"), Color.parseColor("#FB8C00"),
        Color.parseColor("#FDD835"), Color.parseColor("#43A047"), Color.parseColor("#1E88E5"),
        Color.parseColor("#8E24AA"), Color.parseColor("#6D4C41"), Color.GRAY
    )

    /**
     * The picture at path the way the camera held it, i.e. turned by its EXIF orientation.
     */
    fun rotatedImages(path: String): Bitmap = rotateImage(path, 0f)

    /**
     * The picture at path turned by its EXIF orientation plus degrees (negative turns left).
     */
    fun rotateImage(path: String, degrees: Float): Bitmap {
        val bitmap = BitmapFactory.decodeFile(path)
        // Kotlin's % keeps the sign. EXIF 0 with -90 gives -90, a left turn, and EXIF 270 with 90
        // gives 0.
        val angle = (exifDegrees(path) + degrees) % 360f
        // At 0 the decoded bitmap itself is returned, with no copy.
        if (angle == 0f) return bitmap
        val matrix = Matrix().apply { postRotate(angle) }
        // filter = true smooths the pixels; width and height swap for 90 and 270.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun exifDegrees(path: String): Float {
        val orientation = try {
            ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // Only the three plain rotations turn the picture; mirrored or unknown values give 0, so
        // flips are left as they are.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
    }

    /**
     * A scrolling row of colour swatches for the text and brush pickers; a tap hands the colour on.
     */
    fun colorRow(context: Context, onColorPicked: (Int) -> Unit): View {
        // 36 dp in pixels: at a density of 2 that is 72 px, with 12 px margins (size / 6).
        val size = (36 * context.resources.displayMetrics.density).toInt()
        val row = LinearLayout(context)
        for (color in colors) {
            row.addView(View(context).apply {
                setBackgroundColor(color)
                setOnClickListener { onColorPicked(color) }
            }, LinearLayout.LayoutParams(size, size).apply { setMargins(size / 6, size / 6, size / 6, size / 6) })
        }
        // The scroll view lets the ten swatches run past a narrow screen.
        return HorizontalScrollView(context).apply { addView(row) }
    }
}
