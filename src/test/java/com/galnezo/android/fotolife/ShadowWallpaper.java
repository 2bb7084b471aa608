package com.galnezo.android.fotolife;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the device's wallpaper. Robolectric's own shadow of WallpaperManager does not
 * load on SDK 35 (it names a class of a later SDK), so this one keeps the bitmap that is set.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaper {
    static Bitmap bitmap;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        ShadowWallpaper.bitmap = bitmap;
    }
}
