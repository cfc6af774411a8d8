/*
 * Stand-in for the cloud client library's OnDatatransferProgressListener, which no registry here
 * serves.
 */
package com.owncloud.android.lib.common.network;

public interface OnDatatransferProgressListener {
    void onTransferProgress(long progressRate, long totalTransferred, long totalToTransfer, String fileName);
}
