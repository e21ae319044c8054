/*
 * Passes each Exception it receives unchanged to the onFailure callback.
 */
package Utils

internal class KbArticlesFailure(private val onFailure: (Exception) -> Unit) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        onFailure(exception)
    }
}
