/*
 * Checks the five folder slots on the setup screen, which starts with the folders Photos and Docs.
 * Slots follow the label order of the stored folders, so slot 1 is Docs and slot 2 is Photos.
 * Tapping a slot's label or path starts the folder browser with request code 6, and its answer
 * fills that slot. An empty slot sends fid -1, and a filled one sends its position with its label
 * and path. A long press on a filled slot opens a menu that removes it, and on an empty slot it
 * shows a toast.
 */
package de.ixderia.nextcloudshare;

import android.app.Activity;
import android.content.Intent;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderSlotsTest {

    private SetupActivity activity;

    @Before
    public void openSetup() {
        Fixtures.setUpFolders("Photos:/photos", "Docs:/docs");
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    /**
     * A slot is read as its label text, a space and its path text, such as "Docs /docs".
     */
    private String slot(int label, int path) {
        return ((TextView) activity.findViewById(label)).getText() + " " + ((TextView) activity.findViewById(path)).getText();
    }

    private ShadowActivity.IntentForResult tap(int view) {
        activity.findViewById(view).performClick();
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectDirActivity.class.getName(), browser.intent.getComponent().getClassName());
        // Request code 6 is how the setup screen recognises the folder browser's result.
        assertEquals(6, browser.requestCode);
        return browser;
    }

    private void answer(ShadowActivity.IntentForResult browser, int fid, String label, String path) {
        shadowOf(activity).receiveResult(browser.intent, Activity.RESULT_OK,
                new Intent().putExtra("fid", fid).putExtra("label", label).putExtra("path", path));
    }

    @Test
    public void emptySlotAddsAndFilledSlotEdits() {
        assertEquals("Docs /docs", slot(R.id.tvF1Label, R.id.tvF1Path));

        ShadowActivity.IntentForResult add = tap(R.id.tvF3Label);
        // Slot 3 is empty, so the browser gets fid -1 and its answer adds a folder.
        assertEquals(-1, add.intent.getIntExtra("fid", 0));
        answer(add, -1, "Music", "/music");
        assertEquals("Music /music", slot(R.id.tvF3Label, R.id.tvF3Path));

        ShadowActivity.IntentForResult edit = tap(R.id.tvF2Path);
        // Slot 2 holds Photos, which sits at position 1 after Docs, so fid 1 is the zero-based
        // index in label order.
        assertEquals(1, edit.intent.getIntExtra("fid", -1));
        assertEquals("Photos", edit.intent.getStringExtra("label"));
        assertEquals("/photos", edit.intent.getStringExtra("path"));
        answer(edit, 1, "Pictures", "/pictures");
        assertEquals("Pictures /pictures", slot(R.id.tvF2Label, R.id.tvF2Path));
        // Docs, Pictures and Music make 3 folders, so the edit replaced Photos instead of adding a
        // fourth.
        assertEquals(3, activity.prefs.getNumFolder());

        // A cancelled browser leaves slot 4 empty, and it shows the placeholder texts.
        shadowOf(activity).receiveResult(tap(R.id.tvF4Label).intent, Activity.RESULT_CANCELED, null);
        assertEquals("(no folder) tap to add a folder", slot(R.id.tvF4Label, R.id.tvF4Path));
    }

    @Test
    public void longPressRemovesAFilledSlotAndTellsOfAnEmptyOne() {
        assertTrue(activity.findViewById(R.id.tvF1Label).performLongClick());
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Running the first menu item removes Docs, so Photos moves up into slot 1 and slot 2
        // becomes empty.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);

        assertEquals("Photos /photos", slot(R.id.tvF1Label, R.id.tvF1Path));
        assertEquals("(no folder) tap to add a folder", slot(R.id.tvF2Label, R.id.tvF2Path));

        // Slot 5 was never filled, so the long press only shows a toast.
        activity.findViewById(R.id.tvF5Path).performLongClick();
        assertEquals("This folder slot is empty", ShadowToast.getTextOfLatestToast());
    }
}
