// Stand-in for the unavailable Grant permissions library (com.anthonycr.grant:permissions): only the members this app calls.
package com.anthonycr.grant

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions. An action whose permissions are all held runs at once; otherwise
 * the missing ones are requested and the action waits for notifyPermissionsChange, which the
 * activity calls from onRequestPermissionsResult.
 */
class PermissionsManager private constructor() {

    private class Pending(val missing: MutableSet<String>, val action: PermissionsResultAction)

    private val pending = ArrayList<Pending>()

    fun requestPermissionsIfNecessaryForResult(
        activity: Activity,
        permissions: Array<String>,
        action: PermissionsResultAction?
    ) {
        /**
         * Only the runtime grant is checked; Grant also reads the manifest and sends an undeclared
         * permission to onDenied without asking.
         */
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            // Runs directly, whereas Grant's action posts its callbacks to the main looper.
            action?.onGranted()
            return
        }
        if (action != null) pending.add(Pending(missing.toMutableSet(), action))
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
    }

    /**
     * Hands the user's answers to the waiting actions: an action gets onDenied for the first of
     * its permissions refused, or onGranted once all of them are granted, and is then dropped.
     */
    fun notifyPermissionsChange(permissions: Array<String>, results: IntArray) {
        val answers = ArrayList<() -> Unit>()
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val waiting = iterator.next()
            val denied = permissions.indices.firstOrNull {
                permissions[it] in waiting.missing && results.getOrNull(it) != PackageManager.PERMISSION_GRANTED
            }
            waiting.missing.removeAll(permissions.toSet())
            if (denied != null) answers.add { waiting.action.onDenied(permissions[denied]) }
            else if (waiting.missing.isEmpty()) answers.add { waiting.action.onGranted() }
            else continue
            iterator.remove()
        }
        // Run after the loop, so an action may ask for permissions again.
        answers.forEach { it() }
    }

    companion object {
        private const val REQUEST_CODE = 1
        private val instance = PermissionsManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
