/*
 * Builds a label-picking form field: it inflates a layout, and a tap on its main area opens a
 * MaterialDialog with a search box and an add icon. Typed text is held back by a main-thread
 * Handler until typing pauses, then passed to onSearchLabels together with the dialog, the current
 * selection and a callback. A label from that callback or from the add icon goes through addChips,
 * which closes the dialog, appends a removable chip and records the label in selectedID.
 * onSetValue then receives the list. Chips in the container and entries in selectedID share the
 * same order, and chip removal relies on that to find which entry to drop.
 */
package Fields

import Utils.UtilsClass
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.flexbox.FlexboxLayout
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import com.makeramen.roundedimageview.RoundedImageView
import com.wang.avi.AVLoadingIndicatorView
import org.json.JSONArray

/**
 * A field that collects labels as removable chips, picked through a search dialog. The host
 * supplies the search through onSearchLabels and is told of changes through onSetValue.
 */
class LabelField(  private var context: Context?,
        private var rootView: RelativeLayout?,
        private var labelText: String?,
        private val onSearchLabels: (searchedText: String, dialog: MaterialDialog, selectedID: ArrayList<String>, onClickLabel: (label: String, userId: JSONArray) -> Unit) -> Unit,
        private var fieldID: String?,
        val onClick: () -> Unit = {},
        private var required: Boolean? = false,
        private var description: String? = "",
        endIcon: Int = R.drawable.search_user_icon,
        private var onSetValue: (ArrayList<String>) -> Unit = {} ){

    // Root of the inflated layout; every view lookup in the class goes through it.
    private var labelSelectFieldView: View? = null
    var dialog: MaterialDialog? = null
    // Chosen labels, kept at the same index as their chip in fbl_chipContainer.
    private var selectedID: ArrayList<String>? = ArrayList()

    private var handler: Handler? = Handler(Looper.getMainLooper())
    private var delay: Long? = 1000
    var lasTextEdit: Long? = 0
    var searchText: String? = ""
    // Starts the search only once typing has paused
    private var inputFinishChecker: Runnable? = Runnable {
        // The runnable is posted delay ms after the latest edit, and every newer edit cancels the
        // older post. So when it runs, now is at least lasTextEdit + 1000, which passes this test
        // with 500 ms to spare: edit at t=0, run at t=1000, 1000 > 500.
        if (System.currentTimeMillis() > lasTextEdit!! + delay!! - 500) {
            onTextChanged(searchText!!)
        }
    }


    // After this every member is null, so any method that uses !! on these fields throws
    // NullPointerException; only getFieldVisibility, hideField, showField and getFieldId tolerate
    // it.
    fun clearValues() {
        labelSelectFieldView = null
        selectedID =null
        context = null
        rootView =null
        labelText = null
        required =null
        description=null
        fieldID=null
        // Must come before handler and inputFinishChecker are nulled, or a pending search could
        // still fire on the cleared object.
        handler!!.removeCallbacks(inputFinishChecker!!)
        handler=null
        lasTextEdit=null
        delay=null
        searchText=null
        inputFinishChecker=null
        dialog =null

    }

    init {

        // Inflated with no parent; the caller places getField() into its own layout.
        labelSelectFieldView = LayoutInflater.from(context).inflate(R.layout.label_field, null)

        // Throws if labelText is null. setFloatingLabel also reads required, so passing null for
        // required fails here.
        setFloatingLabel(labelText!!)
        setRightIcon(endIcon)

        // An empty description hides the tip icon. A null description throws.
        if (description!!.isNotEmpty()) {
            labelSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).setOnClickListener(object :
                    View.OnClickListener {
                override fun onClick(view: View) {
                    // API 24 and later need the flags argument; older versions only have the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        UtilsClass.showToolTip(context!!, Html.fromHtml(description!!, Html.FROM_HTML_MODE_LEGACY), view, rootView!!)
                    } else {
                        UtilsClass.showToolTip(context!!, Html.fromHtml(description!!), view, rootView!!)
                    }
                }
            })
        } else {
            labelSelectFieldView!!.findViewById<ImageView>(R.id.iv_tipImage).visibility = View.GONE
        }

        labelSelectFieldView!!.findViewById<ConstraintLayout>(R.id.cl_labelSelectMainView).setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(view: View?) {
                onClick()
                // Each tap builds a new dialog and replaces the stored reference.
                dialog = context!!.let { MaterialDialog(it) }
                dialog!!.cornerRadius(10f)
                dialog!!.show {
                    customView(R.layout.label_dialog_layout, scrollable = true, noVerticalPadding = true)

                }
                // Runs a search with a two-space query before any listener is attached, so the
                // host can fill the dialog as soon as it opens.
                onTextChanged("  ")
                var searchView = dialog!!.getCustomView().findViewById<SearchView>(R.id.userPickerSearchView)
                var addImage = dialog!!.getCustomView().findViewById<ImageView>(R.id.iv_addImage)

                searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(searchedText: String): Boolean {
                        // The loading indicator is shown on each keystroke; nothing here hides it,
                        // so the host must do so through the dialog it receives.
                        dialog!!.getCustomView().findViewById<AVLoadingIndicatorView>(R.id.aiv_indicator).visibility=View.VISIBLE
                        if (searchedText.isEmpty()) {
                            addImage.visibility = View.GONE
                        } else {
                            addImage.visibility = View.VISIBLE
                        }
                        searchText = searchedText
                        // The debounce: cancel the pending run, stamp the time, post again. Edits
                        // at 0, 300 and 600 ms give one search, at 1600 ms, for the text typed at
                        // 600 ms.
                        handler!!.removeCallbacks(inputFinishChecker!!)
                        lasTextEdit = System.currentTimeMillis()
                        handler!!.postDelayed(inputFinishChecker!!, delay!!)
                        return true
                    }
                })
                addImage.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // Uses the raw query text as the label.
                        addChips(searchView.query.toString())
                        // Called even when addChips rejected a duplicate; the list is then
                        // unchanged.
                        onSetValue(selectedID!!)
                    }
                })
            }
        })
    }

    fun getField(): View {
        return labelSelectFieldView!!
    }

    fun setFloatingLabel(text: String) {
        if (required!!) {
            // Required fields get " *" appended to the shown label.
            labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).text = "$text *"
        } else {
            labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).text = text
        }
    }

    fun getFloatingLabelText(): String {
        // Strips every asterisk but keeps the space before it: "Tags *" becomes "Tags ".
        return labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).text!!.toString().replace("*", "")
    }

    // Each true call appends another " *", and false leaves the text as it is.
    fun setRequired(isRequired: Boolean) {
        if (isRequired) {
            labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).text = labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).text.toString() + " *"
        } else {
            labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).text = labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).text.toString()
        }
    }

    fun getFieldVisibility(): Int? {
        return labelSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_labelSelectMainView)?.visibility
    }

    fun getFieldId(): String? {
        return fieldID
    }

    fun setRightIcon(resID: Int) {
        labelSelectFieldView!!.findViewById<ImageView>(R.id.iv_rightImage).setImageResource(resID)
    }

    fun getValue(): ArrayList<String> {
        var valueList = ArrayList<String>()
        // Reads the labels back from the chip TextViews, in display order.
        for (i in 0 until labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).childCount) {
            valueList.add(labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).getChildAt(i).findViewById<TextView>(R.id.tv_label).text.toString())
        }
        return valueList
    }

    fun getSelectedID(): ArrayList<String> {
        // Returns the field's own list object, not a copy, so later adds and removals show through
        // it.
        return selectedID!!
    }

    fun resetField() {
        // The list is replaced, not emptied, so lists returned earlier by getSelectedID keep their
        // old contents. Size 16 is the label size with no chips, and 13 the size with chips.
        labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).removeAllViews()
        selectedID = ArrayList<String>()
        labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).setTextSize(16f)
    }

    fun setValue(labels: Array<String>) {
        // Appends to any existing chips; labels already chosen only raise the toast.
        labels.forEach {
            addChips(it)
        }
        if (labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).childCount>0)
        {
            labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).setTextSize(13f)
        }

        // Reports once, after all labels are added.
        onSetValue(selectedID!!)
    }

    fun onValueChange(onSetValue: (ArrayList<String>) -> Unit = {}) {
        // Replaces, rather than adds to, the listener given to the constructor.
        this.onSetValue = onSetValue
    }

    fun hideField() {
        labelSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_labelSelectMainView)?.visibility = View.GONE
    }

    fun showField() {
        labelSelectFieldView?.findViewById<ConstraintLayout>(R.id.cl_labelSelectMainView)?.visibility = View.VISIBLE
    }

    internal fun onTextChanged(searchText: String) {
        // dialog!! means this may only run once a dialog has been created by a tap. The host's
        // callback adds the label, and its JSONArray is ignored.
        this.onSearchLabels(searchText, dialog!!, selectedID!!) {
            label: String, _: JSONArray ->
            addChips(label)
            onSetValue(selectedID!!)
        }
    }

    internal fun addChips(label: String) {
        // Duplicates are matched by exact string equality.
        if (!selectedID!!.contains(label)) {
            dialog?.getCustomView()?.findViewById<SearchView>(R.id.userPickerSearchView)?.clearFocus()
            // A successful add always closes the dialog, so each opening yields at most one chip.
            dialog?.dismiss()
            val chipView = LayoutInflater.from(context).inflate(R.layout.custum_chip_view, null)

            chipView?.findViewById<ImageView>(R.id.iv_chipClear)?.visibility = View.VISIBLE
            chipView?.findViewById<RoundedImageView>(R.id.riv_avatar)?.visibility = View.GONE

            chipView?.findViewById<TextView>(R.id.tv_label)?.text = label
            chipView.findViewById<ImageView>(R.id.iv_chipClear).setOnClickListener(object :
                    View.OnClickListener {
                override fun onClick(view: View?) {
                    // The entry is removed by the chip's current index, so this must run before
                    // removeView; afterwards indexOfChild would return -1.
                    selectedID!!.removeAt(labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).indexOfChild(chipView))
                    labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).removeView(chipView)
                    if ( labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).childCount==0) {
                        labelSelectFieldView!!.findViewById<TextView>(R.id.tv_labelSelect).setTextSize(16f)
                    }
                }
            })
            // Added at the end, matching the add to the end of selectedID below, so both keep the
            // same order.
            labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).addView(chipView, labelSelectFieldView!!.findViewById<FlexboxLayout>(R.id.fbl_chipContainer).childCount)
            selectedID!!.add(label)
        } else {
            // Duplicates leave both the chips and selectedID untouched.
            Toast.makeText(context, context?.getString(R.string.alreadySelected), Toast.LENGTH_SHORT).show()
        }
    }

}
