package Adapters

import com.github.kittinunf.fuel.core.Response

/**
 * Hides the loading indicator once a response arrives.
 */
internal class InitiateBottomSheetHideOnResponse(private val adapter: RequestAdapter): (Response) -> Unit {
    /**
     * The response is not inspected, so success and error both hide it.
     */
    override fun invoke(it: Response) {
        adapter.context?.runOnUiThread {
            adapter.hideIndicator()
        }
    }
}
