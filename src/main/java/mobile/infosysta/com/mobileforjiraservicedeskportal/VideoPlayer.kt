/*
 * Plays a local video, given as a file path in the "videoPath" intent extra, in a VideoView with a
 * MediaController attached. The header can share the file or open it in another app, and the same
 * open-elsewhere path runs when playback fails. onSaveInstanceState saves the playback position
 * and pauses. onRestoreInstanceState puts the position back into the field and seeks there. The
 * prepared listener seeks to the value in the field before starting, which is 0 on a fresh start.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.balysv.materialripple.MaterialRippleLayout

import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayer : AppCompatActivity() {
    private var mediaController: MediaController? = null
    // Playback position in milliseconds, as VideoView uses it.
    private var position: Int? = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        //Header
        initHeader()

        //create a object for MediaController
        if (mediaController == null) {
            // The controller is anchored to the video view so its play/pause bar shows over the
            // video.
            mediaController = MediaController(this)

            //controller will be the application media player, attaching our video
            mediaController!!.setAnchorView(vv_videoView)
            vv_videoView.setMediaController(mediaController)
        }

        // The same extra is read again by the header actions and the error handler, which assert
        // it is non-null.
        vv_videoView.setVideoPath(intent.getStringExtra("videoPath"))
        vv_videoView.requestFocus()

        vv_videoView.setOnPreparedListener { mediaPlayer -> // seek to the saved position and start once the video is prepared
            vv_videoView.seekTo(position!!)
            vv_videoView.start()

            // Re-anchoring when the video size changes keeps the controller aligned with the
            // resized view.
            mediaPlayer.setOnVideoSizeChangedListener { mp, width, height -> mediaController!!.setAnchorView(vv_videoView) }
        }

        vv_videoView.setOnErrorListener { mp, what, extra -> // open the video with another app when it can't be played here
            UtilsClass.handleFileProvider(applicationContext, intent.getStringExtra("videoPath")!!, "video/*")
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            true
        }
    }

    // The key "CurrentPosition" must match the one onRestoreInstanceState reads.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //save the current playback position
        outState.putInt("CurrentPosition", vv_videoView.currentPosition)
        //pause playback
        vv_videoView.pause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt gives 0 when the key is absent, so playback then starts from the beginning.
        position = savedInstanceState.getInt("CurrentPosition")
        vv_videoView.seekTo(position!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the position and the controller reference when the activity is destroyed.
        position = null
        mediaController = null
    }

    private fun initHeader(){
        header.findViewById<ImageView>(R.id.iv_action).setImageResource(R.drawable.share_image)
        header.findViewById<ImageView>(R.id.iv_action2).setImageResource(R.drawable.photo_gallery)
        header.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        header.findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener { finish() }
        // The icon and its ripple wrapper both get the share action, so a tap on either one works.
        header.findViewById<ImageView>(R.id.iv_action).setOnClickListener { UtilsClass.handleShareFileProvider(this, intent.getStringExtra("videoPath")!!, this.getString(R.string.shareVideoVia), "video/*") }
        header.findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).setOnClickListener { UtilsClass.handleShareFileProvider(this, intent.getStringExtra("videoPath")!!, this.getString(R.string.shareVideoVia), "video/*") }
        // The second action slot is shown only on this screen and opens the video in another app.
        header.findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple2).visibility = View.VISIBLE
        header.findViewById<ImageView>(R.id.iv_action2).setOnClickListener { UtilsClass.handleFileProvider(applicationContext, intent.getStringExtra("videoPath")!!, "video/*") }
        header.findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple2).setOnClickListener { UtilsClass.handleFileProvider(applicationContext, intent.getStringExtra("videoPath")!!, "video/*") }
        header.findViewById<TextView>(R.id.tv_title).text = this.getString(R.string.videoPlayer)
    }
}
