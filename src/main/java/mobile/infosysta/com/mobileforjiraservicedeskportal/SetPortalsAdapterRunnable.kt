/*
 * Calls the fragment's setAdapter. PortalsModelHandler posts it to the UI thread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

internal class SetPortalsAdapterRunnable(private val handler: PortalsModelHandler) : Runnable {
    override fun run() {
        handler.fragment.setAdapter()
    }
}
