/*
 * Background task for a failure that produced no response at all. It writes the activity, address
 * and file name with the exception, flagged as not an error.
 */
package Utils

import androidx.fragment.app.FragmentActivity
import org.jetbrains.anko.AnkoAsyncContext

internal class NoResponseExceptionLog(val activityFragment: FragmentActivity, val url: String, val fileName: String, val e: Exception):
        ((AnkoAsyncContext<UtilsClass>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<UtilsClass>) {
        // Logs a failure that happened before any Response existed, so null is passed.
        UtilsClass.writeLogs(activityFragment, url, fileName, null, false, e)
    }
}
