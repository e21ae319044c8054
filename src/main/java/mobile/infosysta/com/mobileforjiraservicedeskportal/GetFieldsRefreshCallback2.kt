package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.ScreenFields
import Utils.UtilsClass
import com.github.kittinunf.fuel.core.Response
import org.json.JSONObject

/**
 * Insight failure step of [CreateScreenFragmentInsightLoader]: the failed answer is ignored and
 * the create screen fields of fieldsData are shown without Insight data, then the loading
 * indicator is hidden ([HideLoadingIndicatorAlt]).
 */
internal class GetFieldsRefreshCallback2(
    val parent: CreateScreenFragmentInsightLoader,
    private val fieldsData: JSONObject?
) : (Response) -> Unit {
    override fun invoke(response: Response) {
        val fragment = parent.fragment
        fragment.projectId = fieldsData?.optJSONObject("reqCreate")?.optInt("projectId", 0)
        fragment.atlToken = fieldsData?.optString("xsrfToken", "")
        ScreenFields(fragment.activity, fieldsData,
            fragment.requireView().findViewById(R.id.cl_createView),
            fragment.requireView().findViewById(R.id.cl_createScreenMainView),
            fragment.fieldsArray, fragment.fieldsDataArray, fragment.userInfoModel, fieldsData,
            requestTypeId = fragment.requestTypeID!!,
            portalId = fragment.portalID!!,
            cloudNFeedFieldsData = parent.cloudNFeedFieldsData,
            jwtString = parent.jwtString,
            hideLoader = HideLoadingIndicatorAlt(this),
            loseFocus = { UtilsClass.loseFocus(fragment.fieldsArray) },
            getAttachmentField = { fields: String -> fragment.getAttachmentField(fields) },
            requiredFields = fragment.dynamicFormsRequiredFields).showFields()
    }
}
