/*
 * Decodes the image behind the launching intent's data URI once, in onCreate, into a field that
 * the Save listener later hands to the system WallpaperManager. A read failure is only logged, so
 * the screen still opens and both buttons work. The caller gets RESULT_OK only when setBitmap
 * returned normally.
 */
package com.android.camera;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnezo.android.fotolife.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image of an ACTION_ATTACH_DATA intent; Save sets it as the wallpaper, Discard closes.
 */
public class Wallpaper extends Activity {
    /**
     * Null when opening the stream threw or when BitmapFactory could not decode the data.
     */
    private Bitmap mBitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropimage);
        try {
            InputStream in = getContentResolver().openInputStream(getIntent().getData());
            mBitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ((ImageView)findViewById(R.id.image)).setImageBitmap(mBitmap);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    WallpaperManager.getInstance(Wallpaper.this).setBitmap(mBitmap);
                    // Reached only if setBitmap did not throw, so a failed save leaves the
                    // activity's default result for the caller.
                    setResult(RESULT_OK);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(Wallpaper.this, R.string.error_unable_to_decode_image,
                            Toast.LENGTH_LONG).show();
                }
                // Runs after both branches, so Save closes the screen whether or not the wallpaper
                // was set.
                finish();
            }
        });
        findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
