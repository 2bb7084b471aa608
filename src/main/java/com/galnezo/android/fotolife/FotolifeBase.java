/*
 * Each screen extends this activity and gets, from onCreate, preferences, a FotolifeAPI filled
 * with the stored account, a 16 MiB file cache, a worker pool and a UI-thread Handler. Workers
 * report back through showLoadingDialog, hideLoadingDialog and showErrorDialog, which all marshal
 * onto the UI thread. The options menu opens Fotolife in a mode chosen by item, asking first for a
 * tag or user name where one is needed; every Fotolife navigation passes through
 * startFotolifeActivity, which subclasses may override.
 */
package com.galnezo.android.fotolife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.Window;
import android.widget.AutoCompleteTextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared base of the app's screens: preferences, the signed-in API, the file cache, a worker pool,
 * the loading dialog and the navigation menu items that every screen offers.
 */
public class FotolifeBase extends Activity {
    protected SharedPreferences mPref;
    /**
     * One API object per screen; updateUserInfo copies the stored account into it.
     */
    protected final FotolifeAPI mApi = new FotolifeAPI();
    protected Cache mCache;
    protected ExecutorService mExecutor;
    protected Handler mHandler;
    protected ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        mHandler = new Handler();
        // Limit of 16 * 1024 * 1024 = 16,777,216 bytes.
        mCache = new Cache(this, 16 * 1024 * 1024);
        // Cached, so that a task may wait on another one submitted to the same pool.
        mExecutor = Executors.newCachedThreadPool();
        // Must follow the mPref assignment above, since it reads from it.
        updateUserInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow also interrupts running tasks, so workers stop once the screen is gone
        // instead of posting to it.
        mExecutor.shutdownNow();
    }

    public String getUsername() {
        // Null when no account is saved.
        return mPref.getString(Setting.ACCOUNT, null);
    }

    public void updateUserInfo() {
        mApi.setUsername(getUsername());
        mApi.setRandomkey(mPref.getString(Setting.RANDOMKEY, null));
        mApi.setRkm(mPref.getString(Setting.RKM, null));
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives null; a network that is still connecting counts as not
        // connected.
        return ni != null && ni.isConnected();
    }

    protected void showLoadingDialog() {
        // One dialog is reused for the life of the activity; the message is set again on each
        // show.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        // Posted to the UI thread so worker threads may call this.
        runOnUiThread(new Runnable() {
            public void run() {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.show();
            }
        });
    }

    protected void hideLoadingDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                // hide rather than dismiss keeps the dialog for the next showLoadingDialog.
                mProgressDialog.hide();
            }
        });
    }

    /**
     * May be called from any thread.
     */
    protected void showErrorDialog(final int messageId) {
        // mHandler was created in onCreate on the UI thread, so the dialog is built there
        // whichever thread calls.
        mHandler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(FotolifeBase.this)
                        .setIcon(R.drawable.icon)
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(messageId)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    /**
     * The title bar is R.layout.custom_title, holding the title text and a progress bar.
     */
    protected void setContentViewWithCustomTitle(int layoutId) {
        // Android requires window features to be requested before content is added, so this order
        // cannot change; setFeatureInt then installs the title layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(layoutId);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    }

    protected void startFotolifeActivity(Intent intent) {
        startActivity(intent);
    }

    private Intent fotolifeIntent(int mode) {
        // The MODE extra tells Fotolife which list to show.
        return new Intent(this, Fotolife.class).putExtra(Fotolife.MODE, mode);
    }

    /**
     * Asks for a name, suggesting the names of this type entered before. An empty name opens
     * nothing.
     */
    private void inputName(int titleId, final String type, final String extra, final int mode) {
        // The helper keeps a separate history per type, so tag names and user names are suggested
        // apart.
        final AutoCompleteHelper helper = new AutoCompleteHelper(this, type);
        final AutoCompleteTextView input = new AutoCompleteTextView(this);
        input.setSingleLine();
        // Suggestions appear after the first typed character.
        input.setThreshold(1);
        input.setAdapter(helper.getAdapter());
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(titleId)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so "  cats " becomes "cats" and a blank entry becomes empty and
                        // opens nothing.
                        String name = input.getText().toString().trim();
                        if (name.length() != 0) {
                            // Only accepted, non-empty names enter the history.
                            helper.add(name);
                            startFotolifeActivity(fotolifeIntent(mode).putExtra(extra, name));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_hot:
            startFotolifeActivity(fotolifeIntent(Fotolife.MODE_HOT));
            return true;
        case R.id.menu_latest:
            startFotolifeActivity(fotolifeIntent(Fotolife.MODE_LATEST));
            return true;
        case R.id.menu_mypage:
            startFotolifeActivity(fotolifeIntent(Fotolife.MODE_MYPAGE));
            return true;
        case R.id.menu_favorites:
            // The favorites item opens the followed-users mode.
            startFotolifeActivity(fotolifeIntent(Fotolife.MODE_FOLLOW));
            return true;
        case R.id.menu_tag:
            // History is kept under "tag", while the name reaches Fotolife under the "tagname"
            // extra.
            inputName(R.string.input_tagname, "tag", "tagname", Fotolife.MODE_TAG);
            return true;
        case R.id.menu_userpage:
            inputName(R.string.input_username, "username", "username", Fotolife.MODE_USER);
            return true;
        case R.id.menu_setting:
            // Settings is not a Fotolife mode, so it bypasses startFotolifeActivity.
            startActivity(new Intent(this, Setting.class));
            return true;
        case R.id.menu_help:
            // fotolife_uri is a format string; "/help" is filled into it to form the help page
            // address.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.fotolife_uri, "/help"))));
            return true;
        default:
            // Unknown items go to Activity's default handling.
            return super.onOptionsItemSelected(item);
        }
    }
}
