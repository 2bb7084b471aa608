/*
 * Makes a background thread die with a known exception, then opens Fotolife again and inspects the
 * bug-report dialogs it shows. It follows a report through Send, through the negative button, and
 * through a preference that turns the offer off.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {
    /**
     * Throwing on a new thread sends the exception to the default handler, not to the test; join
     * waits until the report is written.
     */
    private static void crash() throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        thread.start();
        thread.join();
    }

    /** The bug-report dialogs shown so far, the newest last. */
    private static List<AlertDialog> offered() {
        // Filtered by the dialog title "Bug report", so other dialogs do not count.
        List<AlertDialog> reports = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && "Bug report".equals(String.valueOf(shadowOf((AlertDialog)dialog).getTitle()))) {
                reports.add((AlertDialog)dialog);
            }
        }
        return reports;
    }

    @Test
    public void theNextStartOffersTheKeptReportOnce() throws Exception {
        Host.open(Host.fotolife(Fotolife.MODE_LATEST)); // sets the reporter up
        crash();

        // The next start after the crash shows exactly one report dialog.
        Fotolife next = Host.open(Host.fotolife(Fotolife.MODE_LATEST));
        assertEquals(1, offered().size());
        Host.click(offered().get(0), DialogInterface.BUTTON_POSITIVE);
        Intent send = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The sent text is the kept stack trace.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));

        Host.open(Host.fotolife(Fotolife.MODE_LATEST));
        // Still one dialog overall: Send deleted the file, so no new offer appears.
        assertEquals(1, offered().size()); // sent, so dropped

        crash();
        Fotolife declined = Host.open(Host.fotolife(Fotolife.MODE_LATEST));
        assertEquals(2, offered().size());
        Host.click(offered().get(1), DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts nothing and deletes the report.
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertFalse(declined.getFileStreamPath("bug_report.txt").exists());

        crash();
        // With send_bug_key false, the kept report from this crash is not offered, so the count
        // stays at 2.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean("send_bug_key", false).commit();
        Host.open(Host.fotolife(Fotolife.MODE_LATEST));
        assertEquals(2, offered().size());
    }
}
