/*
 * Reports a download response as an error for filePath, calling showError on the UI thread with
 * the response as text.
 */
package Fields

import com.github.kittinunf.fuel.core.Response

class DownloadFileResponseHandler(
    private val field: AttachmentsField,
    private val filePath: String
) : (Response) -> Unit {
    override fun invoke(p1: Response) {
        field.activity!!.runOnUiThread {
            field.showError(
                filePath, "" +
                        p1
            )
        }
    }

}
