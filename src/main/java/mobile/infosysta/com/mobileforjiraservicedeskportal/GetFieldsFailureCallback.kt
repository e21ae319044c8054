/*
 * Fallback run when an earlier field load of the create screen fails. It asks two field sources at
 * once and picks the loader by how that request ends.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import nl.komponents.kovenant.all
import org.json.JSONObject

/**
 * cloudNFeedFieldsData and jwtString pass unchanged to whichever loader runs. portalID and
 * requestTypeID must be set, or the !! throws. The fallback branch requests the fields models a
 * second time.
 */
internal class GetFieldsFailureCallback(private val fragment: CreateScreenFragment, private val cloudNFeedFieldsData: JSONObject, private val jwtString: String) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        // The incoming error is not read. Both field sources are requested together, and if either
        // fails only the fields-models result is used.
        all(fragment.getFieldsModelsAPIPromise(), UtilsClass().getApiFieldsPromise(fragment.globalUser,
                fragment.portalID!!, fragment.requestTypeID!!, fragment.activity, "createScreenFragment"))
                .success(CreateScreenFragmentFieldsLoader(fragment, cloudNFeedFieldsData, jwtString))
                .fail { fragment.getFieldsModelsAPIPromise().success(CreateScreenFragmentInsightLoader(fragment, cloudNFeedFieldsData, jwtString)) }

    }
}
