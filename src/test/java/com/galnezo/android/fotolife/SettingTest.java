/*
 * Tests the settings screen, opened fresh by open() in each test. It covers signing in and out
 * through dialogs, taking an account from a separate accounts app, the auto-upload alarm, and the
 * entries and notice dialogs. click() calls a preference's click listener directly and summary()
 * reads its summary. logIn() fills the latest dialog's name and password fields and presses its
 * positive button. Stored values are checked through the default shared preferences held in pref.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * The same default preferences the screen writes, so each test can read back what an action
     * stored.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Host.context());

    private static Setting open() {
        return Host.start(Setting.class, new Intent(Host.context(), Setting.class));
    }

    private static void click(Setting setting, String key) {
        Preference preference = setting.findPreference(key);
        // Calls the click listener directly instead of clicking through the preference list.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private static String summary(Setting setting, String key) {
        return String.valueOf(setting.findPreference(key).getSummary());
    }

    private static AlertDialog logIn(String name, String password) {
        AlertDialog dialog = Host.latestDialog();
        // The login dialog's custom view holds the name and password fields.
        View form = shadowOf(dialog).getView();
        ((EditText)form.findViewById(R.id.name)).setText(name);
        ((EditText)form.findViewById(R.id.password)).setText(password);
        Host.click(dialog, DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    @Test
    public void logsInAndShowsTheAccountItsDiskAndCourse() {
        Setting setting = open();
        assertEquals("No account is set", summary(setting, Setting.ACCOUNT));
        click(setting, Setting.ACCOUNT);
        // A wrong password shows a toast and a new login dialog, not a progress dialog. An empty
        // password then gives a second toast and another dialog, and no account is stored.
        AlertDialog first = logIn("alice", "wrong");
        Host.waitFor(30, () -> ShadowToast.showedToast("The name or password is wrong.")
                && Host.latestDialog() != first && !(Host.latestDialog() instanceof android.app.ProgressDialog));
        AlertDialog second = logIn("alice", "");
        Host.waitFor(5, () -> ShadowToast.shownToastCount() == 2 && Host.latestDialog() != second);
        assertNull(pref.getString(Setting.ACCOUNT, null));

        logIn("alice", "alicepass");
        Host.waitFor(30, () -> "Signed in as alice".equals(summary(setting, Setting.ACCOUNT)));
        assertEquals("alicepass", pref.getString(Setting.PASSWORD, null));
        // A successful sign-in stores the password and a 22-character RKM value. The disk summary
        // then reads like "0.12% (360KB / 300,000KB)" on the free course.
        assertEquals(22, pref.getString(Setting.RKM, "").length());
        Host.waitFor(30, () -> summary(setting, "disksize_key").matches("\\d+\\.\\d\\d% \\([\\d,]+KB / 300,000KB\\)"));
        assertEquals("Free course", summary(setting, "fotolifeplus_key"));

        // The disk entry opens a "Plus course" dialog whose positive button opens the course help
        // page.
        click(setting, "disksize_key");
        assertEquals("Plus course", String.valueOf(shadowOf(Host.latestDialog()).getTitle()));
        Host.click(Host.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://f.hatena.ne.jp/help#course", shadowOf(setting).getNextStartedActivity().getDataString());
    }

    @Test
    public void logsOutAfterConfirming() {
        Host.signIn("alice", "alicepass");
        Setting setting = open();
        assertEquals("Signed in as alice", summary(setting, Setting.ACCOUNT));
        click(setting, Setting.ACCOUNT);
        // When signed in, the account entry asks to sign out. Confirming clears the account and
        // random key.
        assertEquals("Sign out alice?", String.valueOf(shadowOf(Host.latestDialog()).getMessage()));
        Host.click(Host.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(pref.getString(Setting.ACCOUNT, null));
        assertNull(pref.getString(Setting.RANDOMKEY, null));
        assertEquals("No account is set", summary(setting, Setting.ACCOUNT));
    }

    @Test
    public void takesTheAccountFromTheAccountsAppAndAnswersOnlyItsScan() {
        // Registers an activity for the accounts PICK intent. The account entry then starts it for
        // a result instead of showing the login dialog, and the returned extras are stored.
        Intent pick = new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/vnd.hatena.accounts");
        ResolveInfo accountsApp = new ResolveInfo();
        accountsApp.activityInfo = new ActivityInfo();
        accountsApp.activityInfo.packageName = "com.galnezo.android.accounts";
        accountsApp.activityInfo.name = "com.galnezo.android.accounts.Accounts";
        shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(pick, accountsApp);

        Setting setting = open();
        click(setting, Setting.ACCOUNT);
        IntentForResult asked = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        shadowOf(setting).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("username", "bob").putExtra("password", "bobpass")
                .putExtra("randomkey", "rk").putExtra("rkm", "rkm"));
        assertEquals("bob", pref.getString(Setting.ACCOUNT, null));
        assertEquals("rk", pref.getString(Setting.RANDOMKEY, null));
        assertEquals("Signed in as bob", summary(setting, Setting.ACCOUNT));

        // ACTION_SET with a username starts a request for a result that carries it in the
        // "account" extra.
        Setting set = Host.start(Setting.class, new Intent("com.galnezo.android.accounts.ACTION_SET")
                .setClass(Host.context(), Setting.class).putExtra("username", "carol"));
        assertEquals("carol", shadowOf(set).getNextStartedActivityForResult().intent.getStringExtra("account"));

        // A scan finishes at create for either caller. Only the accounts package gets RESULT_OK
        // with the stored password, "bobpass" from earlier in this test; any other caller gets
        // RESULT_CANCELED and no intent.
        for (String caller : new String[] { "com.galnezo.android.accounts", "com.example.other" }) {
            ActivityController<Setting> scan = Robolectric.buildActivity(Setting.class,
                    new Intent("com.galnezo.android.accounts.ACTION_SCAN_ACCOUNT").setClass(Host.context(), Setting.class));
            shadowOf(scan.get()).setCallingPackage(caller);
            scan.create();
            assertTrue(scan.get().isFinishing());
            Intent answer = shadowOf(scan.get()).getResultIntent();
            if (caller.equals("com.galnezo.android.accounts")) {
                assertEquals(Activity.RESULT_OK, shadowOf(scan.get()).getResultCode());
                assertEquals("bobpass", answer.getStringExtra("password"));
            } else {
                assertEquals(Activity.RESULT_CANCELED, shadowOf(scan.get()).getResultCode());
                assertNull(answer);
            }
        }
    }

    @Test
    public void autoUploadSwitchesBeforeTheUploadServiceIsBound() {
        Setting setting = open(); // no upload service is bound
        CheckBoxPreference autoupload = (CheckBoxPreference)setting.findPreference(Setting.AUTOUPLOAD);
        AlarmManager alarms = (AlarmManager)Host.context().getSystemService(Context.ALARM_SERVICE);
        // Checking the box schedules one alarm and unchecking removes it, even though no upload
        // service is bound.
        autoupload.setChecked(true);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        autoupload.setChecked(false);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void listsAndNoticesOfTheSettings() {
        pref.edit().putBoolean(Setting.SHOW_MYPHOTO_ON_STARTUP, true).commit();
        Host.signIn("alice", "alicepass");
        Setting setting = open();
        ListPreference quality = (ListPreference)setting.findPreference(Setting.QUALITY);
        // Uses the longer side of the display. The test requires it under 800, so the fit entry
        // differs from the 800 px one.
        int max = Math.max(setting.getWindowManager().getDefaultDisplay().getWidth(),
                setting.getWindowManager().getDefaultDisplay().getHeight());
        assertTrue(max < 800);
        assertArrayEquals(new CharSequence[] { "Original", "800 px", "Fit to this device (" + max + " px)" },
                quality.getEntries());
        assertArrayEquals(new CharSequence[] { "original", "size800", "fit_device" }, quality.getEntryValues());
        assertEquals("3 seconds", ((ListPreference)setting.findPreference(Setting.SLIDESHOW_DELAY)).getEntries()[1]);
        assertEquals("mypage", ((ListPreference)setting.findPreference(Setting.LAUNCH_MODE)).getValue());
        // With SHOW_MYPHOTO_ON_STARTUP set before opening, the launch mode reads mypage and
        // getLaunchMode returns MODE_MYPAGE.
        assertEquals(Fotolife.MODE_MYPAGE, Setting.getLaunchMode(pref));

        click(setting, "license_notice_key");
        assertEquals("Licences", String.valueOf(shadowOf(Host.latestDialog()).getTitle()));
        // The licence dialog's view is a ScrollView whose first child is the notice text.
        TextView notice = (TextView)((ScrollView)shadowOf(Host.latestDialog()).getView()).getChildAt(0);
        assertTrue(notice.getText().toString().contains("Apache License"));

        click(setting, "autoupload_folder_key");
        TextView folder = (TextView)shadowOf(Host.latestDialog()).getView();
        // The auto-upload folder dialog names the signed-in user.
        assertTrue(folder.getText().toString().contains("alice"));

        click(setting, "open_application_info_key");
        Intent info = shadowOf(setting).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // The application info entry opens the system details screen for this package.
        assertEquals("package:com.galnezo.android.fotolife", info.getDataString());
    }
}
