/*
 * Receives the transition and id picked in the dialog. It then runs a licence check through a
 * UtilsClass built with the adapter's context, with RequestTransitionAction for this row's holder
 * and IgnoreTransitionResponse as the second handler.
 */
package Adapters

import Models.TransitionModel
import Utils.UtilsClass

class TransitionDialogCallback(val clickListener: TransitionClickListener) : Function2<TransitionModel, String, Unit> {

    override fun invoke(transitionData: TransitionModel, id: String) {

        val utilsClass= UtilsClass(clickListener.adapter.context)
        // The licence check gates RequestTransitionAction, which receives the picked transition
        // and id.
        utilsClass.checkLicence(RequestTransitionAction(clickListener.adapter, clickListener.holder, transitionData, id), IgnoreTransitionResponse, clickListener.adapter.userInfoModel!!, clickListener.adapter.db)
    }

}
