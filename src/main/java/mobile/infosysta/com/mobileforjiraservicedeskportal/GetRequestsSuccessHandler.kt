/*
 * Parses a successful request-list response into the fragment's shared lists, then posts runnables
 * that refresh the UI. The fragment's approvalsRequesterItem picks the branch: when it is set,
 * requests come from approvalListFilter, otherwise from allReqFilter. Both branches compare
 * totalPages with the fragment's pageNumber to stop paging, then fill dataForList. Organisations,
 * the user's approvals count and the request types come next, in that order. The show-list
 * runnable is posted before request types are parsed, and the type-label runnable is posted only
 * once they are. Any exception along the way lands in the single catch, which posts a parse-error
 * runnable and logs.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.ItemModel
import Models.RequestModel
import Models.TitleModel
import Utils.LogFileClass
import Utils.UtilsClass
import android.content.Context
import kotlin.jvm.internal.Ref
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * loadMoreData true appends the page to dataForList; false clears the list first, so the page
 * replaces it.
 */
internal class GetRequestsSuccessHandler(
    val fragment: RequestFragment,
    val loadMoreData: Boolean
) : (Any) -> Unit {

    override fun invoke(json: Any) {
        // A failure anywhere below leaves earlier changes in place, such as a cleared or
        // half-filled dataForList.
        try {
            // The page is in: paging opens again, unless this was the last page.
            fragment.loadMore = true
            // The flag is held in a shared holder so that runnables posted to the UI thread read
            // its value when they run, not when they were posted.
            val noMoreData = Ref.BooleanRef()
            noMoreData.element = false
            if (fragment.approvalsRequesterItem.isNotEmpty()) {
                val approvalListFilter = (json as JSONObject).optJSONObject("approvalListFilter")
                // If approvalListFilter is absent, no requests are added and the list is not
                // cleared.
                if (approvalListFilter != null) {
                    val totalPages = approvalListFilter.optInt("totalPages", 0)
                    // For example, totalPages 3 and pageNumber 4 mean the last page is already
                    // passed, so paging stops; pageNumber 3 keeps it open.
                    if (totalPages < fragment.pageNumber) {
                        fragment.loadMore = false
                        fragment.requestAdapter?.showLoading()
                        noMoreData.element = true
                    }
                    if (!loadMoreData) fragment.dataForList.clear()
                    // The array is read under "requests" when present, else under "requestList".
                    // If neither key exists, the array is null, length() throws, and the catch
                    // handles it.
                    val requestsJsonArray = if (approvalListFilter.has("requests")) {
                        approvalListFilter.optJSONArray("requests")
                    } else {
                        approvalListFilter.optJSONArray("requestList")
                    }
                    for (x in 0 until requestsJsonArray.length()) {
                        val request = requestsJsonArray.getJSONObject(x)
                        // portalBaseUrl ".../portal/7" slices to "7" and parses to 7. A missing
                        // URL gives lastIndexOf -1, so the slice is empty and parseInt throws into
                        // the catch.
                        fragment.dataForList.add(
                            RequestModel(
                                request.optString("key", ""),
                                // The portal id is the last path segment of portalBaseUrl
                                Integer.parseInt(
                                    request.optString("portalBaseUrl", "").slice(
                                        request.optString("portalBaseUrl", "").lastIndexOf("/") + 1 until request.optString("portalBaseUrl", "").length
                                    )
                                ),
                                request.optString("summary", ""),
                                request.optString("status", ""),
                                if (fragment.globalUser!!.getIsCloud()) {
                                    // Cloud requests carry an icon URL. Other requests carry a
                                    // requestIcon value, which UtilsClass.getImage turns into an
                                    // image.
                                    request.optString("iconUrl", "")
                                } else {
                                    UtilsClass.getImage(request.optString("requestIcon", ""), fragment.activity as Context)
                                },
                                request.optString("reporterDisplayName", ""),
                                request.has("resolution"),
                                request.optString("portalName", "")
                            )
                        )
                    }
                }
            } else {
                // This branch differs from the approvals one in two fields. A request also counts
                // as resolved when its categoryKey equals "done" in any case. The last field is
                // requestTypeName instead of portalName.
                val allReqFilter = (json as JSONObject).optJSONObject("allReqFilter")
                allReqFilter?.let {
                    val totalPages = it.optInt("totalPages", 0)
                    if (totalPages < fragment.pageNumber) {
                        fragment.loadMore = false
                        // The runnable gets the same holder, which is set to true on the next
                        // line.
                        fragment.activity?.runOnUiThread(GetRequestsLastPageRunnable(this, noMoreData))
                        noMoreData.element = true
                    }

                    if (!loadMoreData) fragment.dataForList.clear()

                    val requestsJsonArray = if (allReqFilter.has("requests")) {
                        allReqFilter.optJSONArray("requests")
                    } else {
                        allReqFilter.optJSONArray("requestList")
                    }
                    for (x in 0 until requestsJsonArray.length()) {
                        val request = requestsJsonArray.getJSONObject(x)
                        fragment.dataForList.add(
                            RequestModel(
                                request.optString("key", ""),
                                Integer.parseInt(
                                    request.optString("portalBaseUrl", "").slice(
                                        request.optString("portalBaseUrl", "").lastIndexOf("/") + 1 until request.optString("portalBaseUrl", "").length
                                    )
                                ),
                                request.optString("summary", ""),
                                request.optString("status", ""),
                                if (fragment.globalUser!!.getIsCloud()) {
                                    request.optString("iconUrl", "")
                                } else {
                                    UtilsClass.getImage(request.optString("requestIcon", ""), fragment.activity as Context)
                                },
                        request.optString("reporterDisplayName"),
                                request.has("resolution") || (request.has("categoryKey") && request.optString("categoryKey", "").lowercase(Locale.ROOT) == "done"),
                                request.optString("requestTypeName", "")
                            )
                        )
                    }
                }
            }

            // A non-empty organisations array adds an organisation title with id "-1" to the
            // requester dialog. Each organisation then adds a header entry keyed "org-<id>" and a
            // requester item with the organisation avatar marker.
            val organisationsArray = json.optJSONObject("organisations")
            val organisations = organisationsArray?.optJSONArray("organisations")
            if (organisations != null) {
                if (organisations.length() > 0) {
                    fragment.requesterDialogItem.add(
                        TitleModel(
                            (-1).toString(),
                            fragment.getString(R.string.organizationTitle)
                        )
                    )

                    for (n in 0 until organisations.length()) {
                        val organisation = organisations.getJSONObject(n)
                        fragment.titleHeaderRequestDialogItems.add(
                            TitleModel(
                                (-1).toString(),
                                organisation.optString("name", ""),
                                "org-${organisation.optInt("id", 0)}"
                            )
                        )

                        fragment.requesterDialogItem.add(
                            ItemModel(
                                organisation.optInt("id", 0),
                                organisation.optString("name", ""),
                                "organisationAvatar"
                            )
                        )
                    }
                }
            }
            val isLogInApproval = json.optJSONObject("user")
            if (isLogInApproval != null) {
                // A user with zero approvals loses the first header entry. An empty header list
                // makes removeAt throw into the catch.
                if (isLogInApproval.optInt("approvalsCount", 0) == 0) {
                    fragment.titleHeaderRequestDialogItems.removeAt(0)
                }
            }
            // The list's adapter is built with the stored user: it is read here, off the UI thread,
            // when the answer came before the fragment's own background read.
            if (fragment.userInfoModel == null) fragment.userInfoModel = fragment.db.user
            // The list is shown now, so it still appears if parsing the request types below fails.
            fragment.activity!!.runOnUiThread(GetRequestsShowListRunnable(this, noMoreData))

            var requestTypes: JSONArray? = null
            // Non-cloud request types sit inside the same filter object the requests came from.
            // Cloud ones are the top-level portalsAndRequestTypes array.
            if (!fragment.globalUser!!.getIsCloud()) {
                if (fragment.approvalsRequesterItem.isNotEmpty()) {
                    val approvalListFilter = json.optJSONObject("approvalListFilter")
                    requestTypes = approvalListFilter?.optJSONArray("portalRequestTypes")
                } else {
                    val allReqFilter = json.optJSONObject("allReqFilter")
                    requestTypes = allReqFilter?.optJSONArray("portalRequestTypes")
                }
            } else {
                requestTypes = json.optJSONArray("portalsAndRequestTypes")
            }
            // The list is rebuilt from scratch with an "any request type" entry with id "0" first.
            fragment.dataRequestTypeServiceDesk.clear()
            fragment.dataRequestTypeServiceDesk.add(
                TitleModel(0.toString(), fragment.getString(R.string.anyRequestType))
            )

            // A missing types array throws here, after the list has been reset to just the "any"
            // entry.
            for (index in 0 until requestTypes!!.length()) {
                val requestType = requestTypes.getJSONObject(index)
                fragment.dataRequestTypeServiceDesk.add(
                    TitleModel(requestType.optInt("id", 0).toString(), requestType.optString("name", ""))
                )
                // Each portal adds a title, then its request types as items. Each item carries the
                // portal id as its last argument, which ties it to that title.
                val requestTypeDetails = requestType.optJSONArray("requestTypes")
                for (m in 0 until requestTypeDetails.length()) {
                    val requestTypeDetail = requestTypeDetails.getJSONObject(m)
                    fragment.dataRequestTypeServiceDesk.add(
                        ItemModel(
                            requestTypeDetail.optInt("value", 0),
                            requestTypeDetail.optString("displayValue", ""),
                            UtilsClass.getImage(requestTypeDetail.optString("requestTypeIcon", ""), fragment.activity as Context),
                            requestType.optInt("id", 0)
                        )
                    )
                }
            }
            // Posted only after dataRequestTypeServiceDesk is fully rebuilt.
            fragment.activity!!.runOnUiThread(GetRequestsTypeLabelRunnable(this))
        } catch (e: Exception) {
            fragment.activity!!.runOnUiThread(GetRequestsParseErrorRunnable(this))
            UtilsClass.writeLogs(fragment.activity, "", "RequestFragment", null, false, null, e)
            val logFileClass = LogFileClass(fragment.activity!!)
            logFileClass.error("======> onGetRequestDataSuccess Exception")
            logFileClass.exception(e)
            logFileClass.error("======> onGetRequestDataSuccess Exception")
        }
    }
}
