/*
 * Checks the account test on the setup screen against a local FileServer that serves a temporary
 * folder for user "alice" with password "secret". Each test fills the server URL, user and
 * password fields, clicks the test button and waits for a toast. The toast text shows which
 * outcome the screen chose: good login, wrong login, no network or unexpected error. A new server
 * is started before each test and closed after it. The stopped-server test also closes it before
 * the click.
 */
package de.ixderia.nextcloudshare;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import fileserver.FileServer;

import static de.ixderia.nextcloudshare.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer server;
    private SetupActivity activity;

    @Before
    public void startServerAndSetup() throws Exception {
        // Each test gets a fresh temporary root, so nothing served carries over between tests.
        server = new FileServer(folder.getRoot().toPath(), "alice", "secret");
        // The INTERNET permission is granted on the Robolectric application before the activity is
        // built, so any permission check the screen makes reports it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Focus is requested before the text is set and cleared after it, so any focus-change handler
     * on the field runs as it would when a user leaves it.
     */
    private void type(int field, String text) {
        EditText editText = activity.findViewById(field);
        editText.requestFocus();
        editText.setText(text);
        editText.clearFocus();
    }

    private String test(String url, String user, String pass) throws InterruptedException {
        type(R.id.etServerURL, url);
        type(R.id.etUserName, user);
        type(R.id.etUserPass, pass);
        // Without this reset, a toast from an earlier click would end the wait below at once and
        // return stale text.
        ShadowToast.reset();
        activity.findViewById(R.id.btnTest).performClick();
        // The login result arrives from another thread, so the main looper is pumped until a toast
        // appears, for at most 10 seconds.
        Fixtures.await(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void goodLoginIsStoredAndTheButtonThenConfirms() throws Exception {
        assertEquals("Login OK", test(server.url(), "alice", "secret"));
        // A good login is persisted as accountok in settings.xml, the same file and key that
        // Fixtures.setUp writes.
        assertTrue(context().getSharedPreferences("settings.xml", Context.MODE_PRIVATE).getBoolean("accountok", false));
        assertTrue(activity.findViewById(R.id.btnTest).isEnabled());

        // This stands for the folder browser's answer, and fid -1 marks a new slot. Together with
        // the tested account, it makes the button turn from testing into confirming.
        Intent chosen = new Intent().putExtra("fid", -1).putExtra("label", "Photos").putExtra("path", "/photos");
        activity.findViewById(R.id.tvF1Label).performClick();
        // The tap on the first slot started the browser, and its intent is answered here as if the
        // user had picked /photos.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, chosen);
        Button button = activity.findViewById(R.id.btnTest);
        assertEquals("OK", button.getText().toString());
        button.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void wrongPasswordIsAWrongLogin() throws Exception {
        assertEquals("Wrong user name or password", test(server.url(), "alice", "guess"));
    }

    @Test
    public void stoppedServerIsNoNetwork() throws Exception {
        // The server is closed before the click, so the URL still names its address but the
        // connection fails.
        server.close();
        assertEquals("No network connection to the server", test(server.url(), "alice", "secret"));
    }

    @Test
    public void urlWithoutSchemeIsReportedAtOnce() throws Exception {
        assertEquals("Unexpected error", test(server.url().substring("http://".length()), "alice", "secret"));
    }
}
