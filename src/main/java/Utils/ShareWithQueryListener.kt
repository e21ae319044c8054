/*
 * Shows the dialog's loading indicator on every text change and passes the new text to the search
 * callback. Submitting does nothing beyond reporting the event as handled.
 */
package Utils

import android.view.View
import android.widget.SearchView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.wang.avi.AVLoadingIndicatorView

/**
 * Query listener for [UtilsClass.shareWith].
 */
internal class ShareWithQueryListener(
    private val dialog: MaterialDialog,
    private val onQueryTextChangeListener: (String) -> Unit
) : SearchView.OnQueryTextListener {
    /**
     * Returning true tells SearchView the submit was handled, so it takes no default action.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = true

    override fun onQueryTextChange(newText: String?): Boolean {
        dialog.getCustomView().findViewById<AVLoadingIndicatorView>(R.id.aiv_indicator).visibility = View.VISIBLE
        // The !! throws if SearchView reports null text.
        onQueryTextChangeListener(newText!!)
        return true
    }
}
