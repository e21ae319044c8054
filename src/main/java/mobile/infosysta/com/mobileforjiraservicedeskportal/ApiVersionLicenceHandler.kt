/*
 * Runs the licence check for the add-on API version response; its callbacks decide on the UI
 * thread whether to only open bottom navigation or also mark the add-on unusable and show a
 * non-cancelable update dialog, and a 404 version response is what leads to the dialog.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.Response

class ApiVersionLicenceHandler(private val fragment: DashboardFragment, private val globalUser: GlobalVariableClass) : (Response) -> Unit {
    override fun invoke(response: Response) {
        UtilsClass(fragment.activity).apply {
            checkLicence({
                // On licence success only a 404 version response acts; other statuses do nothing
                // here.
                if (response.statusCode == 404) {
                    fragment.activity!!.runOnUiThread {
                        fragment.setBottomNavigationFragments()
                        globalUser.validAddOnAPIVersion = false
                        MaterialDialog(fragment.activity!!).show {
                            cornerRadius(literalDp = 10f)
                            title(R.string.alert)

                            message(R.string.urgentAddOnUpdate)

                            cancelable(false)
                        }
                    }
                }
            }, { _, error ->
                if (error == null || error.statusCode == 404 || response.statusCode != 404) {
                    // Taken when the licence error is null or a 404, or the version response was
                    // not 404; a 404 version response with a licence error of 500 goes to the
                    // dialog instead.
                    fragment.activity?.runOnUiThread {
                        fragment.setBottomNavigationFragments()
                    }
                } else {
                    // dont use addon
                    fragment.activity!!.runOnUiThread {
                        fragment.setBottomNavigationFragments()
                        globalUser.validAddOnAPIVersion = false
                        MaterialDialog(fragment.activity!!).show {
                            cornerRadius(literalDp = 10f)
                            title(R.string.alert)

                            message(R.string.urgentAddOnUpdate)

                            cancelable(false)
                        }
                    }
                }

            }, fragment.userInfoModel!!, fragment.db, "getApiVersion")
        }

    }
}
