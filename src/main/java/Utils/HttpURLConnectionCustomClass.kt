/*
 * Fetches an image over HTTP or HTTPS, sends one caller-supplied request header, and decodes the
 * response into a Bitmap. The constructor runs the fetch at once, so creating an instance blocks
 * on network I/O. The callback fires only when decoding yields a Bitmap, and errors are printed,
 * never rethrown.
 */
package Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class HttpURLConnectionCustomClass {
    val url: URL
    /**
     * Header name and value, passed unchanged to setRequestProperty.
     */
    private val authEncoded: Pair<String, String>

    constructor(
        url: URL,
        authEncoded: Pair<String, String>,
        onSuccess: (Bitmap) -> Unit = {},
    ) {
        this.url = url
        this.authEncoded = authEncoded

        try {
            // getBitmap catches its own exceptions, so null here covers both failed requests and
            // undecodable bodies.
            getBitmap()?.let {
                onSuccess(it)
            }
        } catch (e: Exception) {
            e?.printStackTrace()
        }
    }

    fun getBitmap(): Bitmap? {
        return try {
            val url = url.toString()
            // HTTP or HTTPS ?
            if (url.indexOf("https://") != -1) {
                // HTTPS connection
                val sc: SSLContext = SSLContext.getInstance("SSL")
                // Passing null for the key and trust managers makes the context use the platform
                // defaults.
                sc.init(null, null, SecureRandom())
                val dau = this.url.openConnection() as HttpsURLConnection
                dau.sslSocketFactory = sc.getSocketFactory()
                dau.setRequestProperty(authEncoded.first, authEncoded.second) // set authentication header
                // Reading responseCode sends the request before the body stream is opened.
                dau.responseCode
                // return bitmap
                BitmapFactory.decodeStream(dau.inputStream)
            } else {
                // HTTP
                val dau = this.url.openConnection() as HttpURLConnection
                dau.setRequestProperty(authEncoded.first, authEncoded.second) // set authentication header
                dau.responseCode
                // return bitmap
                BitmapFactory.decodeStream(dau.inputStream)
            }
        } catch (e: Exception) {
            // Any exception here makes getBitmap return null, including one thrown by inputStream
            // on an error status.
            e.printStackTrace()
            null
        }
    }
}
