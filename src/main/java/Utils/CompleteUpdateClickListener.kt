/*
 * Click handler that finishes an in-app update downloaded through the Play Core AppUpdateManager.
 */
package Utils

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener

internal class CompleteUpdateClickListener(private val activity: AppCompatActivity, private val appUpdateManager: AppUpdateManager
                                    , private val updateListener: InstallStateUpdatedListener) : View.OnClickListener
{
    override fun onClick(v: View?)
    {
        // The install-state listener is removed first, so it gets no further callbacks once
        // completeUpdate starts the install.
        appUpdateManager.unregisterListener(updateListener)
        appUpdateManager.completeUpdate()
    }
}
