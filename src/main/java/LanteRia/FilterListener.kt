/*
 * Declares the callback FilterViewAdapter uses to pass a tapped filter on.
 */
package LanteRia

import ja.burhanrashid52.photoeditor.PhotoFilter

/**
 * Receives the filter picked in the filter strip.
 */
interface FilterListener {
    fun onFilterSelected(photoFilter: PhotoFilter)
}
