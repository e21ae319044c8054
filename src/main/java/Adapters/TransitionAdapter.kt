/*
 * Lists transitions as tappable rows, each showing its transitionName, and passes the tapped
 * TransitionModel to the onItemSelected callback supplied by the caller. The adapter keeps no
 * selection state of its own; the caller decides what a tap does.
 */
package Adapters

import Models.TransitionModel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

class TransitionAdapter(private var context: FragmentActivity?, private var transitions: ArrayList<TransitionModel>?, private var onItemSelected: (TransitionModel) -> Unit) :
    RecyclerView.Adapter<TransitionAdapter.TransitionHolder>() {

    /**
     * transitions must be non-null before the list is shown, or the !! throws here.
     */
    override fun getItemCount(): Int {
        return transitions!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransitionHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.transition_adapter_layout, parent, false)
        return TransitionHolder(view)
    }

    override fun onBindViewHolder(holder: TransitionHolder, position: Int) {
        // The listener is set on every bind, so a recycled row reports the item at its current
        // position.
        holder.mainView.setOnClickListener { onItemSelected(transitions!![position]) }
        holder.transitionName.text = transitions!![position].transitionName
    }


    class TransitionHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        /**
         * Both ids must exist in transition_adapter_layout, or the !! throws when the holder is
         * created.
         */
        val mainView: ConstraintLayout = view.findViewById<ConstraintLayout>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.cl_transitionMainView)!!
        val transitionName: TextView = view.findViewById<TextView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_transitionName)!!
    }
}
