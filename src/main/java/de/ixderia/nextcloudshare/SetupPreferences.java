/*
 * Keeps the app's server, account and share-folder settings in memory, and moves them between
 * SharedPreferences and an activity's saved-state Bundle. In both stores folders are flattened to
 * "label:path" strings, and a placeholder entry stands in for an empty list. Account checking
 * builds an OwnCloudClient on demand from the server, user and password. It runs a remote
 * user-info request with this object as the callback, and maps the result code to an AccountState
 * for a single waiting listener. The setters drop the cached client whenever a credential really
 * changes, so the next validation builds a fresh one.
 */
package de.ixderia.nextcloudshare;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.OwnCloudClientFactory;
import com.owncloud.android.lib.common.OwnCloudCredentialsFactory;
import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.users.GetRemoteUserInfoOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.params.DefaultHttpParamsFactory;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.httpclient.params.HttpParams;

/**
 * Must be constructed on a thread with a Looper, because the constructor creates a Handler bound
 * to the current thread, and remote operation results are delivered through it.
 */
class SetupPreferences implements OnRemoteOperationListener {

    private static final String TAG = "SetupPreferences";

    // Further data
    private Activity appContext;
    private SharedPreferences prefs;


    // Data managed
    private boolean isInitialized;
    /**
     * True only after a successful remote check, or when read back from storage; any real change
     * to a credential clears it.
     */
    private boolean accountOK;
    /**
     * Set when server, user and password are all non-empty; also set once getOCClient gets past
     * its checks.
     */
    private boolean haveAccountData;
    private String userName;
    private String userPass;
    private String serverName;
    private Uri serverURL;
    private FolderList folders;

    SetupPreferences(SharedPreferences prefs, Activity appContext) {
        this.appContext = appContext;
        this.prefs = prefs;

        // The list must exist before loadPrefs runs, since loadPrefs fills it.
        folders = new FolderList(5);

        loadPrefs();

        mHandler = new Handler();

    } // Constructor end

    private void loadPrefs() {
        Log.d(TAG, "loadPrefs() called");
        // The stored "haveaccountdata" flag is never read here; it is recomputed from the three
        // strings below.
        isInitialized = prefs.getBoolean("initialized", false);
        accountOK = prefs.getBoolean("accountok", false);

        serverName = prefs.getString("serverurl", "");
        userName = prefs.getString("username", "");
        userPass = prefs.getString("userpass", "");
        haveAccountData = !serverName.isEmpty() && !userName.isEmpty() && !userPass.isEmpty();

        folders.reset();
        // Each entry is parsed as "label:path", and the empty-list placeholder is skipped. The set
        // has no order, so sortLabels then orders by label and renumbers ids: stored
        // {"Work:/docs", "Photos:/pics"} gives Photos id 0 and Work id 1.
        for (String fKey : prefs.getStringSet("folders", new HashSet<String>())) {
            if (fKey.equals("(empty:/)")) continue;
            folders.addFolder(new FolderListItem(fKey));
        }
        folders.sortLabels();
    }

    private void storePrefs() {
        Log.d(TAG, "storePrefs() called");
        SharedPreferences.Editor prefsEdit = prefs.edit();

        // Derived rather than kept: it is true only with at least one folder and a confirmed
        // account, and it overwrites the stored flag on every save.
        isInitialized = (folders.numFolders > 0) && accountOK;
        prefsEdit.putBoolean("initialized", isInitialized);

        prefsEdit.putBoolean("accountok", accountOK);
        prefsEdit.putBoolean("haveaccountdata", haveAccountData);
        prefsEdit.putString("serverurl", serverName);
        prefsEdit.putString("username", userName);
        prefsEdit.putString("userpass", userPass);

        Set<String> folderSet = new HashSet<>();
        // loadPrefs skips this placeholder, so an empty folder list reads back as empty.
        if (folders.isEmpty())
            folderSet.add("(empty:/)");
        else for (FolderListItem f : folders) folderSet.add(f.getLabel() + ":" + f.getPath());
        prefsEdit.putStringSet("folders", folderSet);

        // apply() writes to disk in the background; the in-memory fields are already current.
        prefsEdit.apply();
    }

