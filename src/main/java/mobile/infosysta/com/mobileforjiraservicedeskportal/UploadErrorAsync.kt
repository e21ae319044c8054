package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import org.jetbrains.anko.AnkoAsyncContext

internal class UploadErrorAsync(val ui: UploadErrorUi, private val index: Int) : (AnkoAsyncContext<CommentFragment>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<CommentFragment>) {
        // Falls back to the unableToConnect text. index is the failed attachment's, read before the
        // UI runnable moved on. ResetUploadState is passed along as the retry action for this attachment.
        ui.callback.fragment.attachmentsField!!.setErrorMessage(
            UtilsClass.getErrorData(
                ui.callback.fragment.requireActivity(),
                ui.response,
                R.string.unableToConnect
            )!!, index, ResetUploadState(this)
        )

    }

}
