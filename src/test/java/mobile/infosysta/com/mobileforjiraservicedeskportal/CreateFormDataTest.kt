/*
 * Robolectric tests that fill each field kind of a create form and check the values built from
 * them. filledForm gives every field of the hardware form a known value. The same fields then feed
 * two builders: UtilsClass.constructWebData, which returns name/value pairs for the form call, and
 * UtilsClass.constructAPIData, which returns a JSON body for the REST call. Other tests cover date
 * text for each site format and language, clearing a cascading select, and the date and time
 * pickers. Each test opens its own form, and TestSite.quiet runs after every test.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.CascadingSelectField
import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.LabelField
import Fields.MultiSelectField
import Fields.MultiUserPickerField
import Fields.MultilineTextField
import Fields.RadioSelectField
import Fields.SingleSelectField
import Fields.SingleUserPickerField
import Models.PersonModel
import Utils.STRFTime
import Utils.UtilsClass
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.RelativeLayout
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.openCreateForm
import java.util.GregorianCalendar
import java.util.Locale

/** The values each field kind of a built form sends, through the form call and the REST call. */
@RunWith(RobolectricTestRunner::class)
class CreateFormDataTest {
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    /**
     * GregorianCalendar months count from zero, so 4 is May; this is 1 May 2030 at 14:30 in the
     * JVM's default time zone.
     */
    private val may1 = GregorianCalendar(2030, 4, 1, 14, 30).time

    /**
     * Takes the n-th field of kind T in the order the fields appear in the form. It throws if
     * fieldsArray is null or if the form holds fewer than n+1 fields of that kind.
     */
    private inline fun <reified T> CreateScreenFragment.field(n: Int = 0) = fieldsArray!!.filterIsInstance<T>()[n]

    /** The hardware form with every field filled. */
    private fun filledForm(): CreateScreenFragment {
        val form = openCreateForm(1, 2)
        // The quote and the line break check that summary text passes through unchanged into both
        // the pairs and the JSON.
        form.field<MultilineTextField>().setValue("Say \"hi\"\nbye")
        form.field<SingleSelectField>().setValue("15 inch", "10101")
        form.field<MultiSelectField>().setValues(arrayOf("Mouse", "Headset"), arrayListOf("10110", "10112"))
        form.field<CascadingSelectField>().setValue("London", 10120, "Floor 2", 10122)
        form.field<RadioSelectField>().setValues(10131)
        form.field<CheckBoxesField>().setValues(listOf("10140", "10141"))
        // Index 0 is the date-only field and index 1 is the date-time field; the same instant
        // fills both.
        form.field<DateTimeField>(0).setValue("x", may1)
        form.field<DateTimeField>(1).setValue("x", may1)
        form.field<SingleUserPickerField>().setValue(PersonModel("bob", "Bob Baker"))
        // The multi user picker is filled by adding ids straight to selectedID, with no setter
        // call.
        form.field<MultiUserPickerField>().selectedID.addAll(listOf("alice", "bob"))
        form.field<LabelField>().setValue(arrayOf("laptop", "urgent"))
        return form
    }

    @Test
    fun formCallSendsOnePairPerValue() {
        // Each pair is joined as name=value, so one list comparison checks order and repeats. A
        // multi-valued field repeats its name once per value, and the cascading child goes under
        // the name with ":1" added.
        val pairs = UtilsClass.constructWebData(filledForm().fieldsArray, "tok", 10000, TestSite.app, 2).map { "${it.first}=${it.second}" }
        assertEquals(listOf("atl_token=tok", "projectId=10000", "pid=10000", "summary=Say \"hi\"\nbye", "customfield_10010=10101",
            "customfield_10011=10110", "customfield_10011=10112", "customfield_10012=10120", "customfield_10012:1=10122",
            "customfield_10013=10131", "customfield_10014=10140", "customfield_10014=10141", "customfield_10015=2030-05-01",
            "customfield_10016=2030-05-01 14:30", "customfield_10017=bob", "customfield_10018=alice", "customfield_10018=bob",
            "labels=laptop", "labels=urgent"), pairs)
    }

