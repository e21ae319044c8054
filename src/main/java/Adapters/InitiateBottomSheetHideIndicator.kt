package Adapters

/**
 * Hides the loading indicator on the UI thread.
 */
internal class InitiateBottomSheetHideIndicator(private val adapter: RequestAdapter): () -> Unit {
    override fun invoke() {
        // Does nothing when the adapter has no context.
        adapter.context?.runOnUiThread {
            adapter.hideIndicator()
        }
    }
}
