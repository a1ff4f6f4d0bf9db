/*
 * Launches the app on freshly installed files and prints the title, each preference's title and
 * summary, and any dialog left open with its visible buttons. Nothing is asserted, so the run only
 * fails if start-up fails or never settles.
 */
package com.talrolor.vmheaptool;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.Button;
import android.widget.ListAdapter;

import org.junit.Test;

/**
 * The app's start: launches VMHeapTool on Robolectric and the phone stand-in and prints what the
 * screen shows. Not a test; run it with mvn test -Dtest=Start.
 */
public class Start extends AppCase {
    @Test
    public void printScreen() throws Exception {
        start();
        System.out.println("== " + app.getTitle());
        ListAdapter items = app.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            Preference item = (Preference) items.getItem(i);
            System.out.println(item.getTitle() + (item.getSummary() == null ? "" : "\n    " + item.getSummary()));
        }
        // dialog() is null when no dialog was shown, hence the null check.
        AlertDialog dialog = dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("[" + shadowOf(dialog).getTitle() + "] " + shadowOf(dialog).getMessage());
            // -1, -2 and -3 are the values of BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL;
            // a button that the dialog does not use is hidden or null.
            for (int which = -1; which >= -3; which--) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) System.out.println("  (" + button.getText() + ")");
            }
        }
    }
}
