/*
 * When loading transitions fails, this handler hides the indicator and closes the transition
 * dialog on the UI thread. It then shows an alert with the add-on-not-installed message. Both the
 * error string and the response are ignored.
 */
package Utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.wang.avi.AVLoadingIndicatorView

/**
 * Fuel failure handler for [UtilsClass.transitionDialog].
 */
internal class TransitionDialogFailureHandler(
    private val activity: FragmentActivity,
    private val indicator: AVLoadingIndicatorView,
    private val transitionDialog: MaterialDialog
) : Function2<String, Response?, Unit> {
    override fun invoke(p1: String, p2: Response?) {
        activity.runOnUiThread {
            indicator.visibility = View.GONE
            transitionDialog.dismiss()
            // The cast throws ClassCastException if the activity is a FragmentActivity that is not
            // an AppCompatActivity.
            val alert = MaterialDialog(activity as AppCompatActivity)
            alert.cornerRadius(10F)

            alert.title(R.string.alert)
            alert.message(R.string.addOnIsNotInstalled)
            alert.positiveButton(R.string.ok)

            alert.show()
        }
    }
}
