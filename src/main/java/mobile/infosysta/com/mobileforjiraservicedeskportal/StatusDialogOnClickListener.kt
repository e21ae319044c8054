/*
 * When the bound view is clicked, this opens a rounded single-choice dialog of the status entries.
 * The chosen entry goes to StatusSelectedCallback, which is built with this listener.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice

internal class StatusDialogOnClickListener(val fragment: RequestFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val dialog = MaterialDialog(fragment.context!!)
        dialog.cornerRadius(10f)
        dialog.listItemsSingleChoice(R.array.statusDialogItems,
            selection = StatusSelectedCallback(this)

        )
        dialog.show()
    }
}
