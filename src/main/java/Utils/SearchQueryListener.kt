/*
 * Query listener for SearchAnimationToolbar that debounces typing. Each change stores the text in
 * the searchText holder, stamps lasTextEdit with the current time, and reposts inputFinishChecker
 * delay ms later, so only the last change in a burst reaches it. Submitting a query skips the
 * delay and calls onTextChanged directly.
 */
package Utils

import android.os.Handler
import android.os.Looper
import android.view.View
import com.oshi.libsearchtoolbar.SearchAnimationToolbar
import kotlin.jvm.internal.Ref

class SearchQueryListener(private val searchView: SearchAnimationToolbar, val onTextChanged: (String) -> Unit,
                          private val searchText: Ref.ObjectRef<String>,
                          private val handler: Handler,
                          private val inputFinishChecker: Runnable,
                          private val lasTextEdit: Ref.LongRef,
                          val onClear: (() -> Unit)?,
                          private val delay: Long) : SearchAnimationToolbar.OnSearchQueryChangedListener
{
    override fun onSearchCollapsed()
    {
        // hide the search view after a short delay
        Handler(Looper.getMainLooper()).postDelayed({searchView.visibility = View.GONE
        }, 251)
    }

    override fun onSearchExpanded()
    {
        searchView.expandAndSearch("")
    }

     override fun onSearchSubmitted(query: String)
    {
        onTextChanged(query!!)
    }

    override fun onSearchQueryChanged(text: String?)
    {
        searchText.element = text!!
        // The pending check is cancelled before rescheduling, or every keystroke would leave its
        // own queued check.
        handler.removeCallbacks(inputFinishChecker)
        lasTextEdit.element = System.currentTimeMillis()

        if (text.isNullOrEmpty())
            // Empty text acts at once. onClear runs if it is set, and because its call yields
            // Unit, the elvis branch runs only when onClear is null, passing the empty text to
            // onTextChanged.
            onClear?.invoke() ?: onTextChanged(searchText.element!!)
        else
            handler.postDelayed(inputFinishChecker, delay)
    }
}
