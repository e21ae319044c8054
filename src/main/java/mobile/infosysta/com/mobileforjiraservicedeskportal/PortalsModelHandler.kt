/*
 * Turns a portals JSON response into the fragment's portal list and adapter. It builds the grid
 * header, appends one PortalModel per entry of the portals array to dataItem and calls
 * tabletFirstItemSelected. It then creates a PortalsAdapter over a copy of that list, posts
 * SetPortalsAdapterRunnable to attach it on the UI thread, and finally stores the response's user
 * object. Any exception, including one from an argument that is not a JSONObject, is written to
 * the exception log instead of propagating.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.PortalsAdapter

import Models.PortalModel

import Utils.UtilsClass

import org.json.JSONObject

internal class PortalsModelHandler(internal val fragment: PortalsFragment) : (Any) -> Unit {

    override fun invoke(it: Any) {
        try {
            fragment.buildGridHeaderData(it as JSONObject)
            if (it.has("portals")) {
                val portals = it.optJSONArray("portals")
                if (portals != null) {
                    for (i in 0 until portals.length()) {
                        val jsonObject = portals.getJSONObject(i)
                        // Entries are appended to dataItem, and nothing here clears it first.
                        // Missing fields default to 0 or an empty string.
                        fragment.dataItem.add(
                            PortalModel(
                                jsonObject.optInt("id", 0),
                                jsonObject.optString("name", ""),
                                jsonObject.optString("logoUrl", ""),
                                jsonObject.optString("key", "")
                            )
                        )
                    }
                }
            }

            fragment.tabletFirstItemSelected(fragment.dataItem)
            fragment.adapter = PortalsAdapter(
                ArrayList(fragment.dataItem),
                fragment.userInfoModel!!,
                fragment.picasso!!,
                fragment.requireActivity()
            )
            fragment.requireActivity().runOnUiThread(SetPortalsAdapterRunnable(this))

            UtilsClass.setUserData(
                fragment.activity,
                it.optJSONObject("user"),
                fragment.userInfoModel,
                fragment.db
            )
        } catch (e: Exception) {
            // Logging needs a context, so nothing is logged once the fragment is detached.
            fragment.context?.let {
                UtilsClass.writeExceptionsLogs(
                    it,
                    "PortalFragment",
                    e,
                    "======> getPortalsModel Exception"
                )
            }
        }
    }
}
