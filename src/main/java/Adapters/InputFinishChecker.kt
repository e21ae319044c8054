/*
 * Runnable that acts only after the delay since the adapter's last text edit has nearly passed. It
 * then clears the dialog's submit listeners and hands the search text, the row's issue key and
 * shared adapter state to UtilsClass.onTextChanged. All state is read live from the adapter
 * through the click listener.
 */
package Adapters

import Utils.UtilsClass
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

class InputFinishChecker(private val clickListener: DetailsClickListener) : Runnable {

    private val adapter: RequestAdapter get() = clickListener.adapter
    private val position: Int get() = clickListener.position

    override fun run() {

        // Act only once the last edit is older than the configured delay
        if (System.currentTimeMillis() > adapter.lasTextEdit!! + adapter.delay!! - 500) {

            // Reached only when now exceeds lasTextEdit + delay − 500. For example, with
            // lasTextEdit 10000 and delay 1000, a run at 10400 does nothing and one at 10600
            // proceeds.
            adapter.dialog?.positiveButton(text = adapter.context?.getString(R.string.submit))?.clearPositiveListeners()

            // An empty search on cloud is sent as "a"
            if (adapter.globalUser.isCloud && adapter.searchText?.length == 0) {

                val utilsClass = UtilsClass()
                // The two lambdas let onTextChanged show the indicator and trigger the adapter's
                // refresh.
                utilsClass.onTextChanged("a", adapter.context!!, adapter.dialog, adapter.requestItem!![position].issueKey, adapter.globalUser, adapter.shareWithParticipantsArray, adapter.picasso, { adapter.showIndicator.invoke() }, { adapter.onRefresh.invoke() })

                // Returning here keeps the later branches from sending a second search.
                return
            }

            if (adapter.globalUser.isCloud && adapter.searchText?.length!! > 0) {

                val utilsClass = UtilsClass()
                utilsClass.onTextChanged(adapter.searchText!!, adapter.context!!, adapter.dialog, adapter.requestItem!![position].issueKey, adapter.globalUser, adapter.shareWithParticipantsArray, adapter.picasso, { adapter.showIndicator.invoke() }, { adapter.onRefresh.invoke() })

                return
            }

            // Path used when the user is not on cloud.
            val utilsClass = UtilsClass()
            utilsClass.onTextChanged(adapter.searchText!!, adapter.context!!, adapter.dialog, adapter.requestItem!![position].issueKey, adapter.globalUser, adapter.shareWithParticipantsArray, adapter.picasso, { adapter.showIndicator.invoke() }, { adapter.onRefresh.invoke() })
        }
    }
}
