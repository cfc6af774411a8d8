package de.ixderia.nextcloudshare;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

/** The sharing app's side: serves the files of one folder as content://shared.files/NAME. */
public class SharedFilesProvider extends ContentProvider {

    /**
     * The root is static and shared by every instance, so the latest serve call decides which
     * folder all URIs resolve against.
     */
    private static File root;

    static Uri serve(File folder, String name) {
        root = folder;
        Robolectric.setupContentProvider(SharedFilesProvider.class, "shared.files");
        return Uri.parse("content://shared.files/" + name);
    }

    private static File fileOf(Uri uri) {
        return new File(root, uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
        // A file that does not exist yields an empty cursor, and ShareActivityTest expects the
        // share screen to leave that item out.
        if (fileOf(uri).exists()) cursor.addRow(new Object[]{uri.getLastPathSegment(), fileOf(uri).length()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // ParcelFileDescriptor.open throws FileNotFoundException when the file does not exist.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports image/jpeg, whatever its name.
        return "image/jpeg";
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
