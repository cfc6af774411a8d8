/*
 * Drives the folder browser against a FileServer whose temporary root holds docs/sub, photos and
 * the file a.txt. Each test opens the browser with fid, label and path extras and waits until the
 * header reads "PATH (N dirs, M files)". It then taps rows by their position and reads the result
 * intent after OK. In every listing shown, row 0 is ".. (up)" and the subfolders follow it.
 * Settings are written first, so the browser finds a tested account for alice.
 */
package de.ixderia.nextcloudshare;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import fileserver.FileServer;

import static de.ixderia.nextcloudshare.Fixtures.context;
import static de.ixderia.nextcloudshare.Fixtures.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderBrowserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer server;
    private SelectDirActivity activity;

    @Before
    public void startServer() throws Exception {
        // The root then holds 2 dirs and 1 file, which gives the header "/ (2 dirs, 1 files)",
        // while docs holds only sub.
        folder.newFolder("docs", "sub");
        folder.newFolder("photos");
        folder.newFile("a.txt");
        server = new FileServer(folder.getRoot().toPath(), "alice", "secret");
        // The one "Docs:/docs" folder makes setUp mark the app initialized, because the folder
        // list is not empty.
        Fixtures.setUp(server.url(), "alice", "secret", "Docs:/docs");
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void open(int fid, String label, String path) throws InterruptedException {
        Intent intent = new Intent(context(), SelectDirActivity.class).putExtra("fid", fid)
                .putExtra("label", label).putExtra("path", path);
        activity = Robolectric.buildActivity(SelectDirActivity.class, intent).setup().get();
        // The browser lists the folder in the background, so taps are only safe once the header
        // shows that path with its counts.
        awaitPath(path);
    }

    private void awaitPath(String path) throws InterruptedException {
        TextView tvPath = activity.findViewById(R.id.sdaTVPath);
        // Both parts must match, so a header that names the path without the dir and file counts
        // does not end the wait.
        Fixtures.await(() -> tvPath.getText().toString().startsWith(path + " (") && tvPath.getText().toString().contains("dirs"));
    }

    private void tap(int position) {
        RecyclerView list = activity.findViewById(R.id.rvDirListItems);
        // Layout children are used as positions, and this only matches adapter positions while
        // every row is laid out from the top, as in these short lists.
        list.getChildAt(position).performClick();
    }

    private String label() {
        return ((EditText) activity.findViewById(R.id.sdaTELabel)).getText().toString();
    }

    @Test
    public void browsesDownAndUpAndReturnsTheFolder() throws Exception {
        // Opening with fid -1 and no label is the add case, and the label is then taken from the
        // folder chosen.
        open(-1, null, "/");
        assertEquals("/ (2 dirs, 1 files)", ((TextView) activity.findViewById(R.id.sdaTVPath)).getText().toString());
        assertEquals(Arrays.asList(".. (up)", "docs", "photos"), texts(activity.findViewById(R.id.rvDirListItems)));

        // A tap while the list is rebound, as when a listing arrives, has no row and is ignored.
        ((RecyclerView) activity.findViewById(R.id.rvDirListItems)).getAdapter().notifyDataSetChanged();
        tap(1);
        // Posted work runs here, and the unchanged header shows the tap on the rebound list did
        // not navigate.
        ShadowLooper.idleMainLooper();
        assertEquals("/ (2 dirs, 1 files)", ((TextView) activity.findViewById(R.id.sdaTVPath)).getText().toString());
        // The rows are bound again after the looper ran, so this tap on row 1 ("docs") opens that
        // folder.
        tap(1);
        awaitPath("/docs");
        // With no label given, the label field follows the folder name.
        assertEquals("docs", label());
        assertEquals(Arrays.asList(".. (up)", "sub"), texts(activity.findViewById(R.id.rvDirListItems)));

        // Row 0 goes up to the root, and row 2 there is "photos", after ".. (up)" and "docs".
        tap(0);
        awaitPath("/");
        tap(2);
        awaitPath("/photos");
        activity.findViewById(R.id.sdaBtnOk).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("photos", result.getStringExtra("label"));
        assertEquals("/photos", result.getStringExtra("path"));
        // The fid handed in is handed back unchanged, so the setup screen can tell an added folder
        // from an edited one.
        assertEquals(-1, result.getIntExtra("fid", 0));
    }

    @Test
    public void editKeepsTypedLabelAndHandsBackTheFid() throws Exception {
        // Opening with fid 3 and a label is the edit case, and the typed label must survive
        // navigation into sub.
        open(3, "My docs", "/docs");
        tap(1);
        awaitPath("/docs/sub");
        activity.findViewById(R.id.sdaBtnOk).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("My docs", result.getStringExtra("label"));
        assertEquals("/docs/sub", result.getStringExtra("path"));
        assertEquals(3, result.getIntExtra("fid", -1));
    }

    @Test
    public void folderRemovedOnServerReloadsTheLastGoodOne() throws Exception {
        open(0, "Docs", "/docs");
        // The folder is deleted after /docs was listed, so its row is still shown when it is
        // tapped.
        assertTrue(new File(folder.getRoot(), "docs/sub").delete());

        // Listing the missing folder fails with "Folder not found", the browser reloads /docs, and
        // that now shows 0 dirs and 0 files.
        tap(1);
        Fixtures.await(() -> "Folder not found".equals(ShadowToast.getTextOfLatestToast()));
        awaitPath("/docs");
        assertEquals("/docs (0 dirs, 0 files)", ((TextView) activity.findViewById(R.id.sdaTVPath)).getText().toString());
    }
}
