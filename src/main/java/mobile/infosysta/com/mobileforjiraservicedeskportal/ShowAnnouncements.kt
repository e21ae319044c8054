/*
 * Shows one announcement as a screen with a title and an HTML-formatted message. newInstance
 * stores both strings in the fields and in the argument bundle, and onCreate reads them back from
 * the arguments. onViewCreated then sets up the header and fills the two text views, hiding the
 * title when it is empty. The back arrow and its ripple both pop the fragment back stack to close
 * the screen.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.balysv.materialripple.MaterialRippleLayout

import kotlinx.android.synthetic.main.fragment_show_annoucements.*

class ShowAnnouncements : Fragment() {
    // Filled by newInstance, and again from the fragment arguments in onCreate, so a fragment the
    // system rebuilds has them too; onViewCreated requires the title to be non-null.
    var announcementsTitleString: String? = null
    var announcementsMessageString: String? = null

    override fun onDetach() {
        super.onDetach()
        // Fields are cleared on detach; a reattached instance gets them again in onCreate from the
        // argument bundle.
        announcementsMessageString = null
        announcementsTitleString = null
    }

    companion object {

        fun newInstance(announcementsTitle: String, announcementsMessage: String): ShowAnnouncements {
            val fragment = ShowAnnouncements()
            fragment.announcementsTitleString = announcementsTitle
            fragment.announcementsMessageString = announcementsMessage
            // The bundle keys must match the ones onCreate reads; only the bundle survives the
            // fragment being rebuilt.
            fragment.arguments = Bundle().apply {
                putString("announcementsTitle", announcementsTitle)
                putString("announcementsMessage", announcementsMessage)
            }
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the fields keep whatever newInstance put in them.
        if (arguments != null) {
            announcementsTitleString = requireArguments().getString("announcementsTitle")
            announcementsMessageString = requireArguments().getString("announcementsMessage")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_show_annoucements, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //set header details
        setHeaderDetails()

        // An empty title removes the view from the layout (GONE), so the message moves up instead
        // of leaving a blank gap.
        if (announcementsTitleString!!.isNotEmpty()) {
            tv_announcementTitle.text = announcementsTitleString
        } else {
            tv_announcementTitle.visibility = View.GONE
        }

        // The two-argument fromHtml exists only from API 24 (N); older devices use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv_announcementTestMessage.text = Html.fromHtml(announcementsMessageString,
                    Html.FROM_HTML_MODE_LEGACY)
        } else {
            tv_announcementTestMessage.text = Html.fromHtml(announcementsMessageString)
        }
    }

    private fun setHeaderDetails() {
        // The action icon and its ripple stay in the layout but are hidden, so the header keeps
        // its spacing.
        header.findViewById<ImageView>(R.id.iv_action).visibility = View.INVISIBLE
        header.findViewById<MaterialRippleLayout>(R.id.mp_imageActionRipple).visibility = View.INVISIBLE

        // title clicks are consumed without any action
        header.findViewById<TextView>(R.id.tv_title).setOnClickListener {

        }

        header.findViewById<TextView>(R.id.tv_title).text = this.getString(R.string.announcement)

        header.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            closeScreen()
        }

        header.findViewById<MaterialRippleLayout>(R.id.mp_imageRipple).setOnClickListener {
            closeScreen()
        }
    }

    private fun closeScreen() {
        try {
            // Removes the top back-stack entry, which returns the user to the previous fragment.
            activity!!.supportFragmentManager.popBackStack()
        } catch (e: Exception) {
            // Failures are written to the app log file between two marker lines instead of being
            // thrown.
            val lfc = LogFileClass(activity!!)
            lfc.error("======> initViews Exception")
            lfc.exception(e)
            lfc.error("======> initViews Exception")
        }

    }
}
