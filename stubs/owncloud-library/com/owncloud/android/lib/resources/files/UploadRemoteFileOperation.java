/*
 * Stand-in for the cloud client library's UploadRemoteFileOperation, which no registry here
 * serves: a WebDAV PUT of a content Uri's or a local file's bytes, with progress and cancel.
 */
package com.owncloud.android.lib.resources.files;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadRemoteFileOperation extends RemoteOperation {

    private final ContentResolver resolver;
    private final Uri sourceUri;
    private final String localPath;
    private final String remotePath;
    private final String mimeType;
    private final String fileLastModifTimestamp;
    private final List<OnDatatransferProgressListener> listeners = new ArrayList<>();
    private volatile boolean cancelled;
    private volatile PutMethod put;

    public UploadRemoteFileOperation(ContentResolver resolver, Uri sourceUri, String remotePath, String mimeType, String fileLastModifTimestamp) {
        this.resolver = resolver;
        this.sourceUri = sourceUri;
        this.localPath = null;
        this.remotePath = remotePath;
        this.mimeType = mimeType;
        this.fileLastModifTimestamp = fileLastModifTimestamp;
    }

    public UploadRemoteFileOperation(String localPath, String remotePath, String mimeType, String fileLastModifTimestamp) {
        this.resolver = null;
        this.sourceUri = null;
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.mimeType = mimeType;
        this.fileLastModifTimestamp = fileLastModifTimestamp;
    }

    public void addDatatransferProgressListener(OnDatatransferProgressListener listener) {
        listeners.add(listener);
    }

    public void cancel() {
        cancelled = true;
        PutMethod running = put;
        if (running != null) {
            running.abort();
        }
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        InputStream in;
        long length;
        if (resolver != null) {
            AssetFileDescriptor source = resolver.openAssetFileDescriptor(sourceUri, "r");
            length = source.getLength();
            in = source.createInputStream();
        } else {
            File source = new File(localPath);
            length = source.length();
            in = new FileInputStream(source);
        }
        try {
            put = new PutMethod(client.getWebdavUrl(remotePath));
            put.setRequestHeader("X-OC-MTime", fileLastModifTimestamp);
            put.setRequestEntity(new ProgressEntity(in, length));
            if (cancelled) {
                return new RemoteOperationResult(RemoteOperationResult.ResultCode.CANCELLED);
            }
            return send(client, put);
        } catch (IOException e) {
            if (cancelled) {
                return new RemoteOperationResult(RemoteOperationResult.ResultCode.CANCELLED);
            }
            throw e;
        } finally {
            in.close();
        }
    }

    /** Streams the source and tells the listeners after each block. */
    private class ProgressEntity implements RequestEntity {
        private final InputStream in;
        private final long length;

        ProgressEntity(InputStream in, long length) {
            this.in = in;
            this.length = length;
        }

        @Override
        public boolean isRepeatable() {
            // Not repeatable, so httpclient cannot resend the body; the library's file entity
            // reports true.
            return false;
        }

        @Override
        public void writeRequest(OutputStream out) throws IOException {
            String fileName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
            byte[] buffer = new byte[8192];
            long sent = 0;
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                if (cancelled) {
                    throw new IOException("upload cancelled");
                }
                out.write(buffer, 0, n);
                sent += n;
                for (OnDatatransferProgressListener listener : listeners) {
                    listener.onTransferProgress(n, sent, length, fileName);
                }
            }
        }

        @Override
        public long getContentLength() {
            return length;
        }

        @Override
        public String getContentType() {
            return mimeType != null ? mimeType : "application/octet-stream";
        }
    }
}
