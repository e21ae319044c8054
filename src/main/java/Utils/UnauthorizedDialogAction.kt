/*
 * Dialog action that closes the dialog and logs the user out. The context must be an
 * AppCompatActivity, or the cast throws.
 */
package Utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog

class UnauthorizedDialogAction(private val context: Context): Function1<MaterialDialog, Unit> {
    override fun invoke(it: MaterialDialog) {
        it.dismiss()
        UtilsClass.logoutUser(context as AppCompatActivity)
    }
}
