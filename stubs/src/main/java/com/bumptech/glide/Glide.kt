// Stand-in for the unavailable Glide library (com.github.bumptech.glide:glide): only the members this app calls.
package com.bumptech.glide

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.File
import java.util.concurrent.Executors

/** Loads local image files into image views, off the main thread; animated GIFs play. */
object Glide {
    @JvmStatic
    fun with(activity: Activity) = RequestManager(activity)
}

class RequestManager internal constructor(private val activity: Activity) {
    /** path is a file path. */
    fun load(path: String) = RequestBuilder(activity, path)
}

class RequestBuilder internal constructor(private val activity: Activity, private val path: String) {

    /** Decodes the file in the background and sets it on view, unless the activity has gone. */
    fun into(view: ImageView) {
        // No caching, downscaling or cancelling of an earlier load into the view, unlike Glide.
        decoder.execute {
            val drawable = try {
                decode()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            Handler(Looper.getMainLooper()).post {
                if (drawable == null || activity.isFinishing || activity.isDestroyed) return@post
                view.setImageDrawable(drawable)
                (drawable as? Animatable)?.start()
            }
        }
    }

    private fun decode(): Drawable? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeDrawable(ImageDecoder.createSource(File(path)))
        } else {
            // Below Android P a GIF shows only its first frame; Glide animates it.
            BitmapFactory.decodeFile(path)?.let { BitmapDrawable(activity.resources, it) }
        }

    private companion object {
        val decoder = Executors.newSingleThreadExecutor { Thread(it, "Glide").apply { isDaemon = true } }
    }
}
