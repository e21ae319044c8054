/*
 * Holds what a credentialed image reload needs and hands itself to PicassoErrorHandler as an Anko
 * background task. Every field is nullable, so none is guaranteed set when that task reads them.
 */
package Utils

import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import org.jetbrains.anko.doAsync

/**
 * An image Picasso could not load: the address, the view that shows it and the session whose
 * header the download sends.
 */
class LoadPicassoImageTarget(
    val context: FragmentActivity?,
    val imageURL: String,
    val imageContainer: ImageView?,
    val globalUser: GlobalVariableClass?
) {
    /**
     * Downloads the image with the user's credentials off the main thread and shows it
     * ([PicassoErrorHandler]).
     */
    fun loadWithCredentials() {
        doAsync(task = PicassoErrorHandler(this))
    }
}
