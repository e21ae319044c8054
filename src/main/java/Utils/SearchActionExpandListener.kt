/*
 * Expand listener for a search menu item backed by SearchAnimationToolbar. Collapsing hides the
 * toolbar and calls onCollapse 100 ms later on the main looper, and expanding is always allowed.
 */
package Utils

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import androidx.core.view.MenuItemCompat
import com.oshi.libsearchtoolbar.SearchAnimationToolbar

class SearchActionExpandListener(private val searchView: SearchAnimationToolbar, private val onCollapse: () -> Unit) : MenuItemCompat.OnActionExpandListener
{
    override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean
    {
        // Lollipop and later hide the toolbar with a circular-reveal animation, and older versions
        // just set it GONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            searchView.circleReveal(false)
        else
            searchView.searchToolbar.visibility = View.GONE

        Handler(Looper.getMainLooper()).postDelayed({
            onCollapse()
        }, 100)

        // Returning false tells the framework not to collapse the item's action view itself.
        return false
    }

    override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean
    {
        return true
    }
}
