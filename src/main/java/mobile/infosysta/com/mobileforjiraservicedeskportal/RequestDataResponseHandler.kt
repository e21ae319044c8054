package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

class RequestDataResponseHandler (val fragment : RequestTypesFragment) : (Response) -> Unit {
    /**
     * Views are touched only in RequestDataRunnable, posted to the UI thread. A fragment detached
     * by then has no activity, and the answer is dropped.
     */
    override fun invoke(it: Response) {
        //set the visibility of the initial loading to gone
        fragment.activity?.runOnUiThread(RequestDataRunnable(this, it))
    }
}
