package Adapters

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * Array order sets tab order: details first, then activities.
 */
val TAB_TITLES = arrayOf(
        R.string.details,
        R.string.activities
)

/**
 * The request details tabs; each added fragment's title is the TAB_TITLES entry at its position.
 */
class DetailsTabsFragmentPagerAdapter(fragmentManager: FragmentManager, private val context: FragmentActivity) :
    ViewPagerAdapter(fragmentManager) {

    override fun getPageTitle(position: Int): CharSequence = context.getString(TAB_TITLES[position])
}
