/*
 * Drives the single-photo viewer the way a user reaches it. tap() opens a folder grid, clicks a
 * cell, builds PhotoView from the exact intent the grid started, and waits until the tapped
 * photo's title is shown with its progress hidden. Tests post photos into random folders and then
 * check display, stars and cache, paging across feed pages, the slide show, shake starring,
 * deletion, following and the menu's outgoing intents. The grid and tapped fields keep the latest
 * tap. That lets a test hand PhotoView's result back to the grid that launched it.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.camera.Wallpaper;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {
    /**
     * Set by each tap(); a later tap replaces both, so results are delivered to the most recent
     * grid only.
     */
    private Fotolife grid;
    private Intent tapped;

    /** Opens a user's folder page and taps the photo at the position, as a user does. */
    private ActivityController<PhotoView> tap(String user, String folder, int position) {
        grid = Host.open(Host.fotolife(Fotolife.MODE_USER).putExtra("username", user)
                .putExtra("folder", folder));
        ((GridView)grid.findViewById(R.id.gridview)).performItemClick(null, position, position);
        // The grid asks for a result, but Robolectric does not launch the activity. The test
        // builds PhotoView itself from that intent.
        tapped = shadowOf(grid).getNextStartedActivityForResult().intent;
        ActivityController<PhotoView> controller = Robolectric.buildActivity(PhotoView.class, tapped).setup();
        shown(controller.get(), tapped.<Photo>getParcelableExtra("photo").getTitle());
        return controller;
    }

    private static void shown(final PhotoView view, final String title) {
        // Both conditions are needed: after moving to another photo a test must wait for the load
        // to end and for the new title, not just one of them.
        Host.waitFor(30, () -> view.mProgress.getVisibility() != View.VISIBLE
                && title.equals(text(view, R.id.title)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private static String folder(String user, String... titles) throws Exception {
        // The password is the user name plus "pass", the same form used for sign-ins elsewhere in
        // these tests.
        String folder = "f" + UUID.randomUUID().toString().substring(0, 8);
        for (String title : titles) {
            Host.post(user, user + "pass", title, folder);
        }
        return folder;
    }

    /** The options menu as Android builds and prepares it when the user presses Menu. */
    private static Menu menu(PhotoView view) {
        // Creates and then prepares the menu, because titles and visibility set during preparation
        // are what the tests read.
        Menu menu = new MenuBuilder(view);
        view.onCreateOptionsMenu(menu);
        view.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static MenuItem follow(Menu menu) {
        // The follow item sits in the misc submenu, not the top-level menu.
        return menu.findItem(R.id.menu_misc).getSubMenu().findItem(R.id.menu_favorite_this_user);
    }

    @Test
    public void showsThePhotoWithItsInfoAndStarsOrAnErrorWhenItCannotBeDecoded() throws Exception {
        String folder = folder("carol", "shown");
        Photo starred = Host.photos(new FotolifeAPI().retrieveUserPhotoFeed("carol", folder, 1)).get(0);
        // Two other users star carol's photo, so the yellow count reads "2" and the green count
        // stays gone.
        Host.api("alice", "alicepass").addStar(starred);
        Host.api("bob", "bobpass").addStar(starred);
        PhotoView view = tap("carol", folder, 0).get();
        Photo photo = view.mCurrentPhoto;
        assertNotNull(view.mImageView.getBitmapDisplayed().getBitmap());
        assertTrue(text(view, R.id.miscinfo).startsWith("id:carol ("));
        Host.waitFor(10, () -> view.findViewById(R.id.star_text_yellow).getVisibility() == View.VISIBLE);
        assertEquals("2", text(view, R.id.star_text_yellow));
        assertEquals(View.GONE, view.findViewById(R.id.star_text_green).getVisibility());
        // Showing the photo stores its medium image in the cache under cacheKey("m").
        assertTrue(new Cache(Host.context(), 1).getCacheFile(photo.cacheKey("m")).exists());

        // A text file is posted as a photo. The viewer must then show no bitmap and a toast.
        File text = new File(Host.context().getCacheDir(), "not-an-image.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        String brokenFolder = "f" + UUID.randomUUID().toString().substring(0, 8);
        Host.post("bob", "bobpass", "broken", brokenFolder, text);
        PhotoView broken = tap("bob", brokenFolder, 0).get();
        assertNull(broken.mImageView.getBitmapDisplayed().getBitmap());
        assertEquals("The image could not be shown.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arrowsAndTapsMoveThroughThePhotosIntoTheNextPage() throws Exception {
        // Worked paging: grid position 0 is p50, and position 49 is p1. Pressing next from p1 must
        // load the second feed page to reach p0.
        String[] titles = new String[51];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = "p" + i;
        }
        String folder = folder("carol", titles); // newest first: p50 on top, p0 alone on page 2
        PhotoView view = tap("carol", folder, 0).get();
        assertEquals("p50", text(view, R.id.title));
        view.findViewById(R.id.next_image).performClick();
        shown(view, "p49");
        view.findViewById(R.id.prev_image).performClick();
        shown(view, "p50");

        int width = view.getWindow().getDecorView().getWidth();
        // A press near the right edge (width - 5) reveals the next arrow, and releasing there
        // moves forward. A release at x = 5 moves back.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 5, 100, 0));
        assertEquals(View.VISIBLE, view.findViewById(R.id.next_image).getVisibility());
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width - 5, 100, 0));
        shown(view, "p49");
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 100, 0));
        shown(view, "p50");

        PhotoView last = tap("carol", folder, 49).get();
        assertEquals("p1", text(last, R.id.title));
        last.findViewById(R.id.next_image).performClick();
        shown(last, "p0");
    }

    @Test
    public void slideShowAdvancesLoopsOrStopsAndSurvivesRotation() throws Exception {
        // Sets a one-step delay with looping off. Starting on s1, the show moves to s0 and then
        // stops by itself.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putString(Setting.SLIDESHOW_DELAY, "1").putBoolean("loop_slideshow_key", false).commit();
        String folder = folder("bob", "s0", "s1");
        ActivityController<PhotoView> controller = tap("bob", folder, 0); // s1, the newest
        PhotoView view = controller.get();
        view.startSlideShow();
        assertEquals("Slide show started", ShadowToast.getTextOfLatestToast());
        shown(view, "s0");
        Host.waitFor(20, () -> !view.isSlideShowRunning()); // the end, without looping
        assertEquals("s0", text(view, R.id.title));

        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putBoolean("loop_slideshow_key", true).commit();
        // With looping on, the show wraps from s0 back to s1 and on to s0.
        view.startSlideShow();
        shown(view, "s1");
        shown(view, "s0");
        int toasts = ShadowToast.shownToastCount();
        // Recreating the activity stands for rotation. The show must still be running and no
        // second "started" toast may appear.
        controller.recreate();
        PhotoView rotated = controller.get();
        assertTrue(rotated.isSlideShowRunning());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Any edge tap stops a running show and toasts that it stopped.
        rotated.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 100, 0));
        assertFalse(rotated.isSlideShowRunning());
        assertEquals("Slide show stopped", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starsFromTheMenuAndAModerateShakeAddToFavorites() throws Exception {
        String folder = folder("bob", "starred");
        Host.signIn("alice", "alicepass");
        // Shake starring is switched on and an accelerometer registered before the viewer is
        // created, so the viewer finds a sensor when it starts.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putBoolean("shake_star_key", true).commit();
        SensorManager sensorManager = (SensorManager)Host.context().getSystemService(Activity.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PhotoView view = tap("bob", folder, 0).get();
        // The menu star is alice's first, so the yellow count becomes 1.
        shadowOf(view).clickMenuItem(R.id.star_add);
        Host.waitFor(10, () -> "1".equals(text(view, R.id.star_text_yellow)));

        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        org.robolectric.shadows.ShadowSensorManager sensors = shadowOf(sensorManager);
        // Sends three readings with 600 ms of main-looper time after each. The count must rise
        // only once (1 to 2) and still read 2 after a further wait, so only one of these readings
        // adds a star.
        for (float x : new float[] { 0, 13.6f, 40 }) { // still, a moderate shake, a hard one
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] { x, 0, 0 }).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        Host.waitFor(10, () -> "2".equals(text(view, R.id.star_text_yellow)));
        // Leaves time for any late star request to land before the count is read again.
        Thread.sleep(1500);
        Host.waitFor(1, () -> true);
        assertEquals("2", text(view, R.id.star_text_yellow));

        FotolifeAPI api = new FotolifeAPI();
        // A star also puts the photo in alice's favorite folder, and the photo ends with two
        // stars.
        FotolifeAPI.PhotoFeed favorites = api.retrieveUserPhotoFeed("alice", "favorite", 1);
        boolean found = false;
        for (Photo photo : Host.photos(favorites)) {
            found |= photo.compareTo(view.mCurrentPhoto) == 0;
        }
        assertTrue(found);
        assertEquals(2, api.retrieveStars(view.mCurrentPhoto).size());
    }

    @Test
    public void deletesOnlyOnesOwnPhotoAndTheGridRedrawsWithoutIt() throws Exception {
        String folder = folder("alice", "keep", "delete me");
        Host.signIn("alice", "alicepass");
        // Signed in as alice, the delete item is hidden on carol's photo but shown on alice's own.
        PhotoView others = tap("carol", null, 0).get();
        assertFalse(menu(others).findItem(R.id.menu_misc).getSubMenu().findItem(R.id.menu_delete).isVisible());

        ActivityController<PhotoView> controller = tap("alice", folder, 0);
        PhotoView mine = controller.get();
        assertTrue(menu(mine).findItem(R.id.menu_misc).getSubMenu().findItem(R.id.menu_delete).isVisible());
        shadowOf(mine).clickMenuItem(R.id.menu_delete);
        // Confirming the delete finishes the viewer with a result whose refresh extra is true.
        Host.click(Host.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(10, mine::isFinishing);
        Intent result = shadowOf(mine).getResultIntent();
        assertTrue(result.getBooleanExtra("refresh", false));

        // Hands that result back to the grid, as onActivityResult would. The grid must reload and
        // show only "keep".
        shadowOf(grid).receiveResult(tapped, Activity.RESULT_OK, result);
        Host.waitFor(10, () -> grid.findViewById(R.id.title_progress).getVisibility() != View.VISIBLE
                && ((GridView)grid.findViewById(R.id.gridview)).getAdapter().getCount() == 1);
        assertEquals("keep", ((Photo)((GridView)grid.findViewById(R.id.gridview)).getAdapter().getItem(0)).getTitle());
    }

    private static boolean mProgressShown(PhotoView view) {
        // mProgressDialog may still be null if no request has been made.
        return view.mProgressDialog != null && view.mProgressDialog.isShowing();
    }

    @Test
    public void followsAndUnfollowsTheOwnerOrShowsTheFailure() throws Exception {
        Host.signIn("carol", "carolpass");
        final PhotoView view = tap("bob", folder("bob", "follow me"), 0).get();
        final Menu menu = menu(view);
        // The follow title depends on a lookup, so the test waits for it. After each click, the
        // menu is prepared again because the title is set there.
        Host.waitFor(10, () -> "Follow bob".equals(follow(menu).getTitle().toString()));
        shadowOf(view).clickMenuItem(R.id.menu_favorite_this_user);
        Host.waitFor(10, () -> !mProgressShown(view));
        view.onPrepareOptionsMenu(menu);
        Host.waitFor(10, () -> "Unfollow bob".equals(follow(menu).getTitle().toString()));
        shadowOf(view).clickMenuItem(R.id.menu_favorite_this_user);
        Host.waitFor(10, () -> !mProgressShown(view));
        view.onPrepareOptionsMenu(menu);
        Host.waitFor(10, () -> "Follow bob".equals(follow(menu).getTitle().toString()));

        // A photo of an unknown user with an empty list makes the follow request fail. The test
        // waits until the progress dialog is replaced by one showing the failure.
        PhotoView ghost = Robolectric.buildActivity(PhotoView.class, new Intent(Host.context(), PhotoView.class)
                .putExtra("photo", (android.os.Parcelable)new Photo("f:id:ghost:20240101000000j:image"))
                .putExtra("list", new Photo[] {})).setup().get();
        final Menu ghostMenu = menu(ghost);
        Host.waitFor(10, () -> follow(ghostMenu).isEnabled());
        shadowOf(ghost).clickMenuItem(R.id.menu_favorite_this_user);
        Host.waitFor(10, () -> !(Host.latestDialog() instanceof ProgressDialog) && Host.latestDialog() != null
                && "The request failed.".equals(String.valueOf(shadowOf(Host.latestDialog()).getMessage())));
    }

    @Test
    public void sendsOpensJumpsAndGoesToMyPage() throws Exception {
        PhotoView view = tap("carol", null, 0).get();
        String uri = view.mCurrentPhoto.getUri();
        shadowOf(view).clickMenuItem(R.id.menu_send);
        Intent send = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(view).clickMenuItem(R.id.menu_open_browser);
        // The first browser intent names com.android.browser. After checkActivities(true) that
        // target cannot be resolved, and the next intent has no component and carries the page uri
        // as data.
        assertEquals("com.android.browser", shadowOf(view).getNextStartedActivity().getComponent().getPackageName());
        shadowOf(view.getApplication()).checkActivities(true);
        shadowOf(view).clickMenuItem(R.id.menu_open_browser);
        Intent any = shadowOf(view).getNextStartedActivity();
        assertNull(any.getComponent());
        assertEquals(uri, any.getDataString());
        // Turns checking off again so later menu clicks are recorded normally.
        shadowOf(view.getApplication()).checkActivities(false);

        shadowOf(view).clickMenuItem(R.id.menu_jump_to_userpage);
        Intent owner = shadowOf(view).getNextStartedActivity();
        // Jumping to the owner's page opens the grid in user mode for carol; my page uses its own
        // mode.
        assertEquals(Fotolife.MODE_USER, owner.getIntExtra("mode", 0));
        assertEquals("carol", owner.getStringExtra("username"));
        shadowOf(view).clickMenuItem(R.id.menu_mypage);
        assertEquals(Fotolife.MODE_MYPAGE, shadowOf(view).getNextStartedActivity().getIntExtra("mode", 0));
    }

    @Test
    public void setsThePhotoAsWallpaper() throws Exception {
        PhotoView view = tap("carol", null, 0).get();
        shadowOf(view).clickMenuItem(R.id.menu_wallpaper);
        Intent attach = shadowOf(view).getNextStartedActivity();
        // The wallpaper item starts the Wallpaper activity with ACTION_ATTACH_DATA. That activity
        // shows the image, sets the wallpaper on save and finishes.
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(Wallpaper.class.getName(), attach.getComponent().getClassName());
        Wallpaper wallpaper = Robolectric.buildActivity(Wallpaper.class, attach).setup().get();
        assertNotNull(((ImageView)wallpaper.findViewById(R.id.image)).getDrawable());
        wallpaper.findViewById(R.id.save).performClick();
        assertNotNull(ShadowWallpaper.bitmap);
        assertTrue(wallpaper.isFinishing());
    }
}
