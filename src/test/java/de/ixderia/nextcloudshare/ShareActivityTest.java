/*
 * Tests the share screen. It is opened with SEND or SEND_MULTIPLE intents whose files come from
 * SharedFilesProvider over a temporary folder. Each row shows a name and a size (or a text and its
 * length), and a counter shows the number of rows. Radio buttons list the folder labels in label
 * order. Upload stays disabled until a folder is picked. The upload click queues the file items in
 * ShareItemQueueDB with the picked path as dest, then starts UploadActivity with request code 9.
 * Setup is requested with code 7 when the app is not configured and with code 8 from the
 * edit-folders button.
 */
package de.ixderia.nextcloudshare;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static de.ixderia.nextcloudshare.Fixtures.context;
import static de.ixderia.nextcloudshare.Fixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ShareActivity open(Intent intent) {
        // The class is set on the intent itself, so the action and type stay as the test built
        // them.
        return Robolectric.buildActivity(ShareActivity.class, intent.setClass(context(), ShareActivity.class)).setup().get();
    }

    private Uri file(String name, int size) throws Exception {
        // The file is filled with zero bytes up to the given size, which the provider reports as
        // the item's size.
        Files.write(new File(folder.getRoot(), name).toPath(), new byte[size]);
        // The provider is registered again for each file, with the temporary folder as its root.
        return SharedFilesProvider.serve(folder.getRoot(), name);
    }

    private static List<List<String>> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.rvShareItems);
        List<List<String>> rows = new ArrayList<>();
        // Each row becomes the list of its visible texts, for example ["a.jpg", "1500"].
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    private static String count(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvShareCount)).getText().toString();
    }

    private static String radioLabel(Activity activity, int i) {
        return ((RadioButton) ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildAt(i)).getText().toString();
    }

    @Test
    public void severalFilesAreQueuedToThePickedFolder() throws Exception {
        // In label order Docs is radio 0 and Photos is radio 1, so the click on child 1 below
        // picks /photos.
        Fixtures.setUpFolders("Docs:/docs", "Photos:/photos");
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(file("a.jpg", 1500), file("b.jpg", 20)));
        ShareActivity activity = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));

        assertEquals(Arrays.asList(Arrays.asList("a.jpg", "1500"), Arrays.asList("b.jpg", "20")), rows(activity));
        assertEquals("2", count(activity));
        assertFalse(activity.findViewById(R.id.btnUpload).isEnabled());
        ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        assertTrue(activity.findViewById(R.id.btnUpload).isEnabled());
        activity.findViewById(R.id.btnUpload).performClick();

        ShadowActivity.IntentForResult upload = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UploadActivity.class.getName(), upload.intent.getComponent().getClassName());
        // Request code 9 marks the start of the upload screen.
        assertEquals(9, upload.requestCode);
        // A mask of 0 returns every queued item, as ShareItemQueueDBTest shows.
        Cursor queued = new ShareItemQueueDB(context()).getCursor(0);
        assertEquals(2, queued.getCount());
        while (queued.moveToNext()) assertEquals("/photos", queued.getString(queued.getColumnIndex("dest")));
    }

    @Test
    public void fileTheProviderDoesNotKnowIsLeftOut() throws Exception {
        Fixtures.setUpFolders("Docs:/docs");
        // The second URI names a file that is not in the folder, so the provider's query returns
        // no row for it.
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(file("a.jpg", 5), Uri.parse("content://shared.files/gone.jpg")));
        ShareActivity multiple = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        assertEquals(Arrays.asList(Arrays.asList("a.jpg", "5")), rows(multiple));

        // Shared alone, the unknown file gives an empty list and a count of "0".
        ShareActivity single = open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uris.get(1)));
        assertEquals("0", count(single));
    }

    @Test
    public void textIsListedWithItsLengthAndNotQueued() {
        Fixtures.setUpFolders("Docs:/docs");
        ShareActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));

        // Shared text is shown with its length, so "hello" shows 5.
        assertEquals(Arrays.asList(Arrays.asList("hello", "5")), rows(activity));
        assertEquals("1", count(activity));
        ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildAt(0).performClick();
        activity.findViewById(R.id.btnUpload).performClick();
        // Text items are not queued, so the queue stays empty after the upload click.
        assertEquals(0, new ShareItemQueueDB(context()).getCursor(0).getCount());
    }

    @Test
    public void unknownTypeOrActionIsToldSo() {
        Fixtures.setUpFolders("Docs:/docs");
        open(new Intent(Intent.ACTION_SEND).setType("application/pdf"));
        // A PDF type has no handler, SEND_MULTIPLE with text/plain has none either, and an intent
        // with no action names a null action.
        assertEquals("Don't know how to share type 'application/pdf'", ShadowToast.getTextOfLatestToast());
        open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"));
        assertEquals("Don't know how to share type 'text/plain'", ShadowToast.getTextOfLatestToast());
        open(new Intent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Don't know how to handle action 'null'"));
    }

    @Test
    public void firstShareAsksForSetupAndThenBuildsTheScreen() {
        // No settings were written, so the screen first asks for setup.
        ShareActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(7, setup.requestCode);

        // The settings are written before the result is delivered, so on RESULT_OK the screen
        // reads the new folders and builds its list.
        Fixtures.setUpFolders("Docs:/docs");
        shadowOf(activity).receiveResult(setup.intent, Activity.RESULT_OK, null);
        assertEquals("1", count(activity));
        assertEquals("Docs", radioLabel(activity, 0));
    }

    @Test
    public void setupCancelledOnFirstShareEndsIt() {
        ShareActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        // A cancelled first setup ends the share with a toast and RESULT_CANCELED.
        assertEquals("Not configured", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void editedFoldersAreShownAndCancelEndsTheShare() {
        Fixtures.setUpFolders("Docs:/docs");
        ShareActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi"));
        activity.findViewById(R.id.btnShareEditFolder).performClick();
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), setup.intent.getComponent().getClassName());
        // Code 8 separates an edit of the folders from the first-run setup, which uses code 7.
        assertEquals(8, setup.requestCode);

        Fixtures.setUpFolders("Music:/music", "Docs:/docs");
        shadowOf(activity).receiveResult(setup.intent, Activity.RESULT_OK, null);
        // Music was given first, but label order puts Docs first.
        assertEquals("Docs", radioLabel(activity, 0));
        assertEquals("Music", radioLabel(activity, 1));
        // The new second folder also gets an enabled radio button.
        assertTrue(((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildAt(1).isEnabled());

        // Cancel ends the share with RESULT_CANCELED, as a cancelled first setup does.
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
