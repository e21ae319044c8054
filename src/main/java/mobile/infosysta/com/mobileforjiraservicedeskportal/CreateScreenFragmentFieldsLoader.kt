/*
 * Turns the loaded field data into the create request form on a CreateScreenFragment. It is used
 * as a callback that receives a two-element list: the fields response and the request data. Before
 * building the form it copies the project id and token into the fragment. It then hands the
 * fragment's field arrays, user info and required-field list to ScreenFields, which fills the
 * create screen's layouts and hides the loading indicator through a callback. Any exception is
 * logged instead of being rethrown.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import Utils.ScreenFields
import Utils.UtilsClass
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONObject

/**
 * Shows the create screen fields once the field data for this request type has been loaded.
 */
public class CreateScreenFragmentFieldsLoader(
    var fragment : CreateScreenFragment,
    var cloudNFeedFieldsData : JSONObject?,
    val jwtString : String) : (List<JSONObject?>) -> Unit {

    /**
     * Expects the fields data at index 0 and the request data at index 1.
     */
    override fun invoke(data: List<JSONObject?>) {
        // A list shorter than two elements throws on indexing, so it lands in the catch below like
        // any other failure.
        try {
            val fieldsJSONObject = data[0];
            val reqData = data[1];
            if (fieldsJSONObject != null) {
                // When reqCreate is missing, projectId becomes null rather than 0. It is 0 only
                // when reqCreate exists but has no projectId.
                val rqCreate = fieldsJSONObject.optJSONObject("reqCreate");
                fragment.projectId = rqCreate?.optInt("projectId", 0);
                // A response without xsrfToken leaves atlToken as an empty string, not null.
                fragment.atlToken = fieldsJSONObject.optString("xsrfToken", "");
                // ScreenFields adds its views to these two layouts. It writes into the fragment's
                // fieldsArray and fieldsDataArray, which loseFocus and getAttachmentField read
                // later.
                ScreenFields(fragment.activity, fieldsJSONObject,
                    fragment.view!!.findViewById<RelativeLayout>(R.id.cl_createView),
                    fragment.view!!.findViewById<LinearLayout>(R.id.cl_createScreenMainView),
                    fragment.fieldsArray, fragment.fieldsDataArray, fragment.userInfoModel, reqData,
                    requestTypeId = fragment.requestTypeID!!,
                    portalId = fragment.portalID!!,
                    cloudNFeedFieldsData = cloudNFeedFieldsData,
                    jwtString = jwtString,
                    hideLoader = {
                        fragment.activity!!.runOnUiThread {
                            // Both lookups use safe calls, so a layout without the indicator or
                            // the refresh view is skipped instead of failing.
                            fragment.view!!.findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
                            fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)?.isRefreshing = false
                        }
                    },
                    loseFocus = { UtilsClass.loseFocus(fragment.fieldsArray) },
                    getAttachmentField = { description : String -> fragment.getAttachmentField(description) },
                    requiredFields = fragment.dynamicFormsRequiredFields).showFields();
            } else {
                // With no fields data, projectId and atlToken keep whatever values the fragment
                // already had. ScreenFields still runs, so the loader is hidden.
                ScreenFields(fragment.activity, null,
                    fragment.view!!.findViewById<RelativeLayout>(R.id.cl_createView),
                    fragment.view!!.findViewById<LinearLayout>(R.id.cl_createScreenMainView),
                    fragment.fieldsArray, fragment.fieldsDataArray, fragment.userInfoModel, reqData,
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
                    loseFocus = { UtilsClass.loseFocus(fragment.fieldsArray) },
                    getAttachmentField = { fragment.getAttachmentField(it) },
                    requiredFields = fragment.dynamicFormsRequiredFields).showFields();
            }
        } catch(exception : Exception) {
            // The error is written both through writeLogs and to the log file, unless the user has
            // left the screen and the fragment has no activity.
            val activity = this.fragment.activity ?: return
            // Empty tag text and null extras are passed. The exception object carries the details.
            UtilsClass.writeLogs(activity, "", "getFields", null, false, null, exception)
            val lfc = LogFileClass(activity);
            // The same marker line is written before and after the stack trace so the entry can be
            // found in the file.
            lfc.error("======> getFields Exception");
            lfc.exception(exception);
            lfc.error("======> getFields Exception");
        }
    }
}
