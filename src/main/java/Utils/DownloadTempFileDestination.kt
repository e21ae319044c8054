/*
 * Fuel download destination that ignores the request and response and writes each download to a
 * fresh file in the system temp directory.
 */
package Utils

import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import java.io.File

class DownloadTempFileDestination(val downloadPrefix: String, val downloadSuffix: String) :
    Function2<Response, Request, File> {

    override fun invoke(response: Response, request: Request): File {
        // Creates a new unique temp file per call. The prefix needs at least three characters.
        return File.createTempFile(downloadPrefix, downloadSuffix)
    }
}
