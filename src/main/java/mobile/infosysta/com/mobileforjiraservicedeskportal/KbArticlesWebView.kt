/*
 * Opens one article link in an embedded browser with the session's authentication header attached.
 * newInstance stores the link. onViewCreated titles the header bar, makes both back controls close
 * the fragment and configures the WebView for scripts, storage and zoom. It then shows the
 * indicator and starts the load; the page-finished callback hides the indicator again.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.annotation.SuppressLint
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

/**
 * Shows a knowledge-base article's page, loaded with the session's authentication header.
 */
class KbArticlesWebView : Fragment() {
    /**
     * Empty when newInstance got null. The link lives only in this field, not in the fragment
     * arguments, so a fragment rebuilt by the system starts with "".
     */
    private var url: String = ""

    companion object {
        fun newInstance(link: String?): KbArticlesWebView {
            val fragment = KbArticlesWebView()
            fragment.url = link ?: ""
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.web_view_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws when activity is null, since null cannot be cast to the non-null type.
        val gvc = activity?.application as GlobalVariableClass
        val header = view.findViewById<View>(R.id.header)
        header.findViewById<TextView>(R.id.tv_title).text = getString(R.string.articles)
        header.findViewById<ImageView>(R.id.iv_action).visibility = View.GONE
        // The icon and its ripple wrapper both close the fragment.
        header.findViewById<ImageView>(R.id.iv_back).setOnClickListener { UtilsClass.closeFragment(requireActivity()) }
        header.findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener { UtilsClass.closeFragment(requireActivity()) }

        val indicator = view.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)
        val webView = view.findViewById<WebView>(R.id.wv_webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.builtInZoomControls = true
        webView.settings.loadWithOverviewMode = true
        // A wide viewport combined with overview mode lays the page out at its own width, then
        // zooms out to fit the screen.
        webView.settings.useWideViewPort = true
        webView.webViewClient = object : WebViewClient() {
            // Links inside the article stay in this view.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = false

            override fun onPageFinished(view: WebView, url: String) {
                // Runs for every finished page, including links followed inside the view, while
                // the indicator is shown only before the first load.
                indicator?.visibility = View.GONE
            }
        }
        indicator?.visibility = View.VISIBLE
        // mapOf turns the single pair into the extra-headers map, e.g. Authorization with the
        // session value.
        webView.loadUrl(url, mapOf(gvc.userAuthentication))
    }
}
