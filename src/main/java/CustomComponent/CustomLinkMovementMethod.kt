/*
 * Opens tapped links in a WebViewFragment instead of the default link handling. On a finger lift,
 * the touch point is moved into text-layout coordinates and turned into a character offset. The
 * first URLSpan at that offset gives the link. Attachment links that lack the configured base URL
 * get its protocol and authority prepended first. getInstance builds a new instance on each call
 * and keeps the latest context in movementContext.
 */
package CustomComponent

import Utils.UtilsClass
import android.content.Context
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import java.net.URL
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.WebViewFragment

class CustomLinkMovementMethod(private val context: FragmentActivity?, private val globalUser: GlobalVariableClass?) : LinkMovementMethod() {
    companion object {
        private var movementContext: Context? = null
        fun getInstance(context: FragmentActivity?, globalUser: GlobalVariableClass?): MovementMethod {
            movementContext = context
            return CustomLinkMovementMethod(context, globalUser)
        }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if ((event.action == MotionEvent.ACTION_UP)) {
            // Subtracting padding and adding scroll maps view coordinates to layout coordinates;
            // for example, a touch at x=50 with totalPaddingLeft 10 and scrollX 0 gives x=40.
            var x = event.x.toInt()
            var y = event.y.toInt()
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop
            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // A zero-length range returns every URLSpan covering that offset; only the first is
            // used.
            val link = buffer.getSpans(off, off, URLSpan::class.java)

            if (link.isNotEmpty()) {
                val url = link[0].url
                if (url.indexOf("/servicedesk/customershim/secure/attachment") != -1) {
                    val baseUrl = URL(globalUser!!.baseUrl)
                    // Relative attachment links get the base URL's protocol, host and port prepended
                    val url = if (link[0].url.indexOf(globalUser.baseUrl) == -1)
                     baseUrl.protocol + "://" + baseUrl.authority + link[0].url
                    else
                        link[0].url
                    UtilsClass.fragmentTransactions(context!!,WebViewFragment.newInstance(url))
                } else {
                    UtilsClass.fragmentTransactions(context!!,WebViewFragment.newInstance(url))

                }
            }
        }
        // Returns false for every event, including the lift that opened a link, and never calls
        // the superclass handler.
        return false
    }
}
