/*
 * Wraps a no-argument progress callback and runs it on each invoke.
 */
package Utils

internal class OnTextChangedProgressHandler(
    private val onProgress: () -> Unit
): () -> Unit {

    override fun invoke() {
        onProgress()
    }
}
