/*
 * Each constant needs a label in EditingToolsAdapter, whose strip follows declaration order.
 */
package LanteRia

/**
 * The photo editor's tools, in the order the tool strip shows them.
 */
enum class ToolType {
    BRUSH, TEXT, ERASER, FILTER, EMOJI, CROP, ROTATELEFT, ROTATERIGHT
}
