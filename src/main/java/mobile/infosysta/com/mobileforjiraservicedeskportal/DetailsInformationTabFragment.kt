/*
 * Shows one service desk request on a tab and rebuilds it from the server on demand. getDetails
 * fetches the request through UtilsClass.getDetailsData and sometimes fetches its field list too.
 * buildDetailsViews then fills status and description, adds field, chip and approval views to
 * cl_fieldsView on the UI thread, and ends with onFinalizingBuildingDetailsView. The connection
 * state (globalUser, issueId, portalId, picasso, feature flags) comes only from newInstance.
 * userInfoModel is read from Room in the background when the view is created, and the approve,
 * decline and transition actions block on that read before they use it. onDetach nulls this shared
 * state.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.NFeedWebViewReadOnlyField

import Models.UserInfoModel

import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.room.Room
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.kittinunf.fuel.core.Response
import com.google.android.flexbox.FlexboxLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

import java.util.concurrent.Future
import java.util.regex.Pattern

import org.jetbrains.anko.doAsync
import org.json.JSONArray
import org.json.JSONObject

/**
 * Its fields must be set through newInstance before the view exists, because getDetails,
 * approvalDecision and openWebView assert globalUser, issueId and portalId with "!!".
 */
class DetailsInformationTabFragment : Fragment() {

    /**
     * Holds the capability flags passed to newInstance. "canApprove" or "canDecline" shows the
     * approvals area, and "canRemoveParticipants" shows the clear icon on participant and
     * organisation chips.
     */
    private var supportedItemsArrayList = ArrayList<String>()
    var picasso: Picasso? = null
    private var portalId: String? = ""
    var issueId: String? = ""
    var globalUser: GlobalVariableClass? = null
    var approvalId: Int? = 0
    var db: UserInfoInterface? = null
    var userInfoModel: UserInfoModel? = null
    /**
     * Handle of the background Room read started in dbConfigurations; get() on it blocks the
     * caller until userInfoModel has been assigned.
     */
    private var userRead: Future<Unit>? = null
    var issueType: String? = ""
    /**
     * Opening tag with zero or more attributes, each optionally given a double-quoted,
     * single-quoted or unquoted value. For example `<a href="x" target=_blank>` matches, and so
     * does a bare `<p>`.
     */
    private val tagStart = "\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>"
    private val tagEnd = "\\</\\w+\\>"
    /**
     * Same as tagStart but ending in "/>", so `<br/>` or `<img src="x"/>` matches.
     */
    private val tagSelfClosing = "\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)/\\>"
    /**
     * setStringFields tests it with matches(), so the whole string must be one element. That is an
     * opening tag, any text (DOTALL lets ".*" cross newlines), and a closing tag, or else a single
     * self-closing tag. `<p>a</p>` matches, but `text <b>a</b>` does not because of the leading
     * text.
     */
    val htmlPattern: Pattern = Pattern.compile(
        "(" +
                tagStart +
                ".*" +
                tagEnd +
                ")|(" +
                tagSelfClosing +
                ")",
        Pattern.DOTALL
    )
    /**
     * Supplied by the host screen through newInstance; called first inside the UI-thread block of
     * buildDetailsViews, before any view is filled.
     */
    var hideIndicator: () -> Unit = {}

