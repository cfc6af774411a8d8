/*
 * Stand-in for the cloud client library's OwnCloudClient, which no registry here serves: an
 * HttpClient that knows the server's base address and sends the account's Basic credentials.
 */
package com.owncloud.android.lib.common;

import android.net.Uri;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.util.URIUtil;

public class OwnCloudClient extends HttpClient {

    private static final String WEBDAV_PATH = "/remote.php/webdav";

    private final String baseUrl;
    private final boolean followRedirects;

    OwnCloudClient(Uri baseUri, boolean followRedirects) {
        super(new MultiThreadedHttpConnectionManager());
        String base = baseUri.toString();
        this.baseUrl = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.followRedirects = followRedirects;
    }

    public void setCredentials(Credentials credentials) {
        getParams().setAuthenticationPreemptive(true);
        getState().setCredentials(AuthScope.ANY, credentials);
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    /** Address of a server path such as "/ocs/v1.php/cloud/user". */
    public String getServerUrl(String path) {
        return baseUrl + path;
    }

    /** Address of a file or folder under the WebDAV root, e.g. "/docs/a b.jpg". */
    public String getWebdavUrl(String remotePath) throws URIException {
        return baseUrl + WEBDAV_PATH + URIUtil.encodePath(remotePath, "UTF-8");
    }

    /** The path under the WebDAV root that a server's href names, decoded. */
    public static String webdavPathOf(String href) {
        String path = Uri.decode(href);
        int root = path.indexOf(WEBDAV_PATH);
        return root < 0 ? path : path.substring(root + WEBDAV_PATH.length());
    }
}
