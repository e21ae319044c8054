package Utils

import android.app.NotificationManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * Posts progress to notification id 1 once a second, then replaces it with the completed message
 * under the same id.
 */
internal class NotificationProgressRunnable(
    private val bytesDownloaded: Long,
    private val totalBytesToDownload: Long,
    private val builder: NotificationCompat.Builder,
    private val notifyManager: NotificationManager,
    private val context: AppCompatActivity,
): Runnable {

    override fun run() {

        while (bytesDownloaded <= totalBytesToDownload) {

            builder.apply {

                // The max is the byte total but the value is a percentage. For example, 50 of 200
                // bytes gives 25.
                setProgress(totalBytesToDownload.toInt(), (bytesDownloaded.toFloat() / totalBytesToDownload * 100).toInt(), false)
            }

            notifyManager.notify(1, builder.build())

            try {
                // An interrupted sleep is logged and the loop keeps going.
                Thread.sleep(1000)
            } catch (e: InterruptedException) {

                LogFileClass(context).apply {
                    error("======> notificationProgressBarBuilder Exception")
                    exception(e)
                    error("======> notificationProgressBarBuilder Exception")
                }
            }
        }

        // When finished, update the notification message
        builder.apply {

            setContentText(context.getString(R.string.updateCompleted))
                .setProgress(0,0,false)
        }

        notifyManager.notify(1, builder.build())
    }
}