    /**
     * Supplied by the host through newInstance; approvalDecision calls it after a decision is
     * accepted, before this tab reloads itself.
     */
    var refreshCommentFragment = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.details_information_tab_fragment, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The database and the background read must start before initViews, so that a tap on
        // approve, decline or status finds userRead set and can wait on it.
        dbConfigurations()
        initViews()


    }

    override fun onDetach() {
        super.onDetach()
        // Clears the model before dropping the reference, then shuts down the Picasso instance
        // handed in by newInstance; later callbacks that read these fields will see null.
        this.userInfoModel?.clearValues()
        this.picasso?.shutdown()
        this.issueId = null
        this.picasso = null
        this.userInfoModel = null
        this.globalUser = null
        this.portalId = null
        this.issueType = null
    }

    private fun getDetails() {

        // The first callback gets the details JSON. Only when both "hasInsightFields" and
        // "hasStringFields" are true does it make a second GET for the request's field list. The
        // field array and the "objectEntries" object then go to buildDetailsViews; in every other
        // case it builds from the details alone. Every failure path ends in getDetailsFailure.
        UtilsClass().getDetailsData(
            requireActivity(),
            this.globalUser!!,
            this.portalId!!,
            this.issueId!!, { detailsResponse, _, _ ->
                if (detailsResponse.optBoolean("hasInsightFields") && detailsResponse.optBoolean("hasStringFields")) {
                    // has objectEntries object field

                    UtilsClass().doPromise(
                        requireActivity(),
                        mapOf(this.globalUser!!.userAuthentication),
                        "RequestDetailsFragment",
                        "${this.globalUser?.baseUrl}/rest/servicedeskapi/request/${this.issueId}/field",
                        "GET"
                    ).success {
                        // The success value is turned back into text and parsed as a JSON array,
                        // so the field endpoint's body must be a top-level array.
                        buildDetailsViews(
                            detailsResponse,
                            JSONArray(it.toString()),
                            detailsResponse.optJSONObject("objectEntries")
                        )
                    }.fail {
                        getDetailsFailure(it)
                    }


                } else {
                    buildDetailsViews(detailsResponse)
                }


            },
            {
                getDetailsFailure(it)
            }
        )

    }

    fun getDetailsFailure(it: Response) {

        this.requireActivity().runOnUiThread {

            view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                false

            // A body that isn't JSON (a gateway page, or none without a connection) reads as one
            // without an error.
            val error = runCatching { JSONObject(String(it.data)) }.getOrDefault(JSONObject())
            checkLicenseError(error.optString("error"))

        }

    }

    /**
     * With a non-empty insightFieldsArray, it adds one string-field view per entry and then the
     * insight chips if insightFieldsDataObject is present. Otherwise the details JSON goes to
     * BuildDetailsViewsRunnable, which runs synchronously on the UI thread. Either way it finishes
     * with onFinalizingBuildingDetailsView.
     */
    fun buildDetailsViews(
        it: JSONObject,
        insightFieldsArray: JSONArray? = null,
        insightFieldsDataObject: JSONObject? = null
    ) {
        // Activity.runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. So this catch only sees exceptions thrown inside the block in the first case.
        try {


            this.activity?.runOnUiThread {


                hideIndicator()

                //  Status & Description TextViews
                val status = it.optJSONObject("currentStatus")
                this.view?.findViewById<TextView>(R.id.tv_status)?.text =
                    status?.optString("status", "")

                // optString returns an empty string for a missing "description", so the current
                // text is kept only when "requestFieldValues" itself is absent.
                val description = it.optJSONObject("requestFieldValues")?.optString("description")
                this.view?.findViewById<TextView>(R.id.tv_description)?.text =
                    description
                        ?: this.view?.findViewById<TextView>(R.id.tv_description)?.text.toString()

                // Long press copies the displayed text, read at the moment of the press, so the
                // copy follows whatever a later refresh has set.
                this.view?.findViewById<TextView>(R.id.tv_status)?.setOnLongClickListener {
                    UtilsClass.copyToClipboard(
                        "issueStatus",
                        this.view?.findViewById<TextView>(R.id.tv_status)?.text.toString(),
                        requireContext()
                    )


                    true
                }


                this.view?.findViewById<TextView>(R.id.tv_description)?.setOnLongClickListener {
                    UtilsClass.copyToClipboard(
                        "issueDescription",
                        this.view?.findViewById<TextView>(R.id.tv_description)?.text.toString(),
                        requireContext()
                    )


                    true
                }

                // getApprovalsData is requested only when at least one approval capability flag is
                // present; without one the approvals area stays GONE and no request is sent.
                if (supportedItemsArrayList.contains("canApprove") || supportedItemsArrayList.contains(
                        "canDecline"
                    )
                ) {

                    this.view?.findViewById<LinearLayout>(R.id.ll_approvalsContainer)?.visibility =
                        View.VISIBLE
                    getApprovalsData()

                } else {

                    this.view?.findViewById<LinearLayout>(R.id.ll_approvalsContainer)?.visibility =
                        View.GONE

                }


                // An array of length zero counts as absent and takes the other branch, so the
                // object entries are then not drawn by this method.
                if (insightFieldsArray != null && insightFieldsArray.length() > 0) {
                    for (fieldIndex in 0 until insightFieldsArray.length()) {
                        setStringFields(insightFieldsArray.optJSONObject(fieldIndex))
                    }
                    if (insightFieldsDataObject != null) {
                        setInsightFields(insightFieldsDataObject)
                    }
                } else {
                    BuildDetailsViewsRunnable(this, it, null, null).run()
                }


                // Runs after the field views are added, so the description check and the reveal of
                // cl_mainDetailsView see the final state.
                onFinalizingBuildingDetailsView()

            }


        } catch (ex: Exception) {
            // Stops the spinner so a failed build does not leave the pull-to-refresh indicator
            // running, then writes the exception to both log sinks.
            this.activity?.runOnUiThread {
                requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                    false
            }
            UtilsClass.writeLogs(this.activity, "", "getDetails", null, false, null, ex)
            val logFileClass = LogFileClass(requireActivity())
            logFileClass.error("======> build details view Exception")
            logFileClass.exception(ex)
            logFileClass.error("======> build details view Exception")
        }
    }

    internal fun getApprovalsData() {

        // The approvals endpoint is sent with the "X-ExperimentalApi: opt-in" header next to the
        // user's auth header, and ApprovalsDataCallback receives the successful response.
        UtilsClass().doPromise(
            requireActivity(),
            mapOf(
                this.globalUser?.userAuthentication!!,
                "X-ExperimentalApi" to "opt-in"
            ),
            "RequestDetailsFragment",
            "${this.globalUser?.baseUrl}/rest/servicedeskapi/request/$issueId/approval",
            "GET"
        ).success(ApprovalsDataCallback(this)).fail {
            checkLicenseError(JSONObject(String(it.data)).optString("error"))


        }

    }

    /**
     * Precondition: item has a "value" object, or the "!!" throws. An "html" value that is a
     * single element containing "<a href" becomes a tappable read-only row that opens the HTML in
     * a web view. Every other value becomes a title plus rendered text.
     */
    internal fun setStringFields(item: JSONObject) {
        val value = item.optJSONObject("value")!!
        // html values holding a link are opened in a web view
        if (value.has("html") && htmlPattern.matcher(value.optString("html")).matches()) {
            val htmlValue = value.optString("html", "")
            // Anything that matched the pattern but holds no link tag falls through to the plain
            // HTML rendering below.
            if (htmlValue.indexOf("<a href") > 0) {
                // nfeed readonly string
                val nFeedStringReadOnlyContainer = LayoutInflater.from(context)
                    .inflate(R.layout.details_string_nfeed_read_only_layout, null)
                nFeedStringReadOnlyContainer?.findViewById<TextView>(R.id.tv_nFeedStringTitle)
                    ?.text =
                    item.optString("label", "")
                nFeedStringReadOnlyContainer?.findViewById<TextView>(R.id.tv_readOnlyView)
                    ?.setOnClickListener {
                        openWebView(
                            value.optString("html"),
                            nFeedStringReadOnlyContainer?.findViewById<TextView>(R.id.tv_nFeedStringTitle)
                                ?.text?.toString()!!
                        )
                    }

                this.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                    ?.addView(nFeedStringReadOnlyContainer)
                return

            }
        }

        // set label with Html.text
        val stringContainer = LayoutInflater.from(context)
            .inflate(R.layout.details_string_layout, null)
        stringContainer?.findViewById<TextView>(R.id.tv_stringTitle)?.text =
            item.optString("label", "")

        // Source is picked in order "html", "rawValue", "text", "adf", and the first key present
        // wins. The same markup is rendered with FROM_HTML_MODE_LEGACY from API 24 and with the
        // one-argument call before it.
        if (value.has("html")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                    Html.fromHtml(
                        value.optString("html"),
                        Html.FROM_HTML_MODE_LEGACY
                    )
            } else {
                stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                    Html.fromHtml(
                        value.optString("html")
                    )
            }


        } else if (value.has("rawValue")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                    Html.fromHtml(
                        value.optString("rawValue"),
                        Html.FROM_HTML_MODE_LEGACY
                    )
            } else {
                stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                    Html.fromHtml(
                        value.optString("rawValue")
                    )
            }

        } else if (value.has("text")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                    Html.fromHtml(
                        value.optString("text"),
                        Html.FROM_HTML_MODE_LEGACY
                    )
            } else {
                stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                    Html.fromHtml(
                        value.optString("text")
                    )
            }

        } else if (value.has("adf")) {
            // The "adf" value is a JSON document in string form; only the text of the first child
            // of its first block is shown. For {"content":[{"content":[{"text":"Hi"}]}]} the view
            // shows "Hi".
            val adfValue = JSONObject(value.optString("adf", ""))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                    Html.fromHtml(
                        adfValue.optJSONArray("content")?.optJSONObject(0)
                            ?.optJSONArray("content")?.optJSONObject(0)
                            ?.optString("text"),
                        Html.FROM_HTML_MODE_LEGACY
                    )
            } else {
                stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.text =
                    Html.fromHtml(
                        adfValue.optJSONArray("content")?.optJSONObject(0)
                            ?.optJSONArray("content")?.optJSONObject(0)
                            ?.optString("text")
                    )
            }


        }



        // LinkMovementMethod makes anchors produced by Html.fromHtml tappable inside the TextView.
        stringContainer?.findViewById<TextView>(R.id.tv_stringValue)?.movementMethod =
            LinkMovementMethod.getInstance()

        this.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
            ?.addView(stringContainer)


    }

    /**
     * Builds one titled chip group from "customFieldName" and the "objectEntries" array. Each
     * entry gives a chip with its "label" and the avatar from "avatar.url288", with the default
     * chip icon as the placeholder.
     */
    internal fun setInsightFields(insightObjectEntries: JSONObject) {
        // objectEntries field
        val insightContainer = LayoutInflater.from(context)
            .inflate(R.layout.details_chip_container_layout, null)
        insightContainer?.findViewById<TextView>(R.id.tv_chipViewTitle)?.text =
            insightObjectEntries.optString("customFieldName", "")
        val values = insightObjectEntries.optJSONArray("objectEntries")
        // The "objectEntries" array must be present, and each entry must carry an "avatar" object,
        // because both are asserted with "!!".
        for (insightIndex in 0 until values?.length()!!) {

            val insightChip = LayoutInflater.from(context)
                .inflate(R.layout.custum_chip_view, null)
            insightChip?.findViewById<TextView>(R.id.tv_label)?.text =
                values.getJSONObject(insightIndex).optString("label")

            UtilsClass().loadPicassoImage(
                this.activity,
                values.getJSONObject(insightIndex).optJSONObject("avatar")!!.optString("url288"),
                R.drawable.user_default_chip_icon,
                "",
                insightChip.findViewById(R.id.riv_avatar),
                picasso,
                globalUser
            )

            insightContainer?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                ?.addView(insightChip)
        }

        this.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(insightContainer)

    }

    /**
     * Builds the shared-with chip group, one chip per participant with "displayName" and avatar.
     * When "canRemoveParticipants" is present, each chip gets a clear icon that asks for
     * confirmation before removal. item must not be null.
     */
    internal fun setParticipantsChipView(
        item: JSONArray?
    ) {
        val participantsContainer = LayoutInflater.from(context)
            .inflate(R.layout.details_chip_container_layout, null)
        participantsContainer?.findViewById<TextView>(R.id.tv_chipViewTitle)?.text =
            getString(R.string.shareWith)
        // The avatar URL gets "&format=png" appended, so it expects an existing query string:
        // ".../avatar?size=48" becomes ".../avatar?size=48&format=png".
        for (participantsIndex in 0 until item?.length()!!) {

            val participantChip = LayoutInflater.from(context)
                .inflate(R.layout.custum_chip_view, null)
            val participantObject = item.optJSONObject(participantsIndex)
            participantChip?.findViewById<TextView>(R.id.tv_label)?.text =
                participantObject?.optString("displayName", "")

            // get the user avatar
            UtilsClass().loadPicassoImage(
                this.activity,
                "${participantObject?.optString("avatarUrl")}&format=png",
                R.drawable.user_default_chip_icon,
                "======> get participants Image Exception",
                participantChip.findViewById(R.id.riv_avatar),
                this.picasso,
                this.globalUser
            )

            // The confirmation text replaces the "@_1" placeholder in removeParticipantMsg with
            // the participant's display name.
            if (supportedItemsArrayList.contains("canRemoveParticipants")) {
                participantChip.findViewById<ImageView>(R.id.iv_chipClear)?.visibility = View.VISIBLE
                participantChip.findViewById<ImageView>(R.id.iv_chipClear).setOnClickListener {
                    // remove the participant
                    AlertDialog.Builder(requireContext())
                        .setMessage(
                            requireActivity().getString(R.string.removeParticipantMsg)
                                .replace(
                                    "@_1",
                                    "${participantObject?.optString("displayName", "")}"
                                )
                        )
                        .setPositiveButton(
                            R.string.okey
                        ) { _, _ ->
                            // delete the participant
                            participantsContainer?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                                ?.removeView(
                                    participantChip!!
                                )
                            // The chip is taken out of the view before this DELETE is sent, so the
                            // screen does not wait for the server. The body lists the username,
                            // e.g. {"usernames":["user1"]}, and a failure goes to the licence
                            // check.
                            UtilsClass().doPromise(
                                requireActivity(),
                                mapOf(
                                    this.globalUser?.userAuthentication!!,
                                    "X-ExperimentalApi" to "opt-in",
                                    "Content-Type" to "application/json"
                                ),
                                "RequestParticipantsFragment",
                                "${this.globalUser?.baseUrl}/rest/servicedeskapi/request/${issueId}/participant",
                                "DELETE",
                                null, null, null, null,
                                JSONObject().put("usernames", JSONArray().put("${participantObject?.optString("username", "")}")).toString()
                            )
                                .success {

                                    // The "@" in requestFeedback is replaced with the removed
                                    // chip's label, read from the chip that is already detached.
                                    UtilsClass.makeToast(
                                        requireActivity(),
                                        requireActivity().getString(R.string.requestFeedback).replace("@", "${(participantChip?.findViewById<TextView>(R.id.tv_label)?.text)}")
                                    )

                                }
                                .fail {
                                    checkLicenseError(JSONObject(String(it.data)).optString("error"))
                                }

                        }
                        .setNegativeButton(R.string.cancel, null)
                        .create().show()

                }
            }

            participantsContainer?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                ?.addView(participantChip)
        }

        this.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
            ?.addView(participantsContainer)

    }

    /**
     * Builds the organisation chip group with a fixed organisation image per chip. participants is
     * the number of participants already shown, and it decides the insert position below.
     */
    internal fun setOrganisationChipView(
        item: JSONArray?,
        participants: Int
    ) {

        val organisationContainer = LayoutInflater.from(context)
            .inflate(R.layout.details_chip_container_layout, null)
        organisationContainer?.findViewById<TextView>(R.id.tv_chipViewTitle)?.text =
            getString(R.string.organization)

        for (organisationIndex in 0 until item?.length()!!) {

            val organisationChip = LayoutInflater.from(context)
                .inflate(R.layout.custum_chip_view, null)
            val organisationObject = item.optJSONObject(organisationIndex)
            organisationChip?.findViewById<TextView>(R.id.tv_label)?.text =
                organisationObject.optString("name", "")

            // set default organisation image
            organisationChip?.findViewById<RoundedImageView>(R.id.riv_avatar)
                ?.setImageResource(R.drawable.organization_default)

            if (supportedItemsArrayList.contains("canRemoveParticipants")) {
                organisationChip?.findViewById<ImageView>(R.id.iv_chipClear)?.visibility =
                    View.VISIBLE
                organisationChip.findViewById<ImageView>(R.id.iv_chipClear)
                    .setOnClickListener {
                        // remove the organisation
                        AlertDialog.Builder(requireContext())
                            .setMessage(
                                requireActivity().getString(R.string.shareWithError).replace(
                                    "@_1",
                                    "${organisationObject.optString("name", "")}"
                                )
                            )
                            .setPositiveButton(
                                R.string.okey
                            ) { _, _ ->
                                // delete the organisation

                                organisationContainer?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                                    ?.removeView(
                                        organisationChip!!
                                    )

                                // Confirmed removal posts to the request's notification endpoint
                                // with body {"organisations":["<id>"],"types":["requester"]}.
                                // Nothing happens on success; the chip was already removed from
                                // the view.
                                UtilsClass().doPromise(
                                    requireActivity(),
                                    mapOf(
                                        this.globalUser?.userAuthentication!!,
                                        "X-ExperimentalApi" to "opt-in",
                                        "Content-Type" to "application/json"
                                    ),
                                    "RequestParticipantsFragment",
                                    "${this.globalUser?.baseUrl}/rest/servicedeskapi/request/${issueId}/notification",
                                    "POST",
                                    null, null, null, null,
                                    JSONObject().put(
                                        "organisations",
                                        JSONArray().put("${organisationObject.optString("id")}")
                                    )
                                        .put("types", JSONArray().put("requester")).toString()
                                )
                                    .success {

                                    }
                                    .fail {
                                        checkLicenseError(JSONObject(String(it.data)).optString("error"))

                                    }

                            }
                            .setNegativeButton(R.string.cancel, null)
                            .create().show()

                    }
            }

            organisationContainer?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                ?.addView(organisationChip)
        }

        // With participants > 0 and at least one organisation chip, the group goes at index 1,
        // right after the participants group. With no participants it goes at index 0. For
        // example, participants = 2 and 3 organisations insert at 1.
        if (participants > 0) {
            // means there is organisation & participants , show it after participants
            if (organisationContainer?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)?.childCount!! > 0) {
                this.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                    ?.addView(organisationContainer, 1)
                return
            }
        }
        if (organisationContainer?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)?.childCount!! > 0) {
            this.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                ?.addView(organisationContainer, 0)
        } else {
            // An empty group is never added to cl_fieldsView; hiding it only affects the detached
            // view.
            organisationContainer.visibility = View.GONE
        }


    }

    /**
     * activity must be an AppCompatActivity while attached, or the cast throws.
     */
    internal fun checkLicenseError(it: String) {
        UtilsClass.checkLicenceErrorChecker(it, activity as AppCompatActivity)
    }

    companion object {
        /**
         * Properties are set on the instance and not through an arguments Bundle, so they exist
         * only on the object created here.
         */
        fun newInstance(
            issueId: String?,
            portalId: String?,
            picasso: Picasso,
            globalUser: GlobalVariableClass,
            supportedItemsArrayList: ArrayList<String>,
            hideIndicator: () -> Unit,
            refreshCommentFragment: () -> Unit
        ) =
            DetailsInformationTabFragment().apply {
                this.issueId = issueId
                this.portalId = portalId
                this.picasso = picasso
                this.globalUser = globalUser
                this.hideIndicator = hideIndicator
                this.refreshCommentFragment = refreshCommentFragment
                this.supportedItemsArrayList = supportedItemsArrayList
            }

    }

    private fun initViews() {
        // Both buttons go through applyDecision, which passes the literal "approve" or "decline"
        // on to the approval POST body.
        this.requireView().findViewById<Button>(R.id.b_approve).setOnClickListener {
            applyDecision("approve")
        }
        this.requireView().findViewById<Button>(R.id.b_decline).setOnClickListener {
            applyDecision("decline")
        }

        // Context-free getColor on Activity needs API 23; older devices use a fixed parsed colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requireView().findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(this.activity?.getColor(R.color.colorPrimary)!!)
        } else {
            this.requireView().findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)
                ?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }


        // Pull-to-refresh clears the field and approval containers and fetches everything again.
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
            .setOnRefreshListener {
                this.refreshDetailsScreen()
            }


        // set on click listener to status TextView
        this.requireView().findViewById<TextView>(R.id.tv_status).setOnClickListener {
            openTransitionDialog()
        }

    }

    private fun openTransitionDialog() {

        // Runs from the status click on the UI thread, so get() blocks that thread until the Room
        // read is done.
        userRead?.get()
        UtilsClass().transitionDialog(requireActivity(),
            this.userInfoModel!!,
            this.issueId!!,
            TransitionDialogCallback(this))
    }

    /**
     * Turns the spinner on first. The licence check then either sends the decision or, on failure,
     * turns the spinner off on the UI thread. It waits for userInfoModel's background read.
     */
    private fun applyDecision(decision: String) {
        userRead?.get()
        this.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
            true
        val licenceUtilsClass = UtilsClass(this.activity)
        licenceUtilsClass.checkLicence({
            // Update approval state
            this.approvalDecision(decision)
        }, { _, _ ->
            this.activity?.runOnUiThread {
                // hide the progress
                this.view?.findViewById<SwipeRefreshLayout?>(R.id.srl_swipeRefreshLayout)?.isRefreshing =
                    false

            }
        }, this.userInfoModel!!, this.db!!)

    }

    private fun dbConfigurations() {
        // Building the database handle here is cheap; the query itself runs off the main thread in
        // doAsync.
        db = Room.databaseBuilder(
            activity as AppCompatActivity,
            AppDatabase::class.java,
            "user_info"
        ).build().userDao()
        userRead = doAsync {
            // userInfoModel stays null until this background read finishes. applyDecision and
            // openTransitionDialog assert it with "!!", so they wait for it first.
            userInfoModel = db?.user
        }
    }

    /**
     * The clear is posted to the UI thread before the fetch starts. On the UI thread it runs at
     * once, so the rebuilt views never stack on top of the old ones.
     */
    fun refreshDetailsScreen() {
        this.activity?.runOnUiThread {
            this.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView).removeAllViews()
            this.requireView().findViewById<LinearLayout>(R.id.ll_approvalsContainer).removeAllViews()
        }
        this.getDetails()
    }

    internal fun approvalDecision(decision: String) {

        // Posts to the approval whose id is approvalId, which is 0 unless something has set it.
        // Decision "approve" sends the body { "decision" : "approve"}.
        UtilsClass().doPromise(
            requireActivity(),
            mapOf(
                this.globalUser!!.userAuthentication,
                "X-ExperimentalApi" to "opt-in",
                "Content-Type" to "application/json"
            ),
            "RequestDetailsFragment",
            "${this.globalUser?.baseUrl}/rest/servicedeskapi/request/${this.issueId}/approval/${this.approvalId}",
            "POST",
            dataBodyString = "{ \"decision\" : \"$decision\"}"
        ).success {
            try {
                // The comment tab is refreshed before this tab reloads; an exception from either
                // is logged and not rethrown.
                refreshCommentFragment()
                refreshDetailsScreen()
            } catch (ex: Exception) {
                UtilsClass.writeLogs(
                    this.activity,
                    "",
                    "approvalDecision",
                    null,
                    false,
                    null,
                    ex
                )
                val logFileClass = LogFileClass(requireActivity())
                logFileClass.error("======> approvalDecision Exception")
                logFileClass.exception(ex)
                logFileClass.error("======> approvalDecision Exception")
            }


        }.fail {
            checkLicenseError(JSONObject(String(it.data)).optString("error"))
        }

    }

    /**
     * Toggles the pull-to-refresh spinner from outside; the view must exist or "!!" throws.
     */
    fun handleRefreshProgress(isRefresh: Boolean) {
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
            isRefresh
    }

    /**
     * Builds a chip group from "connectProperty.connectPropertyValues", using each value's "name"
     * and "avatar.url288", and adds it on the UI thread. A missing values array or avatar throws
     * inside the UI block.
     */
    internal fun setCloudStringFields(item: JSONObject) {

        val cloudInsightValues = item.optJSONObject("connectProperty")?.optJSONArray("connectPropertyValues")
            this.activity?.runOnUiThread {


                // cloud insight
                val insightContainer = LayoutInflater.from(requireContext())
                    .inflate(R.layout.details_chip_container_layout, null)
                insightContainer?.findViewById<TextView>(R.id.tv_chipViewTitle)?.text =
                    item.optString("label", "")
                val values = cloudInsightValues
                // values is the array read before the block, so the JSON lookup happens on the
                // calling thread.
                for (insightIndex in 0 until values?.length()!!) {

                    val insightChip = LayoutInflater.from(requireContext())
                        .inflate(R.layout.custum_chip_view, null)
                    insightChip?.findViewById<TextView>(R.id.tv_label)?.text =
                        values.getJSONObject(insightIndex).optString("name")

                    UtilsClass().loadPicassoImage(
                        this.activity,
                        values?.getJSONObject(insightIndex)?.optJSONObject("avatar")
                            ?.optString("url288")!!,
                        R.drawable.user_default_chip_icon,
                        "",
                        insightChip.findViewById(R.id.riv_avatar),
                        this.picasso,
                        this.globalUser
                    )

                    insightContainer?.findViewById<FlexboxLayout>(R.id.fbl_chipContainer)
                        ?.addView(insightChip)
                }

                this.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)
                    ?.addView(insightContainer)
            }


    }

    /**
     * Opens NFeedWebViewReadOnlyField with the raw HTML string and the field label as its title,
     * through UtilsClass.fragmentTransactions.
     */
    internal fun openWebView(readonlyDisplay: String, labelText: String) {


        // open web view dialog
        UtilsClass.fragmentTransactions(
            activity as AppCompatActivity, NFeedWebViewReadOnlyField.newInstance(
                readonlyDisplay,
                labelText,
                this.globalUser!!
            )
        )
    }

    /**
     * Runs as the last step of buildDetailsViews. It hides the loading indicator and the refresh
     * spinner, shows or hides the description card, and then reveals the main details view.
     */
    internal fun onFinalizingBuildingDetailsView() {
        this.activity?.runOnUiThread {


            // hide the progress bar
            view!!.findViewById<AVLoadingIndicatorView?>(R.id.pb_indicator)?.visibility = View.GONE

            // remove the refresh status
            view!!.findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout).isRefreshing =
                false


            // if no description hide the description card
            if (this.view!!.findViewById<TextView>(R.id.tv_description).text.isEmpty()) {

                // An empty tv_description means no description, so the whole card is removed from
                // the layout and not left blank.
                this.requireView().findViewById<ConstraintLayout>(R.id.cl_detailsContainer).visibility =
                    View.GONE

            } else {

                this.requireView().findViewById<ConstraintLayout>(R.id.cl_detailsContainer).visibility =
                    View.VISIBLE

            }

            // The main details view is made visible only here, after the views are filled.
            this.requireView().findViewById<ConstraintLayout>(R.id.cl_mainDetailsView).visibility =
                View.VISIBLE


        }

    }


}
