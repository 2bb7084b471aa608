package com.galnezo.android.fotolife;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.galnezo.android.accounts.HatenaAccounts;
import com.galnezo.android.accounts.HatenaAccounts.UserInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: what Android and the user do around the app's own code. */
final class Host {
    private Host() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static void waitFor(int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the screen that the activity handed over to and returns it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Agrees to the EULA on its screen, as a user does, and returns the intent it restarts. */
    static Intent agree(Activity interrupted) {
        Eula eula = next(interrupted, Eula.class);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        return shadowOf(eula).getNextStartedActivity();
    }

    /**
     * Opens Fotolife with the intent, agreeing to the EULA on its screen when it asks first, and
     * waits until the grid has loaded.
     */
    static Fotolife open(Intent intent) {
        final Fotolife loaded = start(Fotolife.class, intent);
        if (loaded.findViewById(R.id.title_progress) != null) {
            waitFor(60, () -> loaded.findViewById(R.id.title_progress).getVisibility() != View.VISIBLE);
        }
        return loaded;
    }

    /** Starts the screen, agreeing to the EULA on its screen when it asks first. */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        T activity = controller.get();
        if (!activity.isFinishing()) {
            // Android goes on only with an activity that did not finish in onCreate.
            controller.start().postCreate(null).resume().visible();
        } else if (!PreferenceManager.getDefaultSharedPreferences(context())
                .getBoolean(Eula.PREFERENCE_NAME, false)) {
            return start(type, agree(activity));
        }
        return activity;
    }

    static Intent fotolife(int mode) {
        return new Intent(context(), Fotolife.class).putExtra(Fotolife.MODE, mode);
    }

    static String title(Activity activity) {
        return ((TextView)activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Signs in through the app's own relogin, against the stand-in server, and returns an API with
     * the stored session, as the app's screens make it.
     */
    static FotolifeAPI signIn(String name, String password) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context());
        pref.edit().putString(Setting.ACCOUNT, name).putString(Setting.PASSWORD, password).commit();
        assertTrue(Setting.relogin(context()));
        FotolifeAPI api = new FotolifeAPI();
        api.setUsername(name);
        api.setRandomkey(pref.getString(Setting.RANDOMKEY, null));
        api.setRkm(pref.getString(Setting.RKM, null));
        return api;
    }

    /** Presses a dialog's button and lets its listener run. */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets bindService reach the upload service through its real onBind, as Android does. */
    static PhotoShareService bindUploadService() {
        Intent intent = new Intent(IPhotoShareService.class.getName());
        PhotoShareService service = Robolectric.buildService(PhotoShareService.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(context(), PhotoShareService.class), service.onBind(intent));
        return service;
    }

    /** A copy of a stand-in photo's image, as a file another app shares. */
    static Uri imageFile(String name) throws IOException {
        File file = new File(context().getCacheDir(), name);
        Files.copy(Paths.get("stubs/seed/bob/Sunset.png"), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return Uri.fromFile(file);
    }

    /**
     * Puts a photo on the stand-in as another client would, for the jobs that need photos, and
     * returns its Hatena syntax.
     */
    static String post(String name, String password, String fototitle, String folder) throws Exception {
        return post(name, password, fototitle, folder, new File("stubs/seed/bob/Sunset.png"));
    }

    static String post(String name, String password, String fototitle, String folder, File image)
            throws Exception {
        UserInfo user = HatenaAccounts.login(name, password);
        DefaultHttpClient client = new DefaultHttpClient();
        BasicClientCookie cookie = new BasicClientCookie("rk", user.getRandomkey());
        cookie.setDomain(".hatena.ne.jp");
        client.getCookieStore().addCookie(cookie);
        HttpPost post = new HttpPost("https://f.hatena.ne.jp/" + name + "/upbysmart");
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("rkm", new StringBody(user.getRkm()));
        entity.addPart("image", new FileBody(image, "image/png"));
        entity.addPart("fototitle", new StringBody(fototitle));
        if (folder != null) {
            entity.addPart("folder", new StringBody(folder));
        }
        post.setEntity(entity);
        HttpResponse res = client.execute(post);
        return new java.util.Scanner(res.getEntity().getContent()).nextLine();
    }

    /** The app's API signed in as the user, as another device of that user. */
    static FotolifeAPI api(String name, String password) {
        UserInfo user = HatenaAccounts.login(name, password);
        FotolifeAPI api = new FotolifeAPI();
        api.setUsername(name);
        api.setRandomkey(user.getRandomkey());
        api.setRkm(user.getRkm());
        try {
            api.retrieveFotolifeSettings(); // a first request puts the session into the client
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return api;
    }

    /** The photos of a feed's first page, as the app reads them. */
    static List<Photo> photos(FotolifeAPI.PhotoFeed feed) {
        feed.loadNextFeed();
        return feed.getPhotoList();
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
