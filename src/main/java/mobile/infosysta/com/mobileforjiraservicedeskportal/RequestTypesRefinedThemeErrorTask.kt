/*
 * A background task that writes a failed request-types response to the log.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.github.kittinunf.fuel.core.Response
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Runs inside doAsync, off the main thread. requireActivity throws if the fragment is detached by
 * then.
 */
class RequestTypesRefinedThemeErrorTask(private val callback : RequestTypesRefinedThemeCallback,
                                   private val response : Response): (AnkoAsyncContext<RequestTypesFragment>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<RequestTypesFragment>) {
        // Passes true as the extra flag. The success path passes none, and the exception task
        // passes false plus the exception.
        UtilsClass.writeLogs(callback.fragment.requireActivity(), callback.url, "RequestTypesFragment", response, true)
    }

}
