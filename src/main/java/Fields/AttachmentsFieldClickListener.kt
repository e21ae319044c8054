/*
 * Opens the field's bottom sheet on click. If the soft keyboard is visible, it hides the keyboard
 * first and waits 100 ms before showing the sheet. Otherwise the sheet opens at once.
 */
package Fields

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

class AttachmentsFieldClickListener(private val field: AttachmentsField) : View.OnClickListener {
    override fun onClick(v: View) {
        // Requires field.activity, field.context and bottomSheet to be non-null, and the cast
        // below requires the context to be an AppCompatActivity.
        val isOpen = KeyboardVisibilityEvent.isKeyboardVisible(field.activity!!)
        if (isOpen) {
            val imm = field.context!!.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            imm.hideSoftInputFromWindow((field.context as AppCompatActivity?)!!.currentFocus?.windowToken, 0)
            // Give the keyboard time to close before showing the sheet
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                field.bottomSheet!!.show()
            }, 100)
        } else {
            field.bottomSheet!!.show()
        }
    }

}
