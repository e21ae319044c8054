/*
 * Builds the text-entry dialog in code, seeded from the fragment arguments that show writes, and
 * reports the result through the TextEditor listener. It must be opened through show, since
 * onCreateView reads requireArguments. The colour picked in the swatch row lives in a local
 * variable shared by the row and the Done button.
 */
package LanteRia

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * Full-screen dialog to type (or change) a text and pick its colour for the photo editor. Done
 * hands a non-empty text and its colour to the listener; an empty text adds nothing.
 */
class TextEditorDialogFragment : DialogFragment() {

    interface TextEditor {
        fun onDone(inputText: String, colorCode: Int)
    }

    /**
     * While this is null, Done just closes the dialog.
     */
    private var textEditor: TextEditor? = null

    companion object {
        private const val EXTRA_INPUT_TEXT = "extra_input_text"
        private const val EXTRA_COLOR_CODE = "extra_color_code"

        /**
         * The defaults give an empty text in white for a new label.
         */
        fun show(appCompatActivity: AppCompatActivity, inputText: String = "", colorCode: Int = Color.WHITE): TextEditorDialogFragment {
            val fragment = TextEditorDialogFragment()
            // Kept in arguments, so the starting text and colour come back with the fragment when
            // it is recreated.
            fragment.arguments = Bundle().apply {
                putString(EXTRA_INPUT_TEXT, inputText)
                putInt(EXTRA_COLOR_CODE, colorCode)
            }
            fragment.show(appCompatActivity.supportFragmentManager, TextEditorDialogFragment::class.java.simpleName)
            return fragment
        }
    }

    fun setOnTextEditorListener(textEditor: TextEditor) {
        this.textEditor = textEditor
    }

    override fun onStart() {
        super.onStart()
        // Fills the screen, and the transparent window lets the layout's own background show.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val padding = (16 * resources.displayMetrics.density).toInt()
        // The current colour: taken from the arguments, changed by the swatch row and read when
        // Done is tapped.
        var colorCode = requireArguments().getInt(EXTRA_COLOR_CODE, Color.WHITE)
        val editText = EditText(context).apply {
            setText(requireArguments().getString(EXTRA_INPUT_TEXT, ""))
            setTextColor(colorCode)
            gravity = Gravity.CENTER
            textSize = 24f
        }
        val done = TextView(context).apply {
            setText(R.string.done)
            setTextColor(Color.WHITE)
            setPadding(padding, padding, padding, padding)
            setOnClickListener {
                val text = editText.text.toString()
                // Only an empty string is skipped; a text of spaces is still passed on.
                if (text.isNotEmpty()) textEditor?.onDone(text, colorCode)
                // Dismisses whether or not any text was entered.
                dismiss()
            }
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#B3000000"))
            addView(done, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
            // A height of 0 with weight 1 makes the text box take all the space between Done and
            // the swatches.
            addView(editText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(Common.colorRow(context) {
                // Updating colorCode here makes Done report the chosen swatch rather than the
                // starting colour.
                colorCode = it
                editText.setTextColor(it)
            })
        }
    }
}
