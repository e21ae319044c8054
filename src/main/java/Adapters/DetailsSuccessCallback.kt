/*
 * Handles a successful details request. It hides the indicator on the UI thread and passes the
 * first argument, cast to JSONObject, to getActions for the row; the second argument is ignored.
 */
package Adapters

import org.json.JSONObject

class DetailsSuccessCallback(private val clickListener: DetailsClickListener) : Function2<Any, Any, Unit> {

    private val adapter: RequestAdapter get() = clickListener.adapter
    private val position: Int get() = clickListener.position

    override fun invoke(data: Any, unused: Any) {

        adapter.context?.runOnUiThread {
            adapter.hideIndicator.invoke()
        }
        adapter.getActions(data as JSONObject, adapter.requestItem!![position])
    }

}