    @Test
    fun restCallSendsEachKindInItsShape() {
        // The last argument becomes requestFieldValues.attachment, and 1 and 2 come back as
        // serviceDeskId and requestTypeId.
        val body = JSONObject(UtilsClass.constructAPIData(filledForm().fieldsArray, 1, 2, arrayListOf("temp7")))
        val v = body.getJSONObject("requestFieldValues")
        assertEquals("Say \"hi\"\nbye", v.getString("summary"))
        assertEquals("""{"id":"10101"}""", v.getJSONObject("customfield_10010").toString())
        assertEquals("""[{"id":"10110"},{"id":"10112"}]""", v.getJSONArray("customfield_10011").toString())
        assertEquals("""{"id":"10120","child":{"id":"10122"}}""", v.getJSONObject("customfield_10012").toString())
        assertEquals("""{"id":"10131"}""", v.getJSONObject("customfield_10013").toString())
        assertEquals("""[{"id":"10140"},{"id":"10141"}]""", v.getJSONArray("customfield_10014").toString())
        assertEquals("2030-05-01", v.getString("customfield_10015"))
        // The expected date-time text uses the local zone offset, so it holds under any default
        // time zone.
        assertEquals(java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(may1), v.getString("customfield_10016"))
        assertEquals("""{"name":"bob"}""", v.getJSONObject("customfield_10017").toString())
        assertEquals("""[{"name":"alice"},{"name":"bob"}]""", v.getJSONArray("customfield_10018").toString())
        assertEquals("""["laptop","urgent"]""", v.getJSONArray("labels").toString())
        assertEquals("""["temp7"]""", v.getJSONArray("attachment").toString())
        assertEquals(1, body.getInt("serviceDeskId"))
        assertEquals(2, body.getInt("requestTypeId"))
    }

    @Test
    fun datesFollowTheSiteFormatAndLanguage() {
        val root = RelativeLayout(TestSite.app)
        // A and B carry a site date format and a language; C and D have neither.
        val fields = arrayListOf<Any>(
            DateTimeField(TestSite.app, root, "A", "date", "a", "%e/%b/%y", "%e/%b/%y %l:%M %p", "fr_FR"),
            DateTimeField(TestSite.app, root, "B", "datetime", "b", "%e/%b/%y", "%e/%b/%y %l:%M %p", "en_US"),
            DateTimeField(TestSite.app, root, "C", "date", "c"),
            DateTimeField(TestSite.app, root, "D", "datetime", "d"))
        fields.forEach { (it as DateTimeField).setValue("x", may1) }
        // drop(3) removes the atl_token, projectId and pid pairs that lead every list, as in the
        // first test. Example: "%e/%b/%y" in fr_FR turns 1 May 2030 into 1/mai/30.
        val pairs = UtilsClass.constructWebData(fields, "tok", 1, TestSite.app).drop(3).map { "${it.first}=${it.second}" }
        // Sent lower-cased; a date-time without the site's format is left out.
        assertEquals(listOf("a=1/mai/30", "b=1/may/30 2:30 pm", "c=2030-05-01"), pairs)
        // STRFTime copies an unknown directive such as %Q and plain text unchanged.
        assertEquals("Wed 01 May 2030, 14:30 %Q 'x'", STRFTime("%a %d %b %Y, %H:%M %Q 'x'", Locale.US).format(may1))
    }

    @Test
    fun clearingTheOfficeClearsItsFloorToo() {
        val office = openCreateForm(1, 2).field<CascadingSelectField>()
        office.setValue("London", 10120, "Floor 2", 10122)
        office.getField().findViewById<View>(R.id.iv_cascadeMainClear).performClick()
        // Clearing the main value resets both the main and the child id to 0.
        assertEquals(listOf(0, 0), listOf(office.getMainSelectedID(), office.getChildSelectedID()))
    }

    /**
     * DatePickerDialog and TimePickerDialog are both AlertDialogs, so clicking the positive button
     * confirms either one.
     */
    private fun Dialog.ok() = (this as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun datePickersTakeALanguageWithoutRegion() {
        // The fields are built on the form's activity so that their picker dialogs can be shown.
        val act = openCreateForm(1, 2).requireActivity()
        val date = DateTimeField(act, RelativeLayout(act), "A", "date", "a", "%d %b %Y", "%d %b %Y %H:%M", "fr")
        val time = DateTimeField(act, RelativeLayout(act), "B", "datetime", "b", "%d %b %Y", "%d %b %Y %H:%M", "en")
        date.field.findViewById<View>(R.id.tv_dateLabel).performClick()
        TestSite.dialog<DatePickerDialog>().apply { updateDate(2030, 4, 1) }.ok()
        // The date-time field opens a time picker once its date is confirmed.
        time.field.findViewById<View>(R.id.tv_dateLabel).performClick()
        TestSite.dialog<DatePickerDialog>().apply { updateDate(2030, 4, 1) }.ok()
        TestSite.dialog<TimePickerDialog>().apply { updateTime(14, 30) }.ok()
        // The time value is set later than the click, so the test waits for it before reading.
        TestSite.waitFor("the picked time") { time.getValue().isNotEmpty() }
        assertEquals(listOf("01 mai 2030", "01 May 2030 14:30"), listOf(date.getValue(), time.getValue()))
    }
}
