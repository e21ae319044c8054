package Utils

import android.app.NotificationManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * Posts the progress of one reading of the download to notification id 1, or, once all bytes are
 * in, replaces it with the completed message under the same id.
 */
internal class NotificationProgressRunnable(
    private val bytesDownloaded: Long,
    private val totalBytesToDownload: Long,
    private val builder: NotificationCompat.Builder,
    private val notifyManager: NotificationManager,
    private val context: AppCompatActivity,
): Runnable {

    override fun run() {

        // Both values are one reading of the download, as the update listeners hand them to
        // notificationProgressBarBuilder, so they never change while this runs.
        if (bytesDownloaded < totalBytesToDownload) {

            builder.apply {

                // A percentage of a max of 100. For example, 50 of 200 bytes gives 25.
                setProgress(100, (bytesDownloaded.toFloat() / totalBytesToDownload * 100).toInt(), false)
            }

            notifyManager.notify(1, builder.build())

            try {
                // An interrupted sleep is logged.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {

                LogFileClass(context).apply {
                    error("======> notificationProgressBarBuilder Exception")
                    exception(e)
                    error("======> notificationProgressBarBuilder Exception")
                }
            }
            return
        }

        // When finished, update the notification message
        builder.apply {

            setContentText(context.getString(R.string.updateCompleted))
                .setProgress(0,0,false)
        }

        notifyManager.notify(1, builder.build())
    }
}
