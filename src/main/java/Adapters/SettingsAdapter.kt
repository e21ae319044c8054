/*
 * Backs a settings screen: a RecyclerView adapter that picks one of three row layouts by position,
 * fills each row from a SettingsModel list and wires its clicks. The switch row turns push
 * notifications on or off and keeps a shared-preferences flag, the UserInfoModel field and the
 * database in step. Arrow rows pass three view-updating callbacks to the model's event. Text rows
 * 5 to 7 show and clear the media-folder size and the cache size, and show the app version. The
 * version row also sets up Play Core in-app updates; handleUpdate must run before
 * updateApplication, because updateApplication uses the manager and listener that handleUpdate
 * stores.
 */
package Adapters

import Models.SettingsModel
import Models.UserInfoModel

import Utils.UserInfoInterface
import Utils.UtilsClass
import Utils.UtilsClass.Companion.cacheSize
import Utils.UtilsClass.Companion.getMediaFolderSize

import android.content.Context.MODE_PRIVATE
import android.content.pm.PackageInfo
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.infosysta.mobile.mfjsdp.app4legalSupport.R

import java.io.File

import org.jetbrains.anko.doAsync

/**
 * settingsItem is dereferenced with !! on every access, so it must be non-null whenever the
 * adapter is asked for a count or a binding. Most click handlers also need a non-null context. The
 * appUpdateManager and updateListener passed in here are replaced each time the version row is
 * bound.
 */
