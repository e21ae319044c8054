/*
 * As a background task, fetches the image from imageURL with the user's auth header through
 * HttpURLConnectionCustomClass, then sets the resulting bitmap on imageContainer on the UI thread.
 * A null context or container skips the update, while a null target user throws.
 */
package Utils

import java.net.URL
import org.jetbrains.anko.AnkoAsyncContext

// Fallback when Picasso fails: download the image with the user's credentials
internal class PicassoErrorHandler(private val target: LoadPicassoImageTarget):(AnkoAsyncContext<LoadPicassoImageTarget>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<LoadPicassoImageTarget>) {
        val dataUrl: URL = URL(target!!.imageURL)
        val globalUser = target!!.globalUser
        val authHeader = globalUser!!.userAuthentication


            HttpURLConnectionCustomClass(dataUrl,authHeader){
                if(target!!.context != null) {
                    target!!.context!!.runOnUiThread{
                        if( target!!.imageContainer != null) {
                             target!!.imageContainer!!.setImageBitmap(it)

                        }

                    }
                }
            }




    }

}
