/*
 * Debounce check posted on a Handler that delivers the latest search text once enough time has
 * passed since the last edit.
 */
package Utils

import kotlin.jvm.internal.Ref

internal class InputFinishChecker(
    private val lasTextEdit: Ref.LongRef,
    private val delay: Long,
    val onTextChanged: (String) -> Unit,
    private val searchText: Ref.ObjectRef<String>
) : Runnable
{
    override fun run()
    {
        // Example: with delay 1000 and an edit at 10000 ms, any run after 10500 ms fires.
        if (System.currentTimeMillis() > lasTextEdit.element + delay - 500)
        {
            onTextChanged(searchText.element!!)
        }
    }
}
