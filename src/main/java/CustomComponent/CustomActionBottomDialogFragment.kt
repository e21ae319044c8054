/*
 * Shows a bottom sheet of issue actions and turns the keys in supportedItems into enabled rows
 * when its view is created. Plain rows call back the one onClick handler, which reports the row's
 * text and closes the sheet. Each transition row instead opens a TransitionCommentFragment and
 * closes the sheet. That fragment later reports "doTransition" through the same onItemClick
 * callback. All inputs are kept only in constructor fields, so they exist only for an instance
 * built in code.
 */
package CustomComponent

import Models.TransitionModel
import Utils.UtilsClass
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.TransitionCommentFragment

/**
 * Bottom sheet whose rows are enabled by the keys in supportedItems; every tapped row reports back
 * through onItemClick. The defaults give the no-argument constructor the system uses to rebuild
 * the sheet; a rebuilt sheet has no rows enabled and no callback.
 */
class CustomActionBottomDialogFragment(
        private val supportedItems: ArrayList<String> = arrayListOf(),
        private val notifyText: String = "", private val notifyId: String = "", private val transitions: ArrayList<TransitionModel> = arrayListOf(), val issueId: String = "", var onItemClick: (String) -> Unit = {}) : BottomSheetDialogFragment(), View.OnClickListener {

    companion object {
         /**
          * Passes every argument straight to the constructor; nothing goes into the fragment's
          * arguments Bundle.
          */
         fun newInstance(supportedItems: ArrayList<String>, notifyText: String, notifyId: String, transitions: ArrayList<TransitionModel>, issueId: String, onItemClick: (String) -> Unit) = CustomActionBottomDialogFragment(supportedItems, notifyText, notifyId, transitions, issueId,
                 onItemClick)
    }

    interface ItemClickListener {
        fun onItemClick(item: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_custom_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keys are handled in list order and unknown keys are ignored; a repeated "transition" key
        // adds the whole set of transition rows a second time.
        for (it in supportedItems) {
            when (it) {
                "shareTicketLink" -> {
                    // This row and the copyKey row only get a listener, so whether they show
                    // depends on the layout's own visibility.
                    view.findViewById<TextView>(R.id.shareTicketLink).setOnClickListener(this)
                }
                "shareWith" -> {
                    view.findViewById<TextView>(R.id.share).visibility = VISIBLE
                    view.findViewById<TextView>(R.id.share).setOnClickListener(this)

                }
                "notify" -> {
                    val textView = view.findViewById<TextView>(R.id.notify)
                    // Only these two ids change the icon; any other notifyId leaves the layout's
                    // default drawable.
                    when(notifyId){
                        "com.atlassian.servicedesk:cr-unsubscribe-notification" ->{
                            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.dont_notify,0,0,0)
                        }
                        "com.atlassian.servicedesk:cr-subscribe-notification"  ->{
                            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.notify,0,0,0)
                        }
                    }
                    textView.text = notifyText
                    textView.visibility = VISIBLE
                    textView.setOnClickListener(this)
                }
                "copyKey" -> {
                    view.findViewById<TextView>(R.id.copyKey).setOnClickListener(this)
                }

                "transition" -> {
                    for (transition in transitions) {
                        // Inflated without a parent, so each row is attached only when addView
                        // runs below.
                        val linearLayout  = LayoutInflater.from(context).inflate(R.layout.transition_item_layout,null)
                        linearLayout.findViewById<TextView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.transitionItem).apply {
                            text = transition.transitionName
                        }
                        linearLayout.findViewById<TextView>(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.transitionId).apply {
                            text = transition.id.toString()
                        }

                        linearLayout.setOnClickListener {
                            // The callback runs later, from the comment fragment, after this sheet
                            // has already been dismissed on the next step; onItemClick then
                            // receives the fixed string "doTransition".
                            UtilsClass.fragmentTransactions(activity, TransitionCommentFragment.newInstance(transition, issueId){
                                onItemClick("doTransition")
                            })
                            dismiss()
                        }
                        view.findViewById<LinearLayout>(R.id.transitionContainer).addView(linearLayout)
                    }
                    // Shown after the loop, so an empty transitions list still makes the container
                    // visible with no rows.
                    view.findViewById<LinearLayout>(R.id.transitionContainer).visibility = VISIBLE
                }
            }
        }
    }


    // Reports the row's displayed text, not its key, for example notifyText for the notify row; a
    // tap on a view that is not a TextView reports nothing but still dismisses.
    override fun onClick(view: View) {
        if (view is TextView)
            onItemClick(view.text.toString())
        dismiss()
    }
}
