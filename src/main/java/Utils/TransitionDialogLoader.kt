/*
 * Fetches an issue's transitions through getTransitionData and fills the dialog's RecyclerView
 * with them. The success callback parses the "values" array into TransitionModel items, then
 * switches to the UI thread. There it installs a TransitionAdapter whose item click dismisses the
 * dialog and forwards the chosen transition together with the issue id. An empty array closes the
 * dialog and shows a noTransition alert instead. A failed request also closes the dialog and shows
 * an alert, but its error text is resolved in the background after the alert is already on screen.
 */
package Utils

import Adapters.TransitionAdapter
import Models.TransitionModel
import Models.UserInfoModel
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.wang.avi.AVLoadingIndicatorView
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Loads transitions and updates RecyclerView on UI (from [UtilsClass.transitionDialog]).
 */
internal class TransitionDialogLoader(
    private val activity: FragmentActivity,
    private val userInfoModel: UserInfoModel,
    private val issueId: String,
    private val transitionItems: ArrayList<TransitionModel>,
    private val recyclerView: RecyclerView,
    private val transitionDialog: MaterialDialog,
    private val onItemClick: (TransitionModel, String) -> Unit,
    private val indicator: AVLoadingIndicatorView
) : Function0<Unit> {
    override fun invoke() {
        UtilsClass().getTransitionData(
            activity,
            userInfoModel,
            issueId,
            { it1 ->
                if (it1.optJSONArray("values")!!.length() > 0) {
                    // A response without a "values" array makes optJSONArray return null, and the
                    // !! then throws inside the callback; the array is looked up again on each
                    // use.
                    for (i in 0 until it1.optJSONArray("values")!!.length()) {
                        val result = it1.optJSONArray("values")!!.getJSONObject(i)

                        // Items are appended to whatever transitionItems already holds; nothing
                        // here clears it.
                        transitionItems.add(
                            TransitionModel(
                                result.optInt("id", 0),
                                result.optString("name", "")
                            )
                        )
                    }

                    activity.runOnUiThread {
                        // The animation is scheduled before the adapter is set, so it plays on the
                        // first layout of the new items.
                        recyclerView.scheduleLayoutAnimation()
                        recyclerView.layoutManager = LinearLayoutManager(activity)
                        recyclerView.adapter = TransitionAdapter(
                            activity,
                            transitionItems
                        ) { it2 ->
                            transitionDialog.dismiss()
                            // The dialog is already dismissed when onItemClick runs.
                            onItemClick(it2, issueId)
                        }
                        indicator.visibility = View.GONE
                    }
                } else {
                    // An empty transition list is never displayed; the user only sees the alert.
                    activity.runOnUiThread {
                        indicator.visibility = View.GONE
                        transitionDialog.dismiss()
                        val alert = MaterialDialog(activity)
                        alert.cornerRadius(10F)

                        alert.title(R.string.alert)
                        alert.message(R.string.noTransition)
                        alert.positiveButton(R.string.ok)

                        alert.show()
                    }
                }
            },
            { it3 ->
                activity.runOnUiThread {
                    indicator.visibility = View.GONE
                    transitionDialog.dismiss()
                    val alert = MaterialDialog(activity as AppCompatActivity)
                    alert.cornerRadius(10F)

                    alert.title(R.string.alert)
                    // getErrorData runs in a background task with the alert as receiver. uiThread
                    // sets the message afterwards, so the alert is first shown without any message
                    // text.
                    alert.doAsync {
                        val text = UtilsClass.getErrorData(
                            activity,
                            it3,
                            R.string.unableToConnect
                        )
                        uiThread { alert.message(text = text) }
                    }
                    alert.positiveButton(R.string.ok)

                    alert.show()
                }
            }
        )
    }
}
