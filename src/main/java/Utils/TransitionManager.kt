/*
 * Fills the transition dialog with a request's transitions and routes a tap back to the caller's
 * onItemClick.
 */
package Utils

import Adapters.TransitionAdapter
import Models.TransitionModel
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

/**
 * Shows the loaded transitions of a request in the transition dialog (from
 * [UtilsClass.transitionDialog]).
 */
object TransitionManager {
    /**
     * Runs on the UI thread. A tap closes the dialog before the chosen transition is handed on.
     * With no transition the dialog is replaced by a "no transition" alert.
     */
    fun displayDialogData(items: ArrayList<Any>, rvTransitions: RecyclerView, dialog: MaterialDialog, activity: FragmentActivity, onItemClick: (TransitionModel) -> Unit) {
        // Only TransitionModel entries are kept. For example, two TransitionModel items and one
        // String give an adapter of two rows. The copy is made on the calling thread, before the
        // hop to the UI thread.
        val transitions = ArrayList(items.filterIsInstance<TransitionModel>())
        activity.runOnUiThread {
            if (transitions.isEmpty()) {
                // The empty dialog is closed first, so the alert opens in its place rather than on
                // top of it.
                dialog.dismiss()
                MaterialDialog(activity).show {
                    cornerRadius(10F)
                    title(R.string.alert)
                    message(R.string.noTransition)
                    positiveButton(R.string.ok)
                }
            } else {
                rvTransitions.scheduleLayoutAnimation()
                rvTransitions.layoutManager = LinearLayoutManager(activity)
                // Each tap passes the tapped TransitionModel on, and the dialog closes before the
                // caller's code runs.
                rvTransitions.adapter = TransitionAdapter(activity, transitions) {
                    dialog.dismiss()
                    onItemClick(it)
                }
            }
        }
    }
}
