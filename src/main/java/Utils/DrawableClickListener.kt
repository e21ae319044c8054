/*
 * Listener interface whose one method receives a DrawablePosition; implementers branch on the four
 * sides.
 */
package Utils

/**
 * Told which compound drawable of a text field was tapped.
 */
interface DrawableClickListener {
    enum class DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

    fun onClick(target: DrawablePosition)
}
