/*
 * Builds the settings screen: the one stored user row is read from the Room database on a
 * background thread, and 100 ms later, on the main thread, the settings rows are filled with the
 * notification state, media and cache sizes, and the user's name, email and avatar. Language
 * changes go two ways: an app locale picked from BuildConfig lists, which restarts through
 * HandleRedirectionActivity, or a server-side translation language set by POST request. dataObject
 * is shared state written by the background reads and dereferenced with !! by the dialogs and
 * network calls. The preference keys "selectedLanguage" and "translationSelectedLanguage" in
 * "myPreferences" link the language methods.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.UserInfoModel

import Utils.AppDatabase
import Utils.LocaleHelper
import Utils.LogFileClass
import Utils.UserInfoInterface
import Utils.UtilsClass

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.github.kittinunf.fuel.core.Response
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import org.jetbrains.anko.doAsync
import org.json.JSONObject

class SettingsFragment : Fragment() {
    /**
     * DAO for the "user_info" database, assigned again each time onViewCreated or updateData runs.
     */
    lateinit var db: UserInfoInterface

    /**
     * Null until the first background read finishes; signOut, getTranslationLanguages and
     * setTranslationLanguage dereference it with !!.
     */
    var dataObject: UserInfoModel? = null
    var appUpdateManager: AppUpdateManager? = null
    var updateListener: InstallStateUpdatedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.setting_fragment, container, false)
    }

    companion object {
        fun newInstance() = SettingsFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        db = Room.databaseBuilder(
                activity as AppCompatActivity,
                AppDatabase::class.java,
                "user_info"
        ).build().userDao()

        // The user row is read off the main thread; the callbacks below, posted 100 ms later, wait
        // for that read to have filled dataObject, which later code dereferences with !!.
        val userRead = doAsync {
            dataObject = db.getUser()
        }

        //Need to wait for the dataObject to be injected
        Handler(Looper.getMainLooper()).postDelayed({
            // Blocks the main thread until the background read returns, so dataObject is set even
            // when the read takes longer than 100 ms.
            userRead.get()
            // The rows are built first, so updateData finds them.
            SettingsFragmentViewCreatedTask(this).run()
            updateData(null)

            // With no supported languages configured, no translation request is made at all.
            if(BuildConfig.supportedLanguage.isNotEmpty()) {
                getTranslationLanguages(
                        fun(res: JSONObject) {
                            // Falls back to "en_US" when no translation language has been saved
                            // yet.
                            val translationLanguage =
                                    requireActivity().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("translationSelectedLanguage", "en_US").toString()
                            // If the server reports the saved language as not enabled, the same
                            // code is sent again and the list fetched again; the screen refreshes
                            // only if the second answer says enabled. Example: saved "de_DE" with
                            // {"de_DE":{"enabled":false}} leads to setTranslationLanguage(...,
                            // "de_DE", "de_DE") and a second fetch.
                            if (!res.getJSONObject(translationLanguage)["enabled"].toString().toBoolean()) {
                                setTranslationLanguage(fun() {
                                    getTranslationLanguages(
                                            fun(res2: JSONObject) {
                                                if (res2.getJSONObject(translationLanguage)["enabled"].toString().toBoolean())
                                                    updateData(null)
                                            },
                                            fun() {},
                                    )
                                }, translationLanguage, translationLanguage)
                            }
                        },
                        fun() {
                            //Nothing to happen here
                        }
                )
            }
        }, 100)
    }

    /**
     * With both lists empty, a single-choice dialog of BuildConfig.supportedLanguage is shown and
     * the picked index goes to setAppLanguage. Otherwise only the first entry of each list is
     * used: its name is the title, and on Accept its code is sent to the server, saved and the app
     * restarted.
     */
    fun changeLanguage(
            languages: ArrayList<String> = arrayListOf(),
            languagesCode: ArrayList<String> = arrayListOf(),
            onProgress: () -> Unit = {},
            onDone: () -> Unit = {}
    ) {
        // Either list being non-empty selects the translation path; getOrNull(0) keeps an empty
        // list from throwing.
        if (languages.isNotEmpty() || languagesCode.isNotEmpty()) {
            activity?.runOnUiThread {
                MaterialDialog(requireContext()).show {
                    cornerRadius(literalDp = 10f)
                    title(text = languages.getOrNull(0))
                    message(text = "This change will restart the application")
                    positiveButton(text = "Accept") {
                        // onProgress runs before the request starts; onDone runs only after the
                        // restart has been started.
                        onProgress()
                        setTranslationLanguage(fun() {
                            requireActivity().getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                                .edit {
                                    putString("translationSelectedLanguage", languagesCode.getOrNull(0))
                                    apply()
                                }
                            // The restart and the toast touch the activity and views, so they are
                            // posted to the UI thread.
                            activity?.runOnUiThread {
                            restartActivity()
                            onDone()
                            Toast.makeText(activity, R.string.settingsChanged, Toast.LENGTH_SHORT).show()
                            }
                        },
                        languagesCode.getOrNull(0).toString(),
                        languages.getOrNull(0).toString())
                    }
                    negativeButton(text = "Cancel")
                }
                }
        } else {
            MaterialDialog(requireContext()).show {
                cornerRadius(literalDp = 10f)
                title(R.string.selectAnItem)
                listItemsSingleChoice(
                        items = BuildConfig.supportedLanguage.toList(),
                        initialSelection = setInitialLanguage()
                ) { _, index, _ ->
                    setAppLanguage(index)
                }
            }
        }
    }

    /**
     * The index comes from the supportedLanguage list, so supportedLanguageCode must hold the
     * matching code at the same position.
     */
    fun setAppLanguage(index: Int) {
        val editor = requireActivity().getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                .edit()
        editor.putString("selectedLanguage", BuildConfig.supportedLanguageCode[index])
        editor.apply()

        // The locale is applied before the activity finishes, so the restarted activity starts
        // with it.
        LocaleHelper.setLocale(activity!!, BuildConfig.supportedLanguageCode[index])

        activity?.finish()
        val intent = Intent(activity, HandleRedirectionActivity::class.java)
        // This extra marks a language restart; restartActivity starts the same activity without
        // it.
        intent.putExtra("isLanguageChanged", true)
        startActivity(intent)
    }

    /**
     * With both lists empty, returns the index of the saved "selectedLanguage" in
     * supportedLanguageCode: codes ["en","de"] with "de" saved give 1, and nothing saved searches
     * "" and gives -1. Otherwise languages only picks the branch, and the saved translation code
     * is searched in languagesCode.
     */
    fun setInitialLanguage(
            languages: ArrayList<String> = arrayListOf(),
            languagesCode: ArrayList<String> = arrayListOf()
    ): Int {
        return if (languages.isEmpty() && languagesCode.isEmpty()) {
            BuildConfig.supportedLanguageCode.toList().indexOf(
                    requireActivity().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("selectedLanguage", "")!!
            )
        } else {
            languagesCode.indexOf(
                    requireActivity().getSharedPreferences("myPreferences", Context.MODE_PRIVATE).getString("translationSelectedLanguage", "en_US")!!
            )
        }
    }

    fun restartActivity() {
        activity?.finish()
        startActivity(Intent(activity, HandleRedirectionActivity::class.java))
    }

    fun signOut() {
        MaterialDialog(requireContext()).show {
            cornerRadius(literalDp = 10f)
            title(R.string.alert)
            message(R.string.logoutConfirmationMessage)
            // Throws if the background user read has not yet set dataObject.
            positiveButton(R.string.signout) { _ ->
                UtilsClass.logoutUser(activity, dataObject!!)
            }
            negativeButton(R.string.cancel)
        }
    }

    /**
     * Re-reads the user row and, 100 ms later, fills the rows and header. A null picassoDownloader
     * skips only the avatar; name and email are still set.
     */
    fun updateData(picassoDownloader: Picasso?) {
        db = Room.databaseBuilder(
                activity as AppCompatActivity,
                AppDatabase::class.java,
                "user_info"
        ).build().userDao()

        val userRead = doAsync {
            dataObject = db.getUser()
        }

        //Need to wait for the dataObject to be injected
        Handler(Looper.getMainLooper()).postDelayed({
            userRead.get()
            val rvGridView = view?.findViewById<RecyclerView>(R.id.rv_gridView)
            val adapter = rvGridView?.adapter

            // Nine rows means the language row exists: notification at 0, language arrow at 1,
            // media size at 5, cache size at 6. Any other count uses positions 0, 4 and 5.
            if (rvGridView != null && adapter != null && adapter.itemCount == 9) {
                // Rows not currently laid out have no view holder, hence the null checks.
                val getNotificationState: SwitchMaterial? = rvGridView.findViewHolderForLayoutPosition(0)?.itemView?.findViewById(R.id.s_switchButton)

                if (getNotificationState != null) {
                    // Any nonzero flag counts as enabled: 1 checks the switch, 0 clears it.
                    getNotificationState.isChecked = dataObject?.isNotificationEnabled!! != 0
                }

                val cl_mainViewArrow: ConstraintLayout? = rvGridView.findViewHolderForLayoutPosition(1)?.itemView?.findViewById(R.id.cl_mainViewArrow)

                if (cl_mainViewArrow != null) {
                    // The language row hides its arrow when no languages are configured.
                    if (BuildConfig.supportedLanguage.isEmpty()) {
                        cl_mainViewArrow.visibility = View.GONE
                    } else {
                        cl_mainViewArrow.visibility = View.VISIBLE
                    }
                }

                val localImageSize = rvGridView.findViewHolderForLayoutPosition(5)?.itemView?.findViewById<TextView>(R.id.tv_textValue)

                if (localImageSize != null)
                    localImageSize.text = UtilsClass.getMediaFolderSize(requireActivity())

                val getSize = rvGridView.findViewHolderForLayoutPosition(6)?.itemView?.findViewById<TextView>(R.id.tv_textValue)

                if (getSize != null)
                    getSize.text = UtilsClass.cacheSize(activity)
            } else {
                // Catches the exception from the !! on dataObject, so missing user data only
                // prints a stack trace.
                try {
                    val getNotificationState: SwitchMaterial? = rvGridView?.findViewHolderForLayoutPosition(0)?.itemView?.findViewById(R.id.s_switchButton)
                    getNotificationState?.isChecked = dataObject?.isNotificationEnabled!! != 0

                    val localImageSize = rvGridView?.findViewHolderForLayoutPosition(4)?.itemView?.findViewById<TextView>(R.id.tv_textValue)
                    localImageSize?.text = UtilsClass.getMediaFolderSize(requireActivity())

                    val getSize = rvGridView?.findViewHolderForLayoutPosition(5)?.itemView?.findViewById<TextView>(R.id.tv_textValue)
                    getSize?.text = UtilsClass.cacheSize(activity)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            try {
                // Cloud avatars ask for a larger size by swapping "/48" for "/128". Server avatars
                // turn "size=xlarge" into "size=xxxlarge" and add "&format=png"; other URLs are
                // used as they are.
                val userAvatarUrl = if (dataObject!!.isCloud!!) {
                    dataObject!!.userAvatar?.replace("/48", "/128")
                } else {
                    if (dataObject!!.userAvatar!!.indexOf("size=xlarge") != -1) {
                        dataObject!!.userAvatar!!.replace("size=xlarge", "size=xxxlarge") + "&format=png"
                    } else {
                        dataObject!!.userAvatar
                    }
                }

                picassoDownloader?.load(userAvatarUrl)
                        ?.fit()
                        ?.centerCrop()
                        ?.placeholder(R.drawable.user_default_icon)
                        ?.error(R.drawable.user_default_icon)
                        ?.into(view?.findViewById<RoundedImageView>(R.id.iv_userAvatar))

                view?.findViewById<TextView>(R.id.tv_userName)?.text = dataObject?.userDisplayName
                view?.findViewById<TextView>(R.id.tv_userEmail)?.text = dataObject?.userEmail
            } catch (e: Exception) {
                // Any failure while building the avatar URL or loading it is logged to the log
                // file rather than thrown.
                LogFileClass(activity).error("$e")
            }
        }, 100)
    }

    fun openWebBrowser(url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(browserIntent)
    }

    /**
     * dataObject is passed as it is and may still be null if the user read has not finished.
     */
    fun sendEmail(subject: String = "") {
        LogFileClass(requireActivity()).sendEmail(
                subject = subject,
                userInfoModel = dataObject
        )
    }

    fun getTranslationLanguages(onSuccess: (JSONObject) -> Unit, onFail: () -> Unit) {
        // The endpoint is built from the stored user's base URL; the request carries the user's
        // authentication header pair and a JSON content type.
        val url = "${dataObject!!.url}/rest/intenso/translation/1.0/configuration/languages"

        UtilsClass().doPromise(
                activity!!,
                mapOf(dataObject!!.authentication, "Content-Type" to "application/json"),
                "Settings",
                url,
                "POST",
        )
                .success { onSuccess(JSONObject(String((it as Response).data))) }
                .fail {
                    // Failures are logged with the URL before the caller's onFail runs.
                    LogFileClass(activity).error("$url: $it")
                    onFail()
                }
    }

    fun setTranslationLanguage(onDone: () -> Unit, languageCode: String, language: String) {
        // The language code is the last path segment, e.g. "fr_FR" gives ".../setLanguage/fr_FR".
        val url = "${dataObject!!.url}/rest/intenso/translation/1.0/configuration/setLanguage/${languageCode}"

        UtilsClass().doPromise(
                activity!!,
                mapOf(dataObject!!.authentication, "Content-Type" to "application/json"),
                "Settings",
                url,
                "POST",
                "none"
        )
                // The code is stored only once the server accepts it; a failure leaves the previous
                // preference. onDone runs on failure as well, so callers always get to continue.
                .success(SettingsFragmentLanguageAction(this, languageCode, language, onDone))
                .fail(SettingsFragmentResponseAction(this, url, onDone))
    }
}
