/*
 * Activity that uploads one or several shared images to a photo service through a bound remote
 * service, after the user picks a title, tags and a target folder. onCreate does nothing more
 * unless Eula.agreed returns true and a username is stored; otherwise it builds the form, ties the
 * folder spinner to mFolderList and starts loadFolderList. The folder list is filled first from a
 * cached settings file and then from the remote settings, and setFolderList rebuilds it on the UI
 * thread each time. mCurrentFolder is a shared buffer that the spinner listener rewrites and the
 * upload button reads. The service is bound in onResume and unbound in onPause, and upload taps
 * are ignored until the connection arrives.
 */
package com.galnezo.android.fotolife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnezo.android.fotolife.FotolifeAPI.Folder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoShare extends FotolifeBase {
    private static final String TAG = "PhotoShare";
    /**
     * Mutable buffer so the spinner listener can replace its contents in place while the upload
     * handler and the remote-load task read the same object; it is created in loadFolderList.
     */
    StringBuffer mCurrentFolder;
    /**
     * Backing list of the spinner's adapter; after setFolderList it holds the top folder, the
     * server folders, an optional extra default folder and the "new folder" entry last. Only
     * UI-thread code changes it.
     */
    ArrayList<Folder> mFolderList = new ArrayList<Folder>();
    /**
     * Set and cleared by the connection callbacks below; null means not yet bound or disconnected.
     */
    private IPhotoShareService photoShareService = null;
    private ServiceConnection photoShareServiceConn = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            photoShareService = IPhotoShareService.Stub.asInterface(binder);
        }

        public void onServiceDisconnected(ComponentName name) {
            photoShareService = null;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole form setup below runs only when Eula.agreed returns true.
        if (Eula.agreed(this)) {
            ErrorReporter.setup(this);
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            // requestFeature has to come before setContentView, so the window feature is requested
            // first and its drawable is set after the layout.
            window.requestFeature(Window.FEATURE_LEFT_ICON);
            setContentView(R.layout.edit);
            window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.menu_white);
            final Intent intent = getIntent();

            final String username = getUsername();
            // Only the username is required below; these two values may be null and are passed to
            // the upload as read.
            final String randomkey = mPref.getString("account_randomkey_key", null);
            final String rkm = mPref.getString("account_rkm_key", null);
            // Without a stored username there is no account to upload to, so the activity closes
            // at once.
            if (username == null) {
                finish();
                return;
            }
            updateUserInfo();

            final EditText titleEditText = (EditText)findViewById(R.id.photo_title);
            final EditText tagEditText = (EditText)findViewById(R.id.tag);
            final Spinner folderSpinner = (Spinner)findViewById(R.id.folder);
            final TextView noticeTextView = (TextView)findViewById(R.id.upload_notice);
            noticeTextView.setText(getString(R.string.upload_notice, username));

            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                titleEditText.setHint(R.string.multi_title);
                tagEditText.setHint(R.string.multi_title);
            } else {
                titleEditText.setHint("");
                tagEditText.setHint("");
            }
            // A missing extra gives null, which setText shows as empty text.
            String defaultTitle = intent.getStringExtra("title");
            String defaultTags = intent.getStringExtra("tags");
            titleEditText.setText(defaultTitle);
            tagEditText.setText(defaultTags);

            // A single placeholder entry is shown until setFolderList replaces the list; the
            // listener below ignores selections while the list has at most one entry.
            mFolderList.add(new Folder(getString(R.string.loading), false));
            // The adapter uses mFolderList itself as its data, so clearing and refilling that list
            // and then calling notifyDataSetChanged updates the spinner.
            ArrayAdapter<Folder> adapter = new ArrayAdapter<Folder>(this, R.layout.account_spinner_item, R.id.text, mFolderList) {
                @Override
                public View getView(int pos, View view, ViewGroup parent) {
                    View ret = super.getView(pos, view, parent);
                    // Falls back to a placeholder when the list is empty.
                    Folder selectedFolder = (mFolderList.size() == 0) ? new Folder(PhotoShare.this
                            .getString(R.string.loading), false) : mFolderList.get(pos);
                    ((TextView)ret.findViewById(R.id.text)).setText(selectedFolder.name);
                    // The lock image shows only for folders whose isPrivate is true; INVISIBLE
                    // keeps its space so rows stay aligned.
                    if (selectedFolder.isPrivate()) {
                        ret.findViewById(R.id.lock_image).setVisibility(View.VISIBLE);
                    } else {
                        ret.findViewById(R.id.lock_image).setVisibility(View.INVISIBLE);
                    }
                    return ret;
                }

                @Override
                public View getDropDownView(int pos, View view, ViewGroup parent) {
                    // Reuses the recycled row when one is given; otherwise it inflates a new
                    // dropdown row with no parent.
                    View ret = view;
                    if (ret == null) {
                        ret = LayoutInflater.from(PhotoShare.this).inflate(R.layout.account_spinner_dropdown, null);
                    }
                    // Unlike getView, there is no empty-list fallback here.
                    Folder selectedFolder = mFolderList.get(pos);
                    ((TextView)ret.findViewById(R.id.text)).setText(selectedFolder.name);
                    if (selectedFolder.isPrivate()) {
                        ret.findViewById(R.id.lock_image).setVisibility(View.VISIBLE);
                    } else {
                        ret.findViewById(R.id.lock_image).setVisibility(View.INVISIBLE);
                    }
                    return ret;
                }
            };
            folderSpinner.setAdapter(adapter);
            folderSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

                public void onItemSelected(final AdapterView<?> parent,
                        final View view, int position, long id) {
                    Log.d(TAG, String.format("onItemSelected: %d / %d", position, parent.getCount()));
                    // With one entry or fewer, the list is still the loading placeholder, so a
                    // selection means nothing.
                    if (parent.getCount() <= 1) {
                        return;
                    }
                    // After setFolderList the last entry is the "new folder" item, so picking it
                    // asks for a name instead of choosing a folder.
                    if (position == parent.getCount() - 1) {
                        // add new folder
                        final AutoCompleteTextView userInput = new AutoCompleteTextView(PhotoShare.this);
                        new AlertDialog.Builder(PhotoShare.this)
                            .setIcon(R.drawable.icon)
                            .setTitle(R.string.input_foldername)
                            .setView(userInput)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    String folderName = userInput.getText().toString();
                                    if (folderName.length() != 0) {
                                        Folder newFolder = new Folder(folderName, true);
                                        @SuppressWarnings("unchecked")
                                        ArrayAdapter<Folder> adapter = (ArrayAdapter<Folder>)folderSpinner.getAdapter();
                                        // Inserts just before the "new folder" item: a list [top,
                                        // a, new] of size 3 gets the new folder at index 2, giving
                                        // [top, a, x, new], and pos = 4 - 2 = 2 selects it.
                                        adapter.insert(newFolder, mFolderList.size() - 1);
                                        int pos = mFolderList.size() - 2;
                                        folderSpinner.setSelection(pos);
                                        // Calls this listener again with the new index so the else
                                        // branch stores the new folder's name in mCurrentFolder.
                                        onItemSelected(parent, view, pos, adapter.getItemId(pos));
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling puts the spinner back on the top folder so the
                                    // "new folder" entry does not stay selected.
                                    folderSpinner.setSelection(0);
                                }
                            })
                            .show();
                    } else {
                        Spinner spinner = (Spinner)parent;
                        String name = spinner.getSelectedItem().toString();
                        Log.d(TAG, String.format("folder selected: %s", name));
                        // Index 0 maps to the FOLDER_TOP marker, not the localized top-folder
                        // label; any other entry stores its toString text, and a one-entry list
                        // stores an empty string.
                        mCurrentFolder.replace(0, mCurrentFolder.length(),
                                mFolderList.size() == 1 ? "" : position == 0 ? PhotoShareService.FOLDER_TOP : name);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            Button uploadButton = (Button)findViewById(R.id.upload);
            Button cancelButton = (Button)findViewById(R.id.cancel);
            uploadButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Until the upload service is bound, a tap does nothing; it binds in a moment.
                    if (photoShareService == null) return;
                    String tags = tagEditText.getText().toString();
                    // Tags are sent in brackets, adding only the missing ones: "a" becomes "[a]",
                    // "[a" becomes "[a]", "[a]" stays the same, and an empty field stays empty.
                    if (tags.length() == 0) {
                        tags = "";
                    } else {
                        tags = (tags.startsWith("[") ? "" : "[") + tags + (tags.endsWith("]") ? "" : "]");
                    }
                    // The chosen folder is saved before uploading so that loadFolderList
                    // preselects it next time.
                    Editor editor = mPref.edit();
                    editor.putString("last_folder_key", mCurrentFolder.toString());
                    editor.commit();
                    // Each shared URI goes to postPhotoAndFinish with the same title, tags and
                    // folder; size and keep_original are passed as 0.
                    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        int len = uris.size();
                        for (int i = 0; i < len; ++i) {
                            Uri uri = uris.get(i);
                            postPhotoAndFinish(username, randomkey, rkm, uri, 0, 0, titleEditText.getText().toString(),
                                    tags, mCurrentFolder.toString());
                        }
                    } else {
                        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        postPhotoAndFinish(username, randomkey, rkm, uri, 0, 0, titleEditText.getText().toString(),
                                tags, mCurrentFolder.toString());
                    }
                }
            });
            cancelButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
            // Runs last, after the spinner and its listener exist, because it creates
            // mCurrentFolder and hands folder lists to setFolderList, which selects a spinner
            // entry.
            loadFolderList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service is started as well as bound, so it keeps running after onPause unbinds it.
        Intent serviceIntent = new Intent(IPhotoShareService.class.getName());
        startService(serviceIntent);
        bindService(serviceIntent, photoShareServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the bind in onResume; photoShareService is set to null only through
        // onServiceDisconnected.
        unbindService(photoShareServiceConn);
    }

    /**
     * The starting folder comes from the "folder" extra, else the last used folder, else the top
     * marker. On the single-thread executor, the cached setting loads first for a quick display.
     * The remote setting then replaces it and rewrites the cache. Both hand the list to the UI
     * thread.
     */
    protected void loadFolderList() {
        final Intent intent = getIntent();
        // The stored account name picks the per-account cache file below.
        final String username = mPref.getString("account_key", null);
        String folder;
        if (intent.getStringExtra("folder") != null) {
            folder = intent.getStringExtra("folder");
        } else {
            folder = mPref.getString("last_folder_key", PhotoShareService.FOLDER_TOP);
        }

        // A new buffer replaces any earlier one, so the spinner listener and both tasks below use
        // this object from now on.
        mCurrentFolder = new StringBuffer(folder);
        final File cacheFile = mCache.getCacheFile(String.format("setting.%s", username));
        final String defaultFolder = folder;

        // A single-thread executor runs the two tasks in submission order, so the cache read ends
        // before the remote fetch begins.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            public void run() {
                ObjectInputStream in;
                try {
                    FileInputStream file = new FileInputStream(cacheFile);
                    try {
                        in = new ObjectInputStream(file);
                        // Any failure here, such as no cache file yet, a stream error or a class
                        // mismatch, is caught below and only printed, which leaves the current
                        // list in place.
                        final FotolifeAPI.Setting setting = (FotolifeAPI.Setting)in.readObject();
                        in.close();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setFolderList(setting, defaultFolder);
                            }
                        });
                    } finally {
                        file.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        executor.execute(new Runnable() {
            public void run() {
                // When this returns null, nothing changes: the list shown so far stays and the
                // cache file is not rewritten.
                final FotolifeAPI.Setting setting = Setting.remoteSetting(PhotoShare.this);
                if (setting != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Passes mCurrentFolder rather than defaultFolder, so a folder the
                            // user picked while the remote load ran stays selected.
                            setFolderList(setting, mCurrentFolder.toString());
                        }
                    });

                    ObjectOutputStream out;
                    try {
                        // The cache is rewritten after the UI update is posted; an IOException
                        // only loses the cache write.
                        out = new ObjectOutputStream(new FileOutputStream(cacheFile));
                        out.writeObject(setting);
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Runs on the UI thread, where the spinner's adapter reads the list. It rebuilds the list as
     * top folder, server folders, the default folder if not already listed, and "new folder" last.
     * The adapter refresh and the selection are posted to mHandler.
     */
    protected void setFolderList(FotolifeAPI.Setting setting, String defaultFolder) {
        final Spinner folderSpinner = (Spinner)findViewById(R.id.folder);
        mFolderList.clear();
        // The top entry takes the account's privacy flag, and its label is localized, which is why
        // the listener maps index 0 to FOLDER_TOP rather than to this name.
        Folder topFolder = new Folder(getString(R.string.folder_top), setting.is_private);
        mFolderList.add(topFolder);
        mFolderList.addAll(setting.folder_list);
        // A one-element array so the posted runnable can read the index worked out here; it stays
        // 0, the top folder, when no other default applies.
        final int[] selectedIndex = new int[] { 0 };
        // A null, empty or top-marker default keeps index 0.
        if (defaultFolder != null && defaultFolder.length() > 0 && !defaultFolder.equals(PhotoShareService.FOLDER_TOP)) {
            Folder f = new Folder(defaultFolder, true);
            // indexOf matches through Folder.equals; a default not among the server folders is
            // appended before "new folder", so server folders [a, b] and default "c" give [top, a,
            // b, c, new] with index 3.
            int index = mFolderList.indexOf(f);
            if (index == -1) {
                mFolderList.add(f);
                index = mFolderList.size() - 1;
            }
            selectedIndex[0] = index;
        }
        Folder newFolder = new Folder(getString(R.string.folder_new), true);
        mFolderList.add(newFolder);

        // setSelection calls onItemSelected, which now sees the full list and updates
        // mCurrentFolder.
        mHandler.post(new Runnable() {
            public void run() {
                @SuppressWarnings("unchecked")
                ArrayAdapter<Folder> adapter = (ArrayAdapter<Folder>)folderSpinner.getAdapter();
                adapter.notifyDataSetChanged();
                folderSpinner.setSelection(selectedIndex[0]);
            }
        });
    }

    protected void postPhotoAndFinish(String username, String randomkey, String rkm, Uri uri, int size, int keep_original, String title, String tag, String folder) {
        // Only a launch with ACTION_UPLOAD waits for a result and gets the progress dialog and
        // callbacks; any other launch posts and finishes at once.
        boolean isWaitingResult = PhotoShareService.ACTION_UPLOAD.equals(getIntent().getAction());
        if (isWaitingResult) {
            mProgressDialog = new ProgressDialog(PhotoShare.this);
            mProgressDialog.setIcon(R.drawable.icon);
            mProgressDialog.setTitle(R.string.app_name);
            mProgressDialog.setMessage(getString(R.string.upload_progress_single, 0));
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(100);
            mProgressDialog.show();
            try {
                // The callback methods run on a binder thread, so each passes its UI work to
                // runOnUiThread.
                photoShareService.postWithCallback(username, randomkey, rkm, uri, size, keep_original,
                    title, tag, folder, new IPhotoUploadResult.Stub() {
                        public void progress(final int percent) throws RemoteException {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mProgressDialog.setProgress(percent);
                                    mProgressDialog.setMessage(getString(R.string.upload_progress_single, percent));
                                    // At 100 percent the transfer is done but the server is still
                                    // processing, so the bar turns indeterminate and shows a
                                    // processing message.
                                    if (percent >= 100) {
                                        mProgressDialog.setProgress(100);
                                        mProgressDialog.setIndeterminate(true);
                                        mProgressDialog.setMessage(getString(R.string.upload_processing_single, 100));
                                    }
                                }
                            });
                        }

                        public void success(String message, final String hatenasyntax) throws RemoteException {
                            // Posted after any progress update, which still finds the dialog.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                    // The hatenasyntax string is parsed into a Photo, whose URI
                                    // goes back to the caller as the result data and as an extra,
                                    // with the syntax string alongside.
                                    Photo photo = new Photo(hatenasyntax);
                                    Uri uri = Uri.parse(photo.getUri());
                                    setResult(Activity.RESULT_OK,
                                        new Intent().setDataAndType(uri, "text/html")
                                            .putExtra("uri", uri)
                                            .putExtra("hatenasyntax", photo.getHatenasyntax()));
                                    finish();
                                }
                            });
                        }

                        public void failure(String message) throws RemoteException {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                    // The failure message is not shown; the caller only gets
                                    // RESULT_CANCELED.
                                    setResult(Activity.RESULT_CANCELED);
                                    finish();
                                }
                            });
                        }
                    }
                );
            } catch (RemoteException e) {
                // If the call itself fails, the dialog is closed and the caller gets
                // RESULT_CANCELED, the same as on failure.
                e.printStackTrace();
                mProgressDialog.dismiss();
                mProgressDialog = null;
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else {
            try {
                photoShareService.post(username, randomkey, rkm, uri, size, keep_original, title, tag, folder);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // finish runs whether or not the call throws.
            finish();
        }
    }
}
