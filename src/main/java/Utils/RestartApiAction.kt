/*
 * Wraps a restart callback as a () -> Unit that forwards each invocation unchanged.
 */
package Utils

internal class RestartApiAction(val restartAPI: () -> Unit) : () -> Unit
{
    override fun invoke()
    {
        restartAPI()
    }
}
