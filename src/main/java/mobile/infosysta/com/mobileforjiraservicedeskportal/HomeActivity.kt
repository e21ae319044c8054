package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.AppDatabase
import Utils.UtilsClass
import androidx.appcompat.app.AppCompatActivity
import androidx.room.Room
import com.afollestad.materialdialogs.MaterialDialog
import org.jetbrains.anko.doAsync

/**
 * Base of the activity that hosts the settings tab: signing out from there asks to confirm, then
 * logs the stored user out.
 */
open class HomeActivity : AppCompatActivity() {

    fun signOut(onProgress: () -> Unit) {
        MaterialDialog(this).show {
            cornerRadius(literalDp = 10f)
            title(R.string.alert)
            message(R.string.logoutConfirmationMessage)
            positiveButton(R.string.signout) {
                onProgress()
                // Room is read off the main thread; the logout itself starts activities.
                doAsync {
                    val user = Room.databaseBuilder(this@HomeActivity, AppDatabase::class.java, "user_info").build().userDao().getUser()
                    runOnUiThread { UtilsClass.logoutUser(this@HomeActivity, user) }
                }
            }
            negativeButton(R.string.cancel)
        }
    }
}
