/*
 * Turns one request type's field definitions into live field widgets for the create form.
 * showFields posts buildFields to the UI thread. buildFields resets requiredFields, indexes the
 * REST fields by id, adds the reporter picker when allowed, classifies each field with kindOf,
 * builds its widget in addField, and then appends the cloud nFeed fields. Every widget object goes
 * through add into fieldsArray, which the nFeed option calls later read as form data, and its view
 * goes into mainView. nFeed and labels widgets fetch their options over the network on demand.
 */
package Utils

import Adapters.LabelsAdapter

import Fields.CascadingSelectField
import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.LabelField
import Fields.MultiSelectField
import Fields.MultiUserPickerField
import Fields.MultilineTextField
import Fields.NFeedAutoCompleteSelectField
import Fields.NFeedTableFields
import Fields.RadioSelectField
import Fields.ReadOnlyTextField
import Fields.SingleSelectField
import Fields.SingleUserPickerField

import Models.LabelModel
import Models.PersonModel
import Models.UserInfoModel

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.wang.avi.AVLoadingIndicatorView

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the create form of one request type: one field object per field, in the fields' order,
 * added to fieldsArray and its view to mainView. The attachment field is handed to
 * getAttachmentField, which adds it to the form itself; every required field goes to
 * requiredFields as (fieldId, label).
 *
 * The fields are reqCreate.fields of the portal model (fieldsJSON) or, without it, the REST
 * request-type fields (requestData.requestTypeFields). Read per field: fieldId, fieldType (model)
 * or jiraSchema {system, custom, type} (REST, also looked up for model fields), label or name,
 * descriptionHtml or description, required, values or validValues [{value, label, selected,
 * children}], presetValues or defaultValues, and for read-only fields html. reqCreate also gives
 * projectId, canRaiseOnBehalf (REST: canRaiseOnBehalfOf), userLanguage, dateFormat and
 * dateTimeFormat. A field the Insight portal config (insightData) names by its id is an object
 * picker. On cloud, the extra nFeed fields come from cloudNFeedFieldsData.items [{id, name,
 * mirrorFieldId, multiple, parentIds}]. onFieldsShown, when given, runs once the form is built.
 */
