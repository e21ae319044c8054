/*
 * Builds a form field for choosing one person or Insight object and keeps the chosen id for
 * submission. The constructor makes an authenticated Picasso and inflates the shared picker view,
 * whose tap opens the search dialog. A row picked there flows into setValue, which draws the only
 * chip and stores the id; the chip's clear icon calls resetField. The companion helpers keep no
 * state of their own and get everything through parameters. clearValues must come last, since it
 * drops the view and context and shuts the image loader down.
 */
package Fields

import Adapters.PersonAdapter

import Models.PersonModel
import Models.UserInfoModel

import Utils.UtilsClass

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.github.kittinunf.fuel.httpGet
import com.google.android.flexbox.FlexboxLayout
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.wang.avi.AVLoadingIndicatorView

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * Picks one user, found through a search dialog, and shows them as a chip with their avatar.
 * selectedID is the user's name (the account id on cloud), or "" while nobody is picked.
 *
 * isReporter marks the "raise on behalf of" picker: its value goes to the top-level
 * raiseOnBehalfOf of the request. isInsight makes it an Insight object picker: the search lists
 * objects and selectedID is the object key. A non-empty fieldType marks a default field, which a
 * form reset keeps. With a serviceDeskId the search lists that service desk's customers, as a
 * reporter picker needs.
 */
