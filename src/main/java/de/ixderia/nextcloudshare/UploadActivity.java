/*
 * Shows the upload queue stored in ShareItemQueueDB and uploads its items one at a time through
 * UploadTask. onCreate first checks the setup preferences and opens SetupActivity when they are
 * missing. finishCreate then loads the queue rows into UploadRecyclerViewAdapter. Every change of
 * upload state passes through stateHandler: msgStart calls queueUploadTask, which starts a task
 * for the row at nextItem, and the task posts msgProgress and msgResult back. uploadTaskResult
 * then stores the state and starts the next row unless stopped is set. The flags stopped and done,
 * together with nextItem, decide what the single button does: cancel, continue or retry.
 */
package de.ixderia.nextcloudshare;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.owncloud.android.lib.resources.files.ReadRemoteFolderOperation;

public class UploadActivity extends AppCompatActivity implements Handler.Callback, View.OnClickListener{
    private static final String TAG = "UploadActivity";
    /**
     * Request code for SetupActivity; onActivityResult goes on only when this code comes back with
     * RESULT_OK.
     */
    private static final int SETUP_REQUEST = 7;

    private ReadRemoteFolderOperation ocReadRemoteFolderOp;
    private Handler ocResultHandler;

    private ShareItemQueueDB siqDB;
    private SetupPreferences prefs;
    /**
     * True only when the intent action is ACTION_MAIN. It picks the list filter and the row
     * layout, and decides whether uploads start by themselves and whether an emptied queue
     * finishes the activity.
     */
    boolean startedFromLauncher;
    private ProgressBar pbState;
    private TextView tvCurItem;
    private TextView tvRemotePath;
    private TextView tvNoItems;
    private Button btCancel;

    private UploadTask task;
    private ContentResolver resolver;
    private Handler stateHandler;
    /**
     * stopped means no further row is started when the current result arrives. done means the last
     * run went past the end of the list, so the next press of the button restarts at row 0.
     */
    private boolean stopped, done;
    /**
     * Position in the adapter list of the row to upload next. Only a failed result moves it,
     * because a finished row is removed and the following rows shift up into its place.
     */
    private int nextItem;
    private UploadRecyclerViewAdapter uploadAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        pbState         = findViewById(R.id.pbUplAct);
        tvCurItem       = findViewById(R.id.tvUplActCurItem);
        tvRemotePath    = findViewById(R.id.tvUplActRemotePath);
        tvNoItems       = findViewById(R.id.tvUplNoItems);
        btCancel        = findViewById(R.id.btUplActCancel);
        btCancel.setOnClickListener(this);

        Intent intent = getIntent();

        // getAction is null for an intent without an action, so it is checked before equals is
        // called on it.
        if (intent.getAction() != null) {
            startedFromLauncher = intent.getAction().equals(Intent.ACTION_MAIN);
        }
        else {
            startedFromLauncher = false;
        }

        SharedPreferences sharedPreferences = getSharedPreferences("settings.xml", MODE_PRIVATE);
        prefs = new SetupPreferences(sharedPreferences, this);
        resolver = getContentResolver();

        // While setup runs, finishCreate has not been called yet, so siqDB, uploadAdapter and
        // stateHandler are still null.
        if (! prefs.isInitialized()) {
            Intent setupIntent = new Intent(this, SetupActivity.class);
            Log.d(TAG, String.format("startActivity(SetupActivity, requestCode = %x)", SETUP_REQUEST));
            startActivityForResult(setupIntent, SETUP_REQUEST);
        }

