/*
 * Wraps a no-argument success callback and runs it on each invoke.
 */
package Utils

internal class OnTextChangedSuccessHandler(
    private val onSuccess: () -> Unit
): () -> Unit {

    override fun invoke() {
        onSuccess()
    }
}
