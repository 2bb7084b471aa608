/*
 * Checks that each first screen it opens before the terms are accepted finishes at once and hands
 * over to Eula. Declining leaves the preference unset; agreeing stores it and reopens the first
 * screen with its original intent. Afterwards, Setting opens normally.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    /**
     * Reads the stored acceptance, false when never set.
     */
    private static boolean agreed() {
        return PreferenceManager.getDefaultSharedPreferences(Host.context()).getBoolean(Eula.PREFERENCE_NAME, false);
    }

    /**
     * The first screen must finish on create, and the activity it starts next must be Eula.
     */
    private static Eula eulaFor(Class<? extends Activity> type, Intent intent) {
        Activity first = Robolectric.buildActivity(type, intent).create().get();
        assertTrue(first.isFinishing());
        return Host.next(first, Eula.class);
    }

    @Test
    public void everyFirstScreenAsksAndAgreeingReopensIt() {
        Intent share = new Intent(Intent.ACTION_SEND).setClass(Host.context(), PhotoShare.class);
        Eula disagreed = eulaFor(PhotoShare.class, share);
        assertEquals("Terms of use", String.valueOf(shadowOf(Host.latestDialog()).getTitle()));
        Host.click(Host.latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(disagreed.isFinishing());
        // Declining finishes Eula without storing acceptance.
        assertFalse(agreed());

        // Settings, too, is redirected while the terms are not accepted.
        eulaFor(Setting.class, new Intent(Host.context(), Setting.class));
        Eula eula = eulaFor(Fotolife.class, new Intent(Intent.ACTION_MAIN).setClass(Host.context(), Fotolife.class));
        Host.click(Host.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(agreed());
        // Agreeing restarts the first screen with its original action.
        Intent reopened = shadowOf(eula).getNextStartedActivity();
        assertEquals(Fotolife.class.getName(), reopened.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, reopened.getAction());
        assertTrue(eula.isFinishing());
        // After acceptance, Setting no longer finishes on create.
        assertFalse(Robolectric.buildActivity(Setting.class).create().get().isFinishing());
    }
}
