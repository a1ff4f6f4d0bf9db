/*
 * Shared base for the Robolectric tests. Before each test it runs the device install script, so
 * every test starts from freshly written files under /system. start() then launches the activity
 * and waits until its background work is done. The helpers tap preferences, press dialog buttons
 * and read files, and tests check results through prefs(), the files under /system and the latest
 * dialog or toast. settle() must follow any tap that starts a background job, because it is what
 * drives the main looper until no progress dialog is left.
 */
package com.talrolor.vmheaptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts VMHeapTool as Android's launcher does, on a fresh copy of the phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    /**
     * Set by start() and null until then, so click() and any use of app need start() to have run
     * first.
     */
    VMHeapTool app;

    @Before
    public void install() throws Exception {
        shell("sh stubs/device/install");
    }

    /** Runs a command on this machine, with its own PATH rather than the phone's. */
    static void shell(String command) throws Exception {
        // inheritIO sends the command's output to the test console, and a nonzero exit status
        // fails the test through the assertEquals below.
        ProcessBuilder shell = new ProcessBuilder("/bin/sh", "-c", command).inheritIO();
        shell.environment().put("PATH", "/usr/bin:/bin");
        assertEquals(0, shell.start().waitFor());
    }

    static SharedPreferences prefs() {
        // This is the file name the default shared preferences of the package use (package name
        // plus "_preferences"), and mode 0 is private.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.talrolor.vmheaptool_preferences", 0);
    }

    static String read(String file) throws Exception {
        return Files.readString(Path.of(file));
    }

    void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so its start-up checks run
        // before settle() waits on them.
        app = Robolectric.buildActivity(VMHeapTool.class, launcher).setup().get();
        settle();
    }

    /** Runs the main looper until no progress dialog shows, as the app's threads finish. */
    static void settle() throws Exception {
        // 600 rounds with a 50 ms sleep bound the wait to about 30 seconds; each idle() runs
        // main-thread work that background threads have posted, such as dismissing the dialog.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Returns as soon as the latest dialog is not a showing ProgressDialog, which includes
            // the case where no dialog exists, since null fails instanceof.
            if (!(dialog instanceof ProgressDialog && dialog.isShowing())) return;
            Thread.sleep(50);
        }
        fail("a progress dialog still shows");
    }

    /** Taps the preference with this key on the screen. */
    void click(String key) {
        PreferenceScreen screen = app.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        // Items are matched by identity against findPreference, so only preferences in the root
        // adapter's list can be tapped.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == app.findPreference(key)) screen.onItemClick(null, null, i, 0);
        }
        // Idles so that a dialog opened by the tap is showing before the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Returns null when no dialog has been shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a button of the open dialog, then waits for what it starts. */
    static void press(int button) throws Exception {
        // button takes AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        dialog().getButton(button).performClick();
        settle();
    }
}
