/*
 * Applies one workflow transition to a service desk request and sends the typed text as an
 * additional comment. onViewCreated builds the Room DAO, starts an async read of the stored user
 * and rebuilds the transition and request id from the arguments. The submit button sets
 * disableComment and calls applyTransition, which waits for that read, POSTs to the request's
 * transition endpoint, then runs the success callback and pops the back stack, or shows an alert.
 * Every success and failure path resets disableComment so the button can be used again.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.TransitionModel
import Models.UserInfoModel

import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.room.Room

import com.afollestad.materialdialogs.MaterialDialog
import com.balysv.materialripple.MaterialRippleLayout
import com.wang.avi.AVLoadingIndicatorView

import java.util.concurrent.Future

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONObject

/**
 * Screen for applying one workflow transition to a service desk request, with the typed text sent
 * as an additional comment. newInstance sets the transition, request id and success callback
 * directly on the instance, and the transition and request id in its arguments as well.
 */
class TransitionCommentFragment() : Fragment() {
    /**
     * Replaced in onViewCreated by a model built from the arguments with an empty JSONObject, so
     * only its name and id are relied on afterwards.
     */
    private var transitionData: TransitionModel? = null
    private lateinit var db: UserInfoInterface
    private var userInfoModel: UserInfoModel? = null
    /**
     * Set only in onViewCreated; applyTransition calls get() on it, so a submit can only happen
     * after the view has been created.
     */
    private lateinit var userRead: Future<Unit>
    /**
     * Not stored in the arguments, so a fragment rebuilt by the system keeps this no-op default.
     */
    var onSuccessCallBack: () -> Unit = { }

    companion object {
        fun newInstance(
                data: TransitionModel,
                issueID: String,
                onSuccess: () -> Unit
        ): TransitionCommentFragment {
            val f = TransitionCommentFragment()
            f.transitionData = data
            f.onSuccessCallBack = onSuccess
            f.issueId = issueID
            f.arguments = Bundle().apply {
                // The id goes in through a string template, so it is stored as a string whatever
                // type id has.
                putString("transitionName", data.transitionName); putString("transitionId", "${data.id}"); putString("issueId", issueID)
            }
            return f
        }
    }

    /**
     * Empty until newInstance or onViewCreated sets it, and cleared to null in onDetach.
     */
    private var issueId: String? = ""

    /**
     * Releases the held models and state when the fragment leaves its activity; onViewCreated sets
     * transitionData and issueId again from the arguments.
     */
    override fun onDetach() {
        transitionData = null
        userInfoModel?.clearValues()
        userInfoModel = null
        issueId = null
        disableComment = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.comment_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new database builder runs on every view creation, against the database named
        // "user_info".
        db = Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info").build()
                .userDao()
        // The stored user (base URL and auth header) is read off the main thread, because Room
        // queries are rejected on the main thread by default; applyTransition waits for it.
        userRead = doAsync {
            userInfoModel = db.user
        }
        // A screen rebuilt by the system has only its arguments: the transition's name and id.
        requireArguments().let {
            // The !! makes a missing name or id key throw here instead of failing later in the
            // request.
            transitionData = TransitionModel(it.getString("transitionName")!!, JSONObject(), it.getString("transitionId")!!)
            issueId = it.getString("issueId")
        }
        initViews()
    }

