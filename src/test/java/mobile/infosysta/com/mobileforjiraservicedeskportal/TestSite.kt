/*
 * A shared harness for the Robolectric tests. The lazy server property starts the local site once,
 * and before that it sends Fuel's HTTP calls and Kovenant's promise work through pools this object
 * can inspect. Tests sign in by writing the stored user, preferences and session straight into the
 * app, then launch screens and poll with waitFor. waitFor turns the main looper between checks,
 * because answers arrive on those other threads. next, dialog, shown and waitForDialog are all
 * built on waitFor. quiet must end every test: it waits until the site, the pools, AsyncTask, anko
 * and Picasso work have stayed idle for eight turns, then clears any broken calls.
 */
package mobile.infosysta.com.mobileforjiraservicedeskportal

import Models.UserInfoModel
import Utils.AppDatabase
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.room.Room
import com.github.kittinunf.fuel.core.FuelManager
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.jvm.asDispatcher
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.SiteServer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** The stand-in site, started once per Robolectric sandbox, and what the tests share to drive the app. */
object TestSite {
    /** The HTTP client's threads and the promises' worker and callback threads, as pools whose work can be seen. */
    private val pools = listOf(pool(Int.MAX_VALUE), pool(Int.MAX_VALUE), pool(1))

    /**
     * The one-thread pool keeps its core thread and queues tasks, so promise callbacks run one at
     * a time in order. The unbounded pools keep no core threads and hand each task straight to a
     * thread through a SynchronousQueue. Their queues therefore stay empty, and activeCount alone
     * shows their work. Idle threads end after 60 seconds, and every thread is a daemon so none
     * keeps the JVM alive.
     */
    private fun pool(threads: Int) = ThreadPoolExecutor(if (threads == 1) 1 else 0, threads, 60, TimeUnit.SECONDS,
        if (threads == 1) LinkedBlockingQueue() else SynchronousQueue()) { r -> Thread(r).apply { isDaemon = true } }

    /**
     * Lazy, so the site starts on the first read of server or url. Fuel's executor and the
     * Kovenant context are set before that first HTTP or promise work. Work started earlier would
     * run on threads that quiet does not watch.
     */
    val server: SiteServer by lazy {
        FuelManager.instance.executorService = pools[0]
        Kovenant.context = Kovenant.createContext { workerContext.dispatcher = pools[1].asDispatcher(); callbackContext.dispatcher = pools[2].asDispatcher() }
        // Port 0 lets the system choose a free port. The resulting base URL is also published as
        // the site.url system property.
        SiteServer.start(0).also { System.setProperty("site.url", it.baseUrl()) }
    }
    val url: String get() = server.baseUrl()

