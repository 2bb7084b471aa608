/*
 * Exercises the photo-grid activity end to end under Robolectric. Most tests open screens through
 * Host, which agrees to the EULA when asked and waits for the title progress to hide, then check
 * the grid adapter, menu clicks and the intents those clicks start. Photos are posted and accounts
 * signed in through Host first, so feeds read back what the test put there. Preferences written by
 * pref are read when the next screen opens, so each pref call must come before the open it is
 * meant to affect.
 */
package com.galnezo.android.fotolife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class FotolifeTest {
    /**
     * The grid's adapter holds the loaded feed; its count includes a next-page cell when there is
     * one, as the paging test shows.
     */
    private static ListAdapter grid(Activity activity) {
        return ((GridView)activity.findViewById(R.id.gridview)).getAdapter();
    }

    /**
     * Callers use positions of photo cells; the item is cast to Photo without a check.
     */
    private static Photo cell(Activity activity, int position) {
        return (Photo)grid(activity).getItem(position);
    }

    /**
     * Writes to the default shared preferences the app reads. Only Boolean values take the boolean
     * branch; any other value is cast to String, so a non-String throws ClassCastException. commit
     * writes synchronously, so the value is in place when the next activity starts.
     */
    private static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(Host.context()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean)value);
        } else {
            editor.putString(key, (String)value);
        }
        editor.commit();
    }

    /**
     * The hot feed is cached in a file named hotfoto. The test overwrites that file with a
     * one-photo list and expects the next hot screen to show just that photo. It then backdates
     * the file past one hour and expects a live feed again.
     */
    @Test
    public void hotFeedShowsStarredPhotosAndReusesItsListForAnHour() throws Exception {
        Fotolife hot = Host.open(new Intent(Intent.ACTION_MAIN));
        assertEquals("Hot photos", Host.title(hot));
        assertTrue(grid(hot).getCount() >= 3);
        // waitFor checks after each idle of the main looper, so thumbnail results posted there get
        // to run.
        Host.waitFor(30, () -> cell(hot, 0).getBitmap() != null); // thumbnails load

        // Only the cache's file path is used here, so the list written below lands where the hot
        // screen reads it.
        File cache = new Cache(Host.context(), 1).getCacheFile("hotfoto");
        ArrayList<Photo> cached = new ArrayList<Photo>();
        cached.add(new Photo("f:id:alice:20200101000000j:image"));
        // The cache holds a serialized ArrayList of Photo. One entry keeps a count of 1 apart from
        // a live feed of three or more.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache));
        out.writeObject(cached);
        out.close();
        Fotolife again = Host.open(Host.fotolife(Fotolife.MODE_HOT));
        assertEquals(1, grid(again).getCount());
        // A compareTo result of 0 means the shown photo matches the cached one in Photo's
        // ordering, not that it is the same object.
        assertEquals(0, cell(again, 0).compareTo(cached.get(0)));

        // 3600001 ms is one hour plus 1 ms, just past the reuse window, so the cache counts as
        // stale and the feed is fetched again.
        cache.setLastModified(System.currentTimeMillis() - 3600001);
        Fotolife fresh = Host.open(Host.fotolife(Fotolife.MODE_HOT));
        assertTrue(grid(fresh).getCount() >= 3);
    }

    /**
     * Each feed menu item restarts this activity with the matching MODE extra; settings opens
     * Setting, and help opens a page by its data URI.
     */
    @Test
    public void sharedMenuOpensEachFeedAndScreen() {
        Fotolife hot = Host.open(Host.fotolife(Fotolife.MODE_HOT));
        // Pairs of a menu id and the MODE value its intent must carry.
        int[][] modes = { { R.id.menu_hot, Fotolife.MODE_HOT }, { R.id.menu_latest, Fotolife.MODE_LATEST },
                { R.id.menu_mypage, Fotolife.MODE_MYPAGE }, { R.id.menu_favorites, Fotolife.MODE_FOLLOW } };
        for (int[] mode : modes) {
            shadowOf(hot).clickMenuItem(mode[0]);
            // getNextStartedActivity removes the intent it returns, so each loop step sees only
            // the intent from its own click.
            Intent next = shadowOf(hot).getNextStartedActivity();
            assertEquals(Fotolife.class.getName(), next.getComponent().getClassName());
            assertEquals(mode[1], next.getIntExtra(Fotolife.MODE, 0));
        }
        shadowOf(hot).clickMenuItem(R.id.menu_setting);
        assertEquals(Setting.class.getName(), shadowOf(hot).getNextStartedActivity().getComponent().getClassName());
        shadowOf(hot).clickMenuItem(R.id.menu_help);
        assertEquals("http://f.hatena.ne.jp/help", shadowOf(hot).getNextStartedActivity().getDataString());
    }

    @Test
    public void latestMyPageAndFavoritesFeedsShowTheirPhotos() throws Exception {
        // A random title makes the photo just posted recognizable as the newest entry of the
        // latest feed.
        String title = "latest " + UUID.randomUUID();
        Host.post("bob", "bobpass", title, null);
        Fotolife latest = Host.open(Host.fotolife(Fotolife.MODE_LATEST));
        assertEquals("Latest photos", Host.title(latest));
        assertEquals(title, cell(latest, 0).getTitle());

        // signIn stores the account in preferences, so the my-page screen shows that account's
        // photos; every cell is checked for the name.
        FotolifeAPI api = Host.signIn("alice", "alicepass");
        Fotolife mine = Host.open(Host.fotolife(Fotolife.MODE_MYPAGE));
        assertTrue(Host.title(mine).startsWith("My photos"));
        for (int i = 0; i < grid(mine).getCount(); i++) {
            assertEquals("alice", cell(mine, i).getUsername());
        }

        api.retrieveFotolifeSettings(); // as the app's first request, it puts the session in use
        // Following bob puts his photo posted above first in the favorites feed; unfollowing
        // afterwards keeps later tests from seeing the follow.
        api.followUser("bob");
        Fotolife follow = Host.open(Host.fotolife(Fotolife.MODE_FOLLOW));
        assertEquals("Favorites of alice", Host.title(follow));
        assertEquals(title, cell(follow, 0).getTitle());
        api.unfollowUser("bob");
    }

    /**
     * Clicks a menu item that opens a name dialog, types into its AutoCompleteTextView and presses
     * the positive button. The caller then reads the intent that button started.
     */
    private static AlertDialog typeName(Activity activity, int item, String name) {
        shadowOf(activity).clickMenuItem(item);
        AlertDialog dialog = Host.latestDialog();
        ((AutoCompleteTextView)shadowOf(dialog).getView()).setText(name);
        Host.click(dialog, DialogInterface.BUTTON_POSITIVE);
        return dialog;
    }

    @Test
    public void tagAndUserDialogsOpenTheirFeedsAndSuggestNamesTypedBefore() throws Exception {
        // Eight characters of a UUID give a tag that no earlier post carries, so the tag feed
        // holds exactly one photo.
        String tag = "t" + UUID.randomUUID().toString().substring(0, 8);
        // The title is posted as the tag in brackets followed by text; the tag feed shows the
        // photo with only the text after the brackets as its title.
        Host.post("carol", "carolpass", "[" + tag + "] tagged", null);
        Fotolife hot = Host.open(Host.fotolife(Fotolife.MODE_HOT));

        typeName(hot, R.id.menu_tag, tag);
        Fotolife tagged = Host.open(shadowOf(hot).getNextStartedActivity());
        // The tag screen's title ends with a space after the tag.
        assertEquals("Tag " + tag + " ", Host.title(tagged));
        assertEquals(1, grid(tagged).getCount());
        assertEquals("tagged", cell(tagged, 0).getTitle());

        AlertDialog named = typeName(hot, R.id.menu_userpage, "carol");
        // The suggestion adapter is a CursorAdapter over names typed before; after carol was
        // accepted, querying ca returns one row.
        android.widget.CursorAdapter typed = (android.widget.CursorAdapter)
                ((AutoCompleteTextView)shadowOf(named).getView()).getAdapter();
        assertEquals(1, typed.runQueryOnBackgroundThread("ca").getCount()); // typing again, after the name was kept
        Intent user = shadowOf(hot).getNextStartedActivity();
        assertEquals(Fotolife.MODE_USER, user.getIntExtra(Fotolife.MODE, 0));
        Fotolife carol = Host.open(user);
        assertTrue(Host.title(carol).startsWith("Photos of carol"));
        assertEquals("carol", cell(carol, 0).getUsername());

        // Reopening the user dialog shows carol as its only suggestion before anything is typed.
        shadowOf(hot).clickMenuItem(R.id.menu_userpage);
        AutoCompleteTextView input = (AutoCompleteTextView)shadowOf(Host.latestDialog()).getView();
        assertEquals(1, input.getAdapter().getCount());
        assertEquals("carol", ((android.widget.CursorAdapter)input.getAdapter())
                .convertToString((android.database.Cursor)input.getAdapter().getItem(0)));

        // A tag of spaces alone starts no activity, so nothing is left queued.
        typeName(hot, R.id.menu_tag, "  ");
        assertNull(shadowOf(hot).getNextStartedActivity());
    }

    /**
     * LAUNCH_MODE decides what a plain MAIN intent shows. latest and mypage open those feeds,
     * while an unknown value leaves a logo screen with the grid gone and no options menu until the
     * root view is clicked.
     */
    @Test
    public void launchModeFromSettingsChoosesTheFirstScreen() {
        pref(Setting.LAUNCH_MODE, "latest");
        assertEquals("Latest photos", Host.title(Host.open(new Intent(Intent.ACTION_MAIN))));
        Host.signIn("alice", "alicepass");
        pref(Setting.LAUNCH_MODE, "mypage");
        assertTrue(Host.title(Host.open(new Intent(Intent.ACTION_MAIN))).startsWith("My photos"));

        pref(Setting.LAUNCH_MODE, "nothing");
        // No feed loads on this screen, so it is set up directly without waiting on the title
        // progress.
        Fotolife logo = Robolectric.buildActivity(Fotolife.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(View.GONE, logo.findViewById(R.id.gridview).getVisibility());
        assertNull(shadowOf(logo).getOptionsMenu());
        logo.findViewById(R.id.root).performClick();
        assertNotNull(shadowOf(logo).getOptionsMenu());
        shadowOf(logo).clickMenuItem(R.id.menu_slideshow); // no feed to show
        assertNull(shadowOf(logo).getNextStartedActivity());
    }

    /**
     * 51 photos in one folder exceed a page. The first grid shows 50 photos plus a next-page cell
     * at position 50, drawn with a black border when black_border_key is set. Tapping that cell
     * opens page 2 with the one photo left.
     */
    @Test
    public void gridPagesEmptiesAndTakesItsBorderColour() throws Exception {
        for (int i = 0; i < 51; i++) {
            Host.post("carol", "carolpass", "page " + i, "paging");
        }
        pref("black_border_key", true);
        Fotolife first = Host.open(Host.fotolife(Fotolife.MODE_USER).putExtra("username", "carol")
                .putExtra("folder", "paging"));
        assertEquals(51, grid(first).getCount());
        ImageAdapter adapter = (ImageAdapter)grid(first);
        assertTrue(adapter.isNextButton(50));
        View cell = adapter.getView(0, null, (GridView)first.findViewById(R.id.gridview));
        // 0xFF000000 is opaque black, the colour the border preference selects.
        assertEquals(0xFF000000, ((ColorDrawable)cell.getBackground()).getColor());

        GridView gridView = (GridView)first.findViewById(R.id.gridview);
        // Position 50 is the next-page cell; clicking it starts the same screen with PAGE set to
        // 2.
        gridView.performItemClick(null, 50, 50);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(2, next.getIntExtra(Fotolife.PAGE, 0));
        Fotolife second = Host.open(next);
        assertEquals(1, grid(second).getCount());
        assertFalse(((ImageAdapter)grid(second)).isNextButton(1));

        // Read directly, the feed continues past its first page once loadNextFeed has run. Titles
        // run newest first, so position 0 is page 50 and position 50 is page 0, for example.
        FotolifeAPI.PhotoFeed feed = new FotolifeAPI().retrieveUserPhotoFeed("carol", "paging", 1);
        feed.loadNextFeed();
        for (int i = 0; i < 51; i++) { // read by position, into the next page
            assertEquals("page " + (50 - i), feed.get(i).getTitle());
        }

        // A user with no photos gets the empty-page view and a hidden grid.
        Fotolife empty = Host.open(Host.fotolife(Fotolife.MODE_USER).putExtra("username", "tiny"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_page).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.gridview).getVisibility());
    }

    /**
     * With SHOW_STAR on, the folder chooser lists Top folder and Starred before the user's
     * folders. Choosing a folder restarts the screen with its folder extra, and Starred maps to
     * the folder name favorite. An unknown user gets an error dialog instead.
     */
    @Test
    public void folderChooserOpensTheChosenFolderOrTellsWhyNot() throws Exception {
        String folder = "f" + UUID.randomUUID().toString().substring(0, 8);
        Host.post("alice", "alicepass", "in folder", folder);
        Host.signIn("alice", "alicepass");
        pref(Setting.SHOW_STAR, true);
        Fotolife mine = Host.open(Host.fotolife(Fotolife.MODE_MYPAGE));
        shadowOf(mine).clickMenuItem(R.id.menu_folder);
        // The chooser appears only after the folder list loads, so the wait is for an AlertDialog
        // that has a list view.
        Host.waitFor(30, () -> Host.latestDialog() != null && Host.latestDialog().getListView() != null);
        AlertDialog chooser = Host.latestDialog();
        ListAdapter items = chooser.getListView().getAdapter();
        assertEquals("Top folder", items.getItem(0).toString());
        assertEquals("Starred", items.getItem(1).toString());
        // Finds the row of the folder created above by its label.
        int position = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if (folder.equals(items.getItem(i).toString())) {
                position = i;
            }
        }
        shadowOf(chooser).clickOnItem(position);
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(folder, open.getStringExtra("folder"));
        Fotolife inFolder = Host.open(open);
        assertEquals(1, grid(inFolder).getCount());

        // The chooser object is still held, so its Starred row can be clicked after the first
        // choice.
        shadowOf(chooser).clickOnItem(1);
        assertEquals("favorite", shadowOf(mine).getNextStartedActivity().getStringExtra("folder"));

        Fotolife nobody = Host.open(Host.fotolife(Fotolife.MODE_USER).putExtra("username", "nobody"));
        shadowOf(nobody).clickMenuItem(R.id.menu_folder);
        // A ProgressDialog shows while folders load; once a different dialog is the latest, it
        // carries the error message.
        Host.waitFor(30, () -> !(Host.latestDialog() instanceof android.app.ProgressDialog));
        assertEquals("The folders could not be read.",
                shadowOf(Host.latestDialog()).getMessage().toString());
    }

    /**
     * Incoming view URIs are routed. A user page restarts in MODE_USER, and the site root stays on
     * the launch screen. A photo page or image file URI opens the photo by its syntax string. The
     * upload shortcut opens the picker only when an account is stored.
     */
    @Test
    public void fotolifeUrlsOpenTheirPageOrPhotoOrThePicker() {
        Fotolife user = Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://f.hatena.ne.jp/alice")));
        Intent page = shadowOf(user).getNextStartedActivity();
        assertEquals(Fotolife.MODE_USER, page.getIntExtra("mode", 0));
        assertEquals("alice", page.getStringExtra("username"));

        Fotolife root = Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://f.hatena.ne.jp/")));
        assertEquals("Hot photos", Host.title(root)); // the launch screen

        Fotolife photo = Host.open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://f.hatena.ne.jp/alice/20240305142233")));
        Photo shown = shadowOf(photo).getNextStartedActivity().getParcelableExtra("photo");
        assertEquals("f:id:alice:20240305142233j:image", shown.getHatenasyntax());

        // The image file's extension becomes the type letter in the syntax string: .png gives p,
        // while the photo page URI gives j.
        Fotolife image = Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "http://img.f.hatena.ne.jp/images/fotolife/a/alice/20240305/20240305142233.png")));
        shown = shadowOf(image).getNextStartedActivity().getParcelableExtra("photo");
        assertEquals("f:id:alice:20240305142233p:image", shown.getHatenasyntax());

        Fotolife shortcut = Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://f.hatena.ne.jp/my/up")));
        shown = shadowOf(shortcut).getNextStartedActivity().getParcelableExtra("photo");
        assertEquals("f:id:my:upj:image", shown.getHatenasyntax()); // no account: not the picker

        Host.signIn("alice", "alicepass");
        Fotolife up = Host.open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://f.hatena.ne.jp/my/up")));
        // With an account, the shortcut starts an image pick for a result; a cancelled pick
        // finishes the activity.
        IntentForResult pick = shadowOf(up).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(up).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(up.isFinishing());
    }

    @Test
    public void createShortcutReturnsTheUploadShortcut() {
        // CREATE_SHORTCUT makes the activity return at once with RESULT_OK and finish. The result
        // carries a shortcut intent that opens this activity on the upload URI under the name
        // Upload.
        Fotolife activity = Host.open(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("http://f.hatena.ne.jp/my/up", shortcut.getDataString());
        assertEquals(Fotolife.class.getName(), shortcut.getComponent().getClassName());
        assertEquals("Upload", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(activity.isFinishing());
    }

    /**
     * Slideshow starts PhotoView in slideshow mode from the first grid photo. Upload picks an
     * image for a result and hands the chosen URI to PhotoShare as EXTRA_STREAM.
     */
    @Test
    public void uploadAndSlideShowFromTheMenu() throws Exception {
        Host.signIn("alice", "alicepass");
        Fotolife hot = Host.open(Host.fotolife(Fotolife.MODE_HOT));
        shadowOf(hot).clickMenuItem(R.id.menu_slideshow);
        Intent show = shadowOf(hot).getNextStartedActivity();
        assertEquals(PhotoView.MODE_SLIDESHOW, show.getIntExtra("mode", 0));
        assertEquals(0, ((Photo)show.getParcelableExtra("photo")).compareTo(cell(hot, 0)));

        shadowOf(hot).clickMenuItem(R.id.menu_upload);
        IntentForResult pick = shadowOf(hot).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Host.imageFile("picked.png");
        shadowOf(hot).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        Intent share = shadowOf(hot).getNextStartedActivity();
        assertEquals(PhotoShare.class.getName(), share.getComponent().getClassName());
        assertEquals(image, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * After the stored account changes, resuming an open my-page screen starts a fresh my-page
     * intent and finishes the old screen, so the page that opens belongs to the new account.
     */
    @Test
    public void myPageReopensForTheNewAccount() {
        Host.signIn("alice", "alicepass");
        Host.open(Host.fotolife(Fotolife.MODE_MYPAGE));
        ActivityController<Fotolife> controller =
                Robolectric.buildActivity(Fotolife.class, Host.fotolife(Fotolife.MODE_MYPAGE)).setup();
        Fotolife mine = controller.get();
        Host.signIn("bob", "bobpass");
        // Pause then resume drives onResume, where the changed account is noticed.
        controller.pause().resume();
        Intent reopened = shadowOf(mine).getNextStartedActivity();
        assertEquals(Fotolife.MODE_MYPAGE, reopened.getIntExtra("mode", 0));
        assertTrue(mine.isFinishing());
        assertTrue(Host.title(Host.open(reopened)).startsWith("My photos"));
    }
}
