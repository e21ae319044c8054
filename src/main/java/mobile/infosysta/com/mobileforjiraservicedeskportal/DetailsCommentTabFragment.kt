/*
 * Renders the activity stream of one request as a list of inflated rows: comments, status and
 * resolution changes, approval requests and approver decisions. buildActivityStreamDetailsViews
 * takes the details JSON and sends each activity through handleActivityStreamItems to a builder
 * that inflates a layout, styles its text with spans and appends the row to commentsViews.
 * loadMoreComments then moves rows from that list into ll_activityStreamContainer, at most twenty
 * per call. Comment bodies are parsed from HTML, and each inline image gets a placeholder drawable
 * that a background download fills later; spannableData keeps the parsed text by activity index
 * for that update. Pull-to-refresh clears the rows and spannableData, then getDetails fetches the
 * data again through UtilsClass.getDetailsData.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import CustomComponent.CustomLinkMovementMethod
import Utils.DownloadImage
import Utils.UtilsClass
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.kittinunf.fuel.core.Response
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.details_comment_tab_fragment.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onScrollChange
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Meant to be created through newInstance, which fills the fields the builders rely on; the
 * builders dereference globalUser with !!, so a fragment made only by the no-argument constructor
 * has no globalUser for them.
 */
class DetailsCommentTabFragment : Fragment() {
    companion object {
        /**
         * Stores the arguments directly in the fragment's fields rather than in an arguments
         * Bundle. issueId and portalId may be passed as null, but getDetails later requires both
         * to be non-null.
         */
        fun newInstance(
            issueId: String?,
            portalId: String?,
            picasso: Picasso,
            globalUser: GlobalVariableClass,
            hideIndicator: () -> Unit
        ): DetailsCommentTabFragment {
            val fragment =
                DetailsCommentTabFragment()
            fragment.issueId = issueId
            fragment.portalId = portalId
            fragment.picasso = picasso
            fragment.globalUser = globalUser
            fragment.hideIndicator = hideIndicator
            return fragment
        }
    }

    /**
     * Session settings used throughout: isCloud selects the avatar URL form and hides approval
     * details, and baseUrl is prefixed to inline image sources. It is also passed on to the image
     * loaders and the link movement method.
     */
    var globalUser: GlobalVariableClass? = null
    /**
     * Image loader that every avatar load is handed through UtilsClass.loadPicassoImage.
     */
    private var picasso: Picasso? = null

    var issueId: String? = ""
    var portalId: String? = ""
    /**
     * Parsed HTML of each comment, keyed by the comment's index in the activities array. The same
     * index is set as the row's tag and passed to UpdateSpanDetailsAction when an inline image
     * arrives. It is cleared on refresh and on detach.
     */
    var spannableData: MutableMap<Int, Spanned>? = mutableMapOf()
    /**
     * Rows built for the current data set, in activity order. loadMoreComments copies them into
     * the container by position, so the rows already shown must stay at the front of this list.
     */
    var commentsViews: ArrayList<View>? = ArrayList()
    var hideIndicator: () -> Unit = {}