    /**
     * Throws away unsaved edits by reloading everything from SharedPreferences.
     */
    public void reset() {
        loadPrefs();
    }

    public void commit() {
        storePrefs();
    }

    public void restoreState(Bundle state) {
        // saveState sets ncsHasState as its last step; a Bundle without it leaves the fields as
        // loadPrefs set them.
        if(state.getBoolean("ncsHasState", false)) {
            isInitialized = state.getBoolean("initialized", false);
            accountOK = state.getBoolean("accountok", false);

            haveAccountData = state.getBoolean("haveaccountdata", false);
            userName = state.getString("username");
            userPass = state.getString("userpass");
            serverName = state.getString("servername");

            folders.reset();
            for (String fKey : state.getStringArrayList("folders")) {
                if (fKey.equals("(empty:/)")) continue;
                folders.addFolder(new FolderListItem(fKey));
            }
            folders.sortLabels();
        }
    }

    public void saveState(Bundle state) {
        state.putBoolean("initialized", isInitialized);
        state.putBoolean("accountok", accountOK);

        state.putBoolean("haveaccountdata", haveAccountData);
        state.putString("username", userName);
        state.putString("userpass", userPass);
        state.putString("servername", serverName);

        // Unlike the Set in storePrefs this list keeps order, though restoreState sorts it again
        // anyway.
        ArrayList<String> folderList = new ArrayList<>(5);
        if (folders.isEmpty())
            folderList.add("(empty:/)");
        else for (FolderListItem f : folders) folderList.add(f.getLabel() + ":" + f.getPath());
        state.putStringArrayList("folders", folderList);

        state.putBoolean("ncsHasState", true);
    }

    // Operations and account validation

    public enum AccountState {
        AS_OK,
        AS_VALIDATING,
        AS_NO_USER,
        AS_NO_PASS,
        AS_NO_SERVER,
        AS_NETWORK,
        AS_CANCELLED,
        AS_AUTH_ERROR,
        AS_UNEXPECTED_ERROR,
        AS_BUSY
    }

    /**
     * Cached client, built lazily by getOCClient and cleared by any setter that changes a
     * credential.
     */
    private OwnCloudClient mOCClient;
    private Handler mHandler;
    /**
     * Non-null while a validation is pending, so it also serves as the busy flag checked by
     * validate.
     */
    private ValidateResultListener activeListener;

    /**
     * Returns the cached client if there is one. Otherwise it checks server, user and password in
     * that order and throws for the first empty one, so an empty server and user gives
     * AS_NO_SERVER.
     */
    OwnCloudClient getOCClient() {
        Log.d(TAG, "getOCClient() called");
        if(mOCClient == null) {
            if (serverName.isEmpty()) throw new AccountStateException(AccountState.AS_NO_SERVER);
            if (userName.isEmpty()) throw new AccountStateException(AccountState.AS_NO_USER);
            if (userPass.isEmpty()) throw new AccountStateException(AccountState.AS_NO_PASS);

            haveAccountData = true;

            try {
                serverURL = Uri.parse(serverName);
                OwnCloudClient client = OwnCloudClientFactory.createOwnCloudClient(serverURL, appContext, true);
                client.setCredentials(OwnCloudCredentialsFactory.newBasicCredentials(userName, userPass));

                // The host configuration takes its host, port and scheme from the parsed server
                // URL and sets the virtual host to the same host name.
                HttpParams params = (new DefaultHttpParamsFactory()).getDefaultParams();
                HostParams hp = new HostParams(params);
                hp.setVirtualHost(serverURL.getHost());
                HostConfiguration hostConfig = new HostConfiguration();
                hostConfig.setParams(hp);
                hostConfig.setHost(serverURL.getHost(), serverURL.getPort(), serverURL.getScheme());
                client.setHostConfiguration(hostConfig);
                mOCClient = client;
            } catch (Exception e) {
                throw new AccountStateException(AccountState.AS_UNEXPECTED_ERROR);
            }
        }
        return  mOCClient;
    }

