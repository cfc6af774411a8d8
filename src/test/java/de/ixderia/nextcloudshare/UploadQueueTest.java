/*
 * Drives the share-then-upload flow end to end under Robolectric against a FileServer over a
 * temporary folder, so each test checks real bytes on disk. Before each test the server gets a
 * photos folder and a seeded 20000-byte picture is written to a separate phone folder, and after
 * each test the server is stopped. Most tests open ShareActivity with an ACTION_SEND intent for
 * that picture, pick the first folder, press upload and build UploadActivity from the intent it
 * started for a result. The cases are a plain upload, a missing destination with retry and cancel,
 * cancel then continue, and a queued item uploaded after a first-time setup.
 */
package de.ixderia.nextcloudshare;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import fileserver.FileServer;

import static de.ixderia.nextcloudshare.Fixtures.context;
import static de.ixderia.nextcloudshare.Fixtures.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    /**
     * Gives each test fresh folders that JUnit deletes afterwards, so files the server stored in
     * one test are gone in the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File serverRoot;
    private FileServer server;
    /**
     * Filled in startServer from Random(1), so its 20000 bytes are the same on every run; that
     * length is what the share row and the progress bar are checked against.
     */
    private final byte[] picture = new byte[20000];

    @Before
    public void startServer() throws Exception {
        serverRoot = folder.newFolder("server");
        // The photos folder must exist beforehand, because the server answers a PUT into a missing
        // folder with 409; the missing-destination test relies on exactly that.
        new File(serverRoot, "photos").mkdir();
        server = new FileServer(serverRoot.toPath(), "alice", "secret");
        new Random(1).nextBytes(picture);
        Files.write(new File(folder.newFolder("phone"), "pic.jpg").toPath(), picture);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Shares pic.jpg to the first configured folder and returns the share and the upload started. */
    private ShadowActivity.IntentForResult share(ShareActivity activity) {
        assertEquals(Arrays.asList("pic.jpg", "20000"), texts(((RecyclerView) activity.findViewById(R.id.rvShareItems)).getChildAt(0)));
        ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildAt(0).performClick();
        assertTrue(activity.findViewById(R.id.btnUpload).isEnabled());
        activity.findViewById(R.id.btnUpload).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private ShareActivity openShare(String folderSetting) {
        Fixtures.setUp(server.url(), "alice", "secret", folderSetting);
        Uri uri = SharedFilesProvider.serve(new File(folder.getRoot(), "phone"), "pic.jpg");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
                .setClass(context(), ShareActivity.class);
        return Robolectric.buildActivity(ShareActivity.class, send).setup().get();
    }

    @Test
    public void sharedFileLandsOnTheServerAndTheShareEnds() throws Exception {
        ShareActivity share = openShare("Photos:/photos");
        ShadowActivity.IntentForResult upload = share(share);
        assertEquals(9, upload.requestCode);

        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, upload.intent).setup().get();
        Fixtures.await(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(picture, Files.readAllBytes(new File(serverRoot, "photos/pic.jpg").toPath()));
        ProgressBar progress = activity.findViewById(R.id.pbUplAct);
        // The bar ends at 20000, the picture's length, so progress is counted in bytes.
        assertEquals(20000, progress.getProgress());
        // Once the upload succeeds, the item no longer shows in the list.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvUplAct)).getAdapter().getItemCount());

        // Answering the share's request with RESULT_OK must finish ShareActivity and pass
        // RESULT_OK on.
        shadowOf(share).receiveResult(upload.intent, Activity.RESULT_OK, null);
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
    }

    @Test
    public void missingDestinationFailsTheItem() throws Exception {
        // There is no gone folder on the server, which answers a PUT into a missing folder with
        // 409, so the item ends up failed.
        ShadowActivity.IntentForResult upload = share(openShare("Gone:/gone"));

        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, upload.intent).setup().get();
        Button button = activity.findViewById(R.id.btUplActCancel);
        Fixtures.await(() -> button.getText().toString().equals("Retry"));

        Cursor failed = new ShareItemQueueDB(context()).getCursor(ShareItemQueueDB.SIQSTATE_FAILED_M);
        assertEquals(1, failed.getCount());
        RecyclerView list = activity.findViewById(R.id.rvUplAct);
        // The row shows a leading 0, the name, the size with a thousands separator and the failed
        // state.
        assertEquals(Arrays.asList("0", "pic.jpg", "20,000", "failed, waiting for retry"), texts(list.getChildAt(0)));

        // Retry and at once Cancel: the pending start is dropped and nothing runs twice.
        new File(serverRoot, "gone").mkdir();
        button.performClick();
        button.performClick();
        assertEquals("Continue", button.getText().toString());
        // Runs main-thread work queued within the next two seconds, so a start posted by Retry
        // would reach the server here if it had not been dropped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(new File(serverRoot, "gone/pic.jpg").exists());

        // Continue starts the upload again, and this time the gone folder exists, so the file is
        // stored.
        button.performClick();
        Fixtures.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(picture, Files.readAllBytes(new File(serverRoot, "gone/pic.jpg").toPath()));
    }

    @Test
    public void cancelBeforeTheFirstUploadStopsAndContinueResumes() throws Exception {
        ShadowActivity.IntentForResult upload = share(openShare("Photos:/photos"));

        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, upload.intent).setup().get();
        Button button = activity.findViewById(R.id.btUplActCancel);
        button.performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Continue", button.getText().toString());
        assertFalse(new File(serverRoot, "photos/pic.jpg").exists());

        button.performClick();
        Fixtures.await(activity::isFinishing);
        assertTrue(new File(serverRoot, "photos/pic.jpg").exists());
    }

    @Test
    public void uploadsAfterAFirstTimeSetup() throws Exception {
        Uri uri = SharedFilesProvider.serve(new File(folder.getRoot(), "phone"), "pic.jpg");
        // The item is queued directly with its size and the /photos target, without going through
        // ShareActivity.
        new ShareItemQueueDB(context()).addItem(new ShareRecyclerViewAdapter.SharedItem("pic.jpg", 20000, uri), "/photos");
        // Built with no intent and before Fixtures.setUp runs, so the activity is expected to
        // start another activity first, which is answered below.
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class).setup().get();

        Fixtures.setUp(server.url(), "alice", "secret", "Photos:/photos");
        // Replies OK to the activity UploadActivity started, after the server address and account
        // are in place, which lets the queued upload go ahead.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        Fixtures.await(activity::isFinishing);

        assertArrayEquals(picture, Files.readAllBytes(new File(serverRoot, "photos/pic.jpg").toPath()));
    }
}
