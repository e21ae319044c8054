/*
 * Fills the request details screen of a DetailsInformationTabFragment from a details JSON object
 * when run, writing into the fragment's fields and views. It reads the reporter, issue, status,
 * portal and request type values from "reqDetails". It then hands participants, organisations,
 * labelled fields and matching insight fields to the fragment's own setters. Description and
 * priority fields are rendered here, and every other labelled field goes to setStringFields. After
 * that it asks the fragment for approvals data. On cloud it fetches the first property panel's
 * content before calling onFinalizingBuildingDetailsView, and otherwise it calls that method
 * directly.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LogFileClass
import Utils.UtilsClass
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * For run to reach the end, details must carry reqDetails with participants and organisations
 * arrays and an issue holding a fields array. If either insight argument is null, the insight step
 * is skipped.
 */
class BuildDetailsViewsRunnable (private val fragment: DetailsInformationTabFragment,
                                 private val details: JSONObject?,
                                 private val insightFieldsArray: JSONArray?,
                                 private val insightFieldsDataObject: JSONObject?) : Runnable{

    override fun run() {
        val reqDetails: JSONObject? = details?.optJSONObject("reqDetails")
        val issue: JSONObject? = reqDetails?.optJSONObject("issue")
        val reporter: JSONObject? = reqDetails?.optJSONObject("reporter")

        // The issue id is stored on the fragment, empty if the id is missing and null if the issue
        // is absent.
        fragment.issueType = issue?.optString("id", "")
        try{
            // Cloud avatar URLs swap their "/48" segment for "/128", while server URLs get
            // "&format=png" appended. Then "size=small" becomes "size=xxxlarge", so a server
            // "a?size=small" ends up as "a?size=xxxlarge&format=png".
            val avatarImage = if (fragment.globalUser!!.isCloud) {
                reporter?.optString("avatarUrl", "")?.replace("/48", "/128")
            }else{
                reporter?.optString("avatarUrl", "") + "&format=png"
            }
            UtilsClass().loadPicassoImage(fragment.activity, avatarImage!!.replace("size=small", "size=xxxlarge"),
                R.drawable.user_default_icon, "======> get Reporter Image Exception", fragment.requireView().findViewById(R.id.iv_userAvatar) , fragment.picasso, fragment.globalUser)
        }catch (e: Exception){
            // Any failure while building or loading the avatar is written to the log file, and the
            // rest of the screen is still built.
            val logFile = LogFileClass(fragment.activity!!)
            logFile.error("======> buildDetailsViews Exception")
            logFile.exception(e)
            logFile.error("======> buildDetailsViews Exception")
        }
        val requestIcon = issue?.optString("requestIcon","")
        // The request icon path is resolved by UtilsClass.getImage and prefixed with the user's
        // base URL.
        UtilsClass().loadPicassoImage(fragment.activity, fragment.globalUser!!.baseUrl + UtilsClass.getImage(requestIcon, fragment.activity!!),
            R.drawable.portal_default_icon, "======> get request Image Exception", fragment.requireView().findViewById(R.id.iv_requestImage), fragment.picasso, fragment.globalUser)
        fragment.requireView().findViewById<TextView>(R.id.tv_userName)?.text = reporter?.optString("displayName","")
        fragment.requireView().findViewById<TextView>(R.id.tv_createdDate)?.text = issue?.optString("friendlyDate","")
        fragment.requireView().findViewById<TextView>(R.id.tv_status)?.text = issue?.optString("status","")
        // The key and the summary are joined by " - ", so "K-1" and "Broken" read "K-1 - Broken".
        fragment.requireView().findViewById<TextView>(R.id.tv_summary)?.text = reqDetails?.optString("key","") + " - " + issue?.optString("summary","")

        // The status label is shown only when the text just set is non-empty.
        if(fragment.requireView().findViewById<TextView>(R.id.tv_status) != null &&
            fragment.requireView().findViewById<TextView>(R.id.tv_status)?.text!!.isNotEmpty()){
            fragment.requireView().findViewById<TextView>(R.id.tv_status)?.visibility = View.VISIBLE
        }else{
            fragment.requireView().findViewById<TextView>(R.id.tv_status)?.visibility = View.GONE
        }
        fragment.requireView().findViewById<TextView>(R.id.tv_portalName)?.text = details?.optJSONObject("portal")?.optString("name")
        val requestTypeName = reqDetails?.optString("requestTypeName", "")
        // The request type name fills tv_portalKey, which is shown only for a non-empty name and
        // hidden otherwise.
        if(requestTypeName != null && requestTypeName.isNotEmpty()){
            fragment.requireView().findViewById<TextView>(R.id.tv_portalKey)?.text = requestTypeName
            fragment.requireView().findViewById<TextView>(R.id.tv_portalKey)?.visibility = View.VISIBLE
        }else{
            fragment.requireView().findViewById<TextView>(R.id.tv_portalKey)?.visibility = View.GONE
        }

        val participantsArray = reqDetails?.optJSONArray("participants")
        // Chip views are added only for non-empty arrays, and the organisations call also receives
        // the participants count.
        if (participantsArray!!.length() > 0) {
            fragment.setParticipantsChipView(participantsArray)
        }

        val organisationsArray = reqDetails!!.optJSONArray("organisations")!!
        if (organisationsArray.length() > 0) {
            fragment.setOrganisationChipView(organisationsArray, participantsArray.length())
        }

        // These fields come from the same issue object read at the start of run.
        val issueObject = reqDetails.optJSONObject("issue")
        val fieldsArray = issueObject!!.optJSONArray("fields")!!

        // Only fields with a non-empty label are shown, and the field id picks how each one is
        // rendered.
        for(i in 0 until fieldsArray.length()){
            val fieldObject = fieldsArray.optJSONObject(i)
            val label = fieldObject.optString("label", "")
            if(label.isNotEmpty()){
                when(fieldObject.optString("id", "")){
                    "description" -> {
                        // The description uses value.html first, then the first text node of
                        // value.adf (content[0].content[0].text). With neither, or with no value,
                        // the description view is hidden.
                        if (fieldObject.has("value")){
                            if (fieldObject.optJSONObject("value")?.optString("html", "")!!.isNotEmpty()){
                                // From API 24 the flags overload keeps CSS colours, and older
                                // versions use the deprecated single-argument form.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                    fragment.requireView().findViewById<TextView>(R.id.tv_description)
                                        ?.text = Html.fromHtml(fieldObject.optJSONObject("value")?.optString("html",""), Html.FROM_HTML_OPTION_USE_CSS_COLORS)
                                }else{
                                    @Suppress("DEPRECATION")
                                    fragment.requireView().findViewById<TextView>(R.id.tv_description)
                                        ?.text = Html.fromHtml(fieldObject.optJSONObject("value")?.optString("html",""))
                                }
                            }else if(fieldObject.optJSONObject("value")!!.has("adf")){
                                // The adf value is held as a JSON string, so it is parsed before
                                // its content is walked.
                                val adf = JSONObject(fieldObject.optJSONObject("value")!!.optString("adf", ""))
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                    fragment.requireView().findViewById<TextView>(R.id.tv_description)
                                        ?.text = Html.fromHtml(adf.optJSONArray("content")?.optJSONObject(0)?.optJSONArray("content")?.optJSONObject(0)?.optString("text"), Html.FROM_HTML_OPTION_USE_CSS_COLORS)
                                }else{
                                    @Suppress("DEPRECATION")
                                    fragment.requireView().findViewById<TextView>(R.id.tv_description)
                                        ?.text = Html.fromHtml(adf.optJSONArray("content")?.optJSONObject(0)?.optJSONArray("content")?.optJSONObject(0)?.optString("text"))
                                }
                            }else{
                                fragment.requireView().findViewById<TextView>(R.id.tv_description)
                                    ?.visibility = View.GONE
                            }
                        }else{
                            fragment.requireView().findViewById<TextView>(R.id.tv_description)
                                ?.visibility = View.GONE
                        }
                    }

                    "priority" -> {
                        if (fieldObject.has("value")) {
                            // Priority gets its own title and value row, inflated without a parent
                            // and appended to cl_fieldsView. Its value is value.text, or else
                            // value.html shown as plain text.
                            val stringLayout = LayoutInflater.from(fragment.context).inflate(R.layout.details_string_layout, null)
                            stringLayout?.findViewById<TextView>(R.id.tv_stringTitle)?.text = fieldObject.optString("label", "")
                            if(fieldObject.optJSONObject("value")!!.has("text")){
                                stringLayout?.findViewById<TextView>(R.id.tv_stringValue)?.text = fieldObject.optJSONObject("value")!!.optString("text", "")
                            }else if(fieldObject.optJSONObject("value")!!.has("html") && stringLayout != null){
                                stringLayout.findViewById<TextView>(R.id.tv_stringValue)?.text = fieldObject.optJSONObject("value")!!.optString("html", "")
                            }
                            fragment.requireView().findViewById<LinearLayout>(R.id.cl_fieldsView)?.addView(stringLayout)
                        }
                    }

                    else -> {
                        // Every other labelled field is handed to the fragment to render.
                        fragment.setStringFields(fieldObject)
                    }
                }
            }
        }

        // An insight field is passed to setInsightFields once for each request field value whose
        // fieldId equals its customFieldId. Two matching entries add it twice.
        if(insightFieldsArray != null && insightFieldsArray.length() > 0){
            if (insightFieldsDataObject != null){
                val requestFieldValues = insightFieldsDataObject.optJSONArray("requestFieldValues")
                for (i in 0 until insightFieldsArray.length()){
                    val insightFieldObject = insightFieldsArray.getJSONObject(i)
                    for (j in 0 until requestFieldValues!!.length()){
                        val requestFieldValueObject = requestFieldValues.getJSONObject(j)
                        if(insightFieldObject.optString("customFieldId") == requestFieldValueObject.optString("fieldId")){
                            fragment.setInsightFields(insightFieldObject)
                        }
                    }
                }
            }
        }

        // Approvals data is requested on both the cloud and the server path, before the final
        // step.
        fragment.getApprovalsData()

        // On cloud, the content URL from the first property panel is fetched as a GET with the
        // user's authentication and a JSON content type. Success and failure both end in
        // onFinalizingBuildingDetailsView.
        if(fragment.globalUser!!.isCloud){
            val portalWebFragments = details!!.optJSONObject("portalWebFragments")
            val pagePanels = portalWebFragments?.optJSONObject("pagePanels")
            val propertyPanels = pagePanels?.optJSONArray("propertyPanels")
            val portalWebFragmentsData = propertyPanels?.optJSONObject(0)
            UtilsClass().doPromise(fragment.activity!!, mapOf(fragment.globalUser!!.userAuthentication, Pair("Content-Type", "application/json")),
                "CreateScreenFragment", if (portalWebFragmentsData != null) {
                    // the panel's html carries the content url as "url":"..."
                    var html = portalWebFragmentsData.optString("html")
                    // This takes the text between "url":" and the next ", so {"url":"/x/y","k":1}
                    // yields /x/y.
                    html = html.split("\"url\":\"")[1].split("\",")[0]
                    html
                }else{
                    ""
                }, "GET", "content")
                .success { fragment.onFinalizingBuildingDetailsView() }
                .fail { fragment.onFinalizingBuildingDetailsView() }
        }else{
            // Server instances finish right away, without the panel request.
            fragment.onFinalizingBuildingDetailsView()
        }
    }
}
