/*
 * Tests SetupPreferences, which reads and writes settings.xml. Each load builds a new instance
 * over the same SharedPreferences, so a reload sees only what commit wrote. The tests check how
 * folders are stored and reloaded, how ids follow positions after removals, and how an empty list
 * clears initialized while accountok stays. They also check that saveState and restoreState carry
 * values that were never committed.
 */
package de.ixderia.nextcloudshare;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static de.ixderia.nextcloudshare.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetupPreferencesTest {

    private final SharedPreferences settings = context().getSharedPreferences("settings.xml", Context.MODE_PRIVATE);

    private SetupPreferences load() {
        // The constructor takes an Activity as well as the preferences, and a created one is
        // enough here.
        return new SetupPreferences(settings, Robolectric.buildActivity(Activity.class).create().get());
    }

    private static List<String> folders(SetupPreferences prefs) {
        List<String> out = new ArrayList<>();
        // Each folder is printed as "id label:path", for example "0 Docs:/a:b".
        for (SetupPreferences.FolderListItem f : prefs.getFolderList()) out.add(f.getId() + " " + f.getLabel() + ":" + f.getPath());
        return out;
    }

    @Test
    public void foldersAreStoredAsLabelPathAndLoadedSortedByLabel() {
        SetupPreferences prefs = load();
        prefs.addFolder("Photos", "/photos");
        prefs.addFolder("Docs", "/a:b");
        prefs.commit();

        // The folders are stored as a set of "label:path" strings, so the stored form has no
        // order.
        assertEquals(new HashSet<>(Arrays.asList("Photos:/photos", "Docs:/a:b")), settings.getStringSet("folders", null));
        // Order comes from the label on load, so Docs gets id 0 and Photos gets id 1, though
        // Photos was added first.
        assertEquals(Arrays.asList("0 Docs:/a:b", "1 Photos:/photos"), folders(load()));
    }

    @Test
    public void idsFollowThePositionsAfterARemoval() {
        SetupPreferences prefs = load();
        prefs.addFolder("A", "/a");
        prefs.addFolder("B", "/b");
        prefs.addFolder("C", "/c");
        // Removal works both by index (0 removes A) and by label ("C"). The one folder left is
        // renumbered to id 0.
        prefs.removeFolder(0);
        prefs.removeFolder("C");

        assertEquals(Arrays.asList("0 B:/b"), folders(prefs));
        assertEquals(1, prefs.getNumFolder());
    }

    @Test
    public void emptyListRoundTripsAndLeavesSetupUninitialized() {
        Fixtures.setUpFolders("A:/a");
        SetupPreferences prefs = load();
        // Removing the only folder and committing stores an empty set. On reload that reads as not
        // initialized, while the tested account flag stays set.
        prefs.removeFolder(0);
        prefs.commit();

        SetupPreferences reloaded = load();
        assertEquals(0, reloaded.getNumFolder());
        assertFalse(reloaded.isInitialized());
        assertTrue(reloaded.isAccountOK());
    }

    @Test
    public void savedStateCarriesUncommittedFields() {
        SetupPreferences prefs = load();
        prefs.setServerName("http://host");
        prefs.setUserName("bob");
        prefs.addFolder("Docs", "/docs");
        Bundle state = new Bundle();
        // Server name, user name and the added folder go into the bundle without any commit.
        prefs.saveState(state);

        SetupPreferences restored = load();
        restored.restoreState(state);
        assertEquals("http://host", restored.getServerName());
        assertEquals("bob", restored.getUserName());
        assertEquals(Arrays.asList("0 Docs:/docs"), folders(restored));
        // A fresh load still shows an empty server name, which proves the restored values came
        // from the bundle and not from settings.xml.
        assertEquals("", load().getServerName());
    }
}
