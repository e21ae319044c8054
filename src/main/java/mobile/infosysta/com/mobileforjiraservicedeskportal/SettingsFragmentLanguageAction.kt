/*
 * Handles a language choice from the settings screen. It saves the chosen code, then switches the
 * app language when the code's base part is supported; otherwise it shows a dialog that offers to
 * email support or restart. The completion callback is posted to the UI thread in both branches
 * and does not wait for the dialog's answer.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onCancel

internal class SettingsFragmentLanguageAction
    (
    private val fragment: SettingsFragment,
    private val languageCode: String,
    private val language: String,
    private val onDone: () -> Unit
) :  (Any) -> Unit {
    override fun invoke(p1: Any) {
        val sharedPreferences =
            fragment.requireActivity().getSharedPreferences("myPreferences",
                Context.MODE_PRIVATE)
        val myEditor = sharedPreferences.edit()
        myEditor.putString("translationSelectedLanguage", languageCode)
        // The code is saved before the support check, so it is kept even when the dialog branch is
        // taken.
        myEditor.apply()
        // Only the part before the first underscore is matched, so "pt_BR" looks up "pt"; a code
        // with no underscore is used whole.
        val index = BuildConfig.supportedLanguageCode.indexOf(languageCode.split("_")[0])
        if (index != -1)
            fragment.setAppLanguage(index)
        else {
            fragment.activity?.runOnUiThread {

                MaterialDialog(fragment.requireContext()).show {
                    cornerRadius(10f)
                    title(R.string.alert)
                    message(R.string.languageNotSupported)
                    positiveButton(R.string.contactSupport) {
                        // The email names the user (null if the fragment has no data object) along
                        // with both the display name and the code of the requested language.
                        fragment.sendEmail("Language- ${fragment.dataObject?.userName} is " +
                                "Requesting $language with code $languageCode")
                    }
                    // Declining and dismissing the dialog both restart the activity.
                    negativeButton(R.string.cancel) {
                        fragment.restartActivity()
                    }
                    onCancel {
                        fragment.restartActivity()
                    }
                }


            }
        }

        // If the activity is gone, nothing is posted and onDone never runs.
        fragment.activity?.runOnUiThread {
            onDone()
        }
    }
}