    /**
     * Empties both collections and then sets them to null. After this the builders'
     * commentsViews?.add calls and the spannableData?.put call do nothing.
     */
    override fun onDetach() {
        super.onDetach()
        spannableData?.clear()
        commentsViews?.iterator()
        commentsViews?.clear()
        commentsViews = null
        spannableData = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.details_comment_tab_fragment,
            container,
            false
        )
    }

    /**
     * The setup runs here because the synthetic view properties such as srl_swipeRefreshLayout
     * resolve against the fragment's view, which exists only after onCreateView has returned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    private fun initViews() {
        // Context.getColor(int) exists only from API 23, so older devices get a fixed RGB literal
        // instead of the colorPrimary resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            srl_swipeRefreshLayout?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
        } else {
            srl_swipeRefreshLayout?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }


        // A swipe reloads everything through refreshActivityStreamDetailsScreen. On the failure
        // path, getDetailsFailure turns the spinner off again.
        srl_swipeRefreshLayout.setOnRefreshListener(object :
            SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshActivityStreamDetailsScreen()
            }
        })
        // dy is the change in vertical offset since the last callback. At the very top the button
        // is hidden. Below the top it appears on any downward move and hides only on an upward
        // move of more than 4 pixels, so a dy from -4 to 0 leaves it as it is.
        sv_detailsMainScrollView.onScrollChange { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            val dy = scrollY - oldScrollY
            if (scrollY != 0) {
                // Scrolling Down
                if (dy > 0) {
                    fab_addComment.show()
                } else if (dy < -4) {
                    fab_addComment.hide()
                }
            } else {
                fab_addComment.hide()
            }
        }

        fab_addComment.onClick {
            launchDrawableAnimation(activity)
            OpenCommentFragmentAction(this@DetailsCommentTabFragment)()
        }
    }

    /**
     * Rebuilds the rows from a details response. All the work runs inside runOnUiThread because it
     * inflates and attaches views, so the method can be called from a network callback thread.
     * getJSONArray throws JSONException when activities is missing or is not an array.
     */
    fun buildActivityStreamDetailsViews(data: JSONObject) {
        activity?.runOnUiThread {
            if (data.getJSONArray("activities").length() > 0) {
                // With more than twenty activities, only the last twenty are turned into rows. For
                // 25 activities, length - 21 is 4, and the loop below keeps indices 5 to 24.
                if (data.getJSONArray("activities").length() > 20) {
                    handleActivityStreamItems(
                        data.getJSONArray("activities")
                            .get(data.getJSONArray("activities").length() - 21) as JSONObject
                    )
                    mrl_loadPreviousComment.visibility = View.VISIBLE
                    commentsViews?.clear()
                    for (i in 0 until data.getJSONArray("activities").length()) {
                        // i > length - 21 selects exactly the final twenty indices. Each keeps its
                        // absolute array index as itemPosition, so image callbacks find the
                        // matching spannableData entry and row tag.
                        if (i > data.getJSONArray("activities").length() - 21) {
                            handleActivityStreamItems(
                                data.getJSONArray("activities")[i] as JSONObject,
                                i
                            )
                        }
                    }
                    srl_swipeRefreshLayout.refreshDrawableState()
                    loadMoreComments(commentsViews!!)

                } else {
                    // With twenty or fewer activities, the container is emptied first.
                    // loadMoreComments, which starts at the container's child count, then appends
                    // every row from index 0.
                    mrl_loadPreviousComment.visibility = View.GONE
                    ll_activityStreamContainer.removeAllViews()
                    commentsViews?.clear()
                    for (i in 0 until data.getJSONArray("activities").length()) {
                        handleActivityStreamItems(
                            data.getJSONArray("activities")[i] as JSONObject,
                            i
                        )
                    }

                    srl_swipeRefreshLayout.refreshDrawableState()
                    loadMoreComments(commentsViews!!)

                }
            } else {
                // With no activities, the container and the row list are emptied. loadMoreComments
                // on an empty list adds nothing and hides the load-previous control, because 0 - 0
                // is within the twenty limit.
                ll_activityStreamContainer.removeAllViews()
                commentsViews?.clear()
                srl_swipeRefreshLayout.refreshDrawableState()
                loadMoreComments(commentsViews!!)
            }

        }

    }

    /**
     * Pages rows from commentViewsArray into the container, using the container's child count as
     * the index of the next row to add. When twenty or fewer remain, all are added and the control
     * is hidden. Otherwise exactly twenty are added, and the button label shows the remaining
     * count once it is twenty or fewer. Example: with 45 rows and an empty container, the first
     * call adds 0-19 (25 left, label untouched), the second adds 20-39 and labels 5, and the third
     * adds 40-44 and hides the control.
     */
    internal fun loadMoreComments(commentViewsArray: ArrayList<View>) {
        if ((commentViewsArray.size) - (ll_activityStreamContainer.childCount) <= 20) {
            for (i in ll_activityStreamContainer.childCount until commentViewsArray.size) {
                ll_activityStreamContainer?.addView(commentViewsArray[i])
            }
            mrl_loadPreviousComment.visibility = View.GONE
        } else {
            // Both range bounds are evaluated once before the loop, so the growing child count
            // does not shift them. The outer check guarantees that indices up to childCount + 19
            // exist.
            for (i in ll_activityStreamContainer.childCount until (ll_activityStreamContainer.childCount) + 20) {
                ll_activityStreamContainer?.addView(commentViewsArray[i])
            }
            if ((commentViewsArray.size) - (ll_activityStreamContainer.childCount) <= 20) {
                b_loadPreviousComments.text =
                    getString(R.string.loadPreviousComments, ((commentViewsArray.size) - (ll_activityStreamContainer.childCount)).toString())
            }
        }

    }

    /**
     * Chooses a builder by the activity's type. Each builder appends exactly one row, and a
     * missing or unknown type matches no branch and appends nothing, so commentsViews can hold
     * fewer rows than there are activities. Only the comment builder uses itemPosition, which
     * defaults to 0.
     */
    fun handleActivityStreamItems(data: JSONObject, itemPosition: Int = 0) {
        when (data.optString("type")) {
            "requester-comment" -> handleCommentData(data, itemPosition)
            "worker-comment" -> handleCommentData(data, itemPosition)
            "resolution-update" -> handleStatusActivity(data)
            "status-update" -> handleStatusActivity(data)
            "approver-decision" -> handleApproversDecisions(data)
            "approval-created" -> handleApprovalCreated(data)
        }

    }

    /**
     * approved and rejected map to colour resource ids, which handleApproversDecisions resolves
     * with getColor. Any other decision takes the else branch.
     */
    private fun getMessageDecisionColor(decision: String?): Int {
        return when (decision) {
            "approved" -> R.color.approvedTextColor
            "rejected" -> R.color.rejectedTextColor
            else -> Color.parseColor("#000000")
        }
    }

    /**
     * Builds one status-style row of the form requestRequiresApproval text, a period, two spaces,
     * then the date. The date span starts at the length of everything before the date: with a
     * 20-character resource string it starts at 23 and ends at 23 plus the date's length. The date
     * is drawn in descriptionTextColor at three quarters size.
     */
    private fun handleApprovalCreated(data: JSONObject?) {
        var convertView = LayoutInflater.from(context)
            .inflate(R.layout.status_activity_stream_layout, null)

        // optString with a default returns that default instead of null, so friendlyDate is null
        // only when data itself is.
        val friendlyDate = data?.optString("friendlyDate", "")

        val text = "${activity?.getString(R.string.requestRequiresApproval)}.  $friendlyDate"

        val sText = SpannableString(text)
        // Resources.getColor(int, Theme) exists only from API 23, so older versions use the
        // one-argument form. The same split, with identical spans in both branches, recurs in the
        // builders below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sText.setSpan(
                ForegroundColorSpan(
                    context?.resources?.getColor(
                        R.color.descriptionTextColor,
                        null
                    )!!
                ),
                "${activity?.getString(R.string.requestRequiresApproval)}.  ".length,
                ("${activity?.getString(R.string.requestRequiresApproval)}.  ".length) + friendlyDate!!.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            sText.setSpan(
                ForegroundColorSpan(
                    context?.resources?.getColor(
                        R.color.descriptionTextColor
                    )!!
                ),
                "${activity?.getString(R.string.requestRequiresApproval)}.  ".length,
                ("${activity?.getString(R.string.requestRequiresApproval)}.  ".length) + friendlyDate!!.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        sText.setSpan(
            RelativeSizeSpan(
                0.75f
            ),
            "${activity?.getString(R.string.requestRequiresApproval)}.  ".length,
            "${activity?.getString(R.string.requestRequiresApproval)}.  ".length + friendlyDate.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val tvStatus = convertView.findViewById<TextView>(R.id.tv_statusText)

        tvStatus.text = sText

        commentsViews?.add(convertView)
    }

    /**
     * Builds a row for an approver's decision. With a non-empty toStatus it uses the approval
     * layout with the approver's avatar, a title and, on non-cloud sites, a second line naming the
     * decision and the new status. Without toStatus it falls back to the plain status layout with
     * the title only.
     */
    private fun handleApproversDecisions(data: JSONObject?) {
        val friendlyDate = data?.optString("friendlyDate", "")
        val approversName = data?.optString("approverName", "")
        val decision = data?.optString("decision")
        val newStatus = data?.optString("toStatus")

        // optString returns a string rather than null for a present object, so in practice only
        // the emptiness test decides the branch.
        if (newStatus != null && newStatus.isNotEmpty()) {
            val convertView = LayoutInflater.from(context)
                .inflate(R.layout.approval_decisions_activity_stream_layout, null)

            val uc = UtilsClass()
            // Here the avatar URL gets &format=png appended whatever isCloud is. On cloud sites
            // the avatar view is hidden further down.
            uc.loadPicassoImage(
                activity,
                "${data!!.optString("avatarUrl")}&format=png",
                R.drawable.user_default_icon,
                "======> handleApproversDecisions download image Exception",
                convertView.findViewById<RoundedImageView>(R.id.iv_approvalsUserAvatar),
                picasso,
                globalUser
            )

            // Title: approver, raw decision value, the thisRequest text, a period, two spaces and
            // the date. The raw decision (for example approved) appears in the title, while the
            // second line uses the localised getDecisionText.
            var stringBuilder =
                "$approversName $decision ${getString(R.string.thisRequest)}.  $friendlyDate"
            val sText = SpannableString(stringBuilder)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Span to set text color to some RGB value
                val colorSpan = ForegroundColorSpan(Color.parseColor("#000000"))

                // The approver's name, from index 0 to its length, is drawn black and bold. The
                // date suffix starts right after the period and two spaces and is greyed and
                // shrunk to 75%.
                sText.setSpan(colorSpan, 0, approversName!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sText.setSpan(StyleSpan(Typeface.BOLD), 0, approversName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sText.setSpan(
                    ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.descriptionTextColor,
                            null
                        )!!
                    ),
                    "$approversName $decision ${getString(R.string.thisRequest)}.  ".length,
                    ("$approversName $decision ${getString(R.string.thisRequest)}.  ".length) + friendlyDate!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    RelativeSizeSpan(
                        0.75f
                    ),
                    "$approversName $decision ${getString(R.string.thisRequest)}.  ".length,
                    "$approversName $decision ${getString(R.string.thisRequest)}.  ".length + friendlyDate.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {

                // Span to set text color to some RGB value
                val colorSpan = ForegroundColorSpan(Color.parseColor("#000000"))

                sText.setSpan(colorSpan, 0, approversName!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sText.setSpan(StyleSpan(Typeface.BOLD), 0, approversName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                sText.setSpan(
                    ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.descriptionTextColor
                        )!!
                    ),
                    "$approversName $decision ${getString(R.string.thisRequest)}.  ".length,
                    ("$approversName $decision ${getString(R.string.thisRequest)}.  ".length) + friendlyDate!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    RelativeSizeSpan(
                        0.75f
                    ),
                    "$approversName $decision ${getString(R.string.thisRequest)}.  ".length,
                    "$approversName $decision ${getString(R.string.thisRequest)}.  ".length + friendlyDate.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            convertView.findViewById<TextView>(R.id.tv_approvalTitleText)
                ?.setText(sText, TextView.BufferType.SPANNABLE)

            // On cloud sites only the title remains visible: the decision message and the avatar
            // are both hidden.
            if (globalUser!!.isCloud) {
                convertView.findViewById<TextView>(R.id.tv_approvalMessageText)?.visibility = View.GONE
                convertView.findViewById<RoundedImageView>(R.id.iv_approvalsUserAvatar)?.visibility = View.GONE
            } else {

                // Second line: yourRequestWas text, decision text, statusChangedTo text, new
                // status. Let W be the length of the yourRequestWas text and D the length of the
                // decision text. The colour and bold spans cover W to W+D+1 (the space plus the
                // word), and the background covers W+1 to W+D+1 (the word only). The new status,
                // from the length of everything before it, is black and bold. For an unrecognised
                // decision D is 0 and the background span is empty.
                stringBuilder =
                    "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} $newStatus"
                val sSecondText = SpannableString(stringBuilder)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    sSecondText.setSpan(
                        ForegroundColorSpan(
                            context?.resources?.getColor(
                                getMessageDecisionColor(decision),
                                null
                            )!!
                        ),
                        getString(R.string.yourRequestWas).length,
                        getString(R.string.yourRequestWas).length + getDecisionText(decision).length + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sSecondText.setSpan(
                        StyleSpan(Typeface.BOLD),
                        getString(R.string.yourRequestWas).length,
                        getString(R.string.yourRequestWas).length + getDecisionText(decision).length + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    sSecondText.setSpan(
                        BackgroundColorSpan(
                            context?.resources?.getColor(
                                getMessageDecisionBackgroundColor(decision),
                                null
                            )!!
                        ),
                        getString(R.string.yourRequestWas).length + 1,
                        getString(R.string.yourRequestWas).length + getDecisionText(decision).length + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    sSecondText.setSpan(
                        ForegroundColorSpan(Color.parseColor("#000000")),
                        "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} ".length,
                        "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} ".length + newStatus.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sSecondText.setSpan(
                        StyleSpan(Typeface.BOLD),
                        "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} ".length,
                        "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} ".length + newStatus.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    convertView.findViewById<TextView>(R.id.tv_approvalMessageText)
                        ?.setText(sSecondText, TextView.BufferType.SPANNABLE)
                } else {
                    sSecondText.setSpan(
                        ForegroundColorSpan(
                            context?.resources?.getColor(
                                getMessageDecisionColor(decision)
                            )!!
                        ),
                        getString(R.string.yourRequestWas).length,
                        getString(R.string.yourRequestWas).length + getDecisionText(decision).length + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sSecondText.setSpan(
                        StyleSpan(Typeface.BOLD),
                        getString(R.string.yourRequestWas).length,
                        getString(R.string.yourRequestWas).length + getDecisionText(decision).length + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    sSecondText.setSpan(
                        BackgroundColorSpan(
                            context?.resources?.getColor(
                                getMessageDecisionBackgroundColor(decision)
                            )!!
                        ),
                        getString(R.string.yourRequestWas).length + 1,
                        getString(R.string.yourRequestWas).length + getDecisionText(decision).length + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    sSecondText.setSpan(
                        ForegroundColorSpan(Color.parseColor("#000000")),
                        "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} ".length,
                        "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} ".length + newStatus.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    sSecondText.setSpan(
                        StyleSpan(Typeface.BOLD),
                        "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} ".length,
                        "${getString(R.string.yourRequestWas)} ${getDecisionText(decision)} ${getString(R.string.statusChangedTo)} ".length + newStatus.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    convertView.findViewById<TextView>(R.id.tv_approvalMessageText)
                        ?.setText(sSecondText, TextView.BufferType.SPANNABLE)
                }
            }
            commentsViews?.add(convertView)

        } else {

            // Without a new status, the row reuses the status layout and only the date suffix is
            // styled, so here the approver's name is not bold.
            val inflater = LayoutInflater.from(context)
            val convertView = inflater.inflate(R.layout.status_activity_stream_layout, null)
            val stringBuilder =
                "$approversName $decision ${getString(R.string.thisRequest)}.  $friendlyDate"
            val sText = SpannableString(stringBuilder)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sText.setSpan(
                    ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.descriptionTextColor,
                            null
                        )!!
                    ),
                    "$approversName $decision ${getString(R.string.thisRequest)}.  ".length,
                    ("$approversName $decision ${getString(R.string.thisRequest)}.  ".length) + friendlyDate!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                sText.setSpan(
                    ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.descriptionTextColor
                        )!!
                    ),
                    "$approversName $decision ${getString(R.string.thisRequest)}.  ".length,
                    ("$approversName $decision ${getString(R.string.thisRequest)}.  ".length) + friendlyDate!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            sText.setSpan(
                RelativeSizeSpan(
                    0.75f
                ),
                "$approversName $decision ${getString(R.string.thisRequest)}.  ".length,
                "$approversName $decision ${getString(R.string.thisRequest)}.  ".length + friendlyDate.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val tvStatus = convertView.findViewById<TextView>(R.id.tv_statusText)
            tvStatus.text = sText

            commentsViews?.add(convertView)
        }
    }

    /**
     * Returns the localised label for approved or rejected, or an empty string otherwise; in that
     * case the decision spans of handleApproversDecisions cover only the separating space.
     */
    private fun getDecisionText(decision: String?): String {
        return when (decision) {
            "approved" -> getString(R.string.approved)
            "rejected" -> getString(R.string.rejected)
            else -> ""
        }
    }

    /**
     * Colour resource ids for the decision highlight; anything other than approved or rejected
     * gets white.
     */
    private fun getMessageDecisionBackgroundColor(decision: String?): Int {
        return when (decision) {
            "approved" -> R.color.green_background
            "rejected" -> R.color.red_background
            else -> R.color.white
        }
    }

    /**
     * Builds a row for a status or resolution change. Without a resolution the text is the
     * requestStatusChangedTo text, the status, a period, two spaces and the date. With one, the
     * withResolution text and the resolution are inserted before the period. The status and
     * resolution are black and bold, and the date is grey at 75% size.
     */
    private fun handleStatusActivity(data: JSONObject?) {
        val inflater = LayoutInflater.from(context)
        val convertView = inflater.inflate(R.layout.status_activity_stream_layout, null)

        var text: String
        val friendlyDate = data?.optString("friendlyDate", "")
        val resolution = data?.optString("resolution", "")
        val status = data?.optString("status")

        // resolution is non-null here because callers pass a non-null object and optString with a
        // default does not return null. An empty value selects the shorter sentence.
        if (resolution!!.isEmpty()) {

            text =
                "${activity?.getString(R.string.requestStatusChangedTo)} $status.  $friendlyDate"

            val sText = SpannableString(text)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // The status span starts at the prefix's length, which is the space before the
                // status, and runs one character past the status. With a 10-character prefix and
                // status Done, it covers 10 to 15.
                sText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#000000")),
                    activity!!.getString(R.string.requestStatusChangedTo).length,
                    activity!!.getString(R.string.requestStatusChangedTo).length + status!!.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    activity!!.getString(R.string.requestStatusChangedTo).length,
                    activity!!.getString(R.string.requestStatusChangedTo).length + status.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                sText.setSpan(
                    ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.descriptionTextColor,
                            null
                        )!!
                    ),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status.  ".length,
                    ("${activity?.getString(R.string.requestStatusChangedTo)} $status.  ".length) + friendlyDate!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    RelativeSizeSpan(
                        0.75f
                    ),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status.  ".length,
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status.  ".length + friendlyDate.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {
                sText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#000000")),
                    activity!!.getString(R.string.requestStatusChangedTo).length,
                    activity!!.getString(R.string.requestStatusChangedTo).length + status!!.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    activity!!.getString(R.string.requestStatusChangedTo).length,
                    activity!!.getString(R.string.requestStatusChangedTo).length + status.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.descriptionTextColor
                        )!!
                    ),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status.  ".length,
                    ("${activity?.getString(R.string.requestStatusChangedTo)} $status.  ".length) + friendlyDate!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    RelativeSizeSpan(
                        0.75f
                    ),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status.  ".length,
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status.  ".length + friendlyDate.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            convertView?.findViewById<TextView>(R.id.tv_statusText)
                ?.setText(sText, TextView.BufferType.SPANNABLE)
        } else {

            text =
                "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  $friendlyDate"

            val sText = SpannableString(text)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                sText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#000000")),
                    activity!!.getString(R.string.requestStatusChangedTo).length,
                    activity!!.getString(R.string.requestStatusChangedTo).length + status!!.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    activity!!.getString(R.string.requestStatusChangedTo).length,
                    activity!!.getString(R.string.requestStatusChangedTo).length + status.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The resolution span likewise starts at the space before the resolution: the
                // measured string ends with the withResolution text, and the span runs
                // resolution.length + 1 beyond it.
                sText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#000000")),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)}".length,
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)}".length + resolution.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)}".length,
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)}".length + resolution.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                sText.setSpan(
                    ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.descriptionTextColor,
                            null
                        )!!
                    ),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  ".length,
                    ("${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  ".length) + friendlyDate!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    RelativeSizeSpan(
                        0.75f
                    ),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  ".length,
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  ".length + friendlyDate.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else {

                sText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#000000")),
                    activity!!.getString(R.string.requestStatusChangedTo).length,
                    activity!!.getString(R.string.requestStatusChangedTo).length + status!!.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    activity!!.getString(R.string.requestStatusChangedTo).length,
                    activity!!.getString(R.string.requestStatusChangedTo).length + status.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    ForegroundColorSpan(Color.parseColor("#000000")),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)}".length,
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)}".length + resolution.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    StyleSpan(Typeface.BOLD),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)}".length,
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)}".length + resolution.length + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                sText.setSpan(
                    ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.descriptionTextColor
                        )!!
                    ),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  ".length,
                    ("${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  ".length) + friendlyDate!!.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                sText.setSpan(
                    RelativeSizeSpan(
                        0.75f
                    ),
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  ".length,
                    "${activity?.getString(R.string.requestStatusChangedTo)} $status ${activity?.getString(R.string.withResolution)} $resolution.  ".length + friendlyDate.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            convertView?.findViewById<TextView>(R.id.tv_statusText)
                ?.setText(sText, TextView.BufferType.SPANNABLE)
        }
        commentsViews?.add(convertView)
    }

    /**
     * Builds a comment row with an avatar, an author-and-date header, and the HTML comment body,
     * whose inline images load asynchronously through getSpanDetails.
     */
    private fun handleCommentData(data: JSONObject, itemPosition: Int) {
        val inflater = LayoutInflater.from(context)
        val convertView = inflater.inflate(R.layout.details_comment_layout, null)
        val uc = UtilsClass()
        // On cloud sites every /48 in the avatar URL is replaced with /128. Other sites get
        // &format=png appended.
        val imageUrl = if (globalUser!!.isCloud) {
            data.optString("avatarUrl").replace("/48", "/128")
        } else {
            data.optString("avatarUrl") + "&format=png"
        }
        // The trailing lambda given to loadPicassoImage loads the same avatar view again from the
        // URL with &format=png removed. For a cloud URL, which was not given that suffix here,
        // this is usually the same URL.
        uc.loadPicassoImage(activity,
            imageUrl,
            R.drawable.user_default_icon,
            "",
            convertView.findViewById<RoundedImageView>(R.id.iv_userAvatar),
            picasso,
            globalUser,
            {
                uc.loadPicassoImage(activity,
                    imageUrl.replace("&format=png", ""),
                    R.drawable.user_default_icon,
                    "======> handleCommentData download image Exception",
                    convertView.findViewById<RoundedImageView>(R.id.iv_userAvatar),
                    picasso,
                    globalUser)
            })

        // Header: author, a space, then the date. The span from the author's length to author +
        // date + 1 covers the space and the date, which are greyed and drawn at 75% size. This
        // builder uses the one-argument getColor on every API level.
        val text = "${data.optString("author", "")} ${data.optString("friendlyDate", "")}"
        val sText = SpannableString(text)
        sText.setSpan(
            ForegroundColorSpan(context?.resources?.getColor(R.color.descriptionTextColor)!!),
            data.optString("author", "").length,
            data.optString("author", "").length + data.optString("friendlyDate", "").length + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        sText.setSpan(
            RelativeSizeSpan(
                0.75f
            ),
            data.optString("author", "").length,
            data.optString("author", "").length + data.optString("friendlyDate", "").length + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        convertView.findViewById<TextView>(R.id.tv_userName)
            ?.setText(sText, TextView.BufferType.SPANNABLE)

        // FROM_HTML_MODE_LEGACY needs API 24. Both calls pass the same ImageGetter, which is asked
        // for a drawable for each img tag during parsing. It returns the placeholder from
        // getSpanDetails, or null when the source is null.
        val spanned: Spanned = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Html.fromHtml(data.optString("comment"), Html.FROM_HTML_MODE_LEGACY, object : Html.ImageGetter {
                override fun getDrawable(source: String?): Drawable? {
                    return source?.let { getSpanDetails(it, itemPosition) }
                }
            }, null)
        } else {
            Html.fromHtml(data.optString("comment"), object : Html.ImageGetter {
                override fun getDrawable(source: String?): Drawable? {
                    return source?.let { getSpanDetails(it, itemPosition) }
                }
            }, null)
        }
        // Stored before display so that, when an inline image finishes downloading, the update for
        // this activity index can find the parsed text again.
        spannableData?.put(itemPosition, spanned)
        // Drop the trailing line breaks Html.fromHtml appends after a paragraph (a plain or empty
        // comment has none), keeping the links, which open in the app. The row is tagged with the
        // activity index that the picture callback finds.
        convertView.findViewById<TextView>(R.id.tv_commentText)?.text =
            spanned.trimEnd('\n')
        convertView.findViewById<TextView>(R.id.tv_commentText)?.movementMethod = CustomLinkMovementMethod.getInstance(activity, globalUser)
        convertView.tag = itemPosition

        commentsViews?.add(convertView)
    }


    /**
     * Returns a LevelListDrawable at once so Html.fromHtml can lay out the text. DownloadImage
     * fills it later, and UpdateSpanDetailsAction then re-applies the comment's spanned text, links
     * included, on the UI thread.
     */
    private fun getSpanDetails(source: String, itemPosition: Int): LevelListDrawable? {
        // This one object is both returned to the HTML parser and passed to DownloadImage.execute,
        // which is how the finished download reaches the span in the text.
        val drawable = LevelListDrawable()

        var drawableDefault: Drawable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            resources.getDrawable(R.drawable.default_request, null)
        } else {
            resources.getDrawable(R.drawable.default_request)
        }

        var imageUrl = ""
        // Sources without /icons/ get default_request as level 0, sized to its intrinsic
        // dimensions, so the text reserves space before the download. Sources with /icons/ get no
        // level and no bounds, and imageUrl keeps its initial value unless the next check sets it.
        if (source.indexOf("/icons/") == -1) {
            drawable.addLevel(0, 0, drawableDefault)
            drawable.setBounds(0, 0, drawableDefault!!.intrinsicWidth, drawableDefault.intrinsicHeight)
            imageUrl = source
        }
        // A source that does not contain the site's baseUrl is sent as baseUrl, a space, then the
        // source. Otherwise imageUrl keeps the value set above.
        if (source.indexOf(globalUser!!.baseUrl) == -1)
            imageUrl = globalUser!!.baseUrl + " " + source

        // The download starts only while the fragment is attached to an activity; otherwise the
        // placeholder is returned with nothing to replace it. The completion lambda moves to the
        // UI thread and hands UpdateSpanDetailsAction the source wrapped in a Ref.ObjectRef, the
        // activity index and this drawable.
        activity?.let {
            DownloadImage(
                it,
                globalUser
            ) {
                it.runOnUiThread { UpdateSpanDetailsAction(it, this, itemPosition, Ref.ObjectRef<String>().apply { element = source }, drawable)() }
            }.execute(
                imageUrl,
                drawable
            )
        }

        return drawable
    }


    /**
     * Calls UtilsClass.getDetailsData with DetailsLoadedCallback(this), plus a lambda that posts
     * ShowFailureDialogRunnable with the result to the UI thread. The fragment must be attached,
     * and globalUser, portalId and issueId must be non-null; otherwise the !! operators throw
     * before any request is made.
     */
    private fun getDetails() {
        val uc = UtilsClass()
        uc.getDetailsData(
            activity!!,
            globalUser!!,
            portalId!!,
            issueId!!,
            DetailsLoadedCallback(this)
        ) { result ->
            activity?.runOnUiThread(ShowFailureDialogRunnable(this, result))
        }
    }

    /**
     * Stops the refresh spinner. It runs on the UI thread because the swipe layout is a view.
     */
    fun getDetailsFailure(error: Response) {
        activity?.runOnUiThread {
            handleRefreshProgress(false)
        }
    }

    /**
     * spannableData is cleared at once and the view reset is posted with runOnUiThread before the
     * fetch starts. runOnUiThread runs immediately on the UI thread, as when called from the swipe
     * listener, so the old rows are gone before getDetails is called.
     */
    fun refreshActivityStreamDetailsScreen() {
        spannableData?.clear()
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                ll_activityStreamContainer.removeAllViews()
                mrl_loadPreviousComment.visibility = View.GONE
                commentsViews?.clear()
            }
        })
        getDetails()
    }

    /**
     * true shows the swipe spinner and false hides it. As a view call, it belongs on the UI
     * thread, where getDetailsFailure makes it.
     */
    fun handleRefreshProgress(isRefresh: Boolean) {
        srl_swipeRefreshLayout.isRefreshing = isRefresh
    }
}
