/*
 * Opens the share flow for one issue by passing UtilsClass.shareWith two callbacks: one runs the
 * participant lookup for the issue, showing the indicator and then hiding it with a success toast,
 * and the other debounces typing by rescheduling the adapter's input checker. Before that, a new
 * dialog is stored on the adapter and the earlier participant selection is cleared.
 */
package Adapters

import Utils.UtilsClass
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * Opens the "share with participants" dialog for the given issue.
 */
internal class InitiateBottomSheetShare(private val adapter: RequestAdapter, private val issueId: String) : () -> Unit {
    override fun invoke() {
        // This replaces any earlier dialog and needs a non-null context, or it throws.
        adapter.dialog = MaterialDialog(adapter.context!!)
        adapter.shareWithParticipantsArray?.clear()
        UtilsClass().shareWith(adapter.context!!, adapter.dialog!!, adapter.globalUser, {
            UtilsClass().onTextChanged(
                it!!,
                adapter.context!!,
                adapter.dialog,
                issueId,
                adapter.globalUser,
                adapter.shareWithParticipantsArray,
                adapter.picasso, {
                    adapter.context?.runOnUiThread { adapter.showIndicator() }
                }) {
                adapter.context?.runOnUiThread {
                    adapter.hideIndicator()
                    Toast.makeText(
                        adapter.context,
                        adapter.context?.getString(R.string.shareParticipantsSuccessMessage),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }) {
            // restart the delayed search each time the text changes
            adapter.searchText = it!!
            // Cancelling the pending checker means only the last keystroke within the delay
            // triggers it, and lasTextEdit records when that keystroke happened.
            adapter.handler!!.removeCallbacks(adapter.inputFinishChecker!!);
            adapter.lasTextEdit = System.currentTimeMillis();
            adapter.handler!!.postDelayed(adapter.inputFinishChecker!!, adapter.delay!!);
        }
    }
}
