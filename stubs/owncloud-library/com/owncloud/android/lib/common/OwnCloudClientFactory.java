/*
 * Stand-in for the cloud client library's OwnCloudClientFactory, which no registry here serves.
 */
package com.owncloud.android.lib.common;

import android.content.Context;
import android.net.Uri;

public class OwnCloudClientFactory {

    public static OwnCloudClient createOwnCloudClient(Uri uri, Context context, boolean followRedirects) {
        // The context is ignored here; the library uses it to register its SSL socket factory.
        return new OwnCloudClient(uri, followRedirects);
    }
}
