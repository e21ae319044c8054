/*
 * Builds a tappable date or date-time input row from an inflated layout, with a floating label, an
 * optional tooltip icon and a clear button. Taps call the caller's onClick and then open platform
 * pickers. The picked moment is written into the shared Calendar now, formatted, and passed to
 * setValue, which updates the view and selectedDate and calls onSetValue. resetField and the clear
 * icon both empty the value, but only resetField notifies onSetValue. After clearValues, every
 * method that uses dateSelectFieldView!! throws, while getFieldVisibility, hideField and showField
 * just do nothing.
 */
package Fields

import Utils.STRFTime
import Utils.UtilsClass

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

import com.infosysta.mobile.mfjsdp.app4legalSupport.R

import kotlinx.android.synthetic.main.datetime_select_field.view.*

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * labelText, required and description must not be null at construction, because init dereferences
 * them with !!. A dateTime of exactly "datetime" picks a date and then a time; any other value
 * picks only a date.
 */
class DateTimeField(private var context: Context?, private var rootView: RelativeLayout?, private var labelText: String?, private var dateTime: String?, private val fieldID: String?, private var dateFormat: String? = "", private var dateTimeFormat: String? = "", private var userLanguage: String? = "",
                    private val onClick: () -> Unit = { }, private var required: Boolean? = false, private var description: String? = "", endIcon: Int = R.drawable.date_icon, private var otherData: ArrayList<String> = arrayListOf(),
                    private var onSetValue : (value: String, selectedId: Date?) -> Unit = { _, _ -> }
) {
    // Holds the inflated layout that every method reads; it is null only after clearValues.
    private var dateSelectFieldView: View? = null
    // Set only through setValue; the clear icon and resetField set it back to null.
    var selectedDate: Date? = null
        private set
    // One Calendar reused for every pick, so parts a picker does not set carry over from earlier
    // picks or from creation, such as seconds, or the hour in date-only mode.
    private var now: Calendar? = null
    // Nothing shown ever sets this to false, so the clear icon is always shown and hidden along
    // with the value.
    private var isClearEnabled = true

    init {
        // Inflated with no parent; the caller attaches it through field.
        dateSelectFieldView = LayoutInflater.from(context).inflate(R.layout.datetime_select_field,null)
        now = Calendar.getInstance();
        isClearEnabled = true;
        setFloatingLabel(labelText!!)
        setRightIcon(endIcon)
        // Mirrors resetField but never calls onSetValue, so listeners keep the last value they
        // were given.
        dateSelectFieldView!!.iv_clear.setOnClickListener {
            dateSelectFieldView!!.tv_dateValueLabel.text = "";
            selectedDate = null
            dateSelectFieldView!!.cl_valueContainer.visibility = View.GONE

            if (isClearEnabled) {
                dateSelectFieldView!!.iv_clear.visibility = View.GONE
            }
            // 16sp for an empty field, against 13sp once setValue shows a value.
            dateSelectFieldView!!.tv_dateLabel.textSize = 16F
        }

        // All four tap targets run the caller's onClick first and then open the same picker.
        dateSelectFieldView!!.tv_dateLabel.setOnClickListener { onClick(); onClickListener() }
        dateSelectFieldView!!.iv_rightImage.setOnClickListener { onClick();
        onClickListener()}
        dateSelectFieldView!!.tv_dateValueLabel.setOnClickListener {  onClick();
            onClickListener()}
        dateSelectFieldView!!.cl_dateSelectFieldView.setOnClickListener { onClick();
            onClickListener()}

        // An empty description hides the tip icon; otherwise the text is parsed as HTML for the
        // tooltip.
        if (description!!.isNotEmpty()) {
            dateSelectFieldView!!.iv_tipImage.setOnClickListener {
                UtilsClass.showToolTip(context!!, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Html.fromHtml(description!!, Html.FROM_HTML_MODE_LEGACY)
                } else {
                    Html.fromHtml(description!!)
                }, it, rootView!!)
            }
        } else {
            dateSelectFieldView!!.iv_tipImage.visibility = View.GONE
        }
    }

    // Drops all references; the object can't be used afterwards except through the null-safe
    // visibility methods.
    fun clearValues() {
        dateSelectFieldView = null
        selectedDate = null
        now = null
        context = null
        rootView = null
        labelText = null
        description = null
        required = null
        dateTime = null
    }

    // Adds " *" only when required was true at construction or at this call.
    fun setFloatingLabel(text: String) {
        if (required!!) {
        dateSelectFieldView!!.tv_dateLabel.text = "$text *"
        } else {
            dateSelectFieldView!!.tv_dateLabel.text = text
        }
    }

    // Strips every asterisk but keeps the space before it, so "Name *" comes back as "Name ".
    fun getFloatingLabelText(): String {
        return dateSelectFieldView!!.tv_dateLabel.text.toString().replace("*", "")
    }

    // Works on the current label text instead of rebuilding it from labelText. true adds " *" on
    // each call, and false writes the text back as it is.
    fun setRequired(isRequired: Boolean) {
        if (isRequired) {
            dateSelectFieldView!!.tv_dateLabel.text = dateSelectFieldView!!.tv_dateLabel.text.toString() + " *";
        } else {
            dateSelectFieldView!!.tv_dateLabel.text = dateSelectFieldView!!.tv_dateLabel.text.toString();
        }
    }

    // Throws once clearValues has run.
    val field: View
        get() = dateSelectFieldView!!

    // Returns null after clearValues instead of throwing.
    fun getFieldVisibility(): Int? {
        return dateSelectFieldView?.cl_dateSelectFieldView?.visibility
    }

    fun setRightIcon(resID: Int) {
        dateSelectFieldView!!.iv_rightImage.setImageResource(resID)
    }

    fun getFieldId(): String? {
        return fieldID
    }

    // Returns the displayed formatted text, not the Date; use selectedDate for that.
    fun getValue() : String{
        return dateSelectFieldView!!.tv_dateValueLabel.text.toString()
    }

    fun setValue(newValue: String, selectedId: Date? = null) {
        dateSelectFieldView!!.tv_dateValueLabel.text = newValue;
        selectedDate = selectedId
        // Copying the date into now makes the next picker open on the chosen value; without one
        // the picker keeps its last date.
        selectedDate?.let { now!!.time = it }
        dateSelectFieldView!!.cl_valueContainer.visibility = View.VISIBLE;

        if (isClearEnabled) {
            dateSelectFieldView!!.iv_clear.visibility = View.VISIBLE
        }

        dateSelectFieldView!!.tv_dateLabel.textSize = 13F;
        // Fires for user picks and for programmatic calls alike.
        onSetValue(newValue, selectedId)
    }

    fun getUserLanguage(): String? {
        return userLanguage
    }

    fun getDateTimeFormat(): String? {
        return dateTimeFormat
    }

    fun getDateFormat(): String? {
        return dateFormat
    }

    fun getDateTime(): String? {
        return dateTime
    }

    // Also notifies onSetValue with "" and null, unlike the clear icon.
    fun resetField() {
        dateSelectFieldView!!.tv_dateValueLabel.text = ""
        selectedDate = null
        dateSelectFieldView!!.cl_valueContainer.visibility = View.GONE

        if (isClearEnabled) {
            dateSelectFieldView!!.iv_clear.visibility = View.GONE
        }

        dateSelectFieldView!!.tv_dateLabel.textSize = 16F
        onSetValue("", null)
    }

    // Opens a date picker (followed by a time picker for "datetime" fields); uses the user's
    // locale and formats when both are known, otherwise fixed default formats.
    private fun onClickListener() {
        // The user's locale and formats are used only when userLanguage and dateTimeFormat are
        // both non-null and non-empty.
        if (userLanguage != null && dateTimeFormat != null && userLanguage!!.isNotEmpty() && dateTimeFormat!!.isNotEmpty()) {
            if (dateTime == "datetime") {
                // The date picker opens on now's date; choosing a date opens a 24-hour time picker
                // seeded with now's hour and minute.
                val d = DatePickerDialog(context!!, DatePickerDialog.OnDateSetListener { _, year1, monthOfYear, dayOfMonth ->
                    val timePickerDialog = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        val df = STRFTime(dateTimeFormat!!, Locale(userLanguage?.split("_")!![0], userLanguage?.split("_")!!.getOrElse(1) { "" }))
                        df.timeZone = TimeZone.getDefault()
                        // monthOfYear is zero-based, like Calendar's, so 2 means March; seconds
                        // and milliseconds are left as they were in now.
                        now!!.set(year1, monthOfYear, dayOfMonth, hourOfDay, minute)

                        setValue(df.format(now!!.time), now!!.time);
                    }, now!!.get(Calendar.HOUR_OF_DAY), now!!.get(Calendar.MINUTE), true)
                    timePickerDialog.show()
                }, now!!.get(Calendar.YEAR), now!!.get(Calendar.MONTH), now!!.get(Calendar.DAY_OF_MONTH))
                d.show()
            } else {
                val d = DatePickerDialog(context!!, DatePickerDialog.OnDateSetListener { _, year1, monthOfYear, dayOfMonth ->
                    val df = STRFTime(dateFormat!!, Locale(userLanguage?.split("_")!![0], userLanguage?.split("_")!!.getOrElse(1) { "" }))
                    df.timeZone = TimeZone.getDefault()
                    // The three-argument set leaves hour and minute as they were from earlier
                    // picks.
                    now!!.set(year1, monthOfYear, dayOfMonth)

                    setValue(df.format(now!!.time), now!!.time);
                }, now!!.get(Calendar.YEAR), now!!.get(Calendar.MONTH), now!!.get(Calendar.DAY_OF_MONTH))
                d.show()
            }
        } else {
            if (dateTime == "datetime") {
                val d = DatePickerDialog(context!!, DatePickerDialog.OnDateSetListener { _, year1, monthOfYear, dayOfMonth ->
                    val timePickerDialog = TimePickerDialog(context, TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
                        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZ", Locale.getDefault())
                        df.timeZone = TimeZone.getDefault()
                        now!!.set(year1, monthOfYear, dayOfMonth, hourOfDay, minute)
                        // This local shadows the dateFormat property. Hour 14 and minute 30 show
                        // as "2:30 PM" in an English default locale.
                        val dateFormat = SimpleDateFormat("dd/MMM/yy h:mm a", Locale.getDefault())
                        dateFormat.timeZone = TimeZone.getDefault()
                        setValue(dateFormat.format(now!!.time), now!!.time);
                    }, now!!.get(Calendar.HOUR_OF_DAY), now!!.get(Calendar.MINUTE), true)
                    timePickerDialog.show()
                }, now!!.get(Calendar.YEAR), now!!.get(Calendar.MONTH), now!!.get(Calendar.DAY_OF_MONTH))
                d.show()
            } else {
                val d = DatePickerDialog(context!!, DatePickerDialog.OnDateSetListener { _, year1, monthOfYear, dayOfMonth ->
                    val dateFormat = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    } else {
                        SimpleDateFormat("yy-MM-dd", Locale.getDefault())
                    }
                    dateFormat.timeZone = TimeZone.getDefault()
                    now!!.set(year1, monthOfYear, dayOfMonth)
                    setValue(dateFormat.format(now!!.time), now!!.time);
                }, now!!.get(Calendar.YEAR), now!!.get(Calendar.MONTH), now!!.get(Calendar.DAY_OF_MONTH))

                d.show()
            }
        }
    }

    // Returns the same list passed in, not a copy.
    fun getOtherData(): ArrayList<String> {
        return otherData
    }

    // Null-safe, so it does nothing after clearValues.
    fun hideField() {
        dateSelectFieldView?.cl_dateSelectFieldView?.visibility = View.GONE
    }

    fun showField() {
        dateSelectFieldView?.cl_dateSelectFieldView?.visibility = View.VISIBLE
    }

    // Replaces the callback; calling it with no argument installs a no-op.
    fun onValueChange(onSetValue : (value: String, selectedId: Date?) -> Unit = { _, _ -> }) {
        this.onSetValue = onSetValue
    }
}
