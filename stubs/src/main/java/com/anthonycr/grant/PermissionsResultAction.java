// Stand-in for the unavailable Grant permissions library (com.anthonycr.grant:permissions): only the members this app calls.
// Java, so that callers may override onDenied with a String or a String? parameter.
package com.anthonycr.grant;

/**
 * What to do once every asked permission is granted, or when one of them is denied.
 */
public abstract class PermissionsResultAction {

    /**
     * Grant's class also has shouldIgnorePermissionNotFound, absent here.
     */
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
