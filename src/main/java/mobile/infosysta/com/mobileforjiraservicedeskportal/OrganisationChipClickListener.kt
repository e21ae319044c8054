/*
 * Removes an organisation from a request after the user confirms. A click opens a confirmation
 * dialog, and only its delete button sends a PUT for the fragment's issueId to the
 * removeOrganisation endpoint, with the user's authentication header. On success the chip is taken
 * out of its container, and the whole chip section is hidden once it is empty. On failure an alert
 * shows the server's error text. Both outcomes stop the swipe-refresh spinner.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.flexbox.FlexboxLayout
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class OrganisationChipClickListener(
    val fragment: DetailsInformationTabFragment, val organisationItem:
    JSONObject, private val chipMainView: View?, private val chipView: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val dialog = MaterialDialog(fragment.requireActivity())
        dialog.cornerRadius(10f)
        dialog.title(R.string.alert)
        dialog.message(R.string.removeOrganizationsConfirmationMessage)
        dialog.positiveButton(R.string.delete) {
            val utilsClass = UtilsClass()
            utilsClass.doPromise(
                fragment.activity!!, headers = mapOf(
                    fragment.globalUser!!.userAuthentication, "Content-Type"
                    to "application/json"
                ),
                fileName = "RequestFragment", url = "${fragment.globalUser?.baseUrl}/rest/servicedesk/1/customer/participants/" +
                        "${fragment.issueId}/removeOrganisation"
                , method = "PUT", "none"
                , dataBodyString =
                    JSONObject()
                    .put("organisationId", organisationItem.optString("id")).toString()
            )
                .success {
                    // The callbacks post to the UI thread because they change views.
                    fragment.activity!!.runOnUiThread {
                        chipMainView?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                            ?.removeView(chipView)

                        // The check runs after the removal. With two chips, one remains and the
                        // section stays visible; removing the last chip leaves zero children, and
                        // the section becomes GONE.
                        chipMainView?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                            ?.let {
                                if (it.childCount == 0) {
                                    chipMainView.visibility = View.GONE
                                }
                            }
                        fragment.requireView().findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                    }
                }
                .fail {
                    fragment.activity!!.runOnUiThread {
                        fragment.requireView().findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                        // The alert is shown at once, and its message is filled in when the
                        // background lookup returns.
                        val dialog = MaterialDialog(fragment.activity!!)
                        dialog.cornerRadius(10f)
                        dialog.title(R.string.alert)
                        dialog.doAsync {
                            // The message is built from the failed response, with unableToConnect
                            // as the default, and set on the UI thread.
                            val text = UtilsClass.getErrorData(
                                fragment.activity, response =
                                it, stringID = R.string.unableToConnect
                            )
                            uiThread { dialog.message(null, text) }
                        }
                        dialog.positiveButton(R.string.ok)
                        dialog.show()
                    }
                }
        }
        dialog.show()
    }
}
