/*
 * Invoked with a chosen transition and id; wraps TransitionDialogAction and
 * TransitionErrorCallback and lets UtilsClass.checkLicence decide which one runs.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.TransitionModel
import Utils.UtilsClass
import com.github.kittinunf.fuel.core.Response

class TransitionDialogCallback(val fragment: DetailsInformationTabFragment): (TransitionModel, String) -> Unit {
    override fun invoke(transitionData: TransitionModel, id: String) {
        val uc = UtilsClass(fragment.activity)

        val actionBlock: () -> Unit = TransitionDialogAction(this, transitionData, id)

        /*
                        * If checkLicence return false then this is the error function
                        * */
        val failureBlock: (String, Response?) -> Unit = TransitionErrorCallback(this)
        // userInfoModel and db must be set before a transition is chosen; the !! throws
        // NullPointerException otherwise.
        uc.checkLicence(actionBlock, failureBlock, fragment.userInfoModel!!, fragment.db!!)
    }
}
