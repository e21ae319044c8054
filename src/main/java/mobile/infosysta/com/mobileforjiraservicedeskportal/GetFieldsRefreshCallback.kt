package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.ScreenFields
import Utils.UtilsClass
import org.json.JSONObject

/**
 * Insight success step of [CreateScreenFragmentInsightLoader]: shows the create screen fields of
 * fieldsData with the Insight data, then hides the loading indicator ([HideLoadingIndicator]).
 */
internal class GetFieldsRefreshCallback(
    val parent: CreateScreenFragmentInsightLoader,
    private val fieldsData: JSONObject?
) : (Any) -> Unit {
    override fun invoke(insightData: Any) {
        val fragment = parent.fragment
        fragment.projectId = fieldsData?.optJSONObject("reqCreate")?.optInt("projectId", 0)
        fragment.atlToken = fieldsData?.optString("xsrfToken", "")
        // The Insight answer must be a JSONObject, or the cast throws.
        ScreenFields(fragment.activity, fieldsData,
            fragment.requireView().findViewById(R.id.cl_createView),
            fragment.requireView().findViewById(R.id.cl_createScreenMainView),
            fragment.fieldsArray, fragment.fieldsDataArray, fragment.userInfoModel, fieldsData,
            requestTypeId = fragment.requestTypeID!!,
            portalId = fragment.portalID!!,
            insightData = insightData as JSONObject,
            cloudNFeedFieldsData = parent.cloudNFeedFieldsData,
            jwtString = parent.jwtString,
            hideLoader = HideLoadingIndicator(this),
            loseFocus = { UtilsClass.loseFocus(fragment.fieldsArray) },
            getAttachmentField = { fields: String -> fragment.getAttachmentField(fields) },
            requiredFields = fragment.dynamicFormsRequiredFields).showFields()
    }
}
