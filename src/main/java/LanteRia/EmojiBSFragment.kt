/*
 * Shows a bottom sheet whose grid is built from a code-point range rather than a layout, and
 * reports the tapped emoji through the listener set by setEmojiListener. The inner adapter reads
 * the fragment's emojis list and listener and dismisses the sheet itself.
 */
package LanteRia

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet with a grid of emoji; a tap hands the emoji to the listener and closes the sheet.
 */
class EmojiBSFragment : BottomSheetDialogFragment() {

    interface EmojiListener {
        fun onEmojiClick(emojiUnicode: String)
    }

    /**
     * Optional; without it a tap only closes the sheet.
     */
    private var emojiListener: EmojiListener? = null

    // The Unicode "Emoticons" block, U+1F600 to U+1F64F.
    private val emojis = (0x1F600..0x1F64F).map { String(Character.toChars(it)) }

    fun setEmojiListener(emojiListener: EmojiListener) {
        this.emojiListener = emojiListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return RecyclerView(requireContext()).apply {
            // Six columns: the 80 emoji fill 13 rows plus 2 cells of a 14th.
            layoutManager = GridLayoutManager(context, 6)
            adapter = EmojiAdapter()
        }
    }

    private inner class EmojiAdapter : RecyclerView.Adapter<EmojiAdapter.EmojiHolder>() {

        /**
         * 80 entries, one per code point; each is a two-char string, because every code point lies
         * above U+FFFF and needs a surrogate pair.
         */
        override fun getItemCount(): Int = emojis.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiHolder {
            return EmojiHolder(TextView(parent.context).apply {
                gravity = Gravity.CENTER
                // Sized in sp, so the emoji follow the user's font size.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
        }

        override fun onBindViewHolder(holder: EmojiHolder, position: Int) {
            holder.emoji.text = emojis[position]
            holder.emoji.setOnClickListener {
                emojiListener?.onEmojiClick(emojis[position])
                // The listener is called before the sheet closes.
                dismiss()
            }
        }

        inner class EmojiHolder(val emoji: TextView) : RecyclerView.ViewHolder(emoji)
    }
}
