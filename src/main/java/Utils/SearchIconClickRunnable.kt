/*
 * Runnable that triggers the toolbar's search-icon click, so that click can be posted to a
 * handler.
 */
package Utils

import com.oshi.libsearchtoolbar.SearchAnimationToolbar

internal class SearchIconClickRunnable(private val searchView : SearchAnimationToolbar) : Runnable
{
    override fun run()
    {
        searchView.onSearchIconClick()
    }
}
