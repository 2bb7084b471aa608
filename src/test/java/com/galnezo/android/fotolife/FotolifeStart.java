/*
 * Drives one first launch of the app under Robolectric with native graphics. The launcher intent
 * is sent to the EULA screen, and the intent the EULA restarts brings up the main screen. The test
 * then waits for the first feed, prints the title and grid size, and renders the window into a PNG
 * file.
 */
package com.galnezo.android.fotolife;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, with Robolectric as its host: mvn test -Dtest=FotolifeStart
 * Launches Fotolife from the launcher, agrees to the EULA on its screen, waits for the first feed
 * and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FotolifeStart {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.context(), Fotolife.class.getName());
        // Host.agree reads this activity's next started activity and expects it to be the EULA
        // screen, so the first build must not already have agreed.
        Fotolife first = Robolectric.buildActivity(Fotolife.class, launcher).setup().get();
        Intent agreed = Host.agree(first);
        System.out.println("EULA: " + shadowOf(Host.latestDialog()).getTitle());
        Fotolife main = Robolectric.buildActivity(Fotolife.class, agreed).setup().get();
        final GridView grid = (GridView)main.findViewById(R.id.gridview);
        // The title progress stays visible while the feed loads; waitFor idles the main looper in
        // 100 ms steps for up to 60 seconds, then fails with timed out.
        Host.waitFor(60, () -> main.findViewById(R.id.title_progress).getVisibility() != View.VISIBLE);
        System.out.println("Title: " + ((TextView)main.findViewById(R.id.title)).getText());
        System.out.println("Grid cells: " + grid.getAdapter().getCount());

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which exists only because setup made
        // the window visible; drawing into it gives real pixels in native graphics mode.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
