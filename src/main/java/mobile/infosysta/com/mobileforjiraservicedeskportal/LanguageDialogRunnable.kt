/*
 * Shows the language picker for the settings screen as a rounded single-choice dialog listing
 * display names. A tap calls onProgress and then asks the fragment to switch to the code at the
 * same index, handing it onDone. It must run on the UI thread, which is why LanguageSwitchAction
 * posts it with runOnUiThread.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

class LanguageDialogRunnable(
    private val fragment: SettingsFragment,
    private val languages: ArrayList<String>,
    private val languagesCode: ArrayList<String>,
    private val onProgress: () -> Unit,
    private val onDone: () -> Unit
) : Runnable {

    override fun run() {
        val dialog = MaterialDialog(fragment.requireContext()).apply {
            cornerRadius(10f)
            title(R.string.selectAnItem)
            listItemsSingleChoice(
                items = languages,
                initialSelection = fragment.setInitialLanguage(languages, languagesCode)
            ) { _, index, _ ->
                onProgress.invoke()

                // The two lists are parallel, so the same index picks a code and its display name.
                val lang = languagesCode[index]
                val country = languages[index]

                // onDone is not called here but handed to setTranslationLanguage along with the
                // chosen pair.
                fragment.setTranslationLanguage(onDone, lang, country)
            }
        }

        dialog.show()
    }
}
