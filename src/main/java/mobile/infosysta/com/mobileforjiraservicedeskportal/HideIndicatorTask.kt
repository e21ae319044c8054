/*
 * UI-thread runnable that hides the fragment's indicator after details are built.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class HideIndicatorTask(private val owner: DetailsCallback): Runnable {
    override fun run() {
        owner.fragment.hideIndicator()
    }
}
