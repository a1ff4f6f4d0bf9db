/*
 * Launches the app and checks the preferences that only display things: the text of the About heap
 * dialog, the summary of the version item, and the view intent that the thread item starts. None
 * of these tests reads or changes anything under /system.
 */
package com.talrolor.vmheaptool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** The jobs that only show things: About heap, Version and Thread. */
public class ScreenTest extends AppCase {
    @Test
    public void aboutHeapShowsItsExplanation() throws Exception {
        start();
        click("aboutHeap");
        assertEquals(app.getString(R.string.aboutHeapText), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void versionShowsTheManifestsVersionName() throws Exception {
        start();
        assertEquals("1.0", app.findPreference("version").getSummary());
    }

    @Test
    public void threadOpensTheForumPage() throws Exception {
        start();
        click("thread");
        // Returns the intent the tap passed to startActivity, without opening anything.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://forum.xda-developers.com/showthread.php?t=803470", intent.getDataString());
    }
}