        else {
            finishCreate();
        }
    }

    private void finishCreate() {
        Log.d(TAG, "finishCreate()");

        siqDB = new ShareItemQueueDB(this);

        Cursor itemCursor;

        // Launcher mode lists items in every state in the full layout, a share the waiting and
        // failed ones in the short layout.
        if (startedFromLauncher) {
            itemCursor = siqDB.getCursor(ShareItemQueueDB.SIQSTATE_ALL_M);
            uploadAdapter = new UploadRecyclerViewAdapter(this, itemCursor, true);
        }
        else {
            itemCursor = siqDB.getCursor(ShareItemQueueDB.SIQSTATE_ADDED_M | ShareItemQueueDB.SIQSTATE_FAILED_M);
            uploadAdapter = new UploadRecyclerViewAdapter(this, itemCursor, false);
        }

        RecyclerView rvUploadQueue  = findViewById(R.id.rvUplAct);
        LinearLayoutManager llm  = new LinearLayoutManager(this);

        rvUploadQueue.setLayoutManager(llm);
        DividerItemDecoration divider = new DividerItemDecoration(rvUploadQueue.getContext(), llm.getOrientation());
        rvUploadQueue.addItemDecoration(divider);

        rvUploadQueue.setAdapter(uploadAdapter);

        // The bar starts on a 0 to 100 scale; uploadTaskProgress replaces the maximum with the
        // total that the task sends.
        pbState.setMax(100);
        pbState.setProgress(0);

        if (uploadAdapter.getItemCount() == 0) {
            rvUploadQueue.setVisibility(View.GONE);
            tvNoItems.setVisibility(View.VISIBLE);
            btCancel.setEnabled(false);
        }

        else {
            rvUploadQueue.setVisibility(View.VISIBLE);
            tvNoItems.setVisibility(View.GONE);
            btCancel.setEnabled(true);
        }

        // Handler(this) uses the looper of the thread running onCreate, which is the UI thread.
        // Messages posted from the worker thread of UploadTask are therefore handled in
        // handleMessage on the UI thread.
        stateHandler = new Handler(this);
        nextItem = 0;

        if (! startedFromLauncher) {
            // A share starts uploading by itself after 750 ms. A press of the button within that
            // time removes the pending msgStart.
            stateHandler.sendMessageDelayed(stateHandler.obtainMessage(UploadTask.msgStart), 750);
        }

        else {
            // In launcher mode nothing starts until the user presses the button. With stopped true
            // and done false, nextItem stays 0, so the first press starts from the top.
            stopped = true;
            done = false;

            btCancel.setText(R.string.upl_retry);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, String.format("onActivityResult(requestCode = %x, resultCode = %x, ...)", requestCode, resultCode));

        // Any other outcome, such as a cancelled setup or preferences that are still not
        // initialized, falls through to the toast. The activity then finishes with RESULT_CANCELED
        // and an errorMsg extra.
        if (resultCode == RESULT_OK && requestCode == SETUP_REQUEST) {
            SharedPreferences sharedPreferences = getSharedPreferences("settings.xml", MODE_PRIVATE);
            prefs = new SetupPreferences(sharedPreferences, this);

            if (prefs.isInitialized()) {
                finishCreate();
                return;
            }
        }

        // Setup not completed -> no point in running the app
        Toast.makeText(this, R.string.not_configured, Toast.LENGTH_LONG).show();

        Intent retIntent = new Intent();
        retIntent.putExtra("errorMsg", "Not configured");
        setResult(RESULT_CANCELED, retIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");

        // A running upload is cancelled before the activity leaves. Its result still arrives
        // through the handler, but because stopped is now set, no further row is started.
        if (! stopped) {
            if (task != null) {
                task.cancel();
            }

            stopped = true;
            btCancel.setText(R.string.upl_continue);
            btCancel.setEnabled(true);
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");

        // Only the flag is set here, so a running upload goes on and its result is still recorded,
        // but no further row is queued afterwards.
        if (! stopped) {
            stopped = true;
            btCancel.setText(R.string.upl_continue);
            btCancel.setEnabled(true);
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");

        if (! stopped) {
            if (task != null) {
                task.cancel();
            }

            stopped = true;
            btCancel.setText(R.string.upl_continue);
            btCancel.setEnabled(true);
        }

        super.onStop();
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    /**
     * Processes the row at nextItem. A row already marked DONE is removed, and a new msgStart is
     * posted after 250 ms instead of recursing, so the row that moved into the same position is
     * checked in a fresh message. Any other row is marked ACTIVE in the list only (not in the
     * database), and its task reports back through msgResult.
     */
    public void queueUploadTask() {
        Log.d(TAG, "queueUploadTask()");

        if (uploadAdapter.getItemCount() > nextItem) {
            UploadRecyclerViewAdapter.UploadItem item = uploadAdapter.getItemAtPos(nextItem);

            // already uploaded
            if (item.getStateCode() == ShareItemQueueDB.SIQSTATE_DONE) {
                uploadAdapter.removeItemAtPos(nextItem);
                stateHandler.sendMessageDelayed(stateHandler.obtainMessage(UploadTask.msgStart), 250);
            }

            else {
                tvCurItem.setText(item.getName());
                tvRemotePath.setText(item.getDest());
                uploadAdapter.updateItemById(item.getId(), ShareItemQueueDB.SIQSTATE_ACTIVE);

                task = new UploadTask(this, item, stateHandler, prefs.getOCClient(), resolver);
                task.startTask();
            }
        }

        else {
            done = true;
            stopped = true;
            // Rows still listed at this point did not reach DONE, so the button offers a retry. An
            // empty list disables the button in launcher mode, or ends a share with RESULT_OK.
            if (uploadAdapter.getItemCount() > 0) {
                btCancel.setText(R.string.upl_retry);
            }
            else {
                if (startedFromLauncher) {
                    btCancel.setEnabled(false);
                }
                else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Called from handleMessage with the item id and final state that the task posted. The state
     * is written to the database first; then the worker is joined for at most 1.5 s and dropped. A
     * DONE item gives up its read grant on the source Uri and leaves the list, so nextItem already
     * points at the following row.
     */
    public void uploadTaskResult(int itemId, int itemState) {
        Log.d(TAG, "uploadTaskResult()");

        siqDB.updateState(itemId, itemState);
        task.stopTask();
        task = null;

        if (itemState == ShareItemQueueDB.SIQSTATE_DONE) {
            UploadRecyclerViewAdapter.UploadItem item = uploadAdapter.getItemById(itemId);

            try {
                // This throws when no persisted grant is held for the Uri. A null item from
                // getItemById would end up in the general catch. In every case the error is only
                // logged, and the item is still removed below.
                resolver.releasePersistableUriPermission(item.getUri(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            catch(SecurityException | IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
            catch(Exception e) {
                Log.d(TAG, e.toString());
            }

            uploadAdapter.removeItemById(itemId);
        }
        else {
            uploadAdapter.updateItemById(itemId, itemState);
            // For example, a failure at position 2 sets nextItem to 3. If the id is not in the
            // list, positionFromId gives -1 and nextItem becomes 0.
            nextItem = 1 + uploadAdapter.positionFromId(itemId);
        }

        if (! stopped) {
            queueUploadTask();
        }
    }

    /**
     * total and current come in whatever unit postProgressUpdate chose (bytes, or KiB for large
     * files); the bar only depends on their ratio.
     */
    public void uploadTaskProgress(int total, int current) {
        Log.d(TAG, "uploadTaskProgress()");

        if (pbState.getMax() != total) {
            pbState.setMax(total);
        }

        pbState.setProgress(current);
    }

    @Override
    public boolean handleMessage(Message msg) {
        Log.d(TAG, "handleMessage()");

        // msgStart clears both flags, so it begins a run whether it was posted by finishCreate, by
        // the skipping of a DONE row, or by the button. Unknown codes return false.
        switch (msg.what) {
            case UploadTask.msgStart:
                stopped = false;
                done = false;
                btCancel.setText(android.R.string.cancel);
                queueUploadTask();
                break;
            case UploadTask.msgResult:
                uploadTaskResult(msg.arg1, msg.arg2);
                break;
            case UploadTask.msgProgress:
                uploadTaskProgress(msg.arg1, msg.arg2);
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick()");

        if (v.getId() == R.id.btUplActCancel) {
            // When stopped, a press schedules msgStart after 750 ms. If the previous run reached
            // the end, nextItem is reset to 0 so failed rows are tried again from the top;
            // otherwise the run resumes at nextItem.
            if (stopped) {
                if (done) {
                    nextItem = 0;
                }

                stateHandler.sendMessageDelayed(stateHandler.obtainMessage(UploadTask.msgStart),
                        750);
                // stopped is cleared right away, so a second press during the delay takes the
                // cancel branch below and removes the pending start.
                stopped = false;
                ((Button) v).setText(android.R.string.cancel);
            }

            else {
                stopped = true;
                // A start still pending (the first 750 ms, or a retry) is dropped; task is only
                // set while an upload runs.
                stateHandler.removeMessages(UploadTask.msgStart);
                if (task != null) {
                    task.cancel();
                }
                ((Button) v).setText(R.string.upl_continue);
            }
        }
    }
}