    private fun initViews() {
        requireView().findViewById<EditText>(R.id.et_textArea).requestFocus()
        // Opens the keyboard for the text area that has just taken focus, so typing can start at
        // once.
        UtilsClass.showKeyboards(activity!!, requireView().findViewById<EditText>(R.id.et_textArea))
        requireView().findViewById<View>(R.id.header).findViewById<TextView>(R.id.tv_title).text = transitionData!!.transitionName
        requireView().findViewById<View>(R.id.header).findViewById<Button>(R.id.b_action).visibility = View.GONE
        requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_rightText).visibility = View.GONE
        // The back icon and its ripple wrapper both close the screen.
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            closeDialog()
        }
        requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener {
            closeDialog()
        }
        requireView().findViewById<View>(R.id.header).findViewById<MaterialRippleLayout>(R.id.mp_rightText).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.header).findViewById<ImageView>(R.id.iv_action).visibility = View.GONE
        requireView().findViewById<Button>(R.id.b_submitComment).onClick {
            // Ignore further taps while a transition request is in flight
            if (!disableComment!!) {
                disableComment = true
                doTransition()
            }
        }

    }

    /**
     * Hides the keyboard and pops this fragment off the back stack; any exception is written to
     * the log file between marker lines instead of being thrown.
     */
    private fun closeDialog() {
        try {
            UtilsClass.closeKeyBoard(requireActivity())
            activity!!.supportFragmentManager.popBackStack()
        } catch (e: java.lang.Exception) {
            LogFileClass(
                    activity!!
            ).run {
                error("======> popBackStack Exception")
                exception(e)
                error("======> popBackStack Exception")
            }
        }

    }

    /**
     * False means ready; set true on a tap and back to false in each success and failure path.
     */
    var disableComment: Boolean? = false
    private fun doTransition() {
        applyTransition()
    }

    private fun applyTransition() {
        UtilsClass.closeKeyBoard(requireActivity())
        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator).visibility = View.VISIBLE
        // Blocks until the background user read has finished, so userInfoModel is set before its
        // URL and auth pair are used.
        userRead.get()

        // For base URL B and issueId 12 this POSTs to B/rest/servicedeskapi/request/12/transition
        // with a body such as {"id":"31","additionalComment":{"body":"typed text"}}, plus the
        // stored auth header and the opt-in header for the experimental API.
        UtilsClass()
                .doPromise(
                        activity!!, mapOf(
                        userInfoModel!!.authentication,
                        "X-ExperimentalApi" to "opt-in",
                        "Content-Type" to "application/json"
                ),
                        "TransitionCommentFragment",
                        "${userInfoModel?.url}/rest/servicedeskapi/request/$issueId/transition",
                        "POST", "string", null, null, null,
                        JSONObject()
                                .put("id", "${transitionData!!.id}")
                                .put("additionalComment", JSONObject().put("body", requireView().findViewById<EditText>(R.id.et_textArea).text.toString()))
                                .toString())
                .success {
                    // Reset first, so the button works again even if a later step in this handler
                    // throws.
                    disableComment = false
                    try {
                        // The callback is posted to the UI thread because this handler may run on
                        // another thread.
                        activity!!.runOnUiThread {
                            onSuccessCallBack()
                        }
                        try {
                            activity!!.runOnUiThread {
                                requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator).visibility = View.GONE
                            }
                            // Unlike the indicator update, the back stack pop is called directly
                            // from the handler.
                            activity!!.supportFragmentManager.popBackStack()
                        } catch (e: java.lang.Exception) {
                            disableComment = false
                            LogFileClass(activity).run {
                                error("======> applyTransition Exception")
                                exception(e)
                                error("======> applyTransition Exception")
                            }
                        }
                    } catch (e: Exception) {
                        disableComment = false
                        // Errors are recorded twice: through UtilsClass.writeLogs and through
                        // LogFileClass.
                        UtilsClass.writeLogs(activity, "", "applyTransition", null, false, null, e)
                        LogFileClass(activity!!).run {
                            error("======> applyTransition Exception")
                            exception(e)
                            error("======> applyTransition Exception")
                        }
                    }
                }
                .fail {
                    // On failure the typed text stays in place, so the user can tap submit again
                    // after the alert.
                    disableComment = false
                    activity!!.runOnUiThread {
                        requireView().findViewById<AVLoadingIndicatorView>(R.id.pb_indicator).visibility = View.GONE
                        MaterialDialog(activity!!).apply {
                            cornerRadius(10f)
                            title(R.string.alert)
                            message(R.string.errorInTransition)
                            positiveButton(R.string.ok)
                            show()
                        }
                    }
                }
    }
}
