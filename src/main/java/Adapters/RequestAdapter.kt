/*
 * Feeds a RecyclerView with the support requests in requestItem, followed by one extra footer row
 * that shows a "load more" view while showLoader is true. Each bound row takes its avatar URL,
 * status styling, colored issue-key summary and click handlers from the RequestModel at that
 * position. Tapping a row opens RequestDetailsFragment, either in a side pane on tablets or as a
 * new screen on phones. getActions parses a request-details JSON into shared adapter state (the
 * action list, notification text and key, transitions and issue type) and then hands that state to
 * UtilsClass.initiateBottomSheet, so that state always reflects the last request whose actions
 * were loaded.
 */
package Adapters

import Models.RequestModel
import Models.TransitionModel
import Models.UserInfoModel

import Utils.UserInfoInterface
import Utils.UtilsClass

import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Picasso

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.RequestDetailsFragment

import org.json.JSONArray
import org.json.JSONObject

/**
 * The host owns requestItem and may replace or grow it, and the row count is read from it on every
 * layout. The three function-typed callbacks are held in vars, so the host can swap them after
 * construction.
 */
class RequestAdapter(


    var requestItem: ArrayList<RequestModel>?,
    var userInfoModel: UserInfoModel?,

    var context: FragmentActivity?,
    isLastPage: Boolean = false,
    val db: UserInfoInterface,

    var picasso: Picasso,
    var globalUser: GlobalVariableClass,
    var onRefresh: (() -> Unit),
    var showIndicator: (() -> Unit),
    var hideIndicator: (() -> Unit),

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var dialog: MaterialDialog? = null
    var inputFinishChecker: Runnable? = null
    /**
     * Starts at 0, so on tablets the first row is highlighted before any tap.
     */
    private var lastSelectedItemIndex = 0


    /**
     * The footer begins visible unless the host says the first page is already the last one;
     * showLoading changes this later.
     */
    private var showLoader = !isLastPage
    /**
     * These defaults only last until the first getActions call, which clears the list and rebuilds
     * it for one request.
     */
    private var supportedItemsArrayList: ArrayList<String>? =
        arrayListOf("transition", "shareWith", "notify", "shareTicketLink", "copyKey")

    /**
     * notifyText, notifyId, transitionItems and issueType are shared by every row, and getActions
     * overwrites them each time it runs.
     */
    private var notifyText: String? = ""
    private var notifyId: String? = ""
    private var transitionItems: ArrayList<TransitionModel>? = ArrayList()
    var lasTextEdit: Long = 0
    var searchText: String = ""
    private var issueType: String? = ""
    var handler: Handler = Handler(Looper.getMainLooper())
    var delay: Long = 1000
    var shareWithParticipantsArray = arrayListOf<Any>()

    // The extra last position is the "load more" footer (type 0); all others are requests (type 1)
    override fun getItemViewType(position: Int): Int {
        return if (position == requestItem!!.size) 0 else 1
    }

    /**
     * View type 1 inflates a request row, and any other type (only 0 comes from getItemViewType)
     * inflates the load-more footer.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val holder: RecyclerView.ViewHolder
        if (viewType == 1) {
            holder = RequestHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.request_adapter, parent, false)
            )
        } else {
            holder = FooterView(
                LayoutInflater.from(context)
                    .inflate(R.layout.load_more_view, parent, false)
            )
        }
        return holder
    }

    override fun getItemCount(): Int {
        // The footer is always counted, even when hidden. For example, 20 requests give 21 items,
        // and position 20 is the footer.
        return requestItem!!.size + 1
    }

    /**
     * Every branch below sets each view property in both cases, because recycled holders would
     * otherwise keep the previous row's avatar, colors, visibility or listeners.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RequestHolder) {
            if (context!!.resources.getBoolean(R.bool.isTablet)) {
                // The highlight is applied only on tablets, where the details pane sits beside the
                // list, so the selected row needs marking.
                if (lastSelectedItemIndex == position) {
                    holder.mainView.setBackgroundColor(Color.parseColor("#DBE3F1"))
                } else holder.mainView.setBackgroundColor(Color.parseColor("#ffffff"))
            }
            holder.mainView.setOnClickListener {
                // The index is recorded before opening the details, so the tablet refresh in
                // listener repaints this row as selected.
                lastSelectedItemIndex = position
                listener(requestItem!![position])
            }

            var avatarUrl: String
            // Cloud avatars are absolute URLs that get a format parameter appended, while server
            // avatars are relative paths joined onto the user's base URL from userInfoModel.
            avatarUrl = if (globalUser.isCloud) {
                requestItem!![position].requestTypeAvatar + "&format=png"
            } else {
                userInfoModel!!.url + requestItem!![position].requestTypeAvatar
            }

            // The view remembers which avatar it shows, so a late download skips a reused row.
            holder.requestTypeAvatar.tag = avatarUrl
            // fit() waits for the ImageView to be measured before resizing. The placeholder shows
            // during download, and the error drawable shows if the load fails. The callback
            // receives the URL and holder so it can compare them with the tag set above.
            picasso.load(avatarUrl)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.default_request)
                .error(R.drawable.portal_default_icon)
                .into(holder.requestTypeAvatar, RequestAvatarCallback(this, avatarUrl, holder))

            holder.requestStatus.text = requestItem!![position].status

            // Resolved requests switch four drawables to their resolved variants and hide the
            // status arrow. Unresolved ones restore the normal drawables and show the arrow again.
            if (requestItem!![position].isResolved) {
                holder.leftStatusBackground.setBackgroundResource(R.drawable.left_status_background_resolved)
                holder.statusBackground.setBackgroundResource(R.drawable.status_background_resolved)
                holder.moreAction.setImageResource(R.drawable.more_request_list_resolved)
                holder.reporterAvatar.setImageResource(R.drawable.user_default_icon_resolved)
                holder.statusArrow.visibility = View.GONE
            } else {
                holder.leftStatusBackground.setBackgroundResource(R.drawable.left_status_background)
                holder.statusBackground.setBackgroundResource(R.drawable.status_background)
                holder.moreAction.setImageResource(R.drawable.more_request_list)
                holder.reporterAvatar.setImageResource(R.drawable.user_default_icon)
                holder.statusArrow.visibility = View.VISIBLE
            }

            // The status label gets a listener built from this adapter, the row position and the
            // holder.
            holder.requestStatus.setOnClickListener(
                TransitionClickListener(
                    this,
                    position,
                    holder
                )
            )

            // When the summary is empty, the whole summary line is hidden, including the issue key
            // that would otherwise prefix it.
            if (requestItem!![position].summary.isNotEmpty()) {
                holder.requestSummary.visibility = View.VISIBLE
                // The issue key prefix is drawn in the link color
                val ssb: Spannable =
                    SpannableString(requestItem!![position].issueKey + ": " + requestItem!![position].summary)
                // API 23 and later use the theme-aware getColor, passing null for no theme. Older
                // devices fall back to the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val fcs = ForegroundColorSpan(
                        context?.resources?.getColor(
                            R.color.linkColor,
                            null
                        )!!
                    )
                    // For key "ABC-12" and summary "Login
                    // fails", the text is "ABC-12: Login fails" and only characters 0 to 6 are
                    // colored.
                    ssb.setSpan(fcs, 0, requestItem!![position].issueKey.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    val fcs = ForegroundColorSpan(
                        context?.resources?.getColor(R.color.linkColor)!!
                    )
                    ssb.setSpan(fcs, 0, requestItem!![position].issueKey.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                }
                // BufferType.SPANNABLE keeps the color span attached to the text the view stores.
                holder.requestSummary.setText(ssb, TextView.BufferType.SPANNABLE)
            } else {
                holder.requestSummary.visibility = View.GONE
            }

            holder.requestType.text = requestItem!![position].requestTypeName
            holder.reporterDisplayName.text = requestItem!![position].reporterDisplayName

            // The overflow icon's listener gets the adapter and position, which is the path by
            // which a row can reach getActions and the bottom sheet.
            holder.moreAction.setOnClickListener(DetailsClickListener(this, position))


        } else if (holder is FooterView) {
            // Only visibility changes here. The footer still occupies its position in the item
            // count.
            if (showLoader) {
                holder.footerMainView.visibility = View.VISIBLE
            } else {
                holder.footerMainView.visibility = View.GONE
            }

        }

    }

    /**
     * Both branches build the same RequestDetailsFragment from the issue key and the portal id as
     * a string. Only where it is shown differs.
     */
    private fun listener(requestModel: RequestModel) {
        // Tablets show the details next to the list, phones open them as a new screen
        if (context!!.resources.getBoolean(R.bool.isTablet)) {
            // replace() puts the new fragment into the details container, replacing any fragment
            // already there, so the pane shows one request at a time under the tag
            // "fragmentDetailsTag".
            context!!.supportFragmentManager.beginTransaction().replace(
                R.id.fcv_detailsFragment,
                RequestDetailsFragment.newInstance(
                    requestModel.issueKey,
                    requestModel.portalId.toString()
                ), "fragmentDetailsTag"
            ).commit()
            // A full rebind moves the tablet highlight from the old row to the newly selected one.
            // Phones skip this because the list is covered by the new screen.
            notifyDataSetChanged()
        } else {
            UtilsClass.fragmentTransactions(
                context!!,
                RequestDetailsFragment.newInstance(
                    requestModel.issueKey,
                    requestModel.portalId.toString()
                )
            )

        }


    }

    /**
     * Calling this with no argument hides the footer. The full refresh rebinds the footer row with
     * the new flag.
     */
    fun showLoading(status: Boolean = false) {
        showLoader = status
        notifyDataSetChanged()
    }

    /**
     * Rebuilds the menu state from a JSON object holding "reqDetails" and then opens the bottom
     * sheet, so callers must pass details for the same request as requestModel.
     */
    fun getActions(data: JSONObject, requestModel: RequestModel) {
        val reqDetails = data.optJSONObject("reqDetails")
        var items: JSONArray? = null
        if (reqDetails != null) {
            items = reqDetails.optJSONArray("actionSections")
        }
        // issueType ends up null when either "reqDetails" or its "issue" object is missing.
        issueType = reqDetails?.optJSONObject("issue")?.optString("id", "")
        // Both lists are cleared first, so entries from the previously opened request do not leak
        // into this menu.
        supportedItemsArrayList?.clear()
        transitionItems?.clear()
        // Cloud instances describe the actions with dedicated fields, server instances with action sections
        if (items == null || userInfoModel!!.isCloud!!) {
            if (userInfoModel!!.isCloud!!) {

                if (reqDetails!!.has("workflowTransitions")) {
                    if (reqDetails.optJSONArray("workflowTransitions")
                            ?.length()!! > 0
                    ) {

                        // Cloud transitions take their id from "id", with 0 when it is absent, and
                        // their label from "name".
                        for (i in 0
                        until reqDetails.optJSONArray("workflowTransitions")
                            ?.length()!!
                        ) {
                            val item =
                                reqDetails.optJSONArray("workflowTransitions")
                                    ?.optJSONObject(i)
                            transitionItems?.add(
                                TransitionModel(
                                    item!!.optInt("id", 0),
                                    item.optString("name")
                                )
                            )


                        }

                    }
                }
                if (reqDetails!!.has("subscribeAction")) {
                    if (reqDetails.optString("subscribeAction").isNotEmpty()) {
                        supportedItemsArrayList?.add("notify")
                        // A "subscribe" value shows the notificationOff string with the subscribe
                        // key, and "unsubscribe" shows notificationOn with the unsubscribe key.
                        // Any other non-empty value still adds "notify" but leaves the previous
                        // text and key in place.
                        if (reqDetails.optString("subscribeAction") == "subscribe") {
                            notifyText = context?.getString(R.string.notificationOff)
                            notifyId = "com.atlassian.servicedesk:cr-subscribe-notification"
                        } else if (
                            reqDetails.optString("subscribeAction") == "unsubscribe"
                        ) {
                            notifyText = context?.getString(R.string.notificationOn)
                            notifyId = "com.atlassian.servicedesk:cr-unsubscribe-notification"
                        }

                    }

                }
                // Sharing is offered only when the flag is explicitly true. A missing flag counts
                // as false.
                if (reqDetails.optBoolean("canShareRequest", false)) {
                    supportedItemsArrayList?.add("shareWith")

                }
            }

        } else {
            // Server responses are scanned section by section. Null sections, sections without
            // "items" and null items are skipped.
            for (i in 0 until items.length()) {
                val section = items.optJSONObject(i)
                val sectionItems = section?.optJSONArray("items")
                if (sectionItems != null) {
                    for (j in 0 until sectionItems.length()) {
                        val actionItem = sectionItems.optJSONObject(j)
                        if (actionItem != null) {

                            // Matching uses substring search on "key", and each match appends an
                            // entry, so two notification items would add "notify" twice. The last
                            // match's label and key win.
                            if (actionItem.optString(
                                    "key"
                                ).indexOf(
                                    "com.atlassian.servicedesk:cr-unsubscribe-notification"
                                ) != -1 ||
                                actionItem.optString(
                                    "key"
                                ).indexOf(
                                    "com.atlassian.servicedesk:cr-subscribe-notification"
                                ) != -1
                            ) {
                                supportedItemsArrayList?.add("notify")

                                notifyText = actionItem.optString("label", "")
                                notifyId = actionItem.optString("key")
                            }
                            // Workflow items read "transitionId" (default 0) and "submitName" from
                            // their "params" object.
                            if (actionItem.optString(
                                    "key",
                                    ""
                                ).indexOf("com.atlassian.servicedesk:workflow") != -1
                            ) {
                                val params = actionItem.optJSONObject("params")
                                transitionItems?.add(
                                    TransitionModel(
                                        params!!.optInt("transitionId", 0),
                                        params.optString("submitName")
                                    )
                                )

                            }
                            if (actionItem.optString(
                                    "key",
                                    ""
                                ).indexOf("com.atlassian.servicedesk:cr-share-request") != -1
                            ) {
                                supportedItemsArrayList?.add("shareWith")

                            }
                        }

                    }
                }

            }
        }
        // This check runs for both cloud and server responses.
        if (reqDetails!!.optBoolean(
                "canRemoveParticipants",
                false
            )
        ) {
            supportedItemsArrayList?.add("canRemoveParticipants")
        }
        // The link and copy-key entries are added for every request, after any notify or share
        // entries.
        supportedItemsArrayList?.add("shareTicketLink")
        supportedItemsArrayList?.add("copyKey")
        // Transition comes last and only when at least one was parsed. For example, a cloud
        // response with two workflowTransitions, subscribeAction "subscribe", canShareRequest true
        // and no remove flag yields notify, shareWith, shareTicketLink, copyKey, transition.
        if (transitionItems!!.isNotEmpty()) {
            supportedItemsArrayList?.add("transition")

        }
        initiateBottomSheet(requestModel.issueKey, requestModel.portalId.toString())

    }

    /**
     * Passes the shared state by reference together with a set of helper objects that each receive
     * this adapter. The refresh lambda reads onRefresh when it runs, so a callback replaced later
     * is the one invoked.
     */
    private fun initiateBottomSheet(issueId: String, portalId: String) {
        UtilsClass.initiateBottomSheet(
            context!!,
            issueId,
            portalId,
            supportedItemsArrayList,
            notifyText,
            notifyId,
            transitionItems,
            globalUser,
            issueType,
            { onRefresh() },
            InitiateBottomSheetShare(this, issueId),
            InitiateBottomSheetShowIndicator(this),
            InitiateBottomSheetHideOnFailure(this),
            InitiateBottomSheetNotificationUpdated(this),
            InitiateBottomSheetHideOnActionsFailure(this),
            InitiateBottomSheetHideIndicator(this),
        )
    }

    /**
     * Holds only the footer container, whose visibility onBindViewHolder toggles.
     */
    class FooterView(view: View) : RecyclerView.ViewHolder(view) {
        val footerMainView: ConstraintLayout =
            view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.cl_loadMoreView)

    }

    /**
     * Caches each row's child views once at creation so binding does no lookups.
     */
    class RequestHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: ConstraintLayout = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.cl_requestItemWrapper)
        val requestTypeAvatar: ImageView =
            view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.iv_requestTypeAvatar)
        val requestStatus: TextView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_requestStatus)
        val requestSummary: TextView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_requestSummary)
        val reporterDisplayName: TextView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_reporterDisplayName)
        val requestType: TextView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_requestType)
        val moreAction: ImageView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.iv_moreAction)
        val leftStatusBackground: View = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.v_leftStatusBackground)
        val statusBackground: ConstraintLayout = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.cl_requestStatusContainer)
        val statusArrow: ImageView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.tv_statusArrow)
        val reporterAvatar: ImageView = view.findViewById(mobile.infosysta.com.mobileforjiraservicedeskportal.R.id.iv_reporterAvatar)

    }

    /**
     * The id is just the position, so it follows the row's place in the list, not the request
     * shown in it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
