/*
 * Fuel download-progress callback that turns byte counts into a whole percentage and posts it to
 * the UI thread.
 */
package Utils

import androidx.fragment.app.FragmentActivity

class DownloadProgress(val activityFragment: FragmentActivity, val onDownloadProgress: (Int) -> Unit) :
    Function2<Long, Long, Unit> {

    /**
     * With totalBytes 0, the float division gives NaN for 0 bytes read, which converts to 0, and
     * Infinity otherwise, which converts to Int.MAX_VALUE.
     */
    override fun invoke(readByte: Long, totalBytes: Long) {
        activityFragment.runOnUiThread {
            // The percentage is truncated, e.g. 512 of 2048 bytes gives 25.
            onDownloadProgress.invoke(((readByte.toFloat() / totalBytes) * 100).toInt())
        }

    }
}
