package mobile.infosysta.com.mobileforjiraservicedeskportal

import Utils.UtilsClass
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The add-comment screen the details' button opens: it hosts CommentFragment for the request in
 * the "issueId" extra ("portalId", the service desk id, is needed for attachments). The screen
 * closes when the fragment is closed, by back or after the comment is posted.
 */
class DetailsAddCommentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) finish()
        }
        if (savedInstanceState == null) {
            UtilsClass.fragmentTransactions(
                this,
                CommentFragment.newInstance(
                    intent.getStringExtra("issueId") ?: "",
                    intent.getStringExtra("portalId")?.toIntOrNull() ?: 0
                ) { finish() },
                frameLayoutID = android.R.id.content
            )
        }
    }
}
