package com.galnezo.android.fotolife;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a RotateBitmap turned by its rotation and fitted, centred, to the view.
 */
public class ImageViewTouch extends ImageView {
    private RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * With resetBase, the fit is computed again for the new bitmap; otherwise the current matrix
     * stays.
     */
    public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetBase) {
        mBitmapDisplayed = bitmap;
        setImageBitmap(bitmap.getBitmap());
        if (resetBase) {
            fit();
        }
    }

    /** Never null: its bitmap is null while nothing is shown. */
    public RotateBitmap getBitmapDisplayed() {
        return mBitmapDisplayed;
    }

    public void clear() {
        setImageRotateBitmapResetBase(new RotateBitmap(null, 0), true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fit();
    }

    private void fit() {
        float width = getWidth();
        float height = getHeight();
        RotateBitmap bitmap = mBitmapDisplayed;
        if (bitmap.getBitmap() == null || width == 0 || height == 0) {
            return;
        }
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        Matrix matrix = bitmap.getRotateMatrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate((width - bitmap.getWidth() * scale) / 2,
                (height - bitmap.getHeight() * scale) / 2);
        setImageMatrix(matrix);
    }
}
