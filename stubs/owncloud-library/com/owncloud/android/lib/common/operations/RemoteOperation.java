/*
 * Stand-in for the cloud client library's RemoteOperation, which no registry here serves: runs an
 * operation at once, or on a thread of its own with the result posted to the caller's Handler.
 */
package com.owncloud.android.lib.common.operations;

import android.os.Handler;

import com.owncloud.android.lib.common.OwnCloudClient;

import org.apache.commons.httpclient.HttpMethod;

public abstract class RemoteOperation {

    protected abstract RemoteOperationResult run(OwnCloudClient client) throws Exception;

    public RemoteOperationResult execute(OwnCloudClient client) {
        try {
            return run(client);
        } catch (Exception e) {
            return new RemoteOperationResult(e);
        }
    }

    public Thread execute(final OwnCloudClient client, final OnRemoteOperationListener listener, Handler handler) {
        Thread worker = new Thread(() -> {
            final RemoteOperationResult result = execute(client);
            // A null handler throws here; the library instead calls the listener on the worker
            // thread.
            handler.post(() -> listener.onRemoteOperationFinish(this, result));
        });
        worker.start();
        return worker;
    }

    /** Sends the method and maps its status; the connection is released afterwards. */
    protected RemoteOperationResult send(OwnCloudClient client, HttpMethod method) throws Exception {
        try {
            return new RemoteOperationResult(client.executeMethod(method));
        } finally {
            method.releaseConnection();
        }
    }
}
