/*
 * Fetches Insight field details for the fragment's request type, then builds the create form from
 * the fields JSON it is invoked with. UtilsClass.getInsightFieldsDetails takes two callbacks. The
 * success callback passes the Insight result to ScreenFields, and the failure callback builds the
 * same form without it. Both callbacks first copy the project id and token into the fragment, then
 * fill the create screen layouts and hide the loading indicator. The form is shown only after the
 * Insight request has finished.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.ScreenFields
import Utils.UtilsClass
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.Response
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONObject

/**
 * Loads the Insight field details for the request type and then shows the create screen fields,
 * with the Insight data when the request succeeded and without it otherwise.
 */
public class CreateScreenFragmentInsightLoader(
    var fragment : CreateScreenFragment,
    var cloudNFeedFieldsData : JSONObject?,
    val jwtString : String) : (JSONObject) -> Unit {
        override fun invoke(it : JSONObject) {
            // Inside both callbacks `it` still means the fields JSON passed to invoke, because
            // each callback names its own parameter. requestTypeID and portalID must be set, or
            // the `!!` checks throw.
            UtilsClass().getInsightFieldsDetails(
                fragment.globalUser, fragment.requestTypeID!!, fragment.activity, "createScreenFragment",
                { jsonObject : Any ->
                    val rqCreate = it?.optJSONObject("reqCreate");
                    // A missing reqCreate gives a null projectId, while a reqCreate without
                    // projectId gives 0. atlToken falls back to an empty string.
                    fragment.projectId = rqCreate?.optInt("projectId", 0);
                    fragment.atlToken = it?.optString("xsrfToken", "");
                    // The same JSON object is passed both as the fields data and as the request
                    // data. The Insight result is cast to JSONObject before it is handed over.
                    ScreenFields(fragment.activity, it,
                        fragment.view!!.findViewById<RelativeLayout>(R.id.cl_createView),
                        fragment.view!!.findViewById<LinearLayout>(R.id.cl_createScreenMainView),
                        fragment.fieldsArray, fragment.fieldsDataArray, fragment.userInfoModel, it,
                        requestTypeId = fragment.requestTypeID!!,
                        portalId = fragment.portalID!!,
                        insightData = jsonObject as JSONObject,
                        cloudNFeedFieldsData = cloudNFeedFieldsData,
                        jwtString = jwtString,
                        hideLoader = {
                            fragment.activity!!.runOnUiThread {
                                // Runs through runOnUiThread, so the indicator is hidden and the
                                // pull-to-refresh stopped on the main thread.
                                fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
                                fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                            }
                        },
                        loseFocus = { UtilsClass.loseFocus(this.fragment.fieldsArray) },
                        getAttachmentField = { fields : String -> fragment.getAttachmentField(fields) },
                        requiredFields = fragment.dynamicFormsRequiredFields).showFields();
                },
                { _ : Response ->
                val rqCreate = it?.optJSONObject("reqCreate");
                // The failed Response is not read. A failed Insight request only means the form is
                // built without insightData.
                fragment.projectId = rqCreate?.optInt("projectId", 0);
                fragment.atlToken = it?.optString("xsrfToken", "");

                // This call has the same arguments as the success path, except for insightData.
                ScreenFields(fragment.activity, it,
                        fragment.view!!.findViewById<RelativeLayout>(R.id.cl_createView),
                        fragment.view!!.findViewById<LinearLayout>(R.id.cl_createScreenMainView),
                        fragment.fieldsArray, fragment.fieldsDataArray, fragment.userInfoModel, it,
                        requestTypeId = fragment.requestTypeID!!,
                        portalId = fragment.portalID!!,
                        cloudNFeedFieldsData = cloudNFeedFieldsData,
                        jwtString = jwtString,
                        hideLoader = {
                            fragment.activity!!.runOnUiThread {
                                fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
                                fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                            }
                        },
                        loseFocus = { UtilsClass.loseFocus(this.fragment.fieldsArray) },
                        getAttachmentField = { fields : String -> fragment.getAttachmentField(fields) },
                        requiredFields = fragment.dynamicFormsRequiredFields).showFields();
            });
        }
}
