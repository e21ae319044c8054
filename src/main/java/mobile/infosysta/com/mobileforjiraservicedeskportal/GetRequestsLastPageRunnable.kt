/*
 * UI task that calls showLoading on the request list's current adapter and changes nothing else.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import kotlin.jvm.internal.Ref

internal class GetRequestsLastPageRunnable(
    private val outer: GetRequestsSuccessHandler,
    private val isLastPage: Ref.BooleanRef
) : Runnable {

    override fun run() {


        // requestAdapter may still be null here; the safe call then does nothing.
        outer.fragment.requestAdapter?.showLoading()
    }
}
