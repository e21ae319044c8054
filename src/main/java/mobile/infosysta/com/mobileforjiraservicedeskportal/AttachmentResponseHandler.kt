/*
 * Handles a failed attachment upload. It hides the progress indicator, attaches an error with a
 * retry action to the failed attachment, then moves the fragment on to the next attachment. It
 * shares index, isError and disableCreate with TemporaryAttachmentHandler.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import com.github.kittinunf.fuel.core.Response
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync

internal class AttachmentResponseHandler(private val fragment: CreateScreenFragment) : (Response) -> Unit {
    override fun invoke(response: Response) {
        fragment.disableCreate = false
        fragment.activity!!.runOnUiThread {

            fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator).visibility = View.GONE
            // The failed attachment's index, read before the increment below moves on to the next one.
            val index = fragment.index
            // The error text is built off the UI thread. The lambda passed after the index is the
            // retry action.
            fragment.doAsync {
                fragment.attachmentsField!!.setErrorMessage(UtilsClass.getErrorData(fragment.activity!!, response, R.string.unableToConnect)!!, index,
                        {
                            fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator).visibility = View
                                    .VISIBLE
                            fragment.index = 0
                            fragment.isError = false
                            fragment.prepareAttachments()
                            fragment.disableCreate = true
                        })

            }
            // The pass goes on past the failure. isError stays true unless a retry clears it.
            fragment.isError = true
            fragment.index += 1
            fragment.prepareAttachments()
        }
    }
}
