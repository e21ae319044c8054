package Adapters

import com.github.kittinunf.fuel.core.Response

/**
 * Hides the loading indicator when reloading the actions fails.
 */
internal class InitiateBottomSheetHideOnActionsFailure(private val adapter: RequestAdapter): (Response) -> Unit {
    /**
     * The response is not inspected, so success and error both hide it.
     */
    override fun invoke(it: Response) {
        adapter.context?.runOnUiThread {
            adapter.hideIndicator()
        }
    }
}
