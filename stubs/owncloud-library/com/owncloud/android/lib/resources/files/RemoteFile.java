/*
 * Stand-in for the cloud client library's RemoteFile, which no registry here serves: one entry of
 * a folder listing.
 */
package com.owncloud.android.lib.resources.files;

/**
 * Holds only path and type; the library's RemoteFile also carries size, dates and etag.
 */
public class RemoteFile {

    private final String remotePath;
    private final String mimeType;

    /** remotePath is decoded and under the WebDAV root, a folder's ending in "/"; a folder's type is "DIR". */
    public RemoteFile(String remotePath, String mimeType) {
        this.remotePath = remotePath;
        this.mimeType = mimeType;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public String getMimeType() {
        return mimeType;
    }
}
