/*
 * Fetches the translation languages through the fragment, then opens the single-choice dialog if
 * the reply lists them, and otherwise falls back to the no-argument changeLanguage().
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

class LanguageSwitchAction(private val fragment: SettingsFragment) : (() -> Unit, () -> Unit, () -> Unit) -> Unit {

    override fun invoke(onProgress: () -> Unit, onDone: () -> Unit, onFail: () -> Unit) {
        // The progress callback is posted to the UI thread before the request starts.
        fragment.activity?.runOnUiThread {
            onProgress.invoke()
        }

        fragment.getTranslationLanguages(
            onSuccess@{ result ->
                if (result.has("languageSwitcherLanguages")) {
                    // The has() check above ensures that the key is present before the value is
                    // read as an object.
                    val jsonObject = result.optJSONObject("languageSwitcherLanguages")!!

                    // Both lists are filled in the same key order; for example,
                    // {"en":"English","de":"Deutsch"} gives ["English","Deutsch"] and ["en","de"].
                    val myLanguages = arrayListOf<String>()
                    val languagesTags = arrayListOf<String>()

                    // Keys are language codes, values are display names
                    jsonObject.keys().forEach { key ->
                        myLanguages.add(jsonObject.optString(key))
                        languagesTags.add(key)
                    }

                    fragment.activity?.runOnUiThread(LanguageDialogRunnable(fragment, myLanguages, languagesTags, onProgress, onDone))

                    // This is queued after the dialog runnable, so the row shows done once the
                    // dialog is open, before any choice is made.
                    fragment.activity?.runOnUiThread {
                        onDone.invoke()
                    }
                    // Returning here skips the fallback below.
                    return@onSuccess
                }

                // Without the languageSwitcherLanguages key, the no-argument changeLanguage() is
                // used, on the UI thread since it builds a dialog, and the row is shown done.
                fragment.activity?.runOnUiThread {
                    fragment.changeLanguage()
                    onDone.invoke()
                }
            },
            {
                // On a failed request, onFail runs first, and then the plain changeLanguage() is
                // still offered.
                fragment.activity?.runOnUiThread {
                    onFail.invoke()
                    fragment.changeLanguage()
                }
            }
        )
    }
}
