/*
 * Checks how ShareItemQueueDB selects items by a state mask and moves them between states. Four
 * items go into the queue, and three are moved to active, failed and done. Cursors with masks 0
 * and 15 return all four items. Mask 5 returns the added and failed items, and SIQSTATE_DONE_M
 * returns only the done one. The expected lists follow the order in which the cursor returns rows.
 */
package de.ixderia.nextcloudshare;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static de.ixderia.nextcloudshare.Fixtures.context;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ShareItemQueueDBTest {

    private static List<String> names(Cursor cursor) {
        List<String> out = new ArrayList<>();
        while (cursor.moveToNext()) out.add(cursor.getString(cursor.getColumnIndex("name")));
        // The cursor is closed here once read, so a caller can pass getCursor(...) inline.
        cursor.close();
        return out;
    }

    private static int id(ShareItemQueueDB db, String name) {
        try (Cursor cursor = db.getCursor(0)) {
            while (cursor.moveToNext()) {
                if (cursor.getString(cursor.getColumnIndex("name")).equals(name)) return cursor.getInt(cursor.getColumnIndex("_id"));
            }
        }
        // The missing name is the assertion message, so a failed lookup shows which item was
        // sought.
        throw new AssertionError(name);
    }

    @Test
    public void cursorSelectsByStateMaskAndUpdateStateMovesItems() {
        ShareItemQueueDB db = new ShareItemQueueDB(context());
        for (String name : new String[]{"added", "active", "failed", "done"}) {
            db.addItem(new ShareRecyclerViewAdapter.SharedItem(name, 1, Uri.parse("content://x/" + name)), "/d");
        }
        db.updateState(id(db, "active"), ShareItemQueueDB.SIQSTATE_ACTIVE);
        db.updateState(id(db, "failed"), ShareItemQueueDB.SIQSTATE_FAILED);
        db.updateState(id(db, "done"), ShareItemQueueDB.SIQSTATE_DONE);

        assertEquals(Arrays.asList("active", "added", "done", "failed"), names(db.getCursor(0)));
        // Masks 0 and 15 both select all four states.
        assertEquals(Arrays.asList("active", "added", "done", "failed"), names(db.getCursor(15)));
        // Mask 5 (binary 0101) selects added and failed but not active or done.
        assertEquals(Arrays.asList("added", "failed"), names(db.getCursor(5)));
        assertEquals(Arrays.asList("done"), names(db.getCursor(ShareItemQueueDB.SIQSTATE_DONE_M)));

        // Moving the failed item to done drops it from the mask-5 cursor and leaves only the added
        // item.
        db.updateState(id(db, "failed"), ShareItemQueueDB.SIQSTATE_DONE);
        assertEquals(Arrays.asList("added"), names(db.getCursor(5)));
    }
}
