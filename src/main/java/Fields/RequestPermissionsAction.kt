/*
 * Adapts a permission request result to two callbacks: onSuccess when granted, onDenied when a
 * permission is denied.
 */
package Fields

import com.anthonycr.grant.PermissionsResultAction

class RequestPermissionsAction(private val onSuccess: () -> Unit, private val onDenied: () -> Unit) : PermissionsResultAction(){
    override fun onGranted() {
        onSuccess()
    }

    override fun onDenied(permission: String) {
        onDenied()
    }

}
