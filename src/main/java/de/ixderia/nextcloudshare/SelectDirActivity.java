/*
 * Lets the user browse folders on the configured server and pick one as a destination with a
 * label, handing label, path and fid back through the activity result. onCreate checks the
 * account, reads fid, label and path from the launching intent and starts the first folder read
 * through setNewPath. Each read reports to onRemoteOperationFinish on ocResultHandler, which fills
 * the list through rrUpdateList or ends the activity with RESULT_CANCELED and an errorMsg extra.
 * Row taps come back from the adapter as RVItemSelect, which builds the next path and calls
 * setNewPath again. nextPath is the folder being loaded, curPath the last one loaded, and
 * labelAuto decides whether the label follows the path.
 */
package de.ixderia.nextcloudshare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.owncloud.android.lib.common.operations.OnRemoteOperationListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.ReadRemoteFolderOperation;
import com.owncloud.android.lib.resources.files.RemoteFile;

import java.util.ArrayList;

public class SelectDirActivity extends AppCompatActivity implements View.OnClickListener,
        OnRemoteOperationListener, SelectDirRecyclerViewAdapter.onRVItemSelect,
        TextWatcher, View.OnFocusChangeListener {

    private static final String TAG = "SelectDirActivity";

    /**
     * Created with no arguments in onCreate, so it posts to the main thread; each read delivers
     * its result through it, which lets the result handlers touch views.
     */
    private Handler ocResultHandler;
    private SetupPreferences prefs;

    /**
     * The read started last; onRemoteOperationFinish compares the caller to it by reference.
     */
    private ReadRemoteFolderOperation ocReadRemoteFolderOp;

    Button btnSelect;
    Button btnCancel;

    TextView tvPath;
    EditText etLabel;
    EditText etPath;

    /**
     * -1 marks a new entry; any other value comes from the intent and is returned unchanged with
     * the OK result.
     */
    int fid;
    SelectDirRecyclerViewAdapter dirListAdapter;
    /**
     * Set as soon as a read starts; curPath only catches up with it when that read succeeds in
     * rrUpdateList.
     */
    private String nextPath;
    String curPath;
    String curLabel;
    /**
     * True while the label should follow the last segment of the path; any edit to etLabel clears
     * it.
     */
    private boolean labelAuto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dir);


        // get preferences

        SharedPreferences settings = getSharedPreferences("settings.xml", MODE_PRIVATE);

        prefs = new SetupPreferences(settings, this);
        // The activity ends and returns before any view is looked up or any read is started.
        if (!prefs.isAccountOK()) {
            Toast.makeText(this, R.string.not_configured, Toast.LENGTH_LONG).show();
            Intent result = new Intent();
            result.putExtra("errorMsg", "Not configured");
            setResult(RESULT_CANCELED, result);
            finish();
            return;
        }

        btnSelect = findViewById(R.id.sdaBtnOk);
        btnCancel = findViewById(R.id.sdaBtnCancel);

        btnSelect.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        tvPath = findViewById(R.id.sdaTVPath);

        etLabel = findViewById(R.id.sdaTELabel);
        labelAuto = true;

        etPath = findViewById(R.id.sdaTEPath);


        // get parent's data (or initialize them)

        Intent pi = getIntent();
        fid = pi.getIntExtra("fid", -1);
        if (fid == -1) {
            /* New entry */
            curPath = "/";
            curLabel = getString(R.string.undef_dest_label);
            labelAuto = true;
        } else {
            /* Edit existing entry */
            curLabel = pi.getStringExtra("label");
            labelAuto = false;
            curPath = pi.getStringExtra("path");
            // An empty stored path means the root.
            if (curPath.isEmpty()) {
                curPath = "/";
            }
        }
        etLabel.setText(curLabel);
        // The listener is attached after the first setText, so filling in the initial label does
        // not clear labelAuto.
        etLabel.addTextChangedListener(this);
        etLabel.setOnFocusChangeListener(this);
        etPath.setText(curPath);


        // initialize my list

        ArrayList<String> initialData = new ArrayList<String>();
        // Placeholder row until the first successful read; setData then replaces it with the
        // up_folder string.
        initialData.add(".. (up)");

        RecyclerView rv = findViewById(R.id.rvDirListItems);
        rv.setLayoutManager(new LinearLayoutManager(this));
        dirListAdapter = new SelectDirRecyclerViewAdapter(this, initialData);
        rv.setAdapter(dirListAdapter);
        // The adapter needs the RecyclerView to turn a clicked row view into its position.
        dirListAdapter.setRecyclerView(rv);

        // initialize webDAV

        ocResultHandler = new Handler();

        setNewPath(curPath);

    }

    /**
     * Shows a loading message and starts an asynchronous read of newPath. The result can only run
     * on the main thread after this method returns, so nextPath is set in time. For "/Photos/2019"
     * an automatic label becomes "2019"; for "/" it becomes empty.
     */
    private void setNewPath(String newPath) {
        tvPath.setText(getString(R.string.msg_path_loading, newPath));
        ocReadRemoteFolderOp = new ReadRemoteFolderOperation(newPath);
        ocReadRemoteFolderOp.execute(prefs.getOCClient(), this, ocResultHandler);
        nextPath = newPath;
        etPath.setText(nextPath);
        if (labelAuto || etLabel.getText().length() == 0) {
            etLabel.setText(newPath.substring(newPath.lastIndexOf('/') + 1));
            // The setText above fires afterTextChanged, which clears labelAuto, so it has to be
            // set again here.
            labelAuto = true;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sdaBtnCancel) {
            Intent result = new Intent();
            result.putExtra("errorMsg", "Canceled");
            setResult(RESULT_CANCELED, result);
            finish();
        }
        if (view.getId() == R.id.sdaBtnOk) {
            // The text fields are returned, not curPath, so a path typed into etPath is returned
            // as typed even if it was never loaded.
            Intent result = new Intent();
            result.putExtra("label", etLabel.getText().toString());
            result.putExtra("path", etPath.getText().toString());
            result.putExtra("fid", fid);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    /**
     * Lists the names of the subfolders and counts folders and files. A result "/Photos/2019/"
     * loses its trailing slash and is shown as "2019". The read also returns the folder being
     * listed, and that entry is skipped by comparing it with nextPath.
     */
    protected void rrUpdateList(ArrayList<Object> ocFolders) {
        // ocFolders are the results in a way the libs use them.
        Log.d(TAG, "rrUpdateList() called with: ocFolders = [" + ocFolders + "]");

        ArrayList<String> newData = new ArrayList<>();

        int folders = 0;
        int files = 0;

        // getData gives a list of Object, so it passes through Object to become a list of
        // RemoteFile; the cast is unchecked.
        for (RemoteFile ocElem : (ArrayList<RemoteFile>) (Object) ocFolders) {
            if (ocElem.getMimeType().equals("DIR")) {
                String remotePath = ocElem.getRemotePath();
                // The root is skipped before trimming, since trimming its slash would leave an
                // empty string.
                if (remotePath.equals("/")) continue;
                if (remotePath.endsWith("/")) {
                    remotePath = remotePath.substring(0, remotePath.length() - 1);
                }
                if (remotePath.equals(nextPath)) continue;
                newData.add(remotePath.substring(remotePath.lastIndexOf('/') + 1));
                folders++;
            } else {
                files++;
            }
        }

        dirListAdapter.setData(newData);

        // Only a successful read moves curPath, so the up entry and child taps then build on the
        // folder now shown.
        curPath = nextPath;

        tvPath.setText(getString(R.string.msg_path_folder_dirs, nextPath, folders, files));

    }

    @Override
    public void onRemoteOperationFinish(RemoteOperation caller, RemoteOperationResult opResult) {
        Log.d(TAG, "onRemoteOperationFinish() called with: caller = [" + caller + "], opResult = [" + opResult + "]");
        // A result of a read that a later tap has replaced is dropped.
        if (caller != ocReadRemoteFolderOp) return;
        // The result codes fall into groups: login or account problems, connection problems,
        // cancellation, missing folder, and everything else.
        switch (opResult.getCode()) {
            case OK:
                rrUpdateList(opResult.getData());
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
                rrAuthFail();
                break;
            case WRONG_CONNECTION:
            case NO_NETWORK_CONNECTION:
            case DELAYED_FOR_WIFI:
            case DELAYED_FOR_CHARGING:
            case DELAYED_IN_POWER_SAVE_MODE:
                rrNoNetwork();
                break;
            case CANCELLED:
                rrCancelled();
                break;
            case FILE_NOT_FOUND:
                rrNotFound();
                break;
            default:
                rrUnexpectedError();
                break;
        }

    }

    /**
     * Each of the failure handlers follows this pattern: a toast, an errorMsg extra,
     * RESULT_CANCELED and finish; only rrNotFound keeps the activity open.
     */
    private void rrUnexpectedError() {
        Log.d(TAG, "rrUnexpectedError() called");

        Toast.makeText(this, R.string.msg_unexpected_error, Toast.LENGTH_LONG).show();
        Intent result = new Intent();
        result.putExtra("errorMsg", "Unexpected error");
        setResult(RESULT_CANCELED, result);
        finish();
    }

    private void rrCancelled() {
        Log.d(TAG, "rrCancelled() called");

        Toast.makeText(this, R.string.msg_cancelled, Toast.LENGTH_LONG).show();
        Intent result = new Intent();
        result.putExtra("errorMsg", "Cancelled");
        setResult(RESULT_CANCELED, result);
        finish();
    }

    private void rrNoNetwork() {
        Log.d(TAG, "rrNoNetwork() called");

        Toast.makeText(this, R.string.msg_no_network, Toast.LENGTH_LONG).show();
        Intent result = new Intent();
        result.putExtra("errorMsg", "No network");
        setResult(RESULT_CANCELED, result);
        finish();
    }

    private void rrAuthFail() {
        Log.d(TAG, "rrAuthFail() called");

        Toast.makeText(this, R.string.msg_wrong_login, Toast.LENGTH_LONG).show();
        Intent result = new Intent();
        result.putExtra("errorMsg", "No auth");
        setResult(RESULT_CANCELED, result);
        finish();
    }

    private void rrNotFound() {
        Log.d(TAG, "rrNotFound() called");

        /* We do not reset the folders list */
        Toast.makeText(this, R.string.msg_dir_not_found, Toast.LENGTH_LONG).show();
        // When the folder that failed is the one already shown, such as a missing starting path,
        // only the status line is reset.
        if (curPath.equals(nextPath)) {
            tvPath.setText(curPath);
        } else {
            // Otherwise the last loaded folder is read again, which also puts etPath back to it.
            setNewPath(curPath);
        }
    }

    /**
     * Builds the next path from curPath. Going up from "/Photos/2019" gives "/Photos", and from
     * "/Photos" the last slash is at index 0, which gives "/". Tapping "Docs" at the root gives
     * "/Docs", and inside "/Photos" it gives "/Photos/Docs".
     */
    public void RVItemSelect(int adapterPos) {
        Log.d(TAG, "RVItemSelect() called with: adapterPos = [" + adapterPos + "]");
        // Position 0 is always the up entry, because setData adds it first; at the root it reloads
        // the root.
        if (adapterPos == 0) {
            int last = curPath.lastIndexOf("/");
            if (last > 0) {
                setNewPath(curPath.substring(0, last));
            } else {
                setNewPath("/");
            }
        } else {
            if (curPath.equals("/")) {
                setNewPath("/" + dirListAdapter.getItem(adapterPos));
            } else {
                setNewPath(curPath + "/" + dirListAdapter.getItem(adapterPos));
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // ignored
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // ignored
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // This fires for programmatic setText as well as typing, which is why setNewPath sets
        // labelAuto again afterwards.
        labelAuto = false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Leaving the label field empty hands the label back to automatic naming on the next
        // folder change.
        if ((view == etLabel) && !hasFocus) {
            if (etLabel.getText().toString().isEmpty()) {
                labelAuto = true;
            }
        }
    }
}
