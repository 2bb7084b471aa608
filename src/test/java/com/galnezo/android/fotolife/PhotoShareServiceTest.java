/*
 * Drives the upload service through its AIDL interface under Robolectric. Most tests sign an
 * account in through Host, post image URIs, and watch notifications, toasts and the user's feed
 * until uploads land or fail. The service object from bind is also read for its scan thread, last
 * scan time and suspended flag. Uploads finish off the main thread, so checks go through
 * Host.waitFor, which idles the main looper between polls.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PhotoShareServiceTest {
    private PhotoShareService service;
    private IPhotoShareService upload;
    private SharedPreferences pref;

    /**
     * Host.bindUploadService creates the service and registers its binder for bindService, so
     * screens started here reach the same instance the test reads. upload wraps a binder from that
     * instance's onBind.
     */
    @Before
    public void bind() {
        service = Host.bindUploadService();
        upload = IPhotoShareService.Stub.asInterface(
                service.onBind(new Intent(IPhotoShareService.class.getName())));
        pref = PreferenceManager.getDefaultSharedPreferences(Host.context());
    }

    /**
     * Passes the account, random key and rkm that Host.signIn stored, with zero for both int
     * arguments, an empty string, and the top folder.
     */
    private void post(Uri uri, String title) throws Exception {
        upload.post(pref.getString(Setting.ACCOUNT, null), pref.getString(Setting.RANDOMKEY, null),
                pref.getString(Setting.RKM, null), uri, 0, 0, title, "", PhotoShareService.FOLDER_TOP);
    }

    private NotificationManager notifications() {
        return (NotificationManager)Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds notification 0's custom content view into a throwaway parent and reads one TextView
     * by id; returns null once that notification is gone.
     */
    private String notificationText(int id) {
        Notification n = shadowOf(notifications()).getNotification(0);
        if (n == null) {
            return null;
        }
        return ((TextView)n.contentView.apply(Host.context(), new FrameLayout(Host.context()))
                .findViewById(id)).getText().toString();
    }

    /**
     * Reads the first page of the user's feed without signing in and matches by title, which is
     * why uploads get random titles.
     */
    private static boolean inFeed(String user, String title) {
        for (Photo photo : Host.photos(new FotolifeAPI().retrieveUserPhotoFeed(user, 1))) {
            if (title.equals(photo.getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void queuesUploadsWithAnOngoingNotificationAndTellsOfSuccess() throws Exception {
        Host.signIn("alice", "alicepass");
        String first = "first " + UUID.randomUUID();
        String second = "second " + UUID.randomUUID();
        post(Host.imageFile("first.png"), first);
        post(Host.imageFile("second.png"), second);
        post(Host.imageFile("third.png"), "third"); // two still queued while the second starts
        Notification ongoing = shadowOf(notifications()).getNotification(0);
        // FLAG_ONGOING_EVENT keeps the progress notification from being dismissed while the queue
        // runs.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The info line combines percent and queued count, for example 0% (2 queued); the text
        // line holds the percent alone.
        Host.waitFor(10, () -> "0% (2 queued)".equals(notificationText(R.id.info)));
        assertEquals("0%", notificationText(R.id.text));
        Host.waitFor(30, () -> inFeed("alice", second) && inFeed("alice", first) && inFeed("alice", "third"));
        // Notification 0 is removed once the queue is empty, then the finish toast shows and the
        // service stops itself.
        Host.waitFor(10, () -> shadowOf(notifications()).getNotification(0) == null);
        assertTrue(ShadowToast.showedToast("Upload finished"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void readsContentUrisThroughTheMediaProvider() throws Exception {
        Host.signIn("bob", "bobpass");
        final String path = new File(Host.imageFile("media.png").getPath()).getAbsolutePath();
        // Registers a provider for the media authority that answers any query with one DATA row
        // holding the copied file's absolute path, so the content URI posted below resolves to a
        // readable file.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
                cursor.addRow(new Object[] { path });
                return cursor;
            }

            public String getType(Uri uri) {
                return "image/png";
            }

            // The remaining overrides exist because ContentProvider declares them abstract; they
            // return empty results.
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        String title = "content " + UUID.randomUUID();
        post(Uri.parse("content://media/external/images/media/7"), title);
        Host.waitFor(30, () -> inFeed("bob", title));
    }

    @Test
    public void retriesAFailureThenGivesUp() throws Exception {
        Host.signIn("carol", "carolpass");
        // An ftp URI cannot be read, so every attempt fails; the retry toasts count down from 2
        // left to 0 left before the final failure toast.
        post(Uri.parse("ftp://example/photo.jpg"), "never");
        Host.waitFor(30, () -> ShadowToast.showedToast("Upload failed"));
        assertTrue(ShadowToast.showedToast("Upload failed, retrying (2 left)"));
        assertTrue(ShadowToast.showedToast("Upload failed, retrying (0 left)"));
    }

    @Test
    public void aRefusedSessionSignsInAgainOrAsksForTheAccount() throws Exception {
        Host.signIn("alice", "alicepass");
        String title = "relogin " + UUID.randomUUID();
        // The random key and rkm passed are not valid, so the first attempt is refused. The
        // service signs in again with the stored password, and the retry lands in the feed, with a
        // retry toast in between.
        upload.post("alice", "stale", "stale", Host.imageFile("stale.png"), 0, 0, title, "",
                PhotoShareService.FOLDER_TOP);
        Host.waitFor(30, () -> inFeed("alice", title));
        assertTrue(ShadowToast.showedToast("Upload failed, retrying (2 left)"));

        // With a wrong stored password the new sign-in fails too. Notification 1 then asks for the
        // account, and its content intent opens Setting in ACCOUNT mode.
        pref.edit().putString(Setting.PASSWORD, "wrong").commit();
        upload.post("alice", "stale", "stale", Host.imageFile("stale.png"), 0, 0, "refused", "",
                PhotoShareService.FOLDER_TOP);
        Host.waitFor(30, () -> shadowOf(notifications()).getNotification(1) != null);
        Intent settings = shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(Setting.class.getName(), settings.getComponent().getClassName());
        assertEquals(Setting.ACCOUNT, settings.getStringExtra(Setting.MODE));
    }

    @Test
    public void aFullDiskIsToldAndStopsTheService() throws Exception {
        // This account's upload ends as disk full: notification 1 says so, the service stops
        // itself, and no retry toast appears.
        Host.signIn("tiny", "tinypass");
        post(Host.imageFile("full.png"), "full");
        Host.waitFor(30, () -> shadowOf(notifications()).getNotification(1) != null);
        assertEquals("Disk full", shadowOf(shadowOf(notifications()).getNotification(1)).getContentTitle());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ShadowToast.showedToast("Upload failed, retrying (2 left)"));
    }

    @Test
    public void automaticUploadFromSettingsScansDcimUntilSwitchedOff() throws Exception {
        Host.signIn("bob", "bobpass");
        // The scan looks in DCIM under external storage, so storage is marked mounted and the
        // folder created before the switch is turned on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // Checking the preference starts the scan thread, schedules a repeating alarm of 60000 ms,
        // which is one minute, and starts the service by its interface action.
        Setting setting = Host.start(Setting.class, new Intent(Host.context(), Setting.class));
        CheckBoxPreference autoupload = (CheckBoxPreference)setting.findPreference(Setting.AUTOUPLOAD);
        autoupload.setChecked(true);
        Host.waitFor(5, () -> service.autouploadThread != null);
        Thread first = service.autouploadThread;
        upload.setAutoUpload(true); // switched on again while it scans
        // The first scan thread must end within 5 seconds of the switch being turned on again.
        first.join(5000);
        assertFalse(first.isAlive());
        AlarmManager alarms = (AlarmManager)Host.context().getSystemService(Context.ALARM_SERVICE);
        assertEquals(60000L, shadowOf(alarms).getScheduledAlarms().get(0).interval);
        assertEquals(IPhotoShareService.class.getName(),
                shadowOf(setting.getApplication()).getNextStartedService().getAction());

        // The feed size before the new file is the baseline. Waiting for lastScan means a scan has
        // already run before the file is copied, so only a later scan can upload it.
        int before = Host.photos(new FotolifeAPI().retrieveUserPhotoFeed("bob", 1)).size();
        Host.waitFor(20, () -> service.lastScan != 0);
        Thread.sleep(20);
        Files.copy(Paths.get("stubs/seed/bob/Sunset.png"), new File(dcim, "new.jpg").toPath());
        Host.waitFor(30, () -> Host.photos(new FotolifeAPI().retrieveUserPhotoFeed("bob", 1)).size() > before);

        // A screen-off broadcast sets the service's suspended flag.
        Host.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitFor(5, () -> service.suspended);

        // Unchecking clears the thread field at once and cancels the alarm.
        autoupload.setChecked(false);
        assertNull(service.autouploadThread);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootSetsTheAlarmAgainAndTheAlarmStartsTheService() throws Exception {
        // With AUTOUPLOAD true, the boot broadcast schedules exactly one alarm. A waitFor with a
        // condition that is always true just idles the main looper for 100 ms so the receiver
        // runs.
        pref.edit().putBoolean(Setting.AUTOUPLOAD, true).commit();
        Host.context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.waitFor(5, () -> true);
        AlarmManager alarms = (AlarmManager)Host.context().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Sending the alarm's PendingIntent by hand acts as the alarm going off; it must start the
        // service with the interface action.
        shadowOf(alarms).getScheduledAlarms().get(0).operation.send();
        Host.waitFor(5, () -> true);
        assertEquals(IPhotoShareService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
