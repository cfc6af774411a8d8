/*
 * Stand-in for the cloud client library's OnRemoteOperationListener, which no registry here serves.
 */
package com.owncloud.android.lib.common.operations;

public interface OnRemoteOperationListener {
    void onRemoteOperationFinish(RemoteOperation caller, RemoteOperationResult result);
}