class ScreenFields(
    private val activity: FragmentActivity?,
    private val fieldsJSON: JSONObject?,
    private val rootView: RelativeLayout,
    private val mainView: LinearLayout,
    private val fieldsArray: ArrayList<Any>?,
    private val fieldsDataArray: ArrayList<Any>?,
    private val userInfoModel: UserInfoModel?,
    private val requestData: JSONObject?,
    private val onFieldsShown: (() -> Unit)? = null,
    private val requestTypeId: Int,
    private val portalId: Int,
    private val insightData: JSONObject? = null,
    private val cloudNFeedFieldsData: JSONObject? = null,
    private val jwtString: String = "",
    private val hideLoader: () -> Unit = {},
    private val loseFocus: () -> Unit = {},
    private val getAttachmentField: (String) -> Unit = {},
    private val requiredFields: ArrayList<Pair<String, String>> = ArrayList()
) {

    // Null when fieldsJSON is absent or has no reqCreate object; buildFields then falls back to
    // the REST field list.
    private val reqCreate: JSONObject? = fieldsJSON?.optJSONObject("reqCreate")
    // 0 when reqCreate or its projectId is missing. The value goes as is into both nFeed option
    // requests.
    private val projectId: Int = reqCreate?.optInt("projectId", 0) ?: 0

    // Kinds under their REST names, mapped to the portal model's names.
    private val kinds = mapOf(
        "summary" to "text", "textfield" to "text", "url" to "text", "description" to "textarea",
        "environment" to "textarea", "float" to "number", "multicheckboxes" to "checkbox",
        "radiobuttons" to "radio", "datetime" to "datetimepicker", "duedate" to "datepicker",
        "components" to "multiselect", "versions" to "multiselect", "fixVersions" to "multiselect",
        "sd-customer-organizations" to "organisationpicker", "sd-request-participants" to "multiuserpicker"
    )

    // Views are built on the main thread, as the callers run on the promise threads. A failure is
    // logged, and the loader is hidden either way.
    fun showFields() {
        // With a null activity nothing is built, but hideLoader below still runs.
        activity?.runOnUiThread {
            try {
                buildFields()
            } catch (e: Exception) {
                // The failure is recorded twice: through writeLogs with no response or payload,
                // and in LogFileClass between two marker lines.
                UtilsClass.writeLogs(activity, "", "showFields", null, false, null, e)
                LogFileClass(activity).run {
                    error("======> showFields Exception")
                    exception(e)
                    error("======> showFields Exception")
                }
            }
        }
        // This call sits outside the posted block, so when showFields is called off the main
        // thread it can run before buildFields.
        hideLoader()
    }

    private fun buildFields() {
        // Cleared so a rebuild lists only this form's required fields. fieldsArray and mainView
        // are only appended to, so emptying them before a rebuild is up to the caller.
        requiredFields.clear()
        val restFields = requestData?.optJSONArray("requestTypeFields")
        val restById = HashMap<String, JSONObject>()
        // Maps fieldId to the REST definition, so a portal-model field can borrow its jiraSchema
        // in kindOf. With a repeated id, the later entry wins.
        for (i in 0 until (restFields?.length() ?: 0)) restById[restFields!!.getJSONObject(i).optString("fieldId")] = restFields.getJSONObject(i)
        // Model fields win when reqCreate has a fields array. With neither list, only the reporter
        // and the cloud fields can appear.
        val fields = reqCreate?.optJSONArray("fields") ?: restFields ?: JSONArray()

        // Either source's flag is enough, and the picker is added before the loop.
        if (reqCreate?.optBoolean("canRaiseOnBehalf") == true || requestData?.optBoolean("canRaiseOnBehalfOf") == true) addReporter()
        for (i in 0 until fields.length()) {
            val field = fields.getJSONObject(i)
            // When the fields came from the REST list, each field is its own REST match, because
            // both come from the same array.
            addField(field, restById[field.optString("fieldId")])
        }
        // On server sites these fields are skipped even when cloudNFeedFieldsData is given.
        val cloudFields = if (globalUser().isCloud) cloudNFeedFieldsData?.optJSONArray("items") else null
        for (i in 0 until (cloudFields?.length() ?: 0)) {
            val config = cloudFields!!.getJSONObject(i)
            // Cloud nFeed fields are never required, have no description and are not added to
            // requiredFields. They are the only fields given a mirror field id.
            add(nFeedField(config.optString("id"), config.optString("name"), false, "", config.optBoolean("multiple"), config.optJSONArray("parentIds"), config.optString("mirrorFieldId")))
        }
        // Runs once every widget is in place; onFieldsShown comes last.
        loseFocus()
        onFieldsShown?.invoke()
    }

    // Throws when activity is null or its Application is not GlobalVariableClass.
    private fun globalUser(): GlobalVariableClass = activity!!.application as GlobalVariableClass

    private fun add(field: Pair<Any, View>) {
        // fieldsArray holds the widget object, not its view. When fieldsArray is null, the view is
        // still shown.
        fieldsArray?.add(field.first)
        mainView.addView(field.second)
    }

    // The "raise on behalf of" picker comes first, starts with the current user and lists the
    // customers of the portal's service desk.
    private fun addReporter() {
        // fieldId raiseOnBehalfOf and fieldType reporter mark this picker, and portalId is passed
        // as serviceDeskId.
        val reporter = SingleUserPickerField(activity, rootView, activity!!.getString(R.string.raiseOnBehalfOf), "raiseOnBehalfOf", userInfoModel, fieldType = "reporter", isReporter = true, serviceDeskId = portalId)
        userInfoModel?.let {
            // Cloud users are keyed by accountId and server users by userName; missing values
            // become empty strings. Without userInfoModel the picker starts empty.
            reporter.setValue(PersonModel((if (it.isCloud == true) it.accountId else it.userName) ?: "", it.userDisplayName ?: "", it.userEmail ?: "", it.userAvatar ?: ""))
        }
        // The reporter picker is never entered in requiredFields.
        add(reporter to reporter.field)
    }

    private fun kindOf(field: JSONObject, rest: JSONObject?): String {
        // The REST definition's schema is preferred, so portal-model fields get a schema too.
        val schema = (rest ?: field).optJSONObject("jiraSchema")
        val custom = schema?.optString("custom") ?: ""
        val multiple = schema?.optString("type") == "array"
        // The kind comes from the model's fieldType, else the last segment of the custom key, else
        // the system name. Example: custom "plugin:textfield" without a fieldType gives
        // "textfield", which kinds maps to "text".
        val raw = field.optString("fieldType").ifEmpty { custom.substringAfterLast(":").ifEmpty { schema?.optString("system") ?: "" } }
        val id = field.optString("fieldId")
        return when {
            // Custom keys match case-insensitively, and an array-typed schema selects the multi
            // variant.
            custom.contains("SQLFeed", true) || raw == "nfeed" -> if (multiple) "nfeedmulti" else "nfeed"
            // A customfield id also counts when it appears as a quoted string anywhere in the
            // insightData JSON text.
            custom.contains("insight", true) || custom.contains("rlabs", true) || raw == "insight" ||
                    (id.startsWith("customfield_") && insightData?.toString()?.contains("\"$id\"") == true) ->
                if (multiple || raw.contains("multi")) "insightmulti" else "insight"
            else -> kinds[raw] ?: raw
        }
    }

    // Option values named as preset, default or selected.
    private fun presets(field: JSONObject, options: JSONArray): List<String> {
        // Entries from the three sources are kept in that order, duplicates included.
        val list = ArrayList<String>()
        field.optJSONArray("presetValues")?.let { for (i in 0 until it.length()) list.add(it.optString(i)) }
        // A default may be an object with a value key or a plain string. An object without a value
        // key gives an empty string.
        field.optJSONArray("defaultValues")?.let { for (i in 0 until it.length()) list.add(it.optJSONObject(i)?.optString("value") ?: it.optString(i)) }
        // Read from the options, so a field without options adds nothing here.
        for (i in 0 until options.length()) if (options.getJSONObject(i).optBoolean("selected")) list.add(options.getJSONObject(i).optString("value"))
        return list
    }

    // Shared attributes are read once for every kind. Options, presets and formats are computed
    // even for kinds that ignore them.
    private fun addField(field: JSONObject, rest: JSONObject?) {
        val act = activity!!
        val id = field.optString("fieldId")
        val label = field.optString("label").ifEmpty { field.optString("name") }
        val description = field.optString("descriptionHtml").ifEmpty { field.optString("description") }
        val required = field.optBoolean("required")
        val kind = kindOf(field, rest)
        // With neither array the field has no options, and every option-based widget starts empty.
        val options = field.optJSONArray("values") ?: field.optJSONArray("validValues") ?: JSONArray()
        val labels = ArrayList<String>()
        val ids = ArrayList<String>()
        for (i in 0 until options.length()) {
            labels.add(options.getJSONObject(i).optString("label"))
            ids.add(options.getJSONObject(i).optString("value"))
        }
        val presets = presets(field, options)
        // Index of the first option whose value is a preset, or -1; single-choice widgets apply
        // only this one. Example: ids ["10", "11"] with presets ["11"] gives 1.
        val preset = ids.indexOfFirst { it in presets }
        // A field's own format or language overrides the form-wide one from reqCreate. With
        // neither, the value is an empty string.
        val dateFormat = field.optString("dateFormat").ifEmpty { reqCreate?.optString("dateFormat") ?: "" }
        val dateTimeFormat = field.optString("dateTimeFormat").ifEmpty { reqCreate?.optString("dateTimeFormat") ?: "" }
        val userLanguage = field.optString("userLanguage").ifEmpty { reqCreate?.optString("userLanguage") ?: "" }

        val built: Pair<Any, View> = when (kind) {
            "attachment" -> {
                // Only the description is handed over. The return skips add and requiredFields,
                // even for a required attachment field.
                getAttachmentField(description)
                return
            }
            "text", "textarea", "number" -> {
                // text gives a single-line input, number gives a numeric one, and textarea gives
                // an empty mode string.
                val f = MultilineTextField(act, rootView, label, required, id, description, if (kind == "text") "singleLine" else if (kind == "number") "number" else "")
                // Text typed before a pull-to-refresh is kept.
                val previous = fieldsDataArray?.firstOrNull { it is MultilineTextField && it.getFieldId() == id } as MultilineTextField?
                f.setValue(previous?.getValue() ?: presets.firstOrNull() ?: "")
                f to f.getField()
            }
            "select", "priority", "organisationpicker" -> {
                // Labels and value ids are passed as parallel lists in option order.
                val f = SingleSelectField(act, rootView, label, ArrayList<String?>(labels), ids, id, required = required, description = description, fieldType = if (kind == "organisationpicker") kind else "")
                // Only the first preset option is applied, by both label and id.
                if (preset >= 0) f.setValue(labels[preset], ids[preset])
                f to f.field
            }
            "multiselect" -> {
                lateinit var f: MultiSelectField
                // lateinit lets the click lambda refer to the widget under construction; by the
                // time a tap runs, f is assigned. userInfoModel must be non-null here.
                f = MultiSelectField(act, rootView, label, labels, ids, id, { f.showDialogItems(f.getItems(), f.getItemsID()!!) }, required, description, userInfoModel = userInfoModel!!)
                // Keeps option order, not preset order; presets that are not option values are
                // dropped.
                val chosen = ids.filter { it in presets }
                // Each chosen id's label is found by that id's index in ids.
                if (chosen.isNotEmpty()) f.setValues(chosen.map<String, CharSequence> { labels[ids.indexOf(it)] }.toTypedArray(), ArrayList(chosen))
                f to f.getField()
            }
            "checkbox" -> {
                val f = CheckBoxesField(act, rootView, label, labels, ids, required, id, description)
                // The whole preset list is passed, including values that are not options.
                f.setValues(presets)
                f to f.field
            }
            "radio" -> {
                // RadioSelectField adds its "none" entry to the list it is given, so it gets a copy.
                val f = RadioSelectField(act, rootView, label, ArrayList(labels), ArrayList(ids.map { it.toIntOrNull() ?: 0 }), required, id, description)
                // Non-numeric values become 0, both in the id list above and in this preset.
                if (preset >= 0) f.setValues(ids[preset].toIntOrNull() ?: 0)
                f to f.getField()
            }
            "cascadingselect" -> {
                // One (parent id, children) pair per option, in option order, even for an option
                // without children.
                val childItems = ArrayList<Pair<Int, ArrayList<String>>>()
                val childIds = ArrayList<Pair<Int, ArrayList<Int>>>()
                for (i in 0 until options.length()) {
                    val children = options.getJSONObject(i).optJSONArray("children") ?: JSONArray()
                    // Parent and child ids are parsed to Int, and non-numeric values become 0.
                    val parentId = ids[i].toIntOrNull() ?: 0
                    childItems.add(parentId to ArrayList((0 until children.length()).map { children.getJSONObject(it).optString("label") }))
                    childIds.add(parentId to ArrayList((0 until children.length()).map { children.getJSONObject(it).optString("value").toIntOrNull() ?: 0 }))
                }
                val f = CascadingSelectField(act, rootView, label, labels, ArrayList(ids.map { it.toIntOrNull() ?: 0 }), childItems, childIds, id, required = required, description = description)
                f to f.getField()
            }
            "datepicker", "datetimepicker" -> {
                // The mode string picks date or date-time, and both formats and the language are
                // passed either way.
                val f = DateTimeField(act, rootView, label, if (kind == "datetimepicker") "datetime" else "date", id, dateFormat, dateTimeFormat, userLanguage, required = required, description = description)
                f to f.field
            }
            "userpicker", "insight" -> {
                // insight object pickers reuse the user picker with isInsight set; single-value
                // pickers here get no preset.
                val f = SingleUserPickerField(act, rootView, label, id, userInfoModel, required, description, isInsight = kind == "insight")
                f to f.field
            }
            "multiuserpicker", "insightmulti" -> {
                // The same applies for several values; the last argument marks the insight
                // variant.
                val f = MultiUserPickerField(act, rootView, label, id, userInfoModel, required, description, kind == "insightmulti")
                f to f.field
            }
            "labels" -> {
                // Searches run through searchLabels, which fills the widget's dialog and reports
                // the chosen label back.
                val f = LabelField(act, rootView, label, { text, dialog, selected, onClick -> searchLabels(text, dialog, selected, onClick) }, id, required = required, description = description)
                if (presets.isNotEmpty()) f.setValue(presets.toTypedArray())
                f to f.getField()
            }
            "nfeed", "nfeedmulti" -> nFeedField(id, label, required, description, kind == "nfeedmulti", field.optJSONArray("parentIds"))
            else -> {
                // Any other kind is shown read only: its HTML in a web view, or its preset values.
                val f = ReadOnlyTextField(act, rootView, required, id, description, kind, userInfoModel = userInfoModel!!)
                // A non-empty html value wins over the presets.
                val html = field.optString("html")
                if (html.isNotEmpty()) f.initializeWebViewReadOnlyFields(label, html) else f.initializeReadOnlyFields(label, presets.joinToString(", "))
                f to f.getField()
            }
        }
        // Every built widget reaches the form here, in field order.
        add(built)
        // Attachment fields never reach this line, because their branch returned early.
        if (required) requiredFields.add(id to label)
    }

    /**
     * An nFeed field is a single select whose tap opens the search screen, or a multi select for
     * several values. Each tap loads the options first; options with more than one column open
     * as a table.
     */
    private fun nFeedField(id: String, label: String, required: Boolean, description: String, multiple: Boolean, parents: JSONArray?, mirror: String = ""): Pair<Any, View> {
        // Both variants send a tap to openNFeed instead of a local dialog, and parents is kept as
        // the widget's parentData.
        if (multiple) {
            lateinit var f: MultiSelectField
            f = MultiSelectField(activity, rootView, label, fieldID = id, onClick = { openNFeed(id, label, f, parents) }, required = required, description = description, userInfoModel = userInfoModel!!, isShowDialogRequired = false, fieldType = "nFeed", parentData = parents)
            return f to f.getField()
        }
        lateinit var f: SingleSelectField
        // checkAutoComplete and fieldMirror are set only on the single variant. mirror is empty
        // except for cloud fields.
        f = SingleSelectField(activity, rootView, label, fieldID = id, onClick = { openNFeed(id, label, f, parents) }, required = required, description = description, checkAutoComplete = true, parentData = parents, fieldType = "nFeed", fieldMirror = mirror)
        return f to f.field
    }

    // Loads one nFeed field's options, then opens the table or list screen through a fragment
    // transaction. field must be a MultiSelectField or SingleSelectField, and activity an
    // AppCompatActivity, or the casts throw.
    private fun openNFeed(id: String, label: String, field: Any, parents: JSONArray?) {
        val act = activity as AppCompatActivity
        val multiple = field is MultiSelectField
        // The progress bar stays until either callback hides it on the UI thread.
        if (multiple) (field as MultiSelectField).showProgressBar() else (field as SingleSelectField).showProgressBar()
        val hideProgress = { if (multiple) (field as MultiSelectField).hideProgressBar() else (field as SingleSelectField).hideProgressBar() }
        val onOptions: (JSONObject) -> Unit = { response ->
            act.runOnUiThread {
                hideProgress()
                val options = response.optJSONArray("options") ?: JSONArray()
                val texts = ArrayList<String>()
                val ids = ArrayList<String>()
                for (i in 0 until options.length()) {
                    ids.add(options.getJSONObject(i).optString("id"))
                    // Takes each option's id and the first of its values as the shown text; an
                    // option without values shows an empty string.
                    texts.add(options.getJSONObject(i).optJSONArray("values")?.optString(0) ?: "")
                }
                // The current selection goes to the screen: all selected ids for a multi select,
                // or the one selected id for a single select unless it is empty.
                val selected = if (multiple) ArrayList((field as MultiSelectField).getSelectedIDs()) else ArrayList(listOf((field as SingleSelectField).selectedID).filter { it.isNotEmpty() })
                // More than one column opens the table screen; one column or none opens the list
                // screen. Example: columnNames ["Name", "Code"] gives a table, and a single select
                // keeps SingleSelect there.
                val screen = if ((response.optJSONArray("columnNames")?.length() ?: 0) > 1)
                    NFeedTableFields.newInstance(label, if (multiple) NFeedFieldTypeEnum.TableMultiSelect else NFeedFieldTypeEnum.SingleSelect, response, ids, selected, field)
                else
                    NFeedAutoCompleteSelectField.newInstance(if (multiple) NFeedFieldTypeEnum.MultiSelect else NFeedFieldTypeEnum.SingleSelect, texts, ids, selected, field, parents, jwtString, projectId, JSONObject().put("fieldId", id), requestTypeId, fieldsArray!!)
                UtilsClass.fragmentTransactions(act, screen)
            }
        }
        // A failed load only hides the progress bar; no message is shown from here.
        val onFail: (Response) -> Unit = { act.runOnUiThread { hideProgress() } }
        val globalUser = globalUser()
        if (globalUser.isCloud) {
            // Parent ids go as one comma-separated query value. Example: parents ["3", "7"] gives
            // "&parentIds=3,7", while no parents or an empty array gives nothing.
            val parentIds = if (parents != null && parents.length() > 0) "&parentIds=" + (0 until parents.length()).joinToString(",") { parents.getString(it) } else ""
            // Cloud options come from an external options service authorised by jwtString; server
            // options come from the site's own REST endpoint below.
            UtilsClass().getNFeedFieldsDataCloud(act, "ScreenFields", "https://connect.elements-apps.com/api/items-options/$id?projectId=$projectId$parentIds",
                mapOf(globalUser.userAuthentication, "Content-Type" to "application/json", "Authorization" to jwtString), onOptions, onFail)
        } else {
            // The body names the field and the edit view, and sends projectId as projectKey
            // together with requestTypeId. It also adds form data built from the parents and the
            // current fieldsArray.
            val body = JSONObject().put("customFieldId", id).put("view", "EDIT")
                .put("fieldContext", JSONObject().put("isJsd", true).put("projectKey", projectId).put("requestTypeId", requestTypeId))
                .put("formData", UtilsClass().getNFeedFormData(parents, fieldsArray)).toString()
            UtilsClass().getNFeedFieldsData(act, "ScreenFields", "${globalUser.baseUrl}/rest/nfeed/3.0/nFeed/field/input/options",
                mapOf(globalUser.userAuthentication, "Content-Type" to "application/json"), body, onOptions, onFail)
        }
    }

    /**
     * The labels dialog's search: suggestions read as {suggestions[{label}]}, without those
     * already chosen, listed in the dialog; a tap hands the label back to the field.
     */
    private fun searchLabels(text: String, dialog: MaterialDialog, selected: ArrayList<String>, onClickLabel: (String, JSONArray) -> Unit) {
        val globalUser = globalUser()
        "${globalUser.baseUrl}/rest/api/1.0/labels/suggest".httpGet(listOf("query" to text.trim())).header(mapOf(globalUser.userAuthentication)).responseString { _, _, result ->
            val labels = ArrayList<LabelModel>()
            // Both outcomes fall through to the UI update, so the loader is hidden even after a
            // failure, leaving an empty list.
            result.fold({ body ->
                try {
                    val suggestions = JSONObject(body).optJSONArray("suggestions") ?: JSONArray()
                    for (i in 0 until suggestions.length()) {
                        val label = suggestions.getJSONObject(i).optString("label")
                        // Labels already chosen are left out, but repeats within the reply are
                        // kept.
                        if (label !in selected) labels.add(LabelModel(label))
                    }
                } catch (e: Exception) {
                    // A parse failure is logged, and suggestions read before it are still listed.
                    UtilsClass.writeLogs(activity, "", "searchLabels", null, false, null, e)
                }
            }, { error ->
                UtilsClass.writeLogs(activity, "", "searchLabels", error.response, true, null, null)
            })
            activity?.runOnUiThread {
                // Views are looked up in the dialog's custom layout, and a missing one is skipped.
                dialog.getCustomView().findViewById<AVLoadingIndicatorView>(R.id.aiv_indicator)?.visibility = View.GONE
                dialog.getCustomView().findViewById<RecyclerView>(R.id.customDialogRecyclerView)?.apply {
                    layoutManager = LinearLayoutManager(activity)
                    // A tap passes the suggestion's label and an empty JSONArray to the field's
                    // callback.
                    adapter = LabelsAdapter(activity, labels) { onClickLabel(it.label, JSONArray()) }
                }
            }
        }
    }
}
