/*
 * Checks what the app does at launch on freshly installed files: the first-run setup, the move
 * from the old preference key, the refusal dialogs, and the offer to add a missing heap line. Each
 * test changes the files or the preferences first, then calls start() and checks titles,
 * preferences and dialogs.
 */
package com.talrolor.vmheaptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** Start-up on the phone stand-in: the checks, the first run, the upgrade and the refusals. */
public class StartUpTest extends AppCase {
    @Test
    public void firstRunShowsAndStoresTheHeaps() throws Exception {
        start();
        assertEquals("Default heap: 32MB", app.findPreference("defaultHeap").getTitle());
        // The current heap title shows the running value from Functions.getHeap(), while the
        // summary and the stored heaps show the 32 that the installed build.prop sets.
        assertEquals("Current heap: " + Functions.getHeap() + "MB", app.findPreference("currentHeap").getTitle());
        assertEquals("Reboot to use the new heap of 32 MB", app.findPreference("currentHeap").getSummary());
        assertEquals("32", prefs().getString("defaultHeap", null));
        assertEquals("32", prefs().getString("currentHeap", null));
        assertFalse(prefs().getBoolean("firstRun", true));
    }

    @Test
    public void upgradeTurnsTheOldHeapIntoTheDefault() throws Exception {
        // The old "heap" key holds a whole build.prop line; the upgrade takes 24 from it as the
        // default and removes the key.
        prefs().edit().putBoolean("firstRun", false).putString("heap", "dalvik.vm.heapsize=24m").commit();
        start();
        assertEquals("24", prefs().getString("defaultHeap", null));
        assertFalse(prefs().contains("heap"));
    }

    @Test
    public void unsuitablePhonesAreRefused() throws Exception {
        String[][] cases = {
            {"rm /system/xbin/su", "No superuser"},
            {"printf '#!/bin/sh\\necho Permission denied >&2\\n' > /system/xbin/su", "No superuser"},
            {"rm /system/xbin/busybox", "No busybox"},
            {"rm -r /system/fonts", "System not writable"},
        };
        // install() runs again for each case because the previous case changed the files; the
        // @Before run covers only the first.
        for (String[] refusal : cases) {
            install();
            shell(refusal[0]);
            start();
            assertEquals(refusal[1], shadowOf(dialog()).getTitle().toString());
            // Pressing the negative button of a refusal dialog must finish the activity.
            press(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(app.isFinishing());
        }
    }

    @Test
    public void suElsewhereOnThePathIsUsed() throws Exception {
        // Moves su to /system/sbin; start-up is still expected to find it and store the default
        // heap of 32.
        shell("mkdir /system/sbin && mv /system/xbin/su /system/sbin/");
        start();
        assertEquals("32", prefs().getString("defaultHeap", null));
    }

    @Test
    public void missingHeapLineIsAppendedWithTheRunningHeap() throws Exception {
        // This build.prop has no heap line, so the app offers to append one with the running heap,
        // and the dialog message names it in MB.
        Files.writeString(Path.of("/system/build.prop"), "ro.product.model=Stand-in\n");
        start();
        String running = Functions.getHeap();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains(running + " MB"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(read("/system/build.prop").endsWith("dalvik.vm.heapsize=" + running + "m\n"));
        assertEquals("Default heap: " + running + "MB", app.findPreference("defaultHeap").getTitle());
    }
}
