/*
 * Shows a web page in a WebView under a simple header, taking the title and address from the
 * launching intent's "title" and "url" extras. onCreate reads both extras before setting up the
 * header and the WebView, because both helpers use those fields. A loading indicator is shown on
 * each history update and hidden when a page finishes loading.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.balysv.materialripple.MaterialRippleLayout
import com.wang.avi.AVLoadingIndicatorView

import kotlinx.android.synthetic.main.activity_basic_web_view.*

class BasicWebViewActivity : AppCompatActivity() {

  // Each becomes null if the intent lacks the matching extra.
  private var title: String? = ""
  private var url: String? = ""


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_basic_web_view)
    title = intent.getStringExtra("title")
    url = intent.getStringExtra("url")

    initializeHeader()


    initializeWebView()
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun initializeWebView() {
    // JavaScript and DOM storage let script-driven pages run, and the wide-viewport and overview
    // settings fit the page to the screen width.
    wv_webView?.settings?.javaScriptEnabled = true
    wv_webView?.settings?.domStorageEnabled = true
    wv_webView?.settings?.builtInZoomControls = true
    wv_webView?.settings?.loadWithOverviewMode = true
    wv_webView?.settings?.useWideViewPort = true
    // Sends this fixed mobile browser user-agent instead of the WebView default.
    wv_webView?.settings?.userAgentString =
      "Mozilla/5.0 (Linux; Android 8.0.0; WAS-LX3 Build/HUAWEIWAS-LX3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Mobile Safari/537.36"
    wv_webView?.webViewClient = (object : WebViewClient() {
      @Suppress("DEPRECATION")
      override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Returning false lets the WebView load the requested URL itself.
        return false
      }

      // Older-API variant that passes the URL straight to loadUrl.
      override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        url?.let {
          view?.loadUrl(it)
        }
        return false
      }

      // The indicator is looked up by id on each call, so a missing view is skipped.
      override fun onPageFinished(view: WebView, url: String) {
        findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
      }

      override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.VISIBLE
      }
    })
    // Throws if the intent had no "url" extra.
    wv_webView?.loadUrl(url!!)
  }

  private fun initializeHeader() {
    val header = findViewById<View>(R.id.header)
    header.findViewById<TextView>(R.id.tv_title).text = title
    header.findViewById<ImageView>(R.id.iv_action).visibility = View.GONE
    // Both the back icon and its ripple wrapper close the activity.
    header.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    header.findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener { finish() }
  }
}
