/*
 * Tests the upload screen when it is started from the launcher. On a fresh install it asks for
 * setup with request code 7. With folders set up and one queued item, the list shows a single row
 * with the item's name, its grouped size, the state "waiting" and a date and time, and the button
 * reads "Retry". With an empty queue, the screen shows "No items in the queue" and the button is
 * disabled.
 */
package de.ixderia.nextcloudshare;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static de.ixderia.nextcloudshare.Fixtures.context;
import static de.ixderia.nextcloudshare.Fixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityLauncherTest {

    private UploadActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context(), UploadActivity.class);
        return Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
    }

    @Test
    public void freshInstallAsksForSetup() {
        // No settings were written, so setup is requested with code 7, the same code the share
        // screen uses on a first share.
        ShadowActivity.IntentForResult asked = shadowOf(launch()).getNextStartedActivityForResult();
        assertEquals(SetupActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(7, asked.requestCode);
    }

    @Test
    public void showsQueueHistoryInFullRows() {
        Fixtures.setUpFolders("Photos:/photos");
        // The item is queued before launch, so the list already holds it when the screen starts.
        new ShareItemQueueDB(context()).addItem(
                new ShareRecyclerViewAdapter.SharedItem("a.jpg", 1234, Uri.parse("content://media/1")), "/photos");

        UploadActivity activity = launch();

        RecyclerView list = activity.findViewById(R.id.rvUplAct);
        assertEquals(1, list.getChildCount());
        List<String> row = texts(list.getChildAt(0));
        // Text 0 of the row is not checked, so the name is text 1.
        assertEquals("a.jpg", row.get(1));
        // A size of 1234 is shown with a grouping separator, as "1,234".
        assertEquals("1,234", row.get(2));
        assertEquals("waiting", row.get(3));
        // The timestamp must look like "yyyy-MM-dd HH:mm", and the assertion message is the actual
        // text, so a failure shows it.
        assertTrue(row.get(4), row.get(4).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("Retry", ((Button) activity.findViewById(R.id.btUplActCancel)).getText().toString());
    }

    @Test
    public void emptyQueueShowsNoItemsAndDisablesButton() {
        Fixtures.setUpFolders("Photos:/photos");

        UploadActivity activity = launch();

        assertTrue(texts(activity.getWindow().getDecorView()).contains("No items in the queue"));
        assertFalse(activity.findViewById(R.id.btUplActCancel).isEnabled());
    }
}
