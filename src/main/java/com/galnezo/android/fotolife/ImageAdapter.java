package com.galnezo.android.fotolife;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid's cells: one per photo, showing its bitmap once set, and a last "next page" cell when
 * there is a next page. add and setHasNext may be called from a worker thread; the grid sees them
 * at the next notifyDataSetChanged.
 */
class ImageAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Photo> mPhotos = new ArrayList<Photo>();
    private volatile boolean mHasNext = false;
    private int mBorderColor = 0xFFFFFFFF;

    ImageAdapter(Context context) {
        mContext = context;
    }

    public synchronized void add(Photo photo) {
        mPhotos.add(photo);
    }

    public void setHasNext(boolean hasNext) {
        mHasNext = hasNext;
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public synchronized boolean isNextButton(int position) {
        return mHasNext && position == mPhotos.size();
    }

    public synchronized int getCount() {
        return mPhotos.size() + (mHasNext ? 1 : 0);
    }

    public synchronized Object getItem(int position) {
        return position < mPhotos.size() ? mPhotos.get(position) : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView)(convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.grid_image_view, parent, false));
        view.setBackgroundColor(mBorderColor);
        if (isNextButton(position)) {
            view.setImageResource(R.drawable.next_page);
        } else {
            Photo photo = (Photo)getItem(position);
            view.setImageBitmap(photo == null ? null : photo.getBitmap());
        }
        return view;
    }
}
