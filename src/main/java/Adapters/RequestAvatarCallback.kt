package Adapters

import Utils.HttpURLConnectionCustomClass
import Utils.LogFileClass
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Callback
import java.net.URL
import org.jetbrains.anko.doAsync

/**
 * Falls back to an authenticated download when Picasso fails to load the request type avatar.
 */
class RequestAvatarCallback(private val adapter: RequestAdapter, private val requestTypeAvatar: String, private val holder: RecyclerView.ViewHolder): Callback {
    override fun onSuccess() {
        // do nothing
    }
    override fun onError(e: Exception) {
        // Throws if the adapter has no context.
        var lfc = LogFileClass(adapter.context!!)
        lfc.error("======> Request Adapter images Exception")
        lfc.exception(e)
        lfc.error("======> Request Adapter images Exception")
        // The download runs off the main thread. The bitmap is applied back on the UI thread while
        // the holder still shows this avatar. The holder must be a RequestHolder, and user info
        // must be present.
        doAsync {
            HttpURLConnectionCustomClass(URL(requestTypeAvatar), adapter.userInfoModel!!.authentication) { requestAvatar ->
                adapter.context?.runOnUiThread {
                    (holder as RequestAdapter.RequestHolder).requestTypeAvatar.takeIf { it.tag == requestTypeAvatar }?.setImageBitmap(requestAvatar)
                }
            }
        }
    }
}
