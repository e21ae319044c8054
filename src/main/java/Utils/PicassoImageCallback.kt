/*
 * Handles the result of a Picasso image load. On error it logs the message and exception, shows
 * the placeholder, records the image URL in a background log write, and then hands the exception
 * to the caller. On success it only forwards to the caller's callback.
 */
package Utils

import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.squareup.picasso.Callback
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import org.jetbrains.anko.doAsync

class PicassoImageCallback(
    private val utils: UtilsClass,
    private val activity: FragmentActivity?,
    private val errorMessage: String,
    private val imageContainer: ImageView?,
    private val placeholderIcon: Int,
    private val imageUrl: String,
    private val globalUser: GlobalVariableClass?,
    private val onFailure: (Exception) -> Unit,
    private val onSuccess: () -> Unit,
) : Callback {

    override fun onError(e: Exception) {

        LogFileClass(activity!!).apply {
            error(errorMessage)
            exception(e)
            error(errorMessage)
        }

        // With no image view, this step is skipped and the rest of the error path still runs.
        imageContainer?.setImageResource(placeholderIcon)

        doAsync {
            UtilsClass.writeLogs(utils.context, imageUrl, "UtilsClass", null, false, null, null)
        }

        // Runs after the placeholder is set, so the caller sees the view already reset.
        onFailure(e)
    }

    override fun onSuccess() {
        onSuccess.invoke()
    }
}
