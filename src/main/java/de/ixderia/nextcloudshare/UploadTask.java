/*
 * Uploads one queue item to the server on its own worker thread and reports back only through
 * messages on the handler it is given. msgProgress carries a total and a current amount; msgResult
 * carries the item id and either DONE or FAILED. The constructor copies what it needs from the
 * item, including the MIME type from the ContentResolver and a timestamp in seconds. startTask
 * then launches run, which builds an UploadRemoteFileOperation with this object as its progress
 * listener and executes it with the client. cancel may be called from the UI thread at any time;
 * stopTask interrupts and joins the worker once the result has been handled.
 */
package de.ixderia.nextcloudshare;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;
import com.owncloud.android.lib.resources.files.UploadRemoteFileOperation;

class UploadTask implements Runnable, OnDatatransferProgressListener {
    public static final String TAG = "UploadTask";

    /**
     * The three codes must differ from each other, because UploadActivity.handleMessage tells them
     * apart by msg.what.
     */
    public static final int msgStart = 4;
    public static final int msgResult = 1;
    public static final int msgProgress = 2;

    /**
     * Written by cancel on the UI thread and read on the worker thread, hence volatile.
     */
    private volatile boolean forceStop;
    private Context context;

    private int itemID;

    private Handler stateHandler;
    protected Thread worker;
    OwnCloudClient occ;

    private long total;
    private long current;

    private String destFolder;
    private String destName;
    private String destStamp;

    Uri srcUri;
    private String destMime;

    private ContentResolver resolver;
    UploadRemoteFileOperation remOP;

    UploadTask(Context context, UploadRecyclerViewAdapter.UploadItem item, Handler stateHandler, OwnCloudClient occ, ContentResolver resolver) {
        Log.d(TAG, "UploadTask()");

        this.context = context;

        this.stateHandler = stateHandler;
        this.occ = occ;
        this.resolver = resolver;

        total = item.getSize();
        current = 0;

        destFolder = item.getDest();
        destName   = item.getName();
        srcUri     = item.getUri();
        destMime  = resolver.getType(srcUri);

        // Seconds since the epoch, passed as the last argument of the upload operation.
        destStamp         = String.valueOf(System.currentTimeMillis() / 1000);

        itemID   = item.getId();
    }

    public void startTask() {
        Log.d(TAG, "startTask()");

        // With no client no thread is started; the item is reported failed so the queue moves on.
        if (occ == null) {
            postResult(ShareItemQueueDB.SIQSTATE_FAILED);
            return;
        }

        // A second call to startTask on the same object starts no second thread.
        if (worker == null) {
            worker      = new Thread(this);
            worker.start();
        }
    }

    /**
     * Interrupts the worker and waits at most 1500 ms for it to end; the reference is dropped
     * either way.
     */
    public void stopTask() {
        Log.d(TAG, "stopTask()");

        if (worker != null) {
            worker.interrupt();
            try {
                worker.join(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            worker = null;
        }
    }

    public void cancel() {
        Log.d(TAG, "cancel()");

        // remOP is set on the worker thread, so a cancel that comes before it exists only sets
        // forceStop, which run_real checks once remOP is made.
        if (remOP != null) {
            remOP.cancel();
        }

        forceStop = true;
    }

    public void run() {
        run_real();
    }

    public void run_real() {
        if (resolver != null) {
            // The destination is folder + "/" + name; for example, "/Photos" and "a.jpg" give
            // "/Photos/a.jpg". Without a resolver, the Uri string itself is passed as the source.
            remOP = new UploadRemoteFileOperation(resolver, srcUri, destFolder + "/" + destName, destMime, destStamp);
        }

        else {
            remOP = new UploadRemoteFileOperation(srcUri.toString(), destFolder + "/" + destName, destMime, destStamp);
        }

        // A cancel that came before remOP existed is applied here, before execute. The listener is
        // added before execute so that transfer progress reaches onTransferProgress.
        if (forceStop) remOP.cancel();
        remOP.addDatatransferProgressListener(this);
        RemoteOperationResult result = remOP.execute(occ);

        // Any result that is not a success is posted as FAILED.
        if ( result.isSuccess()) {
            postResult(ShareItemQueueDB.SIQSTATE_DONE);
        }
        else {
            postResult(ShareItemQueueDB.SIQSTATE_FAILED);
        }
    }

    public void run_dummy() {
        Log.d(TAG, "run()");

        while (! forceStop) {
            try {
                Thread.sleep(((int) (Math.random() * 200)) + 200);
                current += total * Math.random() / 10;
                if (current > total) {
                    current = total;
                    break;
                }
                postProgressUpdate();
            } catch (InterruptedException ignored) {
            }
        }

        // --------------------- Just so that we can simulate errors -----------------------------
        int result;
        if (Math.random() < 0.5) {
            result = ShareItemQueueDB.SIQSTATE_DONE;
        }
        else {
            result = ShareItemQueueDB.SIQSTATE_FAILED;
        }

        if (forceStop) {
            result = ShareItemQueueDB.SIQSTATE_FAILED;
        }
        // --------------------------------------------------------------------

        postResult(result);
    }

    private void postResult(int result) {
        Log.d(TAG, "postResult()");

        // arg1 holds the item id and arg2 the new state; handleMessage passes both to
        // uploadTaskResult.
        stateHandler.sendMessage(stateHandler.obtainMessage(msgResult, itemID,  result));
    }

    private void postProgressUpdate() {
        // Progress is sent as int, so byte counts above Integer.MAX_VALUE are sent in KiB.
        int shift = total > Integer.MAX_VALUE ? 10 : 0;
        stateHandler.sendMessage(stateHandler.obtainMessage(msgProgress, (int) (total >> shift), (int) (current >> shift)));
    }

    @Override
    public void onTransferProgress(long progressRate, long totalTransferred, long totalToTransfer, String fileName) {
        total   = totalToTransfer;
        current = totalTransferred;
        postProgressUpdate();
    }
}
