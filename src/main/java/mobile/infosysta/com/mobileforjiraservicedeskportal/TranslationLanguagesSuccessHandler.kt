/*
 * Adapts an untyped success result to the JSONObject callback used by LanguageSwitchAction.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import org.json.JSONObject

class TranslationLanguagesSuccessHandler(
    private val onSuccess: (result: JSONObject) -> Unit
) : (Any) -> Unit {

    override fun invoke(it: Any) {
        // Any result that is not a JSONObject throws ClassCastException here.
        onSuccess.invoke(it as JSONObject)
    }
}
