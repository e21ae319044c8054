/*
 * Feeds the photo editor's tool strip from ToolType, building each cell in code and turning a tap
 * into a callback to the editor.
 */
package LanteRia

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * The photo editor's tool strip: one label per ToolType; a tap reports the tool.
 */
class EditingToolsAdapter(private val onItemSelected: OnItemSelected) :
    RecyclerView.Adapter<EditingToolsAdapter.ToolHolder>() {

    interface OnItemSelected {
        fun onToolSelected(toolType: ToolType)
    }

    /**
     * The strip follows the enum's declaration order.
     */
    private val tools = ToolType.values()

    override fun getItemCount(): Int = tools.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolHolder {
        // 12 dp of padding on every side, converted to pixels.
        val padding = (12 * parent.resources.displayMetrics.density).toInt()
        return ToolHolder(TextView(parent.context).apply {
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            // Each cell takes the full strip height, with its width fitted to the label.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        })
    }

    override fun onBindViewHolder(holder: ToolHolder, position: Int) {
        holder.label.text = label(holder.label.context, tools[position])
        // The tool is looked up by the bound position, so the listener is set again on every bind.
        holder.label.setOnClickListener { onItemSelected.onToolSelected(tools[position]) }
    }

    /**
     * A when over the enum with no else, so a new ToolType will not compile until it gets a label
     * here.
     */
    private fun label(context: Context, toolType: ToolType): String = when (toolType) {
        ToolType.BRUSH -> context.getString(R.string.label_brush)
        ToolType.TEXT -> context.getString(R.string.label_text)
        ToolType.ERASER -> context.getString(R.string.label_eraser)
        ToolType.FILTER -> context.getString(R.string.label_filter)
        ToolType.EMOJI -> context.getString(R.string.label_emoji)
        ToolType.CROP -> context.getString(R.string.cropImage)
        // The rotations are shown as arrows.
        ToolType.ROTATELEFT -> "\u21BA"
        ToolType.ROTATERIGHT -> "\u21BB"
    }

    class ToolHolder(val label: TextView) : RecyclerView.ViewHolder(label)
}
