// Stand-in for the unavailable Anko commons library (org.jetbrains.anko:anko-commons): only the members this app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Handed to a doAsync block. It holds the receiver weakly, so a running block doesn't keep a
 * closed screen alive.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

/**
 * Unlike Anko's fixed-size pool, this pool grows without limit and uses daemon threads.
 */
private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "doAsync").apply { isDaemon = true }
}

/**
 * Runs task on a background thread. A throwable from the task goes to exceptionHandler (by
 * default its stack trace is printed) and does not reach the caller.
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = { it.printStackTrace() },
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit(Callable {
        try {
            context.task()
        } catch (throwable: Throwable) {
            exceptionHandler?.invoke(throwable)
        }
        Unit
    })
}

/**
 * Runs f with the receiver on the main thread. Nothing runs, and false is returned, when the
 * receiver is gone, is a finishing activity or a fragment no longer added.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    // Anko's uiThread checks only that the receiver is still referenced; this one also skips
    // finishing activities and detached fragments.
    if (!isAlive(weakRef.get())) return false
    onMainThread { weakRef.get()?.takeIf { isAlive(it) }?.let(f) }
    return true
}

/** Runs f at once when called on the main thread, otherwise posts it there. */
fun Context.runOnUiThread(f: Context.() -> Unit) = onMainThread { f() }

private fun isAlive(receiver: Any?) = receiver != null &&
        !(receiver is Activity && receiver.isFinishing) && !(receiver is Fragment && !receiver.isAdded)

private fun onMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}
