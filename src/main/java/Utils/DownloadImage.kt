/*
 * Fetches a remote image on an AsyncTask worker thread through HttpURLConnectionCustomClass, using
 * the global user's authentication. It scales the image to a fixed square. On the main thread it
 * installs the result as level 1 of a LevelListDrawable supplied by the caller. doInBackground
 * stores that drawable in mDrawable so onPostExecute can reach it, and the onSuccess callback runs
 * after every execution, with or without an image.
 */
package Utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LevelListDrawable
import android.os.AsyncTask

import java.io.FileNotFoundException
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

class DownloadImage(private val context: Context, val globalUser : GlobalVariableClass?, private val onSuccess : () -> Unit) : AsyncTask<Any, Void, Bitmap>() {
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute, which AsyncTask
     * runs afterwards, so it is set before it is used.
     */
    private var mDrawable: LevelListDrawable? = null

    /**
     * Downloads the image at params[0] as a scaled bitmap; params[1] is the LevelListDrawable
     * that receives it. URLs pointing to "/icons/" are skipped.
     */
    override fun doInBackground(vararg params: Any): Bitmap? {
        mDrawable = params[1] as LevelListDrawable
        try {
            lateinit var url: URL

            // All spaces are stripped from the address before the URL is built, so "a b.png"
            // becomes "ab.png".
            var iconPath: String? = params[0] as String?
            iconPath = if (iconPath != null) {
                (params[0] as String?)?.substring(
                    0,
                    (params[0] as String?)!!.length
                )?.replace(" ", "")
            } else {
                null
            }
                url = URL(iconPath)

            // Addresses containing "/icons/" are never downloaded, and the method falls through to
            // return null.
            if(url.toString().indexOf("/icons/") == -1) {
                val conn = HttpURLConnectionCustomClass(url, globalUser?.userAuthentication!!)
                val myBitmap = conn.getBitmap()
                if (myBitmap != null) {
                    // The target edge is 350 density-independent pixels, so a density of 2.0
                    // yields a 700 x 700 bitmap whatever the source's aspect ratio.
                    val size = 350

                    return Bitmap.createScaledBitmap(
                            myBitmap,
                            (size * context.resources.displayMetrics.density).toInt(),
                            (size * context.resources.displayMetrics.density).toInt(),
                            true
                    )

                }
            }

        } catch (d: FileNotFoundException) {
            d.printStackTrace()
        } catch (d: MalformedURLException) {
            d.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Reached for skipped icon URLs, for a null bitmap from the connection, and for any caught
        // URL or I/O error.
        return null
    }

    /**
     * Puts the downloaded bitmap into the level list and notifies the caller.
     * @param bitmap
     */
    override fun onPostExecute(bitmap: Bitmap?) {
        if (bitmap != null) {
            val d = BitmapDrawable(bitmap)
            // Insert the drawable in the level list
            mDrawable!!.addLevel(1, 1, d)
            // The bounds follow the new bitmap's intrinsic size, so the level list takes the
            // downloaded image's dimensions.
            mDrawable!!.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
            mDrawable!!.setLevel(1)
        }

        // Runs even when bitmap is null, so callers hear of completion whether or not an image was
        // added.
        onSuccess()
    }
}
