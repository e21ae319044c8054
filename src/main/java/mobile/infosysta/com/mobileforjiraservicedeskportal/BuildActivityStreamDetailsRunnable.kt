/*
 * Lays out an issue's activity stream in the comment tab from a details JSON. It passes each entry
 * of reqDetails.issue.activityStream, with a number, to the fragment's handleActivityStreamItems.
 * It then adds the fragment's commentsViews to the stream container, at most 20 on this pass, and
 * wires the load-previous control to loadMoreComments. Any exception clears the loading indicators
 * on the UI thread and is logged.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import Utils.UtilsClass

import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.balysv.materialripple.MaterialRippleLayout
import com.wang.avi.AVLoadingIndicatorView

import org.json.JSONObject

internal class BuildActivityStreamDetailsRunnable(private val fragment: DetailsCommentTabFragment,
                                                  private val details: JSONObject?) : Runnable {
    override fun run() {
        try {
            // A null details object or a missing reqDetails or issue makes the !! throw, which
            // lands in the catch block and ends the loading UI.
            val issueDetails = details?.optJSONObject("reqDetails")?.optJSONObject("issue")!!
            // No activityStream key, or an empty array, leaves the container and the indicators
            // untouched.
            if (issueDetails.has("activityStream")) {
                val activityStream = issueDetails.optJSONArray("activityStream")!!
                if (activityStream.length() > 0) {
                    // Cloud users get the array walked from its end, numbered up from 0: with
                    // three entries, index 2 gets 0, index 1 gets 1 and index 0 gets 2.
                    if (fragment.globalUser!!.isCloud) {
                        var commentNumber = 0
                        for (i in activityStream.length() - 1 downTo 0) {
                            val commentObject = activityStream.getJSONObject(i)
                            fragment.handleActivityStreamItems(commentObject, commentNumber)
                            commentNumber += 1
                        }
                    } else {
                        // For other users the array keeps its order and each number equals the
                        // index.
                        for (i in 0 until activityStream.length()) {
                            val commentObject = activityStream.getJSONObject(i)
                            fragment.handleActivityStreamItems(commentObject, i)
                        }
                    }
                    // commentsViews is read only after every entry has been handled, and a null or
                    // empty list adds nothing.
                    if (fragment.commentsViews != null && !fragment.commentsViews!!.isEmpty()) {
                        if (fragment.commentsViews!!.size <= 20) {
                            for (i in 0 until fragment.commentsViews!!.size) {
                                // The container is looked up again on each pass, and the safe call
                                // skips the add if the layout lacks it.
                                val llActivityStream = fragment.requireView().findViewById<LinearLayout>(R.id.ll_activityStreamContainer)
                                llActivityStream?.addView(fragment.commentsViews!![i])
                            }
                        } else {
                            // With more than 20 rows the load-previous ripple is shown and only
                            // the first 20 rows are added.
                            val mrlLoadPrevious = fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mrl_loadPreviousComment)
                            mrlLoadPrevious.visibility = View.VISIBLE
                            if (fragment.commentsViews!!.size <= 20) {
                                val bPreviousComment = fragment.requireView().findViewById<Button>(R.id.b_loadPreviousComments)
                                bPreviousComment.text = fragment.getString(R.string.loadPreviousComments, (fragment.commentsViews!!.size - 20).toString())
                                for (i in 0 until fragment.commentsViews!!.size - (fragment.commentsViews!!.size - 20)) {
                                    val llActivityStream = fragment.requireView().findViewById<LinearLayout>(R.id.ll_activityStreamContainer)
                                    llActivityStream?.addView(fragment.commentsViews!![i])
                                }
                            } else {
                                val bPreviousComment = fragment.requireView().findViewById<Button>(R.id.b_loadPreviousComments)
                                // This label is always given 5, whatever the number of rows left
                                // out.
                                bPreviousComment.text = fragment.getString(R.string.loadPreviousComments, "5")
                                // The bound reduces to 20: with 25 rows it is 25 - (25 - 20) = 20,
                                // so indices 0 to 19 are added.
                                for (i in 0 until fragment.commentsViews!!.size - (fragment.commentsViews!!.size - 20)) {
                                    val llActivityStream = fragment.requireView().findViewById<LinearLayout>(R.id.ll_activityStreamContainer)
                                    llActivityStream?.addView(fragment.commentsViews!![i])
                                }
                            }
                            // The listeners keep the list that was current when the views were built
                            val commentViewsArray = fragment.commentsViews!!
                            // The button and its ripple wrapper both call loadMoreComments with
                            // the same captured list.
                            fragment.requireView().findViewById<Button>(R.id.b_loadPreviousComments).setOnClickListener {
                                fragment.loadMoreComments(commentViewsArray)
                            }

                            fragment.requireView().findViewById<MaterialRippleLayout>(R.id.mrl_loadPreviousComment).setOnClickListener {
                                fragment.loadMoreComments(commentViewsArray)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // If the fragment has no activity, the safe call skips resetting the indicators.
            fragment.activity?.runOnUiThread {
                fragment.requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator)?.visibility = View.GONE
                fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing = false
            }

            // The failure goes to writeLogs under the getDetails tag and to the log file between
            // two marker lines.
            UtilsClass.writeLogs(fragment.activity, "", "getDetails", null, false, null, e)

            val logFile = LogFileClass(fragment.activity!!)
            logFile.error("======> build details view Exception")
            logFile.exception(e)
            logFile.error("======> build details view Exception")
        }

    }
}
