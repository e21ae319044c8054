package Adapters

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * Array order sets tab order: details first, then activities.
 */
val TAB_TITLES = arrayOf(
        R.string.details,
        R.string.activities
)