class SingleUserPickerField(
    var activity: FragmentActivity?,
    private var rootView: RelativeLayout?,
    labelText: String?,
    fieldID: String?,
    private var userInfoModel: UserInfoModel?,
    private var required: Boolean? = false,
    private var description: String? = "",
    val fieldType: String? = "",
    private val isReporter: Boolean = false,
    private val isInsight: Boolean = false,
    private val serviceDeskId: Int = 0
) {

    /**
     * Built once in init and returned by field; setValue and resetField look up the chip container
     * and the label inside it.
     */
    private var userPickerFieldView: View? = null
    /**
     * One loader per field, each with its own HTTP client; clearValues shuts it down.
     */
    private var picasso: Picasso? = null
    var fieldId: String? = fieldID
    /**
     * Holds "" until setValue runs and goes back to "" on resetField; only this class writes it.
     */
    var selectedID: String = ""
        private set

    init {
        // activity, rootView, userInfoModel, required and description must be non-null when the
        // field is built, because init reads them with !!.
        picasso = avatarPicasso(activity!!, userInfoModel!!)
        userPickerFieldView = pickerView(activity!!, rootView!!, labelText, required!!, description!!) {
            // The picked person goes straight to setValue, so a new pick replaces the old chip.
            openPicker(activity!!, userInfoModel!!, isInsight, picasso, serviceDeskId) { setValue(it) }
        }
    }

    val field: View
        get() = userPickerFieldView!!

    fun getIsReporter(): Boolean = isReporter

    fun getIsInsight(): Boolean = isInsight

    // Shows the person as the only chip; its clear icon resets the field.
    fun setValue(person: PersonModel) {
        val container = userPickerFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer)
        // Clearing first keeps the field at one chip, so picking again replaces the chip rather
        // than adding one.
        container.removeAllViews()
        // The view that the clear icon hands back is ignored here; any tap on it empties the
        // field.
        container.addView(personChip(activity!!, picasso, person) { resetField() })
        selectedID = person.userId
        // The label shrinks to 13 while a value shows, and resetField puts it back to 16, so the
        // two sizes must stay in step.
        userPickerFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize = 13f
    }

    fun resetField() {
        // With no chip shown, this just sets the same empty state again.
        userPickerFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer).removeAllViews()
        userPickerFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize = 16f
        selectedID = ""
    }

    // After this, every member that reads the view with !! throws.
    fun clearValues() {
        // fieldId, selectedID and fieldType are not cleared, so the last pick can still be read
        // afterwards.
        userPickerFieldView = null
        activity = null
        rootView = null
        userInfoModel = null
        required = null
        description = null
        // A Picasso that has been shut down cannot load again, so the loader is dropped as well.
        picasso?.shutdown()
        picasso = null
    }

    /**
     * The view, the chips, the search dialog and the search are shared with MultiUserPickerField.
     */
    companion object {

        // Avatar requests carry the user's authentication header, as avatars on the site need it.
        fun avatarPicasso(activity: FragmentActivity, userInfoModel: UserInfoModel): Picasso =
            Picasso.Builder(activity).downloader(OkHttp3Downloader(OkHttpClient.Builder().addInterceptor { chain ->
                // Only the site's own host gets the header; an avatar elsewhere is fetched without it.
                if (!UtilsClass.isInstanceHost(chain.request().url().url(), userInfoModel.url)) return@addInterceptor chain.proceed(chain.request())
                // The header name and value come from UserInfoModel.authentication, which gives
                // Basic credentials, or session cookies when there is no password.
                chain.proceed(chain.request().newBuilder().header(userInfoModel.authenticationKey(), userInfoModel.authenticationString()).build())
            }.build())).build()

        // The multi-select layout: a label with an optional tip, a chip container and a search icon.
        fun pickerView(activity: FragmentActivity, rootView: RelativeLayout, labelText: String?, required: Boolean, description: String, onClick: () -> Unit): View {
            // Inflated without a parent, so the caller places the returned view, and the layout
            // params of the XML root are not applied.
            val view = LayoutInflater.from(activity).inflate(R.layout.multi_select_field, null)
            // A required field labelled "Reporter" shows "Reporter *".
            view.findViewById<TextView>(R.id.tv_multiSelectLabel).text = if (required) "$labelText *" else labelText
            view.findViewById<ImageView>(R.id.iv_rightImage).setImageResource(R.drawable.search_user_icon)
            if (description.isNotEmpty()) {
                view.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener {
                    // Descriptions are HTML; Android N and later take the mode flag, and older
                    // versions only the one-argument form.
                    UtilsClass.showToolTip(activity, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(description), it, rootView)
                }
            } else {
                view.findViewById<ImageView>(R.id.iv_tipImage).visibility = View.GONE
            }
            // The whole field area is the tap target, not just the search icon.
            view.findViewById<ConstraintLayout>(R.id.cl_multiSelectFieldView).setOnClickListener { onClick() }
            return view
        }

        fun personChip(activity: FragmentActivity, picasso: Picasso?, person: PersonModel, onClear: (View) -> Unit): View {
            val chipView = LayoutInflater.from(activity).inflate(R.layout.custum_chip_view, null)
            // A person with no display name is shown by id.
            chipView.findViewById<TextView>(R.id.tv_label).text = person.userName.ifEmpty { person.userId }
            val avatar = chipView.findViewById<RoundedImageView>(R.id.riv_avatar)
            // An empty avatar URL uses the bundled icon without a request, and a URL that fails
            // also falls back to it. With a null loader the image stays as the layout set it.
            if (person.userAvatar.isEmpty()) avatar.setImageResource(R.drawable.user_default_chip_icon)
            else picasso?.load(person.userAvatar)?.placeholder(R.drawable.user_default_chip_icon)?.error(R.drawable.user_default_chip_icon)?.into(avatar)
            // onClear receives the chip view itself.
            chipView.findViewById<ImageView>(R.id.iv_chipClear).setOnClickListener { onClear(chipView) }
            return chipView
        }

        /**
         * Opens the search dialog. It lists everyone at once, then searches again one second after
         * typing stops. A tap on a row closes the dialog and hands the person to onPick.
         */
        fun openPicker(activity: FragmentActivity, userInfoModel: UserInfoModel, isInsight: Boolean, picasso: Picasso?, serviceDeskId: Int, onPick: (PersonModel) -> Unit) {
            val dialog = MaterialDialog(activity).cornerRadius(10f).customView(R.layout.custom_dialog_layout, scrollable = true, noVerticalPadding = true, horizontalPadding = false)
            // The dialog is shown first, and its custom views are looked up afterwards.
            dialog.show()
            val recyclerView = dialog.getCustomView().findViewById<RecyclerView>(R.id.customDialogRecyclerView)
            val indicator = dialog.getCustomView().findViewById<AVLoadingIndicatorView>(R.id.aiv_indicator)
            recyclerView.layoutManager = LinearLayoutManager(activity)
            // The adapter gets this same list object, and showResult refills it in place.
            // Assigning a new list instead would leave the adapter showing the old rows.
            val people = ArrayList<PersonModel>()
            recyclerView.adapter = PersonAdapter(activity, userInfoModel, people, picasso) {
                // The dialog closes before onPick runs, so the field updates after the dialog is
                // gone.
                dialog.dismiss()
                onPick(it)
            }
            // Every answer passes through here, including the empty list after a failure, so the
            // spinner hides whenever a search answers.
            val showResult: (ArrayList<PersonModel>) -> Unit = {
                people.clear()
                people.addAll(it)
                recyclerView.adapter?.notifyDataSetChanged()
                indicator.visibility = View.GONE
            }
            // searchRunnable reads this when it fires, not when it is posted, so the latest typed
            // text is the one searched.
            var searchText = ""
            val handler = Handler(Looper.getMainLooper())
            // A single Runnable instance lets removeCallbacks find and cancel the pending search.
            val searchRunnable = Runnable { search(activity, userInfoModel, isInsight, serviceDeskId, searchText, showResult) }
            dialog.getCustomView().findViewById<SearchView>(R.id.customDialogSearchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning true consumes the submit key; searches run only from text changes.
                override fun onQueryTextSubmit(query: String?): Boolean = true

                override fun onQueryTextChange(newText: String): Boolean {
                    searchText = newText
                    indicator.visibility = View.VISIBLE
                    // Typing "j", "jo" and "joe" within a second cancels the first two runs, and
                    // only "joe" is searched, 1000 ms after the last key.
                    handler.removeCallbacks(searchRunnable)
                    handler.postDelayed(searchRunnable, 1000)
                    return true
                }
            })
            // Runs directly rather than through the handler, so typing does not cancel it.
            search(activity, userInfoModel, isInsight, serviceDeskId, "", showResult)
        }

        /**
         * Users come from the user search (username on server, query on cloud), read as an array
         * of {name, accountId, displayName, emailAddress, avatarUrls{"48x48"}}. Insight objects come
         * from an IQL search on the label, read as {objectEntries[{objectKey, label, avatar{url48}}]}.
         * A service desk's customers come as {values[...]}, each a user as above with its avatars
         * under _links. A failed search lists nobody.
         */
        private fun search(activity: FragmentActivity, userInfoModel: UserInfoModel, isInsight: Boolean, serviceDeskId: Int, text: String, onResult: (ArrayList<PersonModel>) -> Unit) {
            // isInsight wins over serviceDeskId, and a serviceDeskId of 0 falls through to the
            // plain user search. The customer call sends the X-ExperimentalApi opt-in header.
            val request = when {
                // Typing ab sends iql label like "ab", with at most 25 results per page.
                isInsight -> "${userInfoModel.url}/rest/insight/1.0/iql/objects".httpGet(listOf("iql" to "label like \"$text\"", "resultPerPage" to 25))
                serviceDeskId != 0 -> "${userInfoModel.url}/rest/servicedeskapi/servicedesk/$serviceDeskId/customer".httpGet(listOf("query" to text)).header("X-ExperimentalApi", "opt-in")
                else -> "${userInfoModel.url}/rest/api/2/user/search".httpGet(listOf((if (userInfoModel.isCloud!!) "query" else "username") to text))
            }
            // The authentication pair becomes a one-entry header map, and each response builds its
            // own fresh list.
            request.header(mapOf(userInfoModel.authentication)).responseString { _, _, result ->
                val people = ArrayList<PersonModel>()
                result.fold({ body ->
                    try {
                        if (isInsight) {
                            // A missing objectEntries gives an empty list, not an error.
                            val objects = JSONObject(body).optJSONArray("objectEntries") ?: JSONArray()
                            for (i in 0 until objects.length()) {
                                val item = objects.getJSONObject(i)
                                // The object key fills the first and third slots and the label the
                                // second, matching the id, name and e-mail slots of the user rows.
                                people.add(PersonModel(item.optString("objectKey"), item.optString("label"), item.optString("objectKey"), item.optJSONObject("avatar")?.optString("url48") ?: ""))
                            }
                        } else {
                            // Customer results are wrapped in values, while the user search
                            // returns a bare array; a body that is not an array makes JSONArray
                            // throw, and the catch below logs it.
                            val users = if (serviceDeskId != 0) JSONObject(body).optJSONArray("values") ?: JSONArray() else JSONArray(body)
                            for (i in 0 until users.length()) {
                                val item = users.getJSONObject(i)
                                // Users carry avatarUrls at the top level, and customers carry
                                // them under _links.
                                val avatars = item.optJSONObject("avatarUrls") ?: item.optJSONObject("_links")?.optJSONObject("avatarUrls")
                                // The id is accountId on cloud and name otherwise, matching the
                                // query parameter chosen above; optString reads a missing key as
                                // "".
                                people.add(PersonModel(item.optString(if (userInfoModel.isCloud!!) "accountId" else "name"), item.optString("displayName"), item.optString("emailAddress"), avatars?.optString("48x48") ?: ""))
                            }
                        }
                    } catch (e: Exception) {
                        // A parse error keeps the rows already added, so a partial list can still
                        // be shown.
                        UtilsClass.writeLogs(activity, "", "searchUsers", null, false, null, e)
                    }
                }, { error ->
                    UtilsClass.writeLogs(activity, "", "searchUsers", error.response, true, null, null)
                })
                // Reached on success and on failure, so the dialog always gets an answer;
                // runOnUiThread keeps the adapter changes on the main thread.
                activity.runOnUiThread { onResult(people) }
            }
        }
    }
}