class SettingsAdapter(
    private var settingsItem: ArrayList<SettingsModel>?,
    private var context: FragmentActivity?,
    private var userInfoModel: UserInfoModel,
    private var db: UserInfoInterface,
    private var pInfo: PackageInfo?,
    private var appUpdateManager: AppUpdateManager?,
    private var updateListener: InstallStateUpdatedListener?
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holder for the single notification row, which shows an icon, a title and a switch.
     */
    class ViewWithSwitchButton(view: View) : RecyclerView.ViewHolder(view) {
        val mainView: ConstraintLayout = view.findViewById(R.id.cl_mainView)
        val itemImage: ImageView = view.findViewById(R.id.tv_itemImage)
        val title: TextView = view.findViewById(R.id.tv_title)
        val switchButton: SwitchMaterial = view.findViewById(R.id.s_switchButton)
    }

    /**
     * Holder for arrow rows; the progress bar sits where the arrow is and is swapped with it while
     * a row's event runs.
     */
    class ViewWithArrow(view: View) : RecyclerView.ViewHolder(view) {
        val mainViewArrow: ConstraintLayout = view.findViewById(R.id.cl_mainViewArrow)
        val arrowAdapterImage: ImageView = view.findViewById(R.id.tv_arrowAdapterImage)
        val titleArrow: TextView = view.findViewById(R.id.tv_titleArrow)
        val rightArrow: ImageView = view.findViewById(R.id.tv_arrow)
        val arrowIndicator: ProgressBar = view.findViewById(R.id.pb_SettingsItemIndicator)
    }

    /**
     * Holder for value rows; the ripple layout is the update button, which only the version row
     * uses.
     */
    class ViewWithText(view: View) : RecyclerView.ViewHolder(view) {
        val mainViewText: ConstraintLayout = view.findViewById(R.id.cl_mainViewText)
        val labelItemImage: ImageView = view.findViewById(R.id.tv_labelItemImage)
        val titleText: TextView = view.findViewById(R.id.tv_titleText)
        val textValue: TextView = view.findViewById(R.id.tv_textValue)
        val updateButtonMainLayout: MaterialRippleLayout = view.findViewById(R.id.mp_updateButton)
    }


    /**
     * The view type comes from getItemViewType: 0 gives the switch layout, 1 the arrow layout, and
     * any other value the text layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.settings_adapter_switch_button, parent, false)
                ViewWithSwitchButton(view)
            }
            1 -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.settings_adapter_arrow, parent, false)
                ViewWithArrow(view)
            }
            else -> {
                val view = LayoutInflater.from(context)
                    .inflate(R.layout.settings_adapter_text, parent, false)
                ViewWithText(view)
            }
        }
    }

    /**
     * Throws if the list was passed as null.
     */
    override fun getItemCount() = settingsItem!!.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is ViewWithSwitchButton -> {
                // The isChecked field is an Int, so any value other than 0 shows the switch as on.
                holder.itemImage.setImageResource(settingsItem!![position].itemImage)
                holder.title.text = settingsItem!![position].titleText
                holder.switchButton.isChecked = settingsItem!![position].isChecked != 0
                // Tapping the row outside the switch runs the item's event with three no-op
                // callbacks, because this row has no progress indicator to update.
                holder.mainView.setOnClickListener {
                    settingsItem!![position].event.invoke({}, {}, {})
                }
                // A CompoundButton has already toggled itself when its click listener runs, so
                // isChecked here is the new state the user asked for.
                holder.switchButton.setOnClickListener {

                        if(!holder.switchButton.isChecked){

                            // Turning the switch off unregisters first, then clears the model flag
                            // and the stored preference. The database write runs off the main
                            // thread after the model has already been changed.
                            UtilsClass(context).unRegisterFromPushNotification(userInfoModel = userInfoModel)

                            context!!.getSharedPreferences("myPreferences", MODE_PRIVATE).edit().run {

                                userInfoModel.isNotificationEnabled = 0

                                this.putBoolean("isNotificationChecked", false)
                                this.apply()
                            }
                            doAsync {
                                db.updateUser(userInfoModel)
                            }

                        } else {

                            // Turning the switch on is allowed only when the stored isValidAddOn
                            // flag is true; a missing key counts as false.
                            val isValid =
                                context!!.getSharedPreferences(
                                    "myPreferences",
                                    MODE_PRIVATE
                                ).getBoolean("isValidAddOn", false)
                            if (isValid) {
                                context!!.getSharedPreferences("myPreferences", MODE_PRIVATE).edit()
                                    .run {

                                        userInfoModel.isNotificationEnabled = 1

                                        this.putBoolean("isNotificationChecked", true)
                                        this.apply()

                                    }

                                doAsync {
                                    db.updateUser(userInfoModel)
                                }

                                // Registration runs after the model flag is set to 1. The database
                                // update is only queued in the background, so registration does
                                // not wait for it.
                                UtilsClass(context).registerToPushNotification(userInfoModel = userInfoModel)
                            } else {
                                // When the flag is false, an alert is shown. The switch is set
                                // back to off and the preference is stored as false, so the UI and
                                // the stored state agree. The model and the database are left
                                // unchanged.
                                MaterialDialog(context!!)
                                    .cornerRadius(literalDp = 10f)
                                    .show {
                                        title(R.string.alert)
                                        message(R.string.expiredLicense)
                                        positiveButton(R.string.ok)
                                    }
                                holder.switchButton.isChecked = false
                                context!!.getSharedPreferences("myPreferences", MODE_PRIVATE).edit()
                                    .run {
                                        putBoolean("isNotificationChecked", false)
                                        apply()
                                    }
                            }
                        }
                }
            }
            is ViewWithArrow -> {
                holder.arrowAdapterImage.setImageResource(settingsItem!![position].itemImage)
                holder.titleArrow.text = settingsItem!![position].titleText
                holder.mainViewArrow.setOnClickListener {
                    // The first callback hides the arrow and shows the spinner; the second and
                    // third both restore the arrow. When each one is called depends on the item's
                    // event.
                    settingsItem!![position].event.invoke(
                        {
                            holder.rightArrow.visibility = View.GONE
                            holder.arrowIndicator.visibility = View.VISIBLE
                        }, {
                            holder.rightArrow.visibility = View.VISIBLE
                            holder.arrowIndicator.visibility = View.GONE
                        }, {
                            holder.rightArrow.visibility = View.VISIBLE
                            holder.arrowIndicator.visibility = View.GONE
                        }
                    )
                }
            }
            is ViewWithText -> {
                holder.labelItemImage.setImageResource(settingsItem!![position].itemImage)
                holder.titleText.text = settingsItem!![position].titleText
                // The content of these rows depends on the fixed positions that getItemViewType
                // also maps to view type 2.
                when (position) {
                    5 -> {
                        holder.textValue.text =
                            getMediaFolderSize(context!!)
                        holder.mainViewText.setOnClickListener {
                            // The app folder under external storage is created if it is missing.
                            // Only its Media subfolder is then deleted, and the size label is
                            // recomputed afterwards to show the result.
                            val mediaFolder =
                                File(
                                    Environment.getExternalStorageDirectory()
                                        .toString() + '/' + context?.getString(R.string.app_name)
                                )
                            if (!mediaFolder.exists()) {
                                mediaFolder.mkdir()
                            }
                            val folder = File("${mediaFolder.absolutePath}/Media")
                            if (folder.deleteRecursively()) {
                                Toast.makeText(
                                    context,
                                    context?.getString(R.string.folderDeleteSuccessfully),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    context?.getString(R.string.folderIsNotExiste),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            holder.textValue.text = getMediaFolderSize(context!!)
                        }
                    }
                    6 -> {
                        holder.textValue.text = cacheSize(context)
                        holder.mainViewText.setOnClickListener {
                            // deleteRecursively removes the cache directory itself together with
                            // everything in it, then the size text is refreshed.
                            val cacheDir =
                                context!!.cacheDir
                            if (cacheDir.deleteRecursively()) {
                                Toast.makeText(
                                    context,
                                    context?.getString(R.string.cacheDeleteSuccessfully),
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    context?.getString(R.string.cacheIsNotExiste),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            holder.textValue.text =
                                cacheSize(context)
                        }
                    }
                    7 -> {
                        holder.textValue.text = ""
                        holder.textValue.text = pInfo!!.versionName
                        // Binding the version row is what creates the update manager and listener
                        // that updateApplication later uses.
                        handleUpdate(holder.updateButtonMainLayout)
                    }
                }
            }
        }
    }

    private fun handleUpdate(updateButton: MaterialRippleLayout) {
        // A new manager and a new listener are created on every bind of the version row, replacing
        // the ones held in the fields.
        appUpdateManager = AppUpdateManagerFactory.create(context!!)
        // A finished download unregisters the listener and restarts into the update; INSTALLED
        // only unregisters. DOWNLOADING and PENDING keep the button visible. Any other status
        // leaves the view unchanged.
        updateListener = InstallStateUpdatedListener { state ->
            when {
                state.installStatus() == InstallStatus.DOWNLOADED -> {
                    appUpdateManager?.unregisterListener(updateListener!!)
                    appUpdateManager?.completeUpdate()
                    updateButton.visibility = View.GONE
                }
                state.installStatus() == InstallStatus.INSTALLED -> {
                    appUpdateManager?.unregisterListener(updateListener!!)
                    updateButton.visibility = View.GONE
                }
                state.installStatus() == InstallStatus.DOWNLOADING -> {
                    updateButton.visibility = View.VISIBLE
                }
                state.installStatus() == InstallStatus.PENDING -> {
                    updateButton.visibility = View.VISIBLE
                }
            }
        }

        updateButton.setOnClickListener {
            updateApplication(updateButton)
        }

        updateButton.setOnClickListener {
            updateApplication(updateButton)
        }

        // The update info is fetched asynchronously, and the button's visibility is decided in the
        // success callback.
        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
        appUpdateInfoTask?.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // A flexible update that is available shows the button when its staleness is
                // unknown or at least one day. For example, staleness 3 shows the button and
                // returns, null shows it through the next check, and 0 matches neither branch, so
                // the visibility stays as it was.
                if (info.clientVersionStalenessDays() != null && info.clientVersionStalenessDays()!!.toInt() >= 1) {
                    updateButton.visibility = View.VISIBLE
                    return@addOnSuccessListener

                }
                if (info.clientVersionStalenessDays() == null) {
                    updateButton.visibility = View.VISIBLE
                }
            } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                // This branch casts the context to AppCompatActivity, so it fails for any other
                // activity type. It passes the downloaded and total byte counts to the
                // notification progress builder.
                updateButton.visibility = View.VISIBLE
                val uc = UtilsClass()
                uc.notificationProgressBarBuilder(context as AppCompatActivity, info.bytesDownloaded(), info.totalBytesToDownload())

            } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                // A download finished while the app was closed is installed, as the listener does.
                updateButton.visibility = View.GONE
                appUpdateManager?.completeUpdate()
            }
        }

    }

    /**
     * Button visibility doubles as the update state: a visible button starts the flow, a gone
     * button installs a downloaded update, and INVISIBLE does nothing.
     */
    private fun updateApplication(updateButton: MaterialRippleLayout) {
        if (updateButton.visibility == View.VISIBLE) {
            val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
            appUpdateInfoTask?.addOnSuccessListener { info ->
                appUpdateManager?.registerListener(updateListener!!)
                appUpdateManager?.startUpdateFlowForResult(
                    info,
                    AppUpdateType.FLEXIBLE,
                    context!!,
                    2
                )
            }
        } else if (updateButton.visibility == View.GONE) {
            // The listener is unregistered before completeUpdate restarts the app to install the
            // update.
            appUpdateManager?.unregisterListener(updateListener!!)
            appUpdateManager?.completeUpdate()

        }
    }

    // Row 0 has a switch, rows 5 to 7 show a value text, all others an arrow.
    override fun getItemViewType(position: Int): Int {
        // Positions are fixed, so the list must keep the notification item first and the three
        // value items at indexes 5 to 7.
        return when (position) {
            0 -> 0
            5, 6, 7 -> 2
            else -> 1
        }
    }
}
