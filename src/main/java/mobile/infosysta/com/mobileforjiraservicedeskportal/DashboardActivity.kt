package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.LocaleHelper
import Utils.LogFileClass
import Utils.UtilsClass
import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.anthonycr.grant.PermissionsManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener

/* This class acts as main Activity hosting the other Fragments in the App.
* */
class DashboardActivity : AppCompatActivity() {

    //bind the current language to Activity context
    override fun attachBaseContext(newBase: Context?) {

        // The saved language (default "en") is applied before super.attachBaseContext so this
        // Activity's resources resolve in that language. A null newBase skips it.
        newBase?.let{
            LocaleHelper.onAttach(
                newBase, newBase.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)
                    .getString("selectedLanguage", "en")!!
            )
        }

        super.attachBaseContext(newBase)
    }

    // Inflate the interface and start the DashboardFragment, passing the issue extras when the App was opened from a notification
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is set before any Fragment is placed or any view is looked up.
        setContentView(R.layout.dashboard_activity)
        /*========================== Issue Details Block BEGIN ========================*/
        /* Start the DashboardFragment passing the issueKey and the portalId if they both exist as non-empty String Extras, otherwise start it without arguments
        * */
        if(intent.hasExtra("issueKey") && intent.getStringExtra("issueKey") != null && intent.getStringExtra("issueKey")!!.isNotEmpty() && intent.hasExtra("portalId") && intent.getStringExtra("portalId") != null && intent.getStringExtra("portalId")!!.isNotEmpty())
            // Both "issueKey" and "portalId" must be present and non-empty to open on that issue;
            // if either is missing or empty, the dashboard opens with no arguments.
            UtilsClass.fragmentTransactions(null, DashboardFragment.newInstance(intent.getStringExtra("issueKey")!!, intent.getStringExtra("portalId")!!),this )
        else
            UtilsClass.fragmentTransactions(null, DashboardFragment.newInstance(), this)
        /*========================== Issue Details Block END ========================*/

        // When the Keyboard opens the BottomNavigationView is hidden automatically
        KeyboardVisibilityEvent.setEventListener(
            this,
            object : KeyboardVisibilityEventListener {
                // Runs on every keyboard show or hide, so the navigation bar always follows the
                // keyboard state.
                override fun onVisibilityChanged(isOpen: Boolean) {
                    if (isOpen)
                        findViewById<BottomNavigationView>(R.id.bn_navigation)?.visibility = View.GONE
                    else if(!isOpen)
                        findViewById<BottomNavigationView>(R.id.bn_navigation)?.visibility = View.VISIBLE
                }
            })
        // Request Permissions needed to work with Files
        UtilsClass.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    // The user's answers reach the actions waiting on PermissionsManager (the attachment pickers and the storage request above)
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults)
    }

    //Function executed when the hardware Back button of the Android Device is pressed
    override fun onBackPressed() {
        // Only one Fragment is left in the back stack
        if(supportFragmentManager.backStackEntryCount == 1){
            // If the first tab is shown the App closes
            if(findViewById<ViewPager>(R.id.vp_viewpager).currentItem == 0){
                try{
                    finish()
                }catch (e:Exception){
                    val lfc = LogFileClass(this)
                    lfc.error("======> onBackPressed Exception" )
                    lfc.exception(e)
                    lfc.error("======> onBackPressed Exception" )
                }
            }
            // Otherwise the App only switches to the first tab
                else{
                // With one entry left on a tab other than the first, Back returns to tab 0 instead
                // of closing.
                findViewById<ViewPager>(R.id.vp_viewpager).currentItem = 0
            }
        } else{
            // Otherwise pop the top Fragment off the back stack
            if(supportFragmentManager.backStackEntryCount > 1)
            supportFragmentManager.popBackStack()
        }

    }

}