    /**
     * The cast requires the test application to be GlobalVariableClass; any other application
     * class throws ClassCastException here.
     */
    val app: GlobalVariableClass get() = RuntimeEnvironment.getApplication() as GlobalVariableClass
    val prefs get() = app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE)

    /** Runs the main looper, advancing its clock, until [cond] holds; network answers come on other threads. */
    fun waitFor(what: String, timeoutMs: Long = 60000, cond: () -> Boolean) {
        // The deadline is wall-clock time, while each turn advances the looper clock by 50 ms.
        // With the 20 ms sleep, the default 60 s allows at most 3000 turns.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The condition is checked after idling, so work already posted to the main thread
            // that satisfies it passes on the first turn.
            if (cond()) return
            // The sleep gives the site and pool threads real time to answer between turns.
            Thread.sleep(20)
        }
        // fail throws AssertionError, so code after a waitFor call only runs once its condition
        // has held.
        fail("timed out waiting for $what")
    }

    /** Every text shown in a view tree. */
    fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Runs the app until it has been idle for eight turns of its clock (longer than a picture loader's batch delay): no
     * call at the site, no HTTP, promise, database, picture or image download work, and nothing due on the main thread.
     * Each test ends with it, so no late answer of its screens reaches the start of the next test; then the site answers
     * every call again as its state computes it.
     */
    fun quiet() {
        // anko's background executor is private and is read by reflection. If the field is absent,
        // getDeclaredField throws. The AsyncTask cast requires the platform pool to be a
        // ThreadPoolExecutor.
        val tasks = pools + AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor +
            Class.forName("org.jetbrains.anko.AsyncKt").getDeclaredField("backgroundExecutor").apply { isAccessible = true }.get(null) as ThreadPoolExecutor
        // These four Picasso threads live for as long as Picasso does. Any other thread whose name
        // starts with Picasso- counts as work still running.
        val picasso = setOf("Picasso-Idle", "Picasso-Dispatcher", "Picasso-Stats", "Picasso-refQueue")
        var calm = 0
        waitFor("the app to be idle") {
            val idle = server.answering() == 0 && tasks.all { it.activeCount == 0 && it.queue.isEmpty() } &&
                Thread.getAllStackTraces().keys.none { it.name.startsWith("Picasso-") && it.name !in picasso }
            // Any busy check resets the count to zero. For example, idle, idle, busy and then
            // eight idle turns takes eleven turns before quiet returns. Eight turns of 50 ms is
            // 400 ms of looper time.
            calm = if (idle && shadowOf(Looper.getMainLooper()).isIdle) calm + 1 else 0
            calm >= 8
        }
        // Broken calls are cleared only after the app is idle, so a call broken by this test stays
        // broken for any answer still in flight.
        server.mendCalls()
    }

    /** The first view under [view] that [match] accepts. */
    fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        // Searches depth-first with children in order. The sequence stops at the first match, so
        // later subtrees are not visited.
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    /** The showing dialogs, newest last: on the dashboard the site's announcement may show over another dialog at any time. */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }
    fun string(id: Int): String = app.getString(id)

    /** Waits for a showing dialog that says [text]. */
    fun waitForDialog(text: String): Dialog {
        var found: Dialog? = null
        // lastOrNull takes the newest matching dialog, because dialogs keeps them in the order
        // they were shown.
        waitFor("a dialog saying \"$text\"") { found = dialogs().lastOrNull { d -> texts(d.window?.decorView).any { it.contains(text) } }; found != null }
        return found!!
    }

    /** The newest showing dialog of type [T], once there is one. */
    inline fun <reified T : Dialog> dialog(): T {
        var found: T? = null
        waitFor("a ${T::class.java.simpleName}") { found = dialogs().filterIsInstance<T>().lastOrNull(); found != null }
        return found!!
    }

    /** The newest fragment of type [T] that has a view in [activity], once there is one. */
    inline fun <reified T : androidx.fragment.app.Fragment> shown(activity: androidx.fragment.app.FragmentActivity): T {
        var found: T? = null
        waitFor("${T::class.java.simpleName} to show") {
            found = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull { it.view != null }; found != null
        }
        return found!!
    }

    /** The next activity the app started, launched as the system would. */
    fun <T : Activity> next(type: Class<T>): T {
        var intent: Intent? = null
        waitFor("${type.simpleName} to be started") {
            // Each poll removes one started intent from the shadow's queue. Intents for other
            // activities taken while waiting are dropped, so this returns the first T started
            // after earlier polls.
            intent = shadowOf(app).nextStartedActivity; intent?.component?.className == type.name
        }
        // The started intent is passed to buildActivity, so the screen sees the extras the app put
        // in it.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The intent of the next activity the app started, without launching it. */
    fun nextIntent(type: Class<out Activity>): Intent {
        var intent: Intent? = null
        // Like next, each poll removes one started intent; an intent for another type is lost.
        waitFor("${type.simpleName} to be started") { intent = shadowOf(app).nextStartedActivity; intent?.component?.className == type.name }
        return intent!!
    }

    /** The app's user store, as the app opens it. */
    fun db() = Room.databaseBuilder(app, AppDatabase::class.java, "user_info").allowMainThreadQueries().build().userDao()

    /** Leaves the app as a login with [user] leaves it: the stored user, the preference and the session. */
    fun signIn(user: String = "alice", password: String = "alice123"): UserInfoModel {
        // Reading server first starts the site, so url below is a live address and the HTTP pools
        // are in place.
        server
        val model = UserInfoModel(user, url, password, 1, "", false, "", "")
        db().insertUser(model)
        // apply writes to memory at once, so screens built right after this call read these
        // values.
        prefs.edit().putBoolean("isLoggedUser", true).putString("baseUrl", url).apply()
        // The model must expose authentication for these credentials; a null throws
        // NullPointerException here.
        app.setUserAuthentication(model.authentication!!)
        app.setBaseUrl(url)
        app.setIsCloud(false)
        app.setUserName(user)
        app.setUserPassword(password)
        return model
    }

    /** Whether [screen]'s background read of the stored user has ended: the screens keep it in userInfoModel. */
    fun userRead(screen: Any) = screen.javaClass.getDeclaredField("userInfoModel").apply { isAccessible = true }.get(screen) != null

    /** An image host on 127.0.0.1 beside the site: it answers 404 and notes each path's Authorization header ("" without one) in [asked]. */
    fun imageHost(asked: MutableMap<String, String>): com.sun.net.httpserver.HttpServer =
        com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every path answers 404 with no body (-1). The map keeps only the latest header seen
            // for each path.
            createContext("/") { ex -> asked[ex.requestURI.path] = ex.requestHeaders.getFirst("Authorization") ?: ""; ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }

    /** The state that a passed licence check leaves: the cached check time. Only tests set it. */
    fun licencePassed() {
        prefs.edit().putBoolean("isValidAddOn", true).putLong("checkLicenseTimer", System.currentTimeMillis()).apply()
    }

    /** Opens a request type's create form as a request-type row does, in a dashboard of a signed-in user past the licence check; returns it once whole (its last field, the attachments, is built). */
    fun openCreateForm(portal: Int, type: Int, user: String = "alice", password: String = "alice123"): CreateScreenFragment {
        // Both writes happen before the dashboard is built, because setup() runs its create, start
        // and resume at once and would read any older state.
        signIn(user, password)
        licencePassed()
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        // The dashboard's models answer completes the stored user (its name and avatar), as a login's answer does; the form reads it.
        waitFor("the stored user's name") { !db().getUser()?.userDisplayName.isNullOrEmpty() }
        val form = CreateScreenFragment.newInstance(Models.RequestListModel(type, "Form", "", "", portal, org.json.JSONObject().put("id", type)))
        Utils.UtilsClass.fragmentTransactions(activity, form)
        // Returning earlier would let a test touch a form whose fields are still being built from
        // the site's field answer.
        waitFor("the whole form") { form.attachmentsField != null }
        return form
    }

    /** Drops the file provider's roots kept from an earlier test of this sandbox: each test has its own external storage. */
    fun freshFileRoots() {
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
