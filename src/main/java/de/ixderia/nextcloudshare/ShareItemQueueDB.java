/*
 * Keeps a SQLite queue of shared items waiting for upload. addItem inserts a row in state ADDED,
 * updateState moves a row to another state and stamps the time, and getCursor reads rows filtered
 * by a state bitmask, sorted by name. The writable database is opened while the object is
 * constructed, so the table is created at that point if the file is new. The one connection is
 * shared by all calls until close.
 */
package de.ixderia.nextcloudshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Each state is a number stored in the state column, and its _M partner is the bit 1 << number
 * used in getCursor masks. For example, FAILED = 2 gives mask 4, and ALL_M = 1 | 2 | 4 | 8 = 15.
 */
class ShareItemQueueDB extends SQLiteOpenHelper {

    // Database States
    public static final int SIQSTATE_ADDED = 0;
    public static final int SIQSTATE_ADDED_M = 1 << SIQSTATE_ADDED;
    public static final int SIQSTATE_ACTIVE = 1;
    public static final int SIQSTATE_ACTIVE_M = 1 << SIQSTATE_ACTIVE;
    public static final int SIQSTATE_FAILED = 2;
    public static final int SIQSTATE_FAILED_M = 1 << SIQSTATE_FAILED;
    public static final int SIQSTATE_DONE = 3;
    public static final int SIQSTATE_DONE_M = 1 << SIQSTATE_DONE;
    public static final int SIQSTATE_ALL_M = SIQSTATE_ADDED_M | SIQSTATE_ACTIVE_M | SIQSTATE_FAILED_M | SIQSTATE_DONE_M;

    private static final String TAG = "ShareItemQueueDB";
    private static final int SIQSTATE_MAX_DEF = 4;
    private static String siqMainTable = "queue";
    /**
     * This runs after the super constructor returns, so onCreate has already been wired in and
     * runs here on first use of the file.
     */
    private SQLiteDatabase db = getWritableDatabase();

    // dispatch call to parent class, no additional work needed
    public ShareItemQueueDB(Context context) {
        // Schema version 1 with the default cursor factory. Raising the version would call the
        // empty onUpgrade and leave the table as it is.
        super(context, "share_item_queue.sqlite", null, 1);
    }

    // upgrade called on new table version number, not needed here
    @Override
    public void onUpgrade(SQLiteDatabase db, int version_old, int version_new) {
    }

    // create new database
    @Override
    public void onCreate(SQLiteDatabase db) {

        String dbStr;
        dbStr = "CREATE TABLE " + siqMainTable + " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "add_date DATE NOT NULL, " +
                "name VARCHAR(100) NOT NULL, " +
                "size INT NOT NULL, " +
                "uri VARCHAR(200) NOT NULL, " +
                "dest VARCHAR(200) NOT NULL, " +
                "state int NOT NULL, " +
                "state_date DATE" +
                ")";
        // A failure is only logged. The helper still counts the database as created, so later
        // queries would fail on the missing table.
        try {
            db.execSQL(dbStr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public synchronized void close() {
        // The field is set to null so that a second close does nothing.
        if (db != null) {
            db.close();
            db = null;
        }
        super.close();
    }

    // add all values from the item to the database table "queue"
    public void addItem(ShareRecyclerViewAdapter.SharedItem item, String destFolder) {
        ContentValues values = new ContentValues();
        // put values in their respective columns
        values.put("name", item.getName());
        values.put("size", item.getSize());
        // Only items with a Uri are queued; the caller leaves out text and the placeholder.
        values.put("uri", item.getUri().toString());
        values.put("dest", destFolder);
        // add_date and state_date hold epoch milliseconds, and both get the same value on insert.
        long now = System.currentTimeMillis();
        values.put("add_date", now);
        // initialize new item's state to added
        values.put("state", SIQSTATE_ADDED);
        values.put("state_date", now);

        // A constraint failure, such as a null destFolder meeting dest NOT NULL, makes insert
        // return -1 rather than throw.
        db.insert(siqMainTable, null, values);
    }

    public void updateState(int idNum, int toState) {
        ContentValues values = new ContentValues();
        long now = System.currentTimeMillis();

        // update state field and its timestamp
        values.put("state", toState);
        values.put("state_date", now);
        // Matches at most one row, since _id is the primary key. An unknown id updates nothing.
        db.update(siqMainTable, values, "_id = " + idNum, null);
    }

    public Cursor getCursor(int stateMask) {

        // query work
        String[] columns = {"_id", "name", "size", "uri", "dest", "add_date", "state", "state_date"};
        String whereStr;
        String orderStr = "name";

        String tmpWhereStr;

        // determine whereStr, based on value of stateMask
        if (stateMask == 0) {
            // A mask of 0 is treated as "every state", so no WHERE clause is used.
            stateMask = SIQSTATE_ALL_M;
        }

        if (stateMask == SIQSTATE_ALL_M) {
            whereStr = null;
        } else {
            // The list starts with 4, which is not a defined state, so the IN list is never empty.
            // Only bits 0 to 3 are checked, and higher bits are ignored. For example, mask 12
            // (FAILED_M | DONE_M) gives "state IN (4, 2, 3)", and mask 16 gives "state IN (4)".
            tmpWhereStr = "state IN (" + SIQSTATE_MAX_DEF;
            for (int i = 0; i < SIQSTATE_MAX_DEF; i++) {
                if ((stateMask & (1 << i)) != 0)
                    tmpWhereStr = tmpWhereStr + ", " + i;
            }
            whereStr = tmpWhereStr + ")";
        }

        // perform SQL query
        return db.query(siqMainTable, columns, whereStr, null, null, null, orderStr);
    }

}