    /**
     * AS_VALIDATING means the request has started and the listener will get the outcome later. Any
     * other return value is final, and the listener is not called. AS_BUSY means another check is
     * pending, and the new listener is not kept.
     */
    AccountState validate(ValidateResultListener listener) {
        Log.d(TAG, "validate() called with: listener = [" + listener + "]");
        if (activeListener != null) return AccountState.AS_BUSY;
        activeListener = listener;

        try {
            serverURL = Uri.parse(serverName);

            OwnCloudClient client = getOCClient();
            GetRemoteUserInfoOperation infoOp = new GetRemoteUserInfoOperation();
            // The callback is posted to mHandler, so onRemoteOperationFinish runs on the thread
            // that created this object.
            infoOp.execute(client, this, mHandler);

            return AccountState.AS_VALIDATING;
        } catch (AccountStateException e) {
            // No callback will follow, so release the listener
            activeListener = null;
            return e.state;
        } catch (Exception e) {
            activeListener = null;
            return AccountState.AS_UNEXPECTED_ERROR;
        }
    }

    public interface ValidateResultListener {
        void validateResult(AccountState result);
    }

    @Override
    public void onRemoteOperationFinish(RemoteOperation caller, RemoteOperationResult opResult) {
        Log.d(TAG, "onRemoteOperationFinish() called with: " + "caller = [" + caller + "], opResult = [" + opResult + "]");
        AccountState result;
        switch (opResult.getCode()) {
            case OK:
                result = AccountState.AS_OK;
                accountOK = true;
                haveAccountData = true;
                storePrefs();
                break;
            case UNAUTHORIZED:
            case OAUTH2_ERROR:
            case OAUTH2_ERROR_ACCESS_DENIED:
            case FORBIDDEN:
            case ACCOUNT_NOT_FOUND:
            case ACCOUNT_EXCEPTION:
            case ACCOUNT_NOT_NEW:
            case ACCOUNT_NOT_THE_SAME:
            case ACCOUNT_USES_STANDARD_PASSWORD:
                result = AccountState.AS_AUTH_ERROR;
                accountOK = false;
                break;
            case WRONG_CONNECTION:
            case NO_NETWORK_CONNECTION:
            case DELAYED_FOR_WIFI:
            case DELAYED_FOR_CHARGING:
            case DELAYED_IN_POWER_SAVE_MODE:
                result = AccountState.AS_NETWORK;
                break;
            case CANCELLED:
                result = AccountState.AS_CANCELLED;
                break;
            default:
                result = AccountState.AS_UNEXPECTED_ERROR;
                break;
        }
        // activeListener is still set during this call, so a listener that calls validate from
        // inside validateResult gets AS_BUSY. It is cleared only afterwards.
        activeListener.validateResult(result);
        activeListener = null;
    }

    // Getters and setters

    boolean isInitialized() {
        return isInitialized;
    }

    public boolean isAccountOK() {
        return accountOK;
    }

    public boolean hasAccountData() {
        return haveAccountData;
    }

    String getUserName() {
        return userName;
    }

    String getUserPass() {
        return userPass;
    }

    String getServerName() {
        return serverName;
    }

    int getNumFolder() {
        return folders.numFolders;
    }

    FolderListItem getFolder(int i) {
        return folders.get(i);
    }

    /**
     * Returns the live list, so changes made through it alter this object's state directly.
     */
    FolderList getFolderList() { return folders; }

    /**
     * Setting the same value keeps the cached client and the confirmed state; haveAccountData is
     * recomputed either way.
     */
    public void setUserName(String userName) {
        if (!this.userName.equals(userName)) {
            this.userName = userName;
            mOCClient = null;
            accountOK = false;
        }
        haveAccountData = !this.userName.isEmpty() && !userPass.isEmpty() && !serverName.isEmpty();
    }

