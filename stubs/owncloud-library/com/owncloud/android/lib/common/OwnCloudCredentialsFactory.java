/*
 * Stand-in for the cloud client library's OwnCloudCredentialsFactory, which no registry here
 * serves: Basic credentials as commons-httpclient keeps them.
 */
package com.owncloud.android.lib.common;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class OwnCloudCredentialsFactory {

    public static Credentials newBasicCredentials(String username, String password) {
        // Gives commons-httpclient Credentials, while the library gives its own
        // OwnCloudCredentials type.
        return new UsernamePasswordCredentials(username, password);
    }
}
