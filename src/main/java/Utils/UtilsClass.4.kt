package Utils

import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.LabelField
import Fields.MultiSelectField
import Fields.MultiUserPickerField
import Fields.MultilineTextField
import Fields.RadioSelectField
import Fields.ReadOnlyTextField
import Fields.SingleSelectField
import Fields.SingleUserPickerField
import Models.KnowledgeBaseArticlesModels
import Models.RequestGroupModel
import Models.RequestListModel
import Models.UserInfoModel
import androidx.fragment.app.FragmentActivity
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred
import org.json.JSONArray
import org.json.JSONObject

class UtilsClass {
    companion object {

    }

    // Collects the values of the fields whose ids are listed in directParent
    fun getNFeedFormData(directParent: JSONArray?, fieldsArray: ArrayList<Any>?): JSONObject {
        // Keys follow the order of the ids in directParent, and a repeated id rewrites the same
        // key. A null or empty directParent yields an empty object, but fieldsArray must be
        // non-null whenever directParent has entries.
        val formData = JSONObject()
        if (directParent != null) {
            if (directParent.length() > 0) {
                for (j in 0 until directParent.length()) {
                    for (i in 0 until fieldsArray!!.size) {

                        if (fieldsArray[i] is MultilineTextField) {
                            if ((fieldsArray[i] as MultilineTextField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as MultilineTextField).fieldId, JSONArray().put((fieldsArray[i] as MultilineTextField).value))
                        } else if (fieldsArray[i] is SingleSelectField) {
                            if ((fieldsArray[i] as SingleSelectField).fieldId == directParent.getString(j))
                                // Select-style fields send a one-element array holding the string
                                // form of {"inputValues":[id]}, not a nested object. For example,
                                // id 5 becomes ["{\"inputValues\":[5]}"].
                                formData.put((fieldsArray[i] as SingleSelectField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as SingleSelectField).selectedID)).toString()))
                        } else if (fieldsArray[i] is DateTimeField) {
                            if ((fieldsArray[i] as DateTimeField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as DateTimeField).fieldId!!, JSONArray().put((fieldsArray[i] as DateTimeField).value))
                        } else if (fieldsArray[i] is SingleUserPickerField) {
                            if ((fieldsArray[i] as SingleUserPickerField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as SingleUserPickerField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as SingleUserPickerField).selectedID)).toString()))
                        } else if (fieldsArray[i] is MultiUserPickerField) {
                            if ((fieldsArray[i] as MultiUserPickerField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as MultiUserPickerField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as MultiUserPickerField).selectedID)).toString()))
                        } else if (fieldsArray[i] is LabelField) {
                            if ((fieldsArray[i] as LabelField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as LabelField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as LabelField).selectedID)).toString()))
                        } else if (fieldsArray[i] is MultiSelectField) {
                            if ((fieldsArray[i] as MultiSelectField).fieldId == directParent.getString(j))
                                formData.put((fieldsArray[i] as MultiSelectField).fieldId!!, JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as MultiSelectField).selectedIDs)).toString()))
                        } else if (fieldsArray[i] is CheckBoxesField) {
                            if ((fieldsArray[i] as CheckBoxesField).fieldId == directParent.getString(j)) {
                                // The selected ids are copied into a fresh list so the stored
                                // value does not share the field's own list.
                                val idsList: ArrayList<Any> = ArrayList()
                                for (k in 0 until (fieldsArray[i] as CheckBoxesField).selectedID.size) {
                                    idsList.add((fieldsArray[i] as CheckBoxesField).selectedID[k])
                                }
                                formData.put((fieldsArray[i] as CheckBoxesField).fieldId!!, JSONArray().put(idsList))
                            }
                        } else if (fieldsArray[i] is RadioSelectField) {
                            if ((fieldsArray[i] as RadioSelectField).fieldId == directParent.getString(j))
                                // Radio choices go out as the plain string of selectedID, without
                                // the inputValues wrapper.
                                formData.put((fieldsArray[i] as RadioSelectField).fieldId!!, JSONArray().put((fieldsArray[i] as RadioSelectField).selectedID.toString()))
                        } else if (fieldsArray[i] is ReadOnlyTextField) {
                            if ((fieldsArray[i] as ReadOnlyTextField).fieldId == directParent.getString(j)) {
                                // Only the first selected id is sent. With no selection the key is
                                // left out entirely, unlike the other field types.
                                if ((fieldsArray[i] as ReadOnlyTextField).selectedIds.size > 0)
                                    formData.put(
                                            (fieldsArray[i] as ReadOnlyTextField).fieldId,
                                            JSONArray().put(JSONObject().put("inputValues", JSONArray().put((fieldsArray[i] as ReadOnlyTextField).selectedIds[0])).toString())
                                    )
                            }
                        }
                    }
                }
            }
        }
        return formData
    }

    fun getRequestsTypesForKbArticles(activity: FragmentActivity?, baseUrl: String, searchQuery: String, serviceDeskID: Int, fileName: String, resultLimit: Int = 20, globalUser: GlobalVariableClass): Promise<JSONObject, Exception> {

        val deferred = deferred<JSONObject, Exception>()

        // A serviceDeskID of 0 means no desk filter, so the parameter is dropped from the query.
        val url = if (serviceDeskID != 0) {
            "$baseUrl/rest/servicedesk/search/1/search/request-type?query=$searchQuery&resultLimit=$resultLimit&serviceDeskId=$serviceDeskID"
        } else {
            "$baseUrl/rest/servicedesk/search/1/search/request-type?query=$searchQuery&resultLimit=$resultLimit"
        }

        url.httpGet().header(globalUser.userAuthentication).responseJson { _, _, result ->
            val (value, error) = result

            if (value != null) {
                // The promise resolves before the response is cached. The cache write follows the
                // success path only, so a failed request leaves the earlier cached entry in place.
                deferred.resolve(value.obj())
                Utility().saveData(UtilsContants.REQUEST_TYPE_FOR_KB_ARTICLES, value.obj(), fileName, activity)
            } else {
                deferred.reject(error!!.exception)
            }
        }

        return deferred.promise
    }

    fun getKbSearchResult(activity: FragmentActivity?, baseUrl: String, searchQuery: String, fileName: String, resultsPerPage: Int = 20, pageNumber: Int = 1, projectId: String = "", globalUser: GlobalVariableClass): Promise<JSONObject, Exception> {
        val deferred = deferred<JSONObject, Exception>()

        // An empty projectId switches to the shared search endpoint, which takes no project
        // parameter.
        val url = if (projectId.isNotEmpty()) {
            "$baseUrl/rest/servicedesk/knowledgebase/latest/articles/search?project=$projectId&resultsPerPage=$resultsPerPage&pageNumber=$pageNumber&query=$searchQuery"
        } else {
            "$baseUrl/rest/servicedesk/knowledgebase/latest/articles/shared/search?resultsPerPage=$resultsPerPage&pageNumber=$pageNumber&query=$searchQuery"
        }

        url.httpGet().header(globalUser.userAuthentication).responseJson { _, _, result ->
            val (value, error) = result

            if (value != null) {
                deferred.resolve(value.obj())
                Utility().saveData(UtilsContants.KB_SEARCH_RESULT, value.obj(), fileName, activity)
            } else {
                deferred.reject(error!!.exception)
            }
        }

        return deferred.promise
    }

    fun getKbArticles(activity: FragmentActivity?, baseUrl: String, searchQuery: String, serviceDeskID: Int, fileName: String, resultLimit: Int = 20, pageNumber: Int = 1, projectId: String = "", globalUser: GlobalVariableClass, onSuccess: (requestsTypesForKbArticles: JSONObject, kbSearchResult: JSONObject) -> Unit, onFailure: (error: Exception) -> Unit) {
        // Both requests run at once. The success callback fires only when both succeed, and the
        // first failure goes to onFailure. resultLimit serves as both the request-type limit and
        // resultsPerPage. Both results are saved to the same fileName under different keys.
        all(getRequestsTypesForKbArticles(activity, baseUrl, searchQuery, serviceDeskID, fileName, resultLimit, globalUser),
                getKbSearchResult(activity, baseUrl, searchQuery, fileName, resultLimit, pageNumber, projectId, globalUser))
                .success { (requestsTypesForKbArticles, kbSearchResult) ->
                    onSuccess(requestsTypesForKbArticles, kbSearchResult)
                }.fail { error ->
                    onFailure(error)
                }
    }

    fun buildKbArticlesAdapter(activity: FragmentActivity, requestsTypesForKbArticles: JSONObject?, kbSearchResult: JSONObject?, userInfoModel: UserInfoModel, arrayItems: ArrayList<Any> = ArrayList(), isLoadMore: Boolean = false): ArrayList<Any> {
        // On load-more, the request types and both section headers are skipped, so only further
        // article rows are appended to the list the caller passes in.
        if (requestsTypesForKbArticles != null && !isLoadMore) {
            // The default arrayItems is a new list on every call. A caller that passes its own
            // list gets that same list back, mutated.
            arrayItems.add(RequestGroupModel(activity.getString(R.string.sendRequestAbout), "", "#EFEFEF"))
            requestsTypesForKbArticles.optJSONArray("requestTypes")
                    ?.let { requestTypesArray ->
                        (0 until requestTypesArray.length())
                                .forEach { i ->

                                    val requestTypeObj = requestTypesArray.getJSONObject(i)

                                    // A missing id falls back to 0, and a missing name or
                                    // description falls back to an empty string, so the rows never
                                    // hold null text.
                                    val requestTypeId = requestTypeObj.optInt("id", 0)
                                    val namePage = requestTypeObj.optString("portalName", "")
                                    val helpText = requestTypeObj.optString("description", "")
                                    val imageUrl = Companion.getRequestTypeImage(activity, requestTypeObj, userInfoModel)
                                    val issueType = requestTypeObj.optInt("issueType")

                                    arrayItems.add(RequestListModel(requestTypeId, namePage, helpText, imageUrl, issueType, requestTypeObj))

                                }
                    }

        }


        kbSearchResult?.let { objKbSearchResult ->
            if (!isLoadMore)
                arrayItems.add(RequestGroupModel(activity.getString(R.string.articles), "", "#EFEFEF"))
            objKbSearchResult.optJSONArray("results")
                    ?.let { resultsArray ->
                        (0 until resultsArray.length())
                                .forEach { i ->

                                    val resultObj = resultsArray.getJSONObject(i)

                                    val oId = resultObj.optInt("id", 0)
                                    // Only the &amp; entity is decoded in titles.
                                    val title = resultObj.optString("title", "").replace("&amp;", "&")
                                    val space = resultObj.optString("portalName", "")
                                    val bodyText = resultObj.optString("bodyTextHighlights", "")
                                    val url = resultObj.optString("appLinkUrl", "") + resultObj.optString("url", "")

                                    arrayItems.add(KnowledgeBaseArticlesModels(oId, title, space, bodyText, url))
                                }
                    }

        }

        return arrayItems
    }

    fun getDetailsData(activity: FragmentActivity, globalUser: GlobalVariableClass?, portalId: String?, issueId: String?, onDetailsSuccess: (fields: JSONObject, requestTabs: JSONArray, submitData: JSONObject) -> Unit, onDetailsFail: (err: Response) -> Unit) {
        // globalUser, portalId and issueId must be non-null here. Each getDetails callback fills
        // only its own part and passes empty placeholders for the rest, so a handler can receive
        // fields without tabs or tabs without fields.
        getDetails(activity, globalUser!!, portalId!!, issueId!!, { fields, submitData ->
            onDetailsSuccess(fields, JSONArray(), submitData)
        }, { tabsData ->
            onDetailsSuccess(JSONObject(), tabsData, JSONObject())
        }, { err ->
            onDetailsFail(err)
        })
    }

}
