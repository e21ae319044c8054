package Adapters

import com.github.kittinunf.fuel.core.Response

/**
 * Hides the loading indicator when the request fails.
 */
internal class InitiateBottomSheetHideOnFailure(private val adapter: RequestAdapter): (Response) -> Unit {
    /**
     * Failure details are neither logged nor shown; only the indicator is hidden.
     */
    override fun invoke(it: Response) {
        adapter.context?.runOnUiThread {
            adapter.hideIndicator()
        }
    }
}
