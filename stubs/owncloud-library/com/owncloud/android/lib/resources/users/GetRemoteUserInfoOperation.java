/*
 * Stand-in for the cloud client library's GetRemoteUserInfoOperation, which no registry here
 * serves: asks the server's user endpoint for the logged-in user; the status tells whether the
 * login holds.
 */
package com.owncloud.android.lib.resources.users;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.methods.GetMethod;

public class GetRemoteUserInfoOperation extends RemoteOperation {

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) throws Exception {
        GetMethod get = new GetMethod(client.getServerUrl("/ocs/v1.php/cloud/user?format=json"));
        get.setRequestHeader("OCS-APIRequest", "true");
        get.setFollowRedirects(client.isFollowRedirects());
        // The answer is not parsed, so getData() stays null; the library's result holds the user
        // info.
        return send(client, get);
    }
}
