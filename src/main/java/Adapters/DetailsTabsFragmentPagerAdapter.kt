package Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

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
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<Fragment>()

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = context.getString(TAB_TITLES[position])
}
