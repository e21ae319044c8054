/*
 * Keeps a chosen language code in the default shared preferences and produces a Context whose
 * resources use that language. The onAttach variants read the stored code, falling back to the
 * device language or a given default, and pass it to setLocale. setLocale saves it again and picks
 * the update path for the API level. Callers should use the returned Context, because on Android N
 * and later it is a new configuration context rather than the one passed in.
 */
package Utils

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager

import java.util.Locale

/**
 * Saves the selected language and applies it to a context's resources.
 */
object LocaleHelper {

    /**
     * Preference key under which the language code is stored.
     */
    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"

    fun onAttach(context: Context): Context {
        val lang: String? = getPersistedData(context, Locale.getDefault().language)
        return setLocale(context, lang)
    }

    fun onAttach(context: Context, defaultLanguage: String): Context {
        val lang: String? = getPersistedData(context, defaultLanguage)
        return setLocale(context, lang)
    }

    fun getLanguage(context: Context): String? {
        return getPersistedData(context, Locale.getDefault().language)
    }

    fun setLocale(context: Context, language: String?): Context {
        persist(context, language)
        // From N onward the locale is applied through a new configuration context, while older
        // versions update the existing resources in place.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateResources(context, language)
        } else updateResourcesLegacy(context, language)
    }

    private fun getPersistedData(context: Context, defaultLanguage: String): String? {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Returns the default only when no value is stored under the key.
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage)
    }

    private fun persist(context: Context, language: String?) {
        val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
        editor.putString(SELECTED_LANGUAGE, language)
        // apply() writes asynchronously, so later reads in this process see the value at once
        // while the disk write happens afterwards.
        editor.apply()
    }

    private fun updateResources(context: Context, language: String?): Context {
        val locale = Locale(language!!)
        // Also changes the JVM-wide default locale, which later Locale.getDefault() calls return,
        // including the fallback in onAttach and getLanguage.
        Locale.setDefault(locale)
        val configuration: Configuration = context.resources.configuration
        configuration.setLocale(locale)
        // Gives right-to-left languages a right-to-left layout direction.
        configuration.setLayoutDirection(locale)
        return context.createConfigurationContext(configuration)
    }

    @Suppress("DEPRECATION")
    private fun updateResourcesLegacy(context: Context, language: String?): Context {
        val locale = Locale(language!!)
        Locale.setDefault(locale)
        val resources: Resources = context.resources
        val configuration: Configuration = resources.configuration
        configuration.locale = locale
        configuration.setLayoutDirection(locale)
        // Pushes the changed configuration into the existing Resources object, which is why the
        // same context can be returned.
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return context
    }
}
