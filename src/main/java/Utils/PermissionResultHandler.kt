/*
 * Adapts the grant library's PermissionsResultAction to two lambdas; the denied permission's name
 * is not passed on.
 */
package Utils

import com.anthonycr.grant.PermissionsResultAction

class PermissionResultHandler(private val onSuccess: () -> Unit, private val onDeniedAction: () -> Unit) : PermissionsResultAction()
{
    override fun onGranted()
    {
        onSuccess()
    }

    override fun onDenied(permission: String)
    {
        onDeniedAction()
    }
}
