/*
 * Each test starts the app on freshly installed files and drives one job that changes the phone
 * through the UI. It then checks the result in the /system files, in the preferences and in the
 * dialog or toast left showing. build.prop must hold the new dalvik.vm.heapsize line and
 * setprop.log the matching persist.sys.vm.heapsize line. The menu jobs are reached by index: 0 is
 * backup, 1 is restore and 2 is reboot.
 */
package com.talrolor.vmheaptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs that change the phone: heap, default heap, backup, restore and reboot. */
public class HeapTest extends AppCase {
    @Test
    public void choosingAHeapRewritesBuildPropAndOffersARestart() throws Exception {
        start();
        click("currentHeap");
        ((AlertDialog) ((ListPreference) app.findPreference("currentHeap")).getDialog()).getListView().performItemClick(null, 4, 0);
        // The write runs behind a progress dialog, so the test settles before it reads the files.
        settle();
        assertTrue(read("/system/build.prop").contains("\ndalvik.vm.heapsize=48m\n"));
        assertEquals("persist.sys.vm.heapsize=48m\n", read("/system/setprop.log"));
        assertEquals("Reboot to use the new heap of 48 MB", app.findPreference("currentHeap").getSummary());
        // After a successful change the Restart dialog is the latest one shown.
        assertEquals("Restart", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void defaultHeapIsRestoredOnApplyOnly() throws Exception {
        // Setting firstRun to false skips first-run setup, so the stored heaps of 24 and 48 are
        // kept.
        prefs().edit().putBoolean("firstRun", false).putString("defaultHeap", "24").putString("currentHeap", "48").commit();
        start();
        click("defaultHeap");
        // Cancelling must leave the current heap at 48 and build.prop unchanged.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("48", prefs().getString("currentHeap", null));
        click("defaultHeap");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read("/system/build.prop").contains("\ndalvik.vm.heapsize=24m\n"));
    }

    @Test
    public void backupCopiesBuildProp() throws Exception {
        start();
        shadowOf(app).clickMenuItem(0);
        assertEquals(read("/system/build.prop"), read("/system/build.prop.bkp"));
        assertEquals(app.getString(R.string.toastBackup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreCopiesTheBackupBackAndSetsItsHeap() throws Exception {
        start();
        // The backup is written after start(), so the start-up checks saw the installed
        // build.prop; the backup holds nothing but a 40m heap line.
        Files.writeString(Path.of("/system/build.prop.bkp"), "dalvik.vm.heapsize=40m\n");
        shadowOf(app).clickMenuItem(1);
        settle();
        // The whole file is replaced by the backup, not just its heap line.
        assertEquals("dalvik.vm.heapsize=40m\n", read("/system/build.prop"));
        assertEquals("persist.sys.vm.heapsize=40m\n", read("/system/setprop.log"));
        assertEquals(app.getString(R.string.toastRestore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rebootRunsOnlyOnRestartNow() throws Exception {
        start();
        shadowOf(app).clickMenuItem(2);
        press(AlertDialog.BUTTON_NEGATIVE);
        // No reboot.log after cancelling shows that the reboot command never ran.
        assertFalse(Files.exists(Path.of("/system/reboot.log")));
        shadowOf(app).clickMenuItem(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("reboot\n", read("/system/reboot.log"));
    }
}
