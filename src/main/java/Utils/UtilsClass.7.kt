package Utils

import Fields.CascadingSelectField
import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.LabelField
import Fields.MultiSelectField
import Fields.MultiUserPickerField
import Fields.MultilineTextField
import Fields.RadioSelectField
import Fields.ReadOnlyTextField
import Fields.SingleSelectField
import Fields.SingleUserPickerField
import Models.UserInfoModel
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import mobile.infosysta.com.mobileforjiraservicedeskportal.GlobalVariableClass
import mobile.infosysta.com.mobileforjiraservicedeskportal.HandleRedirectionActivity

class UtilsClass(val context: FragmentActivity? = null) {

    // Helpers for fragment transactions, logging out, and building request data.
    companion object {
        /**
         * Uses add rather than replace, so the current fragment stays beneath the new one until
         * back pops it. fragmentActivity takes precedence. When it is null, activity must be
         * non-null and the transaction runs without custom animations.
         */
        fun fragmentTransactions( fragmentActivity: FragmentActivity?=null, fragment: Fragment, activity: AppCompatActivity? = null, frameLayoutID :Int= R.id.fl_mainFragmentView,enterAnimation: Int = R.anim.enter_right_to_left, exitAnimation: Int = R.anim.exit_right_to_left,
                                  popEnterAnimation: Int = R.anim.enter_left_to_right, popExitAnimation: Int = R.anim.exit_left_to_right) {
            if (fragmentActivity != null) {
                val fragmentManager = fragmentActivity.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                    .setCustomAnimations(enterAnimation, exitAnimation, popEnterAnimation, popExitAnimation)
                    .add(frameLayoutID, fragment)
                    .addToBackStack(null)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                transaction.commit()
            } else {
                val fragmentManager = activity!!.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                transaction.add(frameLayoutID, fragment)
                transaction.addToBackStack("fragmentA")
                transaction.commit()
            }
        }

        fun logoutUser(activity: FragmentActivity?, userInfoModel: UserInfoModel?=null){
            // activity must be non-null. Login, add-on, unread, notification and license-timer
            // state are reset before the redirect.
            val preferences = activity!!.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putBoolean("isLoggedUser", false)
            editor.putBoolean("isValidAddOn", false)
            editor.putInt("unReadMessages", 0)
            editor.putInt("notificationID", 0)
            editor?.putLong("checkLicenseTimer", 0)
            editor.apply()
            var gvc = activity.application as GlobalVariableClass
            if(userInfoModel!=null){
                 val mainUtilClass = UtilsClass(activity)
                 // Push unregistration runs only when a user model is passed, and it runs before
                 // the activity finishes.
                 mainUtilClass.unRegisterFromPushNotification(true,userInfoModel)
            }
            activity.startActivity(Intent(activity, HandleRedirectionActivity::class.java))
            CookieManager.getInstance().removeAllCookie()
            // clearData runs 100 ms later on the main thread, after the redirect has been started
            // and this activity has been told to finish.
            Handler(Looper.getMainLooper()).postDelayed({ gvc.clearData() }, 100)
            activity.finish()
        }

        /**
         * Builds form params in field order. A null fieldsArray yields only the token and project
         * ids, and empty or unselected fields add nothing.
         */
        fun constructWebData(fieldsArray: ArrayList<Any>?,atlToken: String, projectId: Int,globalUser: GlobalVariableClass?,requestTypeId:Int =0): ArrayList<Pair<String, Any>>
        {
            val params = ArrayList<Pair<String, Any>>()
            params.add("atl_token" to atlToken)
            params.add("projectId" to projectId)
            // The project id is sent under both keys.
            params.add("pid" to projectId)
            var additionalRequestTypeFields:String = ""
            fieldsArray?.forEach{
                if(it is ReadOnlyTextField){
                    if(it.selectedIds.size!=0){
                        if(globalUser!!.isCloud){
                            for(index in 0 until it.selectedIds.size){
                                // On cloud, each selected value becomes one connectPropertyValues
                                // entry inside a JSON object that is itself escaped into a string.
                                // The first entry opens that wrapper and later entries start with
                                // a comma. Quotes in values are backslash-escaped and newlines
                                // become spaces so the embedded string stays valid.
                                additionalRequestTypeFields += if(additionalRequestTypeFields.length==0)"{\"com.elements.connect.jira.cloud.issue.property\":\"{\\\"schemaVersion\\\":\\\"1.0\\\",\\\"connectPropertyValues\\\":[{\\\"itemId\\\":\\\"${it.fieldId}\\\",\\\"name\\\":\\\"${it.fieldName}\\\",\\\"mirrorFieldId\\\":\\\"${it.fieldMirror}\\\",\\\"values\\\":[\\\"${it.selectedIds[index].replace("\"","\\\"").replace("\n"," ")}\\\"]}" else ",{\\\"itemId\\\":\\\"${it.fieldId}\\\",\\\"name\\\":\\\"${it.fieldName}\\\",\\\"mirrorFieldId\\\":\\\"${it.fieldMirror}\\\",\\\"values\\\":[\\\"${it.selectedIds[index].replace("\"","\\\"").replace("\n"," ")}\\\"]}"
                            }
                            // Cloud values go only into requestProperties, so the per-value params
                            // below are skipped for this field.
                            return@forEach
                        }
                        for(index in 0 until it.selectedIds.size)
                            // Each selection adds its own pair, so the same key repeats once per
                            // value.
                            params.add(it.fieldId to it.selectedIds[index])
                    }
                }
                else if(it is MultilineTextField){
                    if(it.value.isNotEmpty())
                        params.add(it.fieldId to it.value)
                }
                else if(it is SingleSelectField){
                    if(it.selectedID.isNotEmpty()) {
                        if(globalUser!!.isCloud){
                            additionalRequestTypeFields += if(additionalRequestTypeFields.length==0)"{\"com.elements.connect.jira.cloud.issue.property\":\"{\\\"schemaVersion\\\":\\\"1.0\\\",\\\"connectPropertyValues\\\":[{\\\"itemId\\\":\\\"${it.fieldId}\\\",\\\"name\\\":\\\"${it.fieldName}\\\",\\\"mirrorFieldId\\\":\\\"${it.fieldMirror}\\\",\\\"values\\\":[\\\"${it.selectedID}\\\"]}" else ",{\\\"itemId\\\":\\\"${it.fieldId}\\\",\\\"name\\\":\\\"${it.fieldName}\\\",\\\"mirrorFieldId\\\":\\\"${it.fieldMirror}\\\",\\\"values\\\":[\\\"${it.selectedID}\\\"]}"
                            return@forEach
                        }
                        params.add(it.fieldId!! to it.selectedID) }
                }
                else if(it is DateTimeField){
                    if(it.selectedDate!=null){
                        if(it.dateTime!="datetime"){

                            if(it.userLanguage!=null && it.userLanguage!!.isNotEmpty() && it.dateFormat!!.isNotEmpty()) {
                                // userLanguage must contain "_", for example "en_US" gives
                                // Locale("en", "US"). Without it the [1] index throws. dateFormat
                                // must also be non-null once userLanguage is set.
                                val sdf = STRFTime(
                                    it.dateFormat!!,
                                    Locale(
                                        it.userLanguage?.split("_")!![0],
                                        it.userLanguage?.split("_")!![1]
                                    )
                                )
                                sdf.timeZone = TimeZone.getDefault()
                                // The formatted text is lowercased with the root locale, so a
                                // month shown as "Jan" is sent as "jan".
                                params.add(it.fieldId!! to sdf.format(it.selectedDate!!).lowercase(Locale.ROOT))
                            } else {
                                // With no user language or format, the date falls back to a
                                // four-digit year on API 24 and up and a two-digit year below.
                                val sdf = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) else SimpleDateFormat("yy-MM-dd", Locale.getDefault())
                                sdf.timeZone = TimeZone.getDefault()
                                params.add(it.fieldId!! to sdf.format(it.selectedDate!!).lowercase(Locale.ROOT))
                            }

                        } else {
                            // Date-time fields with an empty dateTimeFormat add no param.
                            if (it.dateTimeFormat!!.isNotEmpty()) {
                                val sdf: STRFTime
                                    if(it.userLanguage!=null && it.userLanguage!!.isNotEmpty()) {
                                        sdf = STRFTime(
                                            it.dateTimeFormat!!,
                                            Locale(
                                                it.userLanguage?.split("_")!![0],
                                                it.userLanguage?.split("_")!![1]
                                            )
                                        )
                                    } else {
                                        sdf = STRFTime(it.dateTimeFormat!!, locale = Locale.getDefault())
                                    }
                                    sdf.timeZone = TimeZone.getDefault()
                                    params.add(it.fieldId!! to sdf.format(it.selectedDate!!).lowercase(Locale.ROOT))
                            }
                        }
                    }

                }
                else if(it is SingleUserPickerField){
                    if(it.selectedID.isNotEmpty())
                        params.add(it.fieldId!! to it.selectedID)
                }
                else if(it is MultiUserPickerField){
                    if(it.selectedID.size!=0){
                        for(individualID:Int in 0 until it.selectedID.size){
                            params.add(it.fieldId!! to it.selectedID[individualID])
                        }
                    }
                }
                else if(it is LabelField){
                    if(it.selectedID.size!=0){
                        for(individualID:Int in 0 until it.selectedID.size){
                            params.add(it.fieldId!! to it.selectedID[individualID])
                        }
                    }
                }
                else if(it is MultiSelectField){
                    if(it.selectedIDs.size!=0){
                        for(individualID:Int in 0 until it.selectedIDs.size){
                            params.add(it.fieldId!! to it.selectedIDs[individualID])
                        }
                    }
                }
                else if(it is CascadingSelectField){
                    if(it.mainValue.isNotEmpty() && it.childValue.isNotEmpty()){
                        params.add(it.fieldId!! to it.mainSelectedID)
                        // The child selection goes under fieldId plus ":1". A child without a main
                        // value sends nothing.
                        params.add(it.fieldId+":1" to it.childSelectedID)
                    } else if(it.mainValue.isNotEmpty() && it.childValue.isEmpty()){
                        params.add(it.fieldId!! to it.mainSelectedID)
                    }
                }
                else if(it is CheckBoxesField){
                    if(it.selectedID.size!=0){
                        for(individualID:Int in 0 until it.selectedID.size){
                            params.add(it.fieldId!! to it.selectedID[individualID])
                        }
                    }
                }
                else if(it is RadioSelectField){
                    // 0 means no radio option is selected.
                    if(it.selectedID!=0){
                        params.add(it.fieldId!! to it.selectedID)
                    }
                }
            }
            // Closes the array and wrapper opened by the first entry. With requestTypeId 5 the
            // tail is ],\"requestTypeId\":5}"}. globalUser must be non-null here even when no
            // field needed it.
            if (globalUser!!.isCloud && additionalRequestTypeFields.isNotEmpty()) params.add("requestProperties" to (additionalRequestTypeFields + "],\\\"requestTypeId\\\":"+requestTypeId+"}\"}"))
            return params
        }
    }
}
