/*
 * Builds the settings rows once the fragment's view exists and binds them to the rv_gridView
 * RecyclerView. Each row pairs an icon with a label. Rows with an action get an action object
 * holding the fragment, while the notification row carries the user's current notification flag.
 * The language row is dropped when no languages are configured. The adapter also receives the
 * fragment's data object, database, installed package info, update manager and update listener.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Adapters.SettingsAdapter
import Models.SettingsModel
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class SettingsFragmentViewCreatedTask(private val fragment: SettingsFragment) : Runnable {
    override fun run() {
        // The notification row dereferences dataObject with !!, so this task must run only after
        // the fragment's data object is set; otherwise it throws.
        val settingsArrayList: ArrayList<SettingsModel> = arrayListOf(
            SettingsModel(
                R.drawable.notification_settings_icon,
                fragment.getString(R.string.notification),
                fragment.dataObject?.isNotificationEnabled!!
            ),
            SettingsModel(
                R.drawable.change_language_settings_icon, fragment.getString
                    (R.string.changeLanguage), event = LanguageSwitchAction(fragment)
            ),
            SettingsModel(
                R.drawable.contact_support_settings_icon,
                fragment.getString(R.string.contactSupport), event = SendEmailAction(fragment)
            ),
            SettingsModel(
                R.drawable.product_policies_settings_icon,
                fragment.getString(R.string.productPolicies), event = OpenPoliciesAction(fragment)
            ),
            SettingsModel(
                R.drawable.service_legal_agreement_settings_icon,
                fragment.getString(R.string.serviceLegalAgreement), event = OpenDocumentationAction(fragment)
            ),
            SettingsModel(
                R.drawable.clear_cache_settings_icon,
                fragment.getString(R.string.clearMediaFolder)
            ),
            SettingsModel(
                R.drawable.clear_cache_settings_icon,
                fragment.getString(R.string.clearCach)
            ),
            SettingsModel(
                R.drawable.version_settings_icon,
                fragment.getString(R.string.version)
            ),
            SettingsModel(R.drawable.signout_settings_icon, fragment
                .getString(R.string.signout), event = SignOutAction(fragment)))


        // A LinearLayoutManager built from just a context lays the rows out vertically in a single
        // column.
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_gridView).layoutManager =
            LinearLayoutManager(fragment.activity)


        // Hide the language option when no languages are configured
        if (BuildConfig.supportedLanguage.isEmpty()) {
            // Index 1 is the language row only because of the order built above; inserting a row
            // before it would make this remove the wrong entry.
            settingsArrayList.removeAt(1)
        }

        // Flags 0 asks for only the basic package info of this app itself. dataObject is again
        // required to be non-null here.
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_gridView).adapter =
            SettingsAdapter(
                settingsArrayList, fragment.requireActivity(), fragment.dataObject!!,
                fragment.db, fragment.requireContext().packageManager.getPackageInfo
                    (fragment.requireContext().packageName, 0)!!, fragment.appUpdateManager,
                fragment.updateListener
            )
    }
}
