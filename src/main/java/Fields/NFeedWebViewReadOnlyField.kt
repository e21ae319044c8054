/*
 * A fragment that renders a field's stored HTML read-only in a WebView, under a header titled with
 * the field's label. newInstance sets html, label and the user before the view is built.
 * onViewCreated then reads them once, wires back navigation to close the fragment, and hides the
 * loading indicator when the page finishes. onDetach drops all three references.
 */
package Fields

import Utils.UtilsClass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.balysv.materialripple.MaterialRippleLayout
import com.wang.avi.AVLoadingIndicatorView

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.R

/**
 * Shows the HTML of a read-only field (for example an nFeed table) full screen in a web view, under
 * a header titled with the field's label. Relative links and images resolve against the site.
 */
class NFeedWebViewReadOnlyField : Fragment() {

    private var html: String? = ""
    private var label: String? = ""
    private var globalUser: GlobalVariableClass? = null

    companion object {
        // Values go into fields, not the arguments Bundle, as in the other field fragments.
        fun newInstance(html: String, label: String, globalUser: GlobalVariableClass) = NFeedWebViewReadOnlyField().apply {
            this.html = html
            this.label = label
            this.globalUser = globalUser
        }
    }

    override fun onDetach() {
        // After this, html is null, and onViewCreated would load an empty page because it falls
        // back to "".
        html = null
        label = null
        globalUser = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.web_view_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val header = view.findViewById<View>(R.id.header)
        header.findViewById<TextView>(R.id.tv_title).text = label
        // This screen has no header action, so its icon is hidden.
        header.findViewById<ImageView>(R.id.iv_action).visibility = View.GONE
        // The back icon and its ripple wrapper both close the fragment, so a tap on either one
        // works.
        header.findViewById<ImageView>(R.id.iv_back).setOnClickListener { UtilsClass.closeFragment(requireActivity()) }
        header.findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener { UtilsClass.closeFragment(requireActivity()) }

        val webView = view.findViewById<WebView>(R.id.wv_webView)
        webView.settings.builtInZoomControls = true
        webView.settings.useWideViewPort = true
        // A wide viewport with overview mode fits wide tables to the screen width at first, and
        // built-in zoom lets the user enlarge them.
        webView.settings.loadWithOverviewMode = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // The fragment's view is looked up again with ?., because the page can finish
                // loading after the view is gone.
                this@NFeedWebViewReadOnlyField.view?.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
            }
        }
        // With a null baseUrl, relative links have no base. A null html loads an empty document.
        webView.loadDataWithBaseURL(globalUser?.baseUrl, html ?: "", "text/html", "UTF-8", null)
    }
}
