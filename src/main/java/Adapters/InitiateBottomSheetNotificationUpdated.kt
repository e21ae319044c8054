/*
 * Hides the adapter's loading indicator and shows a short success toast on the UI thread, ignoring
 * the value passed to the callback.
 */
package Adapters

import android.widget.Toast
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * Hides the indicator and reports that notifications were updated.
 */
internal class InitiateBottomSheetNotificationUpdated(private val adapter: RequestAdapter): (Any) -> Unit {
    override fun invoke(it: Any) {
        // Nothing happens if the adapter has no context.
        adapter.context?.runOnUiThread {
            adapter.hideIndicator()
            Toast.makeText(
                adapter.context,
                adapter.context?.getString(R.string.disableNotificationSuccessfully),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
