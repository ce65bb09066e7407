/*
 * Stand-in for the Grant library's PermissionsResultAction, which no registry serves: the
 * callback that PermissionsManager tells whether the permissions it checked are granted.
 */
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
