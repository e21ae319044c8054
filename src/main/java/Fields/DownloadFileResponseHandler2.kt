package Fields

import com.github.kittinunf.fuel.core.Response

class DownloadFileResponseHandler2(
    private val field: AttachmentsField,
    private val filePath: String
) : (Response) -> Unit {
    /**
     * Same as the other handler: it shows the response as an error on the UI thread.
     */
    override fun invoke(p1: Response) {
        field.activity!!.runOnUiThread {
            field.showError(
                filePath, "" +
                        p1
            )
        }
    }
}
