/*
 * Builds a form for filing a service-desk request, loads its field definitions from the server,
 * uploads attachments and then submits the request. After onViewCreated reads the stored user on a
 * background thread, getCreateScreenFields fetches field models: two parallel models calls on
 * cloud sites, otherwise a models call plus a fields call, with the replies passed to callback
 * classes. Tapping the action button runs doCreate, then checkLicense, uponWebCreate and
 * prepareAttachments, which handles each attachment in turn before createWebRequest posts the web
 * form. If that web post fails, uponCreateRequestAPI sends an API body instead. The disableCreate
 * flag is set by doCreate and cleared on the shown end paths, and onFinalizeCreateRequest opens
 * the details of the created request.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.AttachmentsField
import Fields.CascadingSelectField
import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.LabelField
import Fields.MultiSelectField
import Fields.MultiUserPickerField
import Fields.MultilineTextField
import Fields.RadioSelectField
import Fields.SingleSelectField
import Fields.SingleUserPickerField

import Models.RequestListModel
import Models.UserInfoModel

import Utils.AppDatabase
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.room.Room

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.create_screen_fragment.view.*

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.all
import nl.komponents.kovenant.deferred

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject

class CreateScreenFragment : Fragment() {
    var globalUser : GlobalVariableClass? = null

    /**
     * Position in attachmentsField.images that prepareAttachments is working on; it only grows
     * during one submission, and onFinalizeCreateRequest sets it back to 0.
     */
    var index:Int = 0
    private var title : String? = ""
    var portalID : Int? = 0
    var requestTypeID : Int? = 0
    /**
     * Field objects shown on the form, of mixed types, so every reader tests each element with
     * is-checks; onDetach sets it to null.
     */
    var fieldsArray : ArrayList<Any>? = ArrayList()
    /**
     * On swipe refresh the previous fieldsArray is kept here before a new list replaces it, and
     * onFinalizeCreateRequest passes it to UtilsClass.resetField.
     */
    var fieldsDataArray : ArrayList<Any>? = ArrayList()
    var atlToken: String? = ""
    var projectId : Int? = 0
    /**
     * Name/value pairs for the web submission; uponWebCreate rebuilds them and createWebRequest
     * adds one "filetoconvert" pair for each temporary attachment id.
     */
    private var createWebDataString : ArrayList<Pair<String, Any>>? = ArrayList()
    private var createDataString : String? = ""
    private var cookieString : String? = ""
    /**
     * Temporary attachment ids, sent both as web pairs and inside the API body, and passed to
     * resetField after a request is made.
     */
    var attachmentDataTempIds : ArrayList<String>? = ArrayList()
    /**
     * When true, prepareAttachments neither moves to the next attachment nor calls
     * createWebRequest.
     */
    var isError : Boolean? = false
    /**
     * Set by doCreate so the action button ignores taps while a submission runs; the shown success
     * and failure paths set it back to false.
     */
    var disableCreate : Boolean? = false
    var userInfoModel : UserInfoModel? = null
    var attachmentsField : AttachmentsField? = null
    private lateinit var db : UserInfoInterface
    /**
     * Pairs of (field id text, display name) that must be filled; while the list is empty, a tap
     * goes straight to doCreate.
     */
    var dynamicFormsRequiredFields = ArrayList<Pair<String,String>>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.create_screen_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        globalUser = (activity?.application as GlobalVariableClass)

        // A tap while disableCreate is true does nothing; with required pairs present, they are
        // validated before any request is made.
        view.header.b_action.setOnClickListener {
            if(!disableCreate!!){
                if(dynamicFormsRequiredFields.isEmpty()) {
                    doCreate()
                }else{
                    checkForDynamicRequiredFields()
                }
            }
        }

        // The soft keyboard is hidden before popping so it does not stay open over the previous
        // screen; any failure is only logged.
        view.header.iv_back.setOnClickListener {
            try {
                val manager = activity!!.applicationContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(activity!!.currentFocus?.windowToken, 0)
                activity!!.supportFragmentManager.popBackStack()
            }catch (e:Exception){
                LogFileClass(activity!!).run {
                    error("======> popBackStack Exception")
                    exception(e)
                    error("======> popBackStack Exception")
                }
            }
        }

        // Same close path as iv_back, but it also prints the stack trace.
        view.header.mp_imageRipple.setOnClickListener {
            try {
                val manager = activity!!.applicationContext!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(activity!!.currentFocus?.windowToken, 0)
                activity!!.supportFragmentManager.popBackStack()
            } catch (e: Exception) {
                e.printStackTrace()

                LogFileClass(activity!!).run {
                    error("======> popBackStack Exception")
                    exception(e)
                    error("======> popBackStack Exception")
                }
            }
        }

        // Context.getColor exists only from API 23, so older devices get a fixed hex colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            view.srl_swipeRefreshLayout?.setColorSchemeColors(activity!!.getColor(R.color.colorPrimary))
        }else {
            view.srl_swipeRefreshLayout?.setColorSchemeColors(Color.parseColor("#5C77C5"))
        }
        // A refresh drops every field view, keeps the old field list in fieldsDataArray, starts an
        // empty list and requests the fields again.
        view.srl_swipeRefreshLayout?.setOnRefreshListener {
            view.cl_createScreenMainView?.removeAllViews()

            fieldsArray?.forEach { }

            fieldsDataArray = fieldsArray

            fieldsArray = ArrayList()

            getCreateScreenFields()
        }

        view.header.tv_title.text = title
        view.header.iv_action.visibility = View.GONE
        view.header.mp_rightText.visibility = View.VISIBLE

        view.pb_indicator?.visibility = View.VISIBLE

        // Room only opens the database when it is first queried; getUser runs on the doAsync
        // thread below because Room rejects queries on the main thread by default.
        db = Room.databaseBuilder(activity as AppCompatActivity, AppDatabase::class.java, "user_info").build().userDao()
        // userInfoModel is filled on a background thread. The fields are built with it, so they
        // are asked for once it is read; checkLicense, createWebRequest and createApiRequest read
        // it with !! too.
        doAsync {
            userInfoModel = db.getUser()
            uiThread { getCreateScreenFields() }
        }
    }

    /**
     * Adds one message line per required pair for each form field whose id occurs inside the
     * pair's id text and has no value, then either creates the request or shows all lines in a
     * dialog. A pair matching no field adds nothing, and field types not listed here are never
     * checked. Example: pair ("customfield_10010", "Priority") with a SingleSelectField whose
     * fieldId is "customfield_10010" and whose selectedID is empty gives "Priority " plus the
     * isRequired text plus " \n".
     */
    private fun checkForDynamicRequiredFields() {
        var dynamicFormsRequiredMessage = ""
        for (i in 0 until dynamicFormsRequiredFields.size) {
            val fieldsDataPair = dynamicFormsRequiredFields[i]
            val fieldID = fieldsDataPair.first
            val fieldName = fieldsDataPair.second

            for(field in fieldsArray!!){
                if(field is MultilineTextField){
                    // indexOf tests whether the field id is a substring of the pair's id, so one
                    // pair can match several fields and add its line more than once.
                    if(fieldID.indexOf(field.getFieldId()) != -1){
                        if (field.getValue().isEmpty()) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is SingleSelectField){
                    if(fieldID.indexOf(field.fieldId!!) != -1){
                        if (field.selectedID.isEmpty()) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is DateTimeField){
                    if(fieldID.indexOf(field.getFieldId()!!) != -1){
                        if (field.getValue().isEmpty()) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is SingleUserPickerField){
                    if(fieldID.indexOf(field.fieldId!!) != -1){
                        if (field.selectedID.isEmpty()) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is MultiUserPickerField){
                    if(fieldID.indexOf(field.fieldId!!) != -1){
                        if (field.selectedID.isEmpty()) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is LabelField){
                    if(fieldID.indexOf(field.getFieldId()!!) != -1){
                        if (field.getSelectedID().isEmpty()) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is MultiSelectField){
                    if(fieldID.indexOf(field.getFieldId()!!) != -1){
                        if (field.getSelectedIDs().isEmpty()) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is CascadingSelectField){
                    if(fieldID.indexOf(field.getFieldId()!!) != -1){
                        // A cascading select counts as missing when either its main or its child
                        // selection is 0.
                        if (field.getMainSelectedID() == 0 || field.getChildSelectedID() == 0) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is CheckBoxesField){
                    if(fieldID.indexOf(field.fieldId!!) != -1){
                        if (field.selectedID.isEmpty()) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }else if(field is RadioSelectField){
                    if(fieldID.indexOf(field.getFieldId()!!) != -1){
                        // Radio selections use 0 for nothing chosen, not an empty string.
                        if (field.getSelectedID() == 0) {
                            dynamicFormsRequiredMessage += fieldName + " " + getString(R.string.isRequired) + " \n"
                        }
                    }
                }
            }
        }

        if(dynamicFormsRequiredMessage.isEmpty()){
            doCreate()
        }else{
            MaterialDialog(activity!!).apply {
                cornerRadius(10f)
                title(R.string.alert)
                message(text = dynamicFormsRequiredMessage)
                positiveButton(R.string.ok)
            }.show()
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request codes 1, 2 and 3 match photo, video and voice capture; the capture method is
        // called without reading grantResults.
        when (requestCode) {
            1 -> {
                this.attachmentsField!!.takePhoto()
            }
            2 -> {
                this.attachmentsField!!.takeVideo()
            }
            3 -> {
                this.attachmentsField!!.recordVoice()
            }
        }
    }

    /**
     * Starts a submission: it locks the button, hides the keyboard and shows progress before the
     * licence check, whose success leads to uponWebCreate.
     */
    private fun doCreate(){
        disableCreate = true

        val manager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow(activity!!.currentFocus?.windowToken, 0)
        requireView().pb_indicator?.visibility = View.VISIBLE

        checkLicense()
    }

    /**
     * An empty body builds the default models request from portalID and requestTypeID. A non-empty
     * body is sent unchanged.
     */
    fun getFieldsModelsAPIPromise(body: String = ""): Promise<JSONObject, Exception> {
        val deferred = deferred<JSONObject, Exception>()

        val url = globalUser?.baseUrl + "/rest/servicedesk/1/customer/models"

        val bodyData: String = body.ifEmpty {
            JSONObject()
                .put("models",
                    JSONArray(listOf("reqCreate", "portal", "portalWebFragments"))
                )
                .put("options",
                    JSONObject().put("portalId", this.portalID)
                        .put("portal", JSONObject().put("id", this.portalID))
                        .put("reqCreate", JSONObject().put("id", this.requestTypeID))
                        .put("portalWebFragments",
                            JSONObject().put("portalPage","CREATE_REQUEST")
                        )
                ).toString()
        }

        // The header map holds the stored userAuthentication pair plus a JSON content type; the
        // deferred settles inside Fuel's callback, so callers only see the outcome through the
        // returned promise.
        url.httpPost()
            .body(bodyData)
            .header(mapOf(globalUser!!.userAuthentication, "Content-Type" to "application/json"))
            .responseJson { _, response, result ->
                when (result) {
                    is Result.Success -> {
                        // obj() reads the response body as a JSON object.
                        deferred.resolve(result.get().obj())
                    }
                    is Result.Failure -> {
                        UtilsClass.writeLogs(this.activity,"","CreateScreenFragment", response,true,null, result.error)

                        // A status of -1 means no HTTP response arrived (the device is offline, for
                        // example): the deferred rejects with that error. Any real status is
                        // reported through checkServerResponse and rejects too.
                        if(response.statusCode != -1){
                            UtilsClass().checkServerResponse(response.statusCode,url, bodyData, this)

                            deferred.reject(this.handleDisruptorsException())
                        }else{
                            // no status code: the request failed before the server answered
                            deferred.reject(result.error)
                        }
                    }
                }
            }

        return deferred.promise
    }

    /**
     * The error a models call rejects with once the server answered with a status.
     * checkServerResponse has already logged that status, so this only names the form that failed.
     */
    private fun handleDisruptorsException(): Exception {
        return Exception("getFieldsModelsAPIPromise error: portal $portalID, request type $requestTypeID")
    }

    /**
     * Cloud sites first ask for the default models and a portalWebFragments-only model in
     * parallel; if either fails, the getFields path is tried instead. Other sites go straight to
     * getFields.
     */
    private fun getCreateScreenFields(){
        if(globalUser!!.isCloud){
            val getFieldsModelsPips: MutableList<Promise<Any?, Exception>> = mutableListOf()

            getFieldsModelsPips.add(
                this.getFieldsModelsAPIPromise()
            )

            val body = JSONObject()
                .put("models",
                    JSONArray(listOf("portalWebFragments"))
                )
                .put("options",
                    JSONObject().put("portalId", portalID)
                        .put("reqCreate", JSONObject().put("id", requestTypeID).put("portalId", portalID))
                        .put("portalWebFragments",
                            JSONObject().put("portalId", portalID).put("requestTypeId", requestTypeID).put("portalPage","CREATE_REQUEST")
                        )
                ).toString()

            getFieldsModelsPips.add(
                this.getFieldsModelsAPIPromise(body)
            )

            // all resolves with the results in the order the promises were added, so the callback
            // gets the default models reply first and the fragments reply second; with the default
            // settings, one failure cancels the other promise.
            all(*getFieldsModelsPips.toTypedArray())
                .success {
                    CreateScreenFieldsCallback(this)(it as List<JSONObject>)
                }
                .fail {
                    this.getFields()
                }
        }else {
            this.getFields()
        }
    }

    /**
     * Loads the default models and the API field list together; the optional JSON and token pass
     * unchanged to the success or failure callback, with an empty object when none is given.
     */
    fun getFields(cloudNFeedFieldsData: JSONObject? = null, jwtString: String = ""){
        val pips: MutableList<Promise<Any?, Exception>> = mutableListOf()

        pips.add(this.getFieldsModelsAPIPromise())
        pips.add(
            UtilsClass().getApiFieldsPromise(globalUser, this.portalID!!, this.requestTypeID!!, this.activity, "createScreenFragment")
        )


        // cancelOthersOnError = false lets the other request keep running when one fails.
        all(*pips.toTypedArray(), cancelOthersOnError = false)
            .success {
                GetFieldsCallback(this, cloudNFeedFieldsData ?: JSONObject(), jwtString)(it as List<JSONObject>)
            }
            .fail {
                GetFieldsFailureCallback(this, cloudNFeedFieldsData ?: JSONObject(), jwtString)(it)
            }
    }

    /**
     * Routes picker and capture results into attachmentsField by request code. Code 2 carries a
     * video URI, 100 with RESULT_OK carries a parcelable image list, and 4 and 5 pass the whole
     * intent. Codes 1 and 3 with RESULT_OK add a null item for a photo or a recording. Any
     * exception, such as a null attachmentsField or a missing image list, shows a toast and is
     * logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            if (data != null) {
                if (requestCode == 2) {
                    val mVideoUri = data.data

                    attachmentsField!!.addItem(mVideoUri,"video", disableCreate!!)
                }else if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
                    val mImages = data.getParcelableArrayListExtra<Parcelable>("ImagePickerImages")!!

                    attachmentsField!!.addItem(mImages,"selectPhotos", disableCreate!!)
                }else if (requestCode == 4) {
                    //Videos
                    attachmentsField!!.addItem(data,"selectVideos", disableCreate!!)
                }else if (requestCode == 5) {
                    //Files
                    attachmentsField!!.addItem(data,"selectFiles", disableCreate!!)
                }
            }

            //Take Photo
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                // Photo and audio results are checked outside the data != null test, so they are
                // handled even when the intent is null.
                attachmentsField!!.addItem(null,"photo", disableCreate!!)
            }

            if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
                attachmentsField!!.addItem(null,"audio", disableCreate!!)
            }

        }catch (e:Exception){
            Toast.makeText(activity!!, getString(R.string.selectFileError), Toast.LENGTH_SHORT).show()

            LogFileClass(activity).run {
                error("======> Create Screen onActivityResult Exception")
                exception(e)
                error("======> Create Screen onActivityResult Exception")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Clears each field and nulls the fragment's state; any method that reads these properties
     * with !! throws if it runs after this.
     */
    override fun onDetach() {
        title = null
        portalID = null
        requestTypeID = null
        globalUser = null
        userInfoModel?.clearValues()
        userInfoModel = null
        // Each field type has its own clearValues, so the when names every type; an element of
        // another type is left as it is.
        for (field in fieldsArray!!){
            when(field){
                is MultilineTextField -> field.clearValues()
                is SingleSelectField -> field.clearValues()
                is DateTimeField -> field.clearValues()
                is AttachmentsField -> field.clearValues()
                is CascadingSelectField -> field.clearValues()
                is CheckBoxesField -> field.clearValues()
                is LabelField -> field.clearValues()
                is MultiSelectField -> field.clearValues()
                is MultiUserPickerField -> field.clearValues()
                is RadioSelectField -> field.clearValues()
                is SingleUserPickerField -> field.clearValues()
            }
        }
        fieldsArray!!.clear()
        fieldsArray!!.iterator()
        fieldsArray = null
        atlToken = null

        projectId = null
        createWebDataString!!.clear()
        createWebDataString!!.iterator()
        createWebDataString = null
        createDataString = ""
        createDataString = null
        cookieString = null
        attachmentsField = null
        attachmentDataTempIds!!.clear()
        attachmentDataTempIds!!.iterator()
        attachmentDataTempIds = null
        disableCreate = null
        isError = null

        super.onDetach()
    }

    /**
     * Creates the attachments field inside cl_createView and adds its view to the main container.
     * The reference is kept so that onActivityResult, onRequestPermissionsResult and
     * prepareAttachments can reach it; failures are only logged.
     */
    fun getAttachmentField(description:String){
        try {
            attachmentsField = AttachmentsField(this, context!!, requireView().cl_createView, activity as AppCompatActivity, description, requireView().cl_createView)
            requireView().cl_createScreenMainView.addView(attachmentsField!!.field)
        }catch (e:Exception){
            LogFileClass(activity).run {
                error("======> getAttachmentField Exception")
                exception(e)
                error("======> getAttachmentField Exception")
            }
        }
    }

    /**
     * Builds the web form pairs from the fields, token, project id and request type, then starts
     * the attachment step; with no fields it unlocks the button and hides progress without sending
     * anything.
     */
    private fun uponWebCreate() {
        this.createWebDataString?.clear()
        if (this.fieldsArray!!.size != 0) {
            // A new list is assigned here, so the clear above only empties the previous list.
            this.createWebDataString = UtilsClass.constructWebData(this.fieldsArray!!, this.atlToken!!, this.projectId!!, this.globalUser, this.requestTypeID!!)

            this.prepareAttachments()
        } else {
            this.disableCreate = false

            this.activity!!.runOnUiThread {
                this.requireView().pb_indicator.visibility = View.GONE
            }
        }
    }

    /**
     * Walks attachmentsField.images by index, one at a time. An image not yet attached is sent for
     * a temporary id, and its handlers take over from there. An attached image is skipped by
     * adding 1 to index and calling this method again. With no attachments field or no attachment,
     * it goes straight to createWebRequest. Example with two already-attached images: index goes
     * 0, then 1, then 2, and at 2 the outer else calls createWebRequest.
     */
    fun prepareAttachments() {
        if (attachmentsField != null) {
            if (attachmentsField!!.isAttachmentExist()) {
                if (this.index < attachmentsField!!.images.size) {
                    if (!attachmentsField!!.getAttachmentByPosition(this.index).attachedSuccessfully) {
                        UtilsClass().getImagesTemporaryIdsPromise(
                            attachmentsField!!.images[this.index].filePath!!,
                            this.index, this.userInfoModel,
                            this.portalID!!, this.activity as AppCompatActivity, this.attachmentsField,
                            this.requireView().pb_indicator,
                            "CreateScreenFragment"
                        )
                            .success { attachmentDataTemp ->
                                TemporaryAttachmentHandler(this)(attachmentDataTemp)
                            }
                            .fail { exception ->
                                AttachmentResponseHandler(this)(exception)
                            }
                    } else {
                        if (this.index >= attachmentsField!!.images.size && !this.isError!!)
                            createWebRequest()
                        else if (!this.isError!!) {
                            this.index += 1
                            prepareAttachments()
                        }
                    }
                } else {
                    // Past the last image with no error, the submission goes on; with isError
                    // true, neither branch runs and the chain stops here.
                    if (this.index >= attachmentsField!!.images.size && !this.isError!!)
                        createWebRequest()
                    else if (!this.isError!!) {
                        this.index += 1
                        prepareAttachments()
                    }
                }
            } else
                createWebRequest()
        } else
            createWebRequest()
    }

    /**
     * Unlocks the button, then on the UI thread clears the attachments, opens
     * RequestDetailsFragment for the new key, hides progress, resets the field values and sets
     * index to 0 for the next submission.
     */
    private fun onFinalizeCreateRequest(requestId: String) {
        try {
            this.disableCreate = false
            this.activity!!.runOnUiThread {
                this.attachmentsField?.removeAllAttachments()
                UtilsClass.fragmentTransactions(
                    this.activity!!,
                    RequestDetailsFragment.newInstance(
                        requestId,
                        this.portalID.toString()
                    )
                )
                this.requireView().pb_indicator.visibility = View.GONE

                UtilsClass.resetField(
                    this.activity as AppCompatActivity, this.fieldsArray, this.fieldsDataArray,
                    this.attachmentDataTempIds, this.attachmentsField
                )

                this.index = 0
            }
        } catch (e: Exception) {
            this.disableCreate = false
            UtilsClass.writeLogs(this.activity, "", "addRequest", null,false,null, e)
            LogFileClass(activity!!).run {
                error("======> onFinalizeCreateRequest Exception")
                exception(e)
                error("======> onFinalizeCreateRequest Exception")
            }
        }
    }

    private fun createWebRequest() {
        // attachmentDataTempIds must be non-null here; an empty list adds no pairs.
        for (i in 0 until attachmentDataTempIds?.size!!) {
            this.createWebDataString?.add(Pair("filetoconvert", attachmentDataTempIds!![i]))
        }

        // Posts the web form with the stored user, the ids, the cookie and the atl token. On
        // success the key is read from the "issue" object; on failure the API form is tried
        // through uponCreateRequestAPI.
        UtilsClass().createRequestPromise(this.userInfoModel!!, this.portalID!!, this.requestTypeID!!, this.createWebDataString,
            this.cookieString!!, this.activity!!, this.atlToken!!,
            "CreateScreenFragment",
            {
                json ->
                val key =  (json as JSONObject).optJSONObject("issue")!!.optString("key")
                onFinalizeCreateRequest(key)
            }
        ) {
            uponCreateRequestAPI()
        }
    }

    /*
        Functions to create an API request are here
     */

    private fun uponCreateRequestAPI() {
        // Builds a JSON body from the fields, the ids and the temporary attachment ids and posts
        // it; with no fields it only unlocks the button and hides progress.
        this.createDataString = ""

        if (this.fieldsArray!!.size != 0) {
            this.createDataString = UtilsClass.constructAPIData(this.fieldsArray, this.portalID, this.requestTypeID, this.attachmentDataTempIds)

            createApiRequest()
        } else {
            this.disableCreate = false

            this.activity!!.runOnUiThread {
                this.requireView().pb_indicator.visibility = View.GONE
            }
        }
    }

    private fun createApiRequest() {
        UtilsClass().createAPIRequestPromise(this.userInfoModel!!, this.createDataString!!,
            this.activity!!, "CreateScreenFragment", {
                json ->

                val key =  (json as JSONObject).optString("issueKey")
                onFinalizeCreateRequest(key)
            }, {
                _ ->

                this.disableCreate = false
                // On failure the button is unlocked and a snackbar is shown; the request is not
                // retried.
                UtilsClass.writeLogs(this.activity, "", "addRequest", null, false,null,null)

                this.activity!!.runOnUiThread {
                    this.requireView().pb_indicator?.visibility = View.GONE
                    Snackbar.make(this.requireView(), this.getString(R.string.errorWhileCreatingRequest), Snackbar.LENGTH_LONG).show()
                }
            })
    }

    /**
     * The licence check receives the stored user and the DAO; a pass continues to uponWebCreate,
     * and other outcomes go to LicenseCheckCallback.
     */
    private fun checkLicense(){
        UtilsClass(activity).checkLicence({
            uponWebCreate()
        }, LicenseCheckCallback(this),userInfoModel!!, db)
    }

    companion object {
        /**
         * The arguments go into plain properties rather than a Bundle, so they are not restored
         * when the system recreates the fragment.
         */
        fun newInstance(data: RequestListModel): CreateScreenFragment {
            val fragment = CreateScreenFragment()
            fragment.title = data.title
            // requestTypeID comes from the "id" in data.data, or 0 when it is missing, and
            // portalID comes from the model's requestTypeID.
            fragment.requestTypeID = data.data.optInt("id", 0)
            fragment.portalID = data.requestTypeID

            return fragment
        }
    }
}
