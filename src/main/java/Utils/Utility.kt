/*
 * Stores JSON answers in private shared preferences, with one preferences file per calling screen.
 */
package Utils

import android.content.Context
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject

class Utility {
    /**
     * Keeps the last answer of a call: value is stored as JSON text under key, in the preferences
     * named after the calling screen (fileName). A later answer for the same key replaces it;
     * nothing is stored without an activity.
     */
    fun saveData(key: String, value: JSONObject, fileName: String, activity: FragmentActivity?) {
        // apply writes to disk in the background, so the call returns before the value is
        // persisted. A read in the same process sees it at once.
        activity?.getSharedPreferences(fileName, Context.MODE_PRIVATE)?.edit()
            ?.putString(key, value.toString())
            ?.apply()
    }
}
