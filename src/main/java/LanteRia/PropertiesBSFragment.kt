/*
 * Builds the brush settings sheet in code and forwards each swatch tap or slider drag to the
 * Properties listener set by setPropertiesChangeListener. Both sliders come from seekBar, which
 * reports only moves made by the user.
 */
package LanteRia

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet with the brush properties: colour swatches, opacity (0 to 100) and brush size
 * (1 to 100). Every change goes to the listener at once.
 */
class PropertiesBSFragment : BottomSheetDialogFragment() {

    interface Properties {
        fun onColorChanged(colorCode: Int)
        fun onOpacityChanged(opacity: Int)
        fun onBrushSizeChanged(brushSize: Int)
    }

    /**
     * Null until set, and changes are dropped without it.
     */
    private var properties: Properties? = null

    fun setPropertiesChangeListener(properties: Properties) {
        this.properties = properties
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(Common.colorRow(context) { properties?.onColorChanged(it) })
            addView(TextView(context).apply { text = "Opacity" })
            // Opacity starts at 100 and can report 0.
            addView(seekBar(100) { properties?.onOpacityChanged(it) })
            addView(TextView(context).apply { text = "Brush size" })
            // The slider starts at 25, and maxOf turns a drag to 0 into 1, so the brush size
            // reported is never below 1.
            addView(seekBar(25) { properties?.onBrushSizeChanged(maxOf(it, 1)) })
        }
    }

    private fun seekBar(start: Int, onChange: (Int) -> Unit): SeekBar {
        return SeekBar(requireContext()).apply {
            // Both sliders run from 0 to 100.
            max = 100
            progress = start
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // fromUser filters out progress set in code, so building the sheet sends
                    // nothing.
                    if (fromUser) onChange(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
    }
}
