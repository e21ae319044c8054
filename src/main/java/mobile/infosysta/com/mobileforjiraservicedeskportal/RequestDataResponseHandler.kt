package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.github.kittinunf.fuel.core.Response

class RequestDataResponseHandler (val fragment : RequestTypesFragment) : (Response) -> Unit {
    /**
     * Views are touched only in RequestDataRunnable, posted to the UI thread. requireActivity
     * throws if the fragment is detached.
     */
    override fun invoke(it: Response) {
        //set the visibility of the initial loading to gone
        fragment.requireActivity().runOnUiThread(RequestDataRunnable(this, it))
    }
}
