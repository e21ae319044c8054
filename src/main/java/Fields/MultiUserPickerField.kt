/*
 * Lets the user build a list of people, or Insight objects, shown as chips, reusing
 * SingleUserPickerField's view, search dialog and avatar loader. Tapping the field opens the
 * picker. Each pick appends a chip and its id, and a chip's remove action deletes both at the same
 * position. The label shrinks to 13 while any chip is shown and returns to 16 when none remain.
 * clearValues ends the field's use and shuts down its Picasso instance.
 */
package Fields

import Models.UserInfoModel

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.google.android.flexbox.FlexboxLayout
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.squareup.picasso.Picasso

/**
 * Picks several users (or Insight objects with isInsight), each found through the search dialog
 * of SingleUserPickerField and shown as a removable chip. selectedID holds their names (account
 * ids on cloud, object keys for Insight) in chip order.
 */
class MultiUserPickerField(
    var activity: FragmentActivity?,
    private var rootView: RelativeLayout?,
    labelText: String?,
    fieldID: String?,
    private var userInfoModel: UserInfoModel?,
    private var required: Boolean? = false,
    private var description: String? = "",
    private val isInsight: Boolean = false
) {

    private var userPickerFieldView: View? = null
    private var picasso: Picasso? = null
    var fieldId: String? = fieldID
    val selectedID: ArrayList<String> = ArrayList()

    init {
        // One Picasso instance is made per field and shared by every chip, so clearValues can shut
        // it down once.
        picasso = SingleUserPickerField.avatarPicasso(activity!!, userInfoModel!!)
        userPickerFieldView = SingleUserPickerField.pickerView(activity!!, rootView!!, labelText, required!!, description!!) {
            SingleUserPickerField.openPicker(activity!!, userInfoModel!!, isInsight, picasso, 0) { person ->
                if (selectedID.contains(person.userId)) {
                    // A person already in selectedID is refused, so no id appears twice.
                    Toast.makeText(activity, R.string.alreadySelected, Toast.LENGTH_SHORT).show()
                } else {
                    // Chips are appended, so a chip's position is its id's index in selectedID.
                    val container = userPickerFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer)
                    container.addView(SingleUserPickerField.personChip(activity!!, picasso, person) { chip ->
                        selectedID.removeAt(container.indexOfChild(chip))
                        container.removeView(chip)
                        if (container.childCount == 0) userPickerFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize = 16f
                    })
                    // The id is added right after its chip, so both lists grow together. For
                    // example, picking A then B gives ids [A, B] and chips at positions 0 and 1.
                    selectedID.add(person.userId)
                    userPickerFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize = 13f
                }
            }
        }
    }

    val field: View
        get() = userPickerFieldView!!

    fun getIsInsight(): Boolean = isInsight

    fun resetField() {
        userPickerFieldView!!.findViewById<FlexboxLayout>(R.id.ll_ShipContainer).removeAllViews()
        userPickerFieldView!!.findViewById<TextView>(R.id.tv_multiSelectLabel).textSize = 16f
        selectedID.clear()
    }

    // After this, every member that reads the view with !! throws.
    fun clearValues() {
        userPickerFieldView = null
        activity = null
        rootView = null
        userInfoModel = null
        required = null
        description = null
        selectedID.clear()
        picasso?.shutdown()
        picasso = null
    }
}
