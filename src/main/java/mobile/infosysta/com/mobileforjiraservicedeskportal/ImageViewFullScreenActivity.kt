/*
 * Shows one image full screen in a gesture-enabled view, taken from the file path in the
 * "imagePath" extra. Paths without "gif" in them are decoded through Common.rotatedImages. Other
 * paths are handed to Glide. Every branch then builds the header, whose back, share and gallery
 * actions all read the same extra.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import LanteRia.Common
import Utils.UtilsClass
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.alexvasilkov.gestures.views.GestureImageView
import com.balysv.materialripple.MaterialRippleLayout
import com.bumptech.glide.Glide
import java.util.Locale

class ImageViewFullScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_view_full_screen_fragment)

        // The check is case-insensitive and matches "gif" anywhere in the path, so "/files/a.GIF"
        // goes to Glide and "/files/a.png" is decoded here.
        if (intent.hasExtra("imagePath") && intent.getStringExtra("imagePath")?.toLowerCase(Locale.ROOT)?.contains("gif") == false) {
            val imageView = findViewById<GestureImageView>(R.id.snappy_image_viewer)
            imageView.setImageBitmap(Common.rotatedImages(intent.getStringExtra("imagePath")!!))
            initHeader()
        } else if (intent.getStringExtra("imagePath")?.toLowerCase(Locale.ROOT)?.contains("gif") == false) {
            initHeader()
        } else {
            // Glide loads the path straight into the same view.
            Glide.with(this).load(intent.getStringExtra("imagePath")!!).into(findViewById<GestureImageView>(R.id.snappy_image_viewer))
            initHeader()
        }
    }

    private fun initHeader() {
        findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).setImageResource(R.drawable.share_image)
        findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action2).setImageResource(R.drawable.photo_gallery)

        // Each header action is attached to both its icon and its ripple wrapper, so a tap on
        // either one reacts.
        findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener { finish() }

        findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).setOnClickListener {
            try {
                // Shares the file through a file provider with a localized chooser title. Failures
                // are only printed, and the screen stays open.
                UtilsClass.handleShareFileProvider(applicationContext, intent.getStringExtra("imagePath")!!, getString(R.string.shareImageVia))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).setOnClickListener {
            try {
                UtilsClass.handleShareFileProvider(applicationContext, intent.getStringExtra("imagePath")!!, getString(R.string.shareImageVia))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // The second action's ripple is made visible here because the gallery action below depends
        // on it being shown.
        findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple2).visibility = View.VISIBLE
        findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action2).setOnClickListener {
            try {
                // Hands the path to handleFileProvider with this activity as context; any
                // exception is printed and ignored.
                UtilsClass.handleFileProvider(this, intent.getStringExtra("imagePath")!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple2).setOnClickListener {
            try {
                UtilsClass.handleFileProvider(this, intent.getStringExtra("imagePath")!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text = getString(R.string.imagePreview)
    }
}