    public void setUserPass(String userPass) {
        if (!this.userPass.equals(userPass)) {
            this.userPass = userPass;
            mOCClient = null;
            accountOK = false;
        }
        haveAccountData = !userName.isEmpty() && !this.userPass.isEmpty() && !serverName.isEmpty();
    }

    public void setServerName(String serverName) {
        if (!this.serverName.equals(serverName)) {
            this.serverName = serverName;
            mOCClient = null;
            accountOK = false;
        }
        haveAccountData = !userName.isEmpty() && !userPass.isEmpty() && !this.serverName.isEmpty();
    }

    int addFolder(String label, String path) {
        return folders.addFolder(label, path);
    }

    void removeFolder(String label) {
        folders.removeFolder(label);
    }

    void removeFolder(int i) {
        folders.removeFolder(i);
    }

    int updateFolder(int i, String label, String path) {
        return folders.updateFolder(i, label, path);
    }

    /**
     * numFolders tracks the list size, and each item's id equals its index; addFolder,
     * removeFolder and sortLabels each keep that in step.
     */
    class FolderList extends ArrayList<FolderListItem> {
        int numFolders;

        FolderList(int size) {
            super(size);
            numFolders = 0;
        }
        void reset() {
            clear();
            numFolders = 0;
        }
        int addFolder(@NonNull String label, @NonNull String path) {
            return addFolder(new FolderListItem(label, path));
        }
        int addFolder(@NonNull FolderListItem folder) {
            add(folder);
            // The new item is last, so its id is the old count: adding to a list of two gives id
            // 2.
            folder.setId(numFolders);
            ++numFolders;
            return folder.getId();
        }
        void removeFolder(int id) {
            // Ids at or above the count are ignored rather than passed to remove.
            if (id >= numFolders) return;
            remove(id);
            // Items after the removed one shift down, so their ids are renumbered: removing id 0
            // from ids 0, 1, 2 turns the old 1 and 2 into 0 and 1.
            --numFolders;
            // Maintain id consistency
            for (int i = id; i < numFolders; ++i)
                get(i).setId(i);
        }
        /**
         * Returns the id of the first item whose label matches exactly, or -1 if none does; with
         * duplicate labels, later ones are never found.
         */
        public int findFolder(@NonNull String label) {
            for(FolderListItem fli : this) if (fli.getLabel().equals(label)) return fli.getId();
            return -1;
        }
        void removeFolder(@NonNull String label) {
            int id = findFolder(label);
            if(id != -1) removeFolder(id);
        }
        /**
         * The list is not re-sorted here, so a renamed label can sit out of order until the next
         * sortLabels; ids stay unchanged.
         */
        int updateFolder(int id, String label, String path) {
            get(id).setLabel(label);
            get(id).setPath(path);
            return id;
        }
        /**
         * Collections.sort is stable, and labels compare with String.compareTo, which is
         * case-sensitive ("Zeta" sorts before "alpha"). Ids are then reset to the new positions.
         */
        void sortLabels() {
            Collections.sort(this);
            for(int i = 0; i < numFolders; i++) {
                get(i).setId(i);
            }
        }
    }

    class FolderListItem implements Comparable<FolderListItem> {
        private String label;
        private String path;
        private int id;
        public FolderListItem(@NonNull String label, @NonNull String path) {
            this.label = label;
            this.path = path;
            id = -1;
        }
        /**
         * Splits at the first colon, so a path may contain colons but a label may not: "Docs:/a:b"
         * gives label "Docs" and path "/a:b".
         */
        FolderListItem(@NonNull String s) {
            int colon = s.indexOf(':');
            label = s.substring(0, colon);
            path = s.substring(colon + 1);
            id = -1;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        @Override
        public int compareTo(@NonNull FolderListItem o) {
            // Only labels decide the order; two items with equal labels compare as equal whatever
            // their paths.
            return label.compareTo(o.label);
        }

        public String getLabel() {
            return label;
        }

        public String getPath() {
            return path;
        }
        void setLabel(String label) {
            this.label = label;
        }
        void setPath(String path) {
            this.path = path;
        }
    }
} // Class end
