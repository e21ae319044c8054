/*
 * Handles the data result of a details request. It hides the indicator on the UI thread, then
 * gives the JSON to the adapter's getActions for the clicked row.
 */
package Adapters

import org.json.JSONObject

class DetailsDataCallback(private val clickListener: DetailsClickListener) : Function1<Any, Unit> {

    private val adapter: RequestAdapter get() = clickListener.adapter
    private val position: Int get() = clickListener.position

    override fun invoke(data: Any) {
        adapter.context?.runOnUiThread {
            adapter.hideIndicator.invoke()
        }
        // This call stays on the calling thread; only hiding the indicator is posted.
        adapter.getActions(data as JSONObject, adapter.requestItem!![position])
    }

}
