/*
 * Stand-in for the cloud client library's ReadRemoteFolderOperation, which no registry here
 * serves: a WebDAV PROPFIND of depth 1, the folder itself first, then what it holds.
 */
package com.owncloud.android.lib.resources.files;

import android.util.Xml;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;

public class ReadRemoteFolderOperation extends RemoteOperation {

    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontenttype/></d:prop></d:propfind>";

    private final String remotePath;

    public ReadRemoteFolderOperation(String remotePath) {
        this.remotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        EntityEnclosingMethod propfind = new EntityEnclosingMethod(client.getWebdavUrl(remotePath)) {
            @Override
            public String getName() {
                return "PROPFIND";
            }
        };
        propfind.setRequestHeader("Depth", "1");
        propfind.setRequestEntity(new StringRequestEntity(PROPFIND_BODY, "application/xml", "UTF-8"));
        try {
            RemoteOperationResult result = new RemoteOperationResult(client.executeMethod(propfind));
            if (result.isSuccess()) {
                result.setData(parse(propfind.getResponseBodyAsStream()));
            }
            return result;
        } finally {
            propfind.releaseConnection();
        }
    }

    /** Reads a multistatus answer into RemoteFiles. */
    private static ArrayList<Object> parse(InputStream body) throws Exception {
        ArrayList<Object> files = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(body, null);
        String href = null;
        String mimeType = null;
        boolean folder = false;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                switch (parser.getName()) {
                    case "response":
                        href = null;
                        mimeType = null;
                        folder = false;
                        break;
                    case "href":
                        href = parser.nextText();
                        break;
                    case "collection":
                        folder = true;
                        break;
                    case "getcontenttype":
                        mimeType = parser.nextText();
                        break;
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("response") && href != null) {
                String path = OwnCloudClient.webdavPathOf(href);
                if (folder) {
                    files.add(new RemoteFile(path.endsWith("/") ? path : path + "/", "DIR"));
                } else {
                    // Each entry keeps only its path and content type, while the library's
                    // RemoteFile also carries values such as size, modification time and etag read
                    // from the listing.
                    files.add(new RemoteFile(path, mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType));
                }
            }
        }
        return files;
    }
}
