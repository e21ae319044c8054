/*
 * Shows a web page in an embedded WebView and saves files the page starts downloading into an app
 * folder on external storage, then opens them through UtilsClass.handleFileProvider. A caller
 * creates the fragment with newInstance so url is set before onViewCreated loads it with the
 * authentication header pair from GlobalVariableClass. Page navigation shows the progress
 * indicator and page completion hides it, while the isDownloading flag keeps it visible during a
 * download. A download goes through UtilsClass.doPromise, then fileInFolder checks the name, then
 * onApplyDownloadedImage writes the bytes, closes the fragment and opens the file.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import Utils.UtilsClass
import android.annotation.SuppressLint
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.web_view_fragment.view.*
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

class WebViewFragment : Fragment(){
    /**
     * Page address loaded in onViewCreated; it is set by newInstance and stays empty until then.
     */
    var url = ""
    /**
     * While true, onPageFinished leaves the progress indicator showing; it is cleared on the fail
     * path, on a rejected file name and when writing the file throws.
     */
    var isDownloading = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.web_view_fragment, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the activity is null or its application is not a GlobalVariableClass;
        // the value is captured for both the page load and the download request headers.
        val gvc = activity?.application as GlobalVariableClass
        requireView().header.tv_title.text = getString(R.string.showAttachments)
        requireView().header.iv_action.visibility = View.GONE
        requireView().header.iv_back.setOnClickListener {
            closeFragment()
        }
        requireView().header.mp_imageRipple.setOnClickListener {
            closeFragment()
        }
        // Scripts, DOM storage and wide viewport with overview mode let the page lay out at device
        // width, with pinch zoom available.
        requireView().wv_webView?.settings?.javaScriptEnabled = true
        requireView().wv_webView?.settings?.domStorageEnabled = true
        requireView().wv_webView?.settings?.builtInZoomControls = true
        requireView().wv_webView?.settings?.loadWithOverviewMode = true
        requireView().wv_webView?.settings?.useWideViewPort = true
        requireView().wv_webView?.settings?.userAgentString = "Mozilla/5.0 (Linux; Android 8.0.0; WAS-LX3 Build/HUAWEIWAS-LX3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Mobile Safari/537.36"
        requireView().wv_webView?.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the request itself.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return  false
            }

            // This older overload loads the address explicitly and still returns false.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    view?.loadUrl(url)
                }
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!isDownloading) {
                    requireView().pb_indicator?.visibility = View.GONE
                }
            }

            // Any certificate error cancels the load, so the page stays blank and the indicator is
            // hidden.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                super.onReceivedSslError(view, handler, error)
                requireView().pb_indicator?.visibility = View.GONE
                handler.cancel()
            }

            // Every history update, reloads included, shows the indicator until onPageFinished
            // hides it.
            override  fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                requireView().pb_indicator?.visibility = View.VISIBLE
            }
        }

        requireView().wv_webView?.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                url: String?,
                userAgent: String?,
                contentDisposition: String?,
                mimetype: String?,
                contentLength: Long
            ) {
                // Set before the request so page events arriving during the download do not hide
                // the indicator.
                isDownloading = true
                requireView().pb_indicator?.visibility = View.VISIBLE
                // Skips the download when detached, since requireActivity would throw.
                if (activity != null) {
                    UtilsClass().doPromise(requireActivity(), mapOf(gvc.userAuthentication), "AttachmentField download File", url!!, "DOWNLOAD", downloadType = "download")
                        .success { returnImage ->
                            // File name is taken from the second "; " part of the content disposition, without its "filename=\"" prefix and closing quote;
                            // without such a part it is guessed from the disposition and the link, as the system's downloads do
                            val downloadedFile = fileInFolder(setFolderPath(), contentDisposition?.split("; ")?.getOrNull(1)?.let { it.slice(10..(it.length - 2)) } ?: URLUtil.guessFileName(url, contentDisposition, mimetype))
                            // Null means the name resolved outside the target folder, so nothing
                            // is written and the indicator is cleared.
                            if (downloadedFile == null) {
                                activity?.runOnUiThread {
                                    isDownloading = false
                                    requireView().pb_indicator?.visibility = View.GONE
                                }
                                return@success
                            }
                            val downloadedFilePath = downloadedFile.path
                            // The cast relies on doPromise with "DOWNLOAD" yielding the raw file
                            // bytes.
                            onApplyDownloadedImage(
                                downloadedFilePath,
                                returnImage as ByteArray
                            ) { file ->
                                activity?.runOnUiThread {
                                    closeFragment()
                                }
                                if (activity != null) {
                                    if (mimetype != null) {
                                        UtilsClass.handleFileProvider(requireActivity(), file.absolutePath, mimetype)
                                    }else{
                                        UtilsClass.handleFileProvider(requireActivity(), file.absolutePath, "application/*")
                                    }
                                }

                                requireView().pb_indicator?.visibility = View.GONE
                            }
                        }.fail {
                            activity?.runOnUiThread {
                                isDownloading = false
                                requireView().pb_indicator?.visibility = View.GONE
                            }
                        }
                }
            }
        })

        // Loaded with the header pair so the first request already carries the credentials.
        requireView().wv_webView?.loadUrl(url,mapOf(gvc.userAuthentication))
    }

    /**
     * Builds <external storage>/<app_name>/Media/CommentsFiles one level at a time, since mkdir
     * creates only the last directory; the path is returned even if a mkdir fails.
     */
    internal fun setFolderPath(): String {
        val folder = File(Environment.getExternalStorageDirectory().toString() + "/" + requireContext().getString(R.string.app_name))
        if (!folder.exists()) {
            folder.mkdir()
        }
        val media = File(folder.absolutePath + "/Media")
        if (!media.exists()) {
            media.mkdir()
        }
        val mediaFiles = File(media.absolutePath + "/CommentsFiles")
        if (!mediaFiles.exists()) {
            mediaFiles.mkdir()
        }
        return mediaFiles.absolutePath
    }

    /**
     * Keeps only the last segment of name and accepts the file only if its canonical parent equals
     * the canonical folder. For example "a/../report.pdf" becomes "report.pdf" and is accepted,
     * while ".." stays ".." and resolves to the folder's parent, giving null.
     */
    private fun fileInFolder(folderPath: String, name: String): File? {
        val folder = File(folderPath).canonicalFile
        val file = File(folderPath, File(name).name)
        return if (file.canonicalFile.parentFile == folder) file else null
    }

    /**
     * Writes the bytes, replacing any file of that name, then calls success on the UI thread; on
     * any exception it logs through LogFileClass, clears isDownloading and never calls success.
     */
    internal fun onApplyDownloadedImage(downloadedFilePath: String, bytes: ByteArray, success: (File) -> Unit) {
        try {
            val file = File(downloadedFilePath)
            val os = BufferedOutputStream(FileOutputStream(file))
            os.write(bytes)
            os.flush()
            os.close()
            activity?.runOnUiThread {
                success(file)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val lfc = LogFileClass(requireActivity())
            lfc.error("======> closeFragment Exception")
            lfc.exception(e)
            lfc.error("======> closeFragment Exception")
            isDownloading = false
        }
    }

    /**
     * requireActivity throws if the fragment is already detached.
     */
    internal fun closeFragment() {
        UtilsClass.closeFragment(requireActivity())
    }

    companion object {
        /**
         * Stores baseUrl unchanged; the fragment needs this before its view is created for the
         * page to load.
         */
        fun newInstance(baseUrl: String): WebViewFragment {
            val fragment = WebViewFragment()
            fragment.url = "$baseUrl"
            return fragment
        }
    }
}
