package com.galnezo.android.fotolife;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation, in degrees, at which it is to be shown. The bitmap may be null.
 */
public class RotateBitmap {
    private final Bitmap mBitmap;
    private final int mRotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        mBitmap = bitmap;
        mRotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getRotation() {
        return mRotation;
    }

    private boolean isOrientationChanged() {
        return (mRotation / 90) % 2 != 0;
    }

    /** The width as shown, after rotation. */
    public int getWidth() {
        return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
    }

    /** The height as shown, after rotation. */
    public int getHeight() {
        return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
    }

    /**
     * Turns the bitmap about its centre and moves it back so that its shown top left is at 0, 0.
     */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        matrix.postTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
        matrix.postRotate(mRotation);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        return matrix;
    }
}
