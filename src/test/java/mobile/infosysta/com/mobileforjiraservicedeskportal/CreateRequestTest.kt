/*
 * Robolectric tests that drive the create form end to end against the test site. A test opens the
 * form with openCreateForm, fills its fields and clicks create. openedKey then steps the main
 * looper until the details screen opens and returns the new request's key. site and siteValues
 * read the request back over the site's REST API with Basic auth, so the assertions check what the
 * site stored and not just what the form holds. TestSite.server.breakCalls swaps chosen site calls
 * for fixed answers; the tests use it for failures (rejected uploads, an unreachable server) and
 * for nFeed option data. Further tests cover a stale form token, a refused REST create, an expired
 * licence, missing required fields, recycled picker rows and the nFeed single, multi-level, table
 * and search screens.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Fields.CascadingSelectField
import Fields.CheckBoxesField
import Fields.DateTimeField
import Fields.MultiLevelSelectFields
import Fields.MultiSelectField
import Fields.MultilineTextField
import Fields.NFeedAutoCompleteSelectField
import Fields.NFeedTableFields
import Fields.SingleSelectField
import Fields.SingleUserPickerField
import Utils.NFeedFieldTypeEnum
import Utils.UtilsClass
import Adapters.CustomDialogAdapter
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.infosysta.mobile.mfjsdp.app4legalSupport.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.openCreateForm
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.string
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.texts
import mobile.infosysta.com.mobileforjiraservicedeskportal.TestSite.waitFor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Base64
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class CreateRequestTest {
    @After
    fun leaveTheAppIdle() = TestSite.quiet()

    /**
     * Returns the first field of kind T, and throws if the form has none.
     */
    private inline fun <reified T> CreateScreenFragment.field() = fieldsArray!!.filterIsInstance<T>()[0]

    /**
     * Types into the first multiline text field, whose value the site reports as summary.
     */
    private fun CreateScreenFragment.type(text: String) = field<MultilineTextField>().getField().findViewById<EditText>(R.id.eet_textFieldEditText).setText(text)

    /**
     * Clicking the action button starts create; the result arrives through later main-thread
     * tasks.
     */
    private fun CreateScreenFragment.create() = requireView().findViewById<View>(R.id.b_action).performClick()

    /**
     * Runs the app one main-thread task at a time until it opens the new request's details, and returns the
     * request's key; it stops there, before the details' own answers are shown (the details screen has its own tests).
     */
    private fun CreateScreenFragment.openedKey(): String {
        // The loop runs one queued main-thread task at a time. When the queue is empty it sleeps
        // 20 ms so that network answers from other threads can post their tasks. It fails after 60
        // s without a details screen.
        val fragments = requireActivity().supportFragmentManager
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 60000
        while (fragments.fragments.none { it is RequestDetailsFragment }) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for the new request's details")
            if (!looper.isIdle) looper.runOneTask() else Thread.sleep(20)
        }
        // The key comes from issueId on the first RequestDetailsFragment, and it must not be null.
        return (fragments.fragments.first { it is RequestDetailsFragment } as RequestDetailsFragment).issueId!!
    }

    /**
     * who is "user:password" and is sent Base64-encoded as Basic auth.
     */
    private fun site(path: String, body: String? = null, who: String = "alice:alice123"): String {
        val c = URL(TestSite.url + path).openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(who.toByteArray()))
        // Setting doOutput makes HttpURLConnection send a POST. Without a body the call stays a
        // GET.
        if (body != null) c.apply { doOutput = true; setRequestProperty("Content-Type", "application/json") }.outputStream.use { it.write(body.toByteArray()) }
        // An error status makes inputStream throw, so a refused site call fails the test here.
        return c.inputStream.reader().readText()
    }

    /** The request's field values as the site's details call shows them, after checking the request list of [who] (alice) holds it. */
    private fun siteValues(key: String, who: String = "alice:alice123"): Map<String, String> {
        // Lists every request visible to who, with an empty filter, through the customer models
        // call. The key is looked for in quotes, so a key that is a prefix of another key cannot
        // match.
        val list = site("/rest/servicedesk/1/customer/models", """{"models":["allReqFilter"],"options":{"allReqFilter":{"reporter":"","status":"","portalId":0,"requestTypeId":0,"filter":"","selectedPage":1}}}""", who)
        assertTrue(list.contains("\"$key\""))
        val a = JSONObject(site("/rest/servicedeskapi/request/$key", who = who)).getJSONArray("requestFieldValues")
        // Maps each fieldId to its value's text. It throws if a field's value has no text.
        return (0 until a.length()).associate { a.getJSONObject(it).getString("fieldId") to a.getJSONObject(it).getJSONObject("value").getString("text") }
    }

    @Test
    fun createsRequestWithFieldsAndAttachmentThenShowsIt() {
        val form = openCreateForm(1, 2)
        form.type("Laptop for Carol")
        form.field<SingleSelectField>().setValue("15 inch", "10101")
        (form.field<CheckBoxesField>().field.findViewById<ViewGroup>(R.id.ll_radioContainer).getChildAt(1) as CheckBox).performClick()
        form.field<DateTimeField>().setValue("2030-05-01", GregorianCalendar(2030, 4, 1).time)
        val file = File(form.requireActivity().filesDir, "note.txt").apply { writeText("hello") }
        // Request code 5 with a file Uri delivers a picked file to the form, as the system file
        // picker would.
        form.onActivityResult(5, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        form.create()

        val key = form.openedKey()
        // The site stores an attachment under its file name.
        assertEquals(mapOf("summary" to "Laptop for Carol", "customfield_10010" to "15 inch", "customfield_10014" to "Second screen",
            "customfield_10015" to "2030-05-01", "attachment" to "note.txt"), siteValues(key))
    }

    @Test
    fun aCheckedAccessorysRowReusedForAnotherShowsItUnchecked() {
        val form = openCreateForm(1, 2)
        // Opens the multi-select dialog and waits until at least two rows are bound.
        form.field<MultiSelectField>().getField().findViewById<View>(R.id.cl_multiSelectFieldView).performClick()
        val list = TestSite.dialog<MaterialDialog>().getCustomView().findViewById<RecyclerView>(R.id.customDialogRecyclerView)
        waitFor("the accessories") { list.findViewHolderForAdapterPosition(1) != null }
        val mouse = list.findViewHolderForAdapterPosition(0) as CustomDialogAdapter.CustomViewHolder
        // Checks the first row (Mouse), then rebinds the same holder to position 1, as
        // RecyclerView does when it reuses a row. The check box must then follow the new item, not
        // keep the earlier tick.
        mouse.customMainView.performClick()
        (list.adapter as CustomDialogAdapter).onBindViewHolder(mouse, 1)
        assertEquals("Keyboard" to false, mouse.name.text.toString() to mouse.checkbox.isChecked)
    }

    /** Picks bob in [field]'s picker by typing part of his name, once the picker lists everyone. */
    private fun pickBob(field: SingleUserPickerField) {
        // The test waits for Alice Archer first, so the search starts from the full list and not
        // while that list is still loading.
        field.field.findViewById<View>(R.id.cl_multiSelectFieldView).performClick()
        val picker = TestSite.dialog<MaterialDialog>()
        val found = picker.getCustomView().findViewById<RecyclerView>(R.id.customDialogRecyclerView)
        waitFor("everyone listed") { texts(found).contains("Alice Archer") }
        picker.getCustomView().findViewById<SearchView>(R.id.customDialogSearchView).setQuery("bo", false)
        // Typing "bo" must narrow the list to exactly one row, Bob Baker, before that row is
        // clicked.
        waitFor("bob alone in the search") { found.childCount == 1 && texts(found).contains("Bob Baker") }
        found.getChildAt(0).performClick()
    }

    @Test
    fun aUserPickedByPartOfTheNameReachesTheRequest() {
        val form = openCreateForm(1, 2)
        // The default form has no reporter picker, so the single user picker found later is the
        // request's own field.
        assertFalse(form.fieldsArray!!.any { it is SingleUserPickerField && it.getIsReporter() })
        form.type("Laptop for Bob")
        form.field<SingleSelectField>().setValue("13 inch", "10100")
        pickBob(form.field<SingleUserPickerField>())
        form.create()
        assertEquals("Bob Baker", siteValues(form.openedKey())["customfield_10017"])
    }

    @Test
    fun anAgentRaisesARequestOnBehalfOfACustomer() {
        // Opened with the agent sam's login.
        val form = openCreateForm(1, 2, "sam", "sam123")
        val reporter = form.fieldsArray!![0] as SingleUserPickerField
        // The first field is the reporter picker, and it starts out as the agent: id sam, with Sam
        // Agent as its last text.
        assertEquals(listOf(true, "sam", "Sam Agent"), listOf(reporter.getIsReporter(), reporter.selectedID, texts(reporter.field).last()))
        form.type("Laptop for Bob")
        form.field<SingleSelectField>().setValue("13 inch", "10100")
        form.field<CascadingSelectField>().setValue("London", 10120, "Floor 2", 10122)
        // Picking bob as reporter raises the request on his behalf.
        pickBob(reporter)
        form.create()
        val key = form.openedKey()
        // The values are read with bob's login, so his own request list must hold the new request.
        // A cascading value reads back as "parent - child".
        assertEquals(mapOf("summary" to "Laptop for Bob", "customfield_10010" to "13 inch", "customfield_10012" to "London - Floor 2"), siteValues(key, "bob:bob123"))
        assertEquals("bob", JSONObject(site("/rest/servicedeskapi/request/$key", who = "bob:bob123")).getJSONObject("reporter").getString("name"))
        val details = TestSite.shown<RequestDetailsFragment>(form.requireActivity())
        // The details screen must show "key - summary" and the reporter's display name.
        waitFor("the new request's details") { texts(details.detailsInformationFragment?.view).containsAll(listOf("$key - Laptop for Bob", "Bob Baker")) }
    }

    @Test
    fun refusedFormCallFallsBackToRestCreate() {
        val form = openCreateForm(1, 1)
        form.type("Mouse is broken")
        form.field<SingleSelectField>().setValue("High", "2")
        // With a stale token the site refuses the form call. The form then creates the request
        // through the REST call, and the values still arrive.
        form.atlToken = "stale"
        form.create()
        assertEquals(mapOf("summary" to "Mouse is broken", "priority" to "High"), siteValues(form.openedKey()))
    }

    @Test
    fun refusedRestCreateShowsError() {
        val form = openCreateForm(1, 2)
        form.type("Tablet")
        // The site refuses option id 99999, so the REST create fails.
        form.field<SingleSelectField>().setValue("Tablet", "99999")
        form.create()
        waitFor("the error") { texts(form.requireActivity().window.decorView).contains(string(R.string.errorWhileCreatingRequest)) }
        // After the failure create is enabled again, so the user can retry.
        assertFalse(form.disableCreate!!)
    }

    @Test
    fun refusedLicenceOnCreateIsExplained() {
        val form = openCreateForm(1, 2)
        // The test expects that, with checkLicenseTimer gone from the preferences, create ends in
        // the expired-licence dialog.
        TestSite.prefs.edit().remove("checkLicenseTimer").apply()
        form.type("Tablet")
        form.field<SingleSelectField>().setValue("15 inch", "10101")
        form.create()
        TestSite.waitForDialog(string(R.string.expiredLicense))
        assertFalse(form.disableCreate!!)
    }

    @Test
    fun anAttachmentThatFailsToUploadShowsTheErrorOnItsOwnRow() {
        val form = openCreateForm(1, 2)
        form.type("Laptop for Carol")
        form.field<SingleSelectField>().setValue("15 inch", "10101")
        val file = File(form.requireActivity().filesDir, "note.txt").apply { writeText("hello") }
        form.onActivityResult(5, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The upload call is broken after the file is picked and before create, so only the upload
        // at create time fails. The site's errorMessage must appear on that attachment's row.
        TestSite.server.breakCalls("POST .*/attachTemporaryFile", 500, "application/json", """{"errorMessage":"Upload refused"}""")
        form.create()
        val error = form.attachmentsField!!.attachments!![0].view.findViewWithTag<TextView>("error")
        waitFor("the error on the attachment's row") { error.visibility == View.VISIBLE && error.text == "Upload refused" }
        assertFalse(form.disableCreate!!)
    }

    @Test
    fun aModelsCallThatGetsNoAnswerFailsRatherThanPostingAgain() {
        val form = openCreateForm(1, 2)
        // ServerSocket(0) takes a free port and closes it at once, so nothing listens there and
        // each connection is refused.
        TestSite.app.setBaseUrl("http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
        val models = form.getFieldsModelsAPIPromise()
        // The models promise must end in failure and not retry the POST.
        waitFor("the models call to fail") { models.isFailure() }
    }

    @Test
    fun aCloudFormWhosePanelHoldsNoLinkStillLoadsItsFields() {
        val form = openCreateForm(1, 2)
        // The real models answer is fetched first. Its portalWebFragments is then replaced with
        // one panel that holds no link, and breakCalls serves the result for every models POST.
        val models = JSONObject(site("/rest/servicedesk/1/customer/models", """{"models":["reqCreate","portal"],"options":{"portalId":1,"portal":{"id":1},"reqCreate":{"id":2}}}"""))
            .put("portalWebFragments", JSONObject("""{"pagePanels":{"propertyPanels":[{"key":"another-panel","html":"<div>Help</div>"}]}}"""))
        TestSite.server.breakCalls("POST /rest/servicedesk/1/customer/models", 200, "application/json", models.toString())
        TestSite.app.setIsCloud(true)
        // Setting attachmentsField to null marks the old fields, so the wait below sees only
        // fields built by the refresh.
        form.attachmentsField = null
        val refresh = form.requireView().findViewById<SwipeRefreshLayout>(R.id.srl_swipeRefreshLayout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("the fields again") { form.attachmentsField != null }
    }

    @Test
    fun missingRequiredFieldsAreListed() {
        val form = openCreateForm(1, 2)
        // Only the laptop model is filled. The dialog must name Summary as required but not the
        // laptop model, and no details screen may open.
        form.field<SingleSelectField>().setValue("13 inch", "10100")
        form.create()
        val missing = TestSite.waitForDialog("Summary ${string(R.string.isRequired)}")
        assertFalse(texts(missing.window!!.decorView).any { it.contains("Laptop model") })
        assertFalse(form.requireActivity().supportFragmentManager.fragments.any { it is RequestDetailsFragment })
    }

    /** An nFeed field's options in three columns, as its site answers them; the Lyon row is selected. */
    private val places = """{"columnNames":["Country","City","Sight"],"options":[{"id":"1","values":["France","Paris","Louvre"]},
        {"id":"2","values":["France","Lyon","Fourviere"],"isSelected":true},{"id":"3","values":["Italy","Rome","Colosseum"]}]}"""

    /** A multi-level nFeed field of [type] built in the form from the site's [places], once each level has its field. */
    private fun CreateScreenFragment.multiLevel(type: NFeedFieldTypeEnum): MultiLevelSelectFields {
        // Every nFeed POST gets back the same three-column answer.
        TestSite.server.breakCalls("POST /rest/nfeed/.*", 200, "application/json", places)
        val act = requireActivity()
        // The field is built outside the form's own field list, with empty fieldsArray and body.
        val f = MultiLevelSelectFields(act, RelativeLayout(act), "Place", "customfield_10030", userInfoModel = userInfoModel!!, nbColumns = 3,
            mainView = LinearLayout(act), fieldsArray = arrayListOf(), dataBodyString = "{}", fieldTypeEnum = type, fieldPosition = 0, reporterFieldsCount = 0, nFeedTableCount = 0)
        // The field builds one field per column; the test waits until all three exist.
        waitFor("every level") { f.fieldsView.size == 3 }
        return f
    }

    @Test
    fun multiLevelFieldsPreselectEachLevelAndNarrowByEveryChoice() {
        val form = openCreateForm(1, 2)
        val single = form.multiLevel(NFeedFieldTypeEnum.MultiLevelSingleSelect)
        // The selected row fills each level: country, city and sight.
        assertEquals(listOf("France", "Lyon", "Fourviere"), single.fieldsView.map { (it as SingleSelectField).value })
        assertEquals(listOf("1", "2", "3"), single.dataIds)
        (single.fieldsView[1] as SingleSelectField).setValue("Paris", "1")
        (single.fieldsView[2] as SingleSelectField).field.findViewById<View>(R.id.cl_multiSelectFieldView).performClick()
        val sights = TestSite.dialog<MaterialDialog>().window!!.decorView
        waitFor("the sights of Paris") { texts(sights).contains("Louvre") }
        assertFalse(texts(sights).contains("Fourviere"))
        val multi = form.multiLevel(NFeedFieldTypeEnum.MultiSelect)
        // In multi-select form, each level starts with a one-item list taken from the selected
        // row.
        assertEquals(listOf(listOf("France"), listOf("Lyon"), listOf("Fourviere")),
            multi.fieldsView.map { (it as MultiSelectField).getFieldValues().map(CharSequence::toString) })
    }

    @Test
    fun nFeedTableListsEachRowOnceWithItsOwnColumns() {
        val form = openCreateForm(1, 2)
        val act = form.requireActivity()
        val answer = JSONObject("""{"columnNames":["Name","City"],"options":[{"id":"1","values":["Ann","Rome"]},{"id":"2","values":["Ben","Oslo"]}]}""")
        // Two rows, both ids passed as selected, shown for the form's multi-select field.
        UtilsClass.fragmentTransactions(act, NFeedTableFields.newInstance("People", NFeedFieldTypeEnum.TableMultiSelect, answer, arrayListOf("1", "2"), arrayListOf(), form.field<MultiSelectField>()))
        val table = TestSite.shown<NFeedTableFields>(act)
        val rows = { table.requireView().findViewById<RecyclerView>(R.id.nFeedTableRecyclerViewLayout) }
        // Each row's texts with empty ones dropped. A row shows each column name before its value.
        val shown = { (0 until rows().childCount).map { texts(rows().getChildAt(it)).filter(String::isNotEmpty) } }
        val people = listOf(listOf("Name", "Ann", "City", "Rome"), listOf("Name", "Ben", "City", "Oslo"))
        waitFor("both rows") { rows().childCount == 2 }
        assertEquals(people, shown())
        // Its view made again, as on a return from the back stack.
        act.supportFragmentManager.beginTransaction().detach(table).commitNow()
        act.supportFragmentManager.beginTransaction().attach(table).commitNow()
        waitFor("the rows again") { rows().childCount > 0 }
        assertEquals(people, shown())
    }

    /** The nFeed search screen over the form's laptop model field, with [names] as the site's options. */
    private fun CreateScreenFragment.nFeedSearch(vararg names: String): NFeedAutoCompleteSelectField {
        val act = requireActivity()
        // Option ids are 1-based positions in names, so the first name gets "1". The screen writes
        // its choice into the laptop model field.
        UtilsClass.fragmentTransactions(act, NFeedAutoCompleteSelectField.newInstance(NFeedFieldTypeEnum.SingleSelect, arrayListOf(*names),
            ArrayList(names.indices.map { "${it + 1}" }), arrayListOf(), field<SingleSelectField>(), null, "", 10000, JSONObject().put("fieldId", "customfield_10010"), 2, fieldsArray!!))
        return TestSite.shown(act)
    }

    @Test
    fun aPictureInAnNFeedOptionLoadsFromTheSite() {
        val form = openCreateForm(1, 2)
        // The option's HTML holds an img tag that points at the test site's avatar address.
        val rows = form.nFeedSearch("""<img src="${TestSite.url}/secure/useravatar?avatarId=1">15 inch""").requireView().findViewById<RecyclerView>(R.id.rv_recyclerView)
        waitFor("the option") { rows.childCount == 1 }
        rows.getChildAt(0).performClick()
        val label = form.field<SingleSelectField>().field.findViewById<TextView>(R.id.tv_label)
        // single() fails unless the label holds exactly one ImageSpan, so the picture must appear
        // once.
        waitFor("the option's picture") { (label.text as Spanned).getSpans(0, label.text.length, ImageSpan::class.java).single().drawable.level == 1 }
    }

    @Test
    fun leavingTheNFeedSearchWhileTypingLeavesNoSearchBehind() {
        val search = openCreateForm(1, 2).nFeedSearch("13 inch", "15 inch")
        search.requireView().findViewById<EditText>(R.id.et_searchView).setText("15")
        search.requireView().findViewById<View>(R.id.rl_backButton).performClick()
        // The typing a second old by the wall clock that the search reads, and past the pause that starts it.
        search.lasTextEdit -= 1000
        // Moving the main looper's clock forward 2 s runs any delayed search. The fragment's view
        // must still be null after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(null, search.view)
    }
}
