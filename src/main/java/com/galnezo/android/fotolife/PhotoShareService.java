/*
 * A bound Android service that uploads photos to a web photo endpoint one at a time, and can also
 * watch the camera folder for new JPEG files and upload them automatically. Clients bind with an
 * action equal to the AIDL interface name and call post or postWithCallback, and both go to
 * postFuture. postFuture counts the job in the shared queued counter and submits a Callable to a
 * single-thread executor. Each job resolves the Uri to a file path, builds a multipart POST that
 * reports its progress, and on failure posts itself again through the main-thread Handler with one
 * fewer retry. A background thread started by startScan checks DCIM every ten seconds while the
 * screen is on, and the queued count decides whether the shared upload notification closes and the
 * service stops when a job ends.
 */
package com.galnezo.android.fotolife;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.HttpConnectionParams;

public class PhotoShareService extends Service {
    private static final String TAG = "PhotoShareService";

    /**
     * The two ids let the upload progress notification and the account notification be replaced or
     * cancelled independently of each other.
     */
    private static final int NOTIFICATION_UPLOAD = 0;

    private static final int NOTIFICATION_ACCOUNT = 1;

    /**
     * Counts jobs submitted by postFuture that have not finished: it goes up before submission and
     * down in the job's finally block, and zero means the upload notification may be closed.
     */
    final AtomicInteger queued = new AtomicInteger(0);

    /**
     * Created along with the service, so it posts to the main thread; worker code uses it to show
     * toasts and to resubmit retries.
     */
    final Handler mHandler = new Handler();

    /**
     * A single worker thread runs uploads strictly one after another, which matters because every
     * job writes its credentials into the shared mApi and cookies into the shared mHttpClient.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    private NotificationManager notificationManager;

    /**
     * Set by showUploadNotification; updateUploadNotification changes its RemoteViews in place, so
     * the notification must have been shown before any update.
     */
    private Notification currentUploadNotification;

    // For Autoupload
    Thread autouploadThread;

    /**
     * True while auto-upload scanning is on; it also decides whether the notification stays in its
     * idle scanning form after the queue empties.
     */
    boolean autoupload = false;

    /**
     * Set by the screen-off broadcast and cleared by screen-on; only the scanner reads it, and
     * pending uploads ignore it.
     */
    boolean suspended = false;

    /**
     * DCIM modification time seen at the previous pass, shifted by the zone's raw offset; 0 means
     * the next pass only records a baseline.
     */
    long lastScan = 0;

    private SharedPreferences mPref;

    /**
     * Copies the stored account name, random key and rkm into mApi; a value that is not stored is
     * passed on as null.
     */
    public void updateUserInfo() {
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        String username = mPref.getString("account_key", null);
        String randomkey = mPref.getString("account_randomkey_key",null);
        String rkm = mPref.getString("account_rkm_key",null);

        mApi.setUsername(username);
        mApi.setRandomkey(randomkey);
        mApi.setRkm(rkm);
    }

    /**
     * Both post methods pass a retryCount of 3, so a job can be attempted up to four times (3, 2,
     * 1, 0).
     */
    private IPhotoShareService.Stub photoShareService = new IPhotoShareService.Stub() {
        @Override
        public void post(
            String username,
            String randomkey,
            String rkm,
            Uri uri,
            int size,
            int keep_original,
            String title,
            String tag,
            String folder
                ) {
            postFuture(username, randomkey, rkm, uri, size, keep_original, title, tag, folder, 3, null);
        }

        @Override
        public void setAutoUpload(boolean flag) {
            // The flag is not written back to preferences; onCreate restores auto-upload from
            // autoupload_key instead.
            autoupload = flag;
            if (autoupload)
                startScan();
            else
                stopScan();
        }

        @Override
        public void postWithCallback(
                String username,
                String randomkey,
                String rkm,
                Uri uri,
                int size,
                int keep_original,
                String title,
                String tag,
                String folder,
                IPhotoUploadResult callback) {
            postFuture(username, randomkey, rkm, uri, size, keep_original, title, tag, folder, 3, callback);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action is the interface's full class name gets the binder; any
        // other intent gets null.
        if (IPhotoShareService.class.getName().equals(intent.getAction())) {
            return photoShareService;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, String.format("onCreate"));
        ErrorReporter.setup(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Scanning resumes on creation if the user turned auto-upload on earlier.
        autoupload = mPref.getBoolean("autoupload_key", false);
        if (autoupload)
            startScan();

        // for scanning idle
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        // The same receiver is registered once for each action; screen on and off toggle
        // suspended, so scanning pauses while the screen is off.
        registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Locks the same monitor as stopScan; the interrupt makes the scanner's sleep throw
        // InterruptedException, which ends its loop.
        synchronized (this) {
            if (autouploadThread != null) {
                autouploadThread.interrupt();
                autouploadThread = null;
            }
        }
        unregisterReceiver(mReceiver);
        closeUploadNotification();
        // shutdown lets jobs already submitted run to the end but refuses new ones.
        executor.shutdown();
    }

    // NOTIFICATIONS
    public void showUploadNotification() {
        // Builds an ongoing notification with a custom progress layout; cancelling first restarts
        // it with a fresh time and ticker instead of updating an old one.
        int icon = R.drawable.icon_status;
        String ticker = getString(R.string.upload_ticker);
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, Fotolife.class), 0);

        final RemoteViews contentView = new RemoteViews(
                getPackageName(), R.layout.progress_notification);
        contentView.setImageViewResource(R.id.image, R.drawable.icon);

        final Notification n = new Notification(
                icon,
                ticker,
                System.currentTimeMillis());
        n.flags = Notification.FLAG_ONGOING_EVENT;
        n.contentView = contentView;
        n.contentIntent = contentIntent;
        notificationManager.cancel(NOTIFICATION_UPLOAD);
        notificationManager.notify(NOTIFICATION_UPLOAD, n);

        // Kept so that later progress updates can modify this same notification's views.
        currentUploadNotification = n;
    }

    /**
     * A progress of -1 selects the idle scanning form, which hides the bar and shows the account
     * name or a not-set message; any other value sets a 0 to 100 bar, for example 40 gives a bar
     * at 40 of 100 and the percent text for 40.
     */
    public void updateUploadNotification(int progress, boolean indeterminate, String info) {
        RemoteViews view =
            currentUploadNotification.contentView;
        if (progress == -1) {
            view.setViewVisibility(R.id.progressbar_container, View.INVISIBLE);
            mPref = PreferenceManager.getDefaultSharedPreferences(this);
            String username = mPref.getString("account_key", null);
            if (username != null)
                view.setTextViewText(R.id.text, getString(R.string.upload_scanning, username));
            else
                view.setTextViewText(R.id.text, getString(R.string.error_not_set_account));
        } else {
            view.setViewVisibility(R.id.progressbar_container, View.VISIBLE); // VISIBLE
            view.setProgressBar(
                    R.id.progressbar,
                    100,
                    progress,
                    indeterminate);
            view.setTextViewText(R.id.text, getString(R.string.percent, progress));
        }
        view.setTextViewText(R.id.info, info);
        // Notifying again with the same id is what pushes the changed RemoteViews to the status
        // bar.
        notificationManager.notify(NOTIFICATION_UPLOAD, currentUploadNotification);
    }

    public void closeUploadNotification() {
        notificationManager.cancel(NOTIFICATION_UPLOAD);
    }

    /**
     * Tapping the notification opens Setting with mode set to account_key; FLAG_AUTO_CANCEL
     * removes it after the tap.
     */
    public void showAccountNotification(int title_id, int message_id) {
        Intent intent = new Intent(this, Setting.class);
        intent.putExtra("mode", "account_key");
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, intent, 0);
        int icon = R.drawable.icon_status;
        Notification n = new Notification(
                icon,
                getString(title_id),
                System.currentTimeMillis());
        n.flags = Notification.FLAG_AUTO_CANCEL;
        n.setLatestEventInfo(this, getString(title_id), getString(message_id),
                contentIntent);
        notificationManager.cancel(NOTIFICATION_ACCOUNT);
        notificationManager.notify(NOTIFICATION_ACCOUNT, n);
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network at all, getActiveNetworkInfo gives null, which counts as
        // disconnected.
        if (ni != null)
            return cm.getActiveNetworkInfo().isConnected();
        else
            return false;
    }

    // SCANNING
    void startScan() {
        stopScan(); // a scan that already runs ends, so only one thread scans
        showUploadNotification();
        // Resetting the timestamp makes the first pass after each start only take a baseline, so
        // photos already on the card are not uploaded.
        lastScan = 0;
        // Each pass first resets the notification to its idle form and then sleeps ten seconds, so
        // the first check comes ten seconds after start; passes are skipped while the screen is
        // off, with no network, or without mounted storage.
        autouploadThread = new Thread() {
            public void run() {
                while (true) {
                    try {
                        updateUploadNotification(-1, true, getString(R.string.upload_autoupload));
                        Thread.sleep(10000);
                        if (suspended)
                            continue;
                        if (!isNetworkConnected())
                            continue;
                        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                            continue;
                        File dcim = new File(Environment.getExternalStorageDirectory() + "/DCIM");
                        // The zone's raw offset is taken off here and in scan's filter alike, so
                        // the two timestamps compare on the same scale.
                        final long lastModified = dcim.lastModified() - TimeZone.getDefault().getRawOffset();
                        // first time
                        if (lastScan == 0)
                            lastScan = lastModified;
                        Log.d(TAG, String.format("DCIM: %d, lastScan: %d", lastModified, lastScan));
                        // Example: baseline 1000, then DCIM reports 5000, so scan collects files
                        // whose shifted time is above 1000, and lastScan becomes 5000 for the next
                        // pass.
                        if (lastModified > lastScan) {
                            final List<File> files = scan(dcim);
                            lastScan = lastModified;
                            if (!files.isEmpty()) {
                                mPref = PreferenceManager.getDefaultSharedPreferences(PhotoShareService.this);
                                final String username = mPref.getString("account_key", null);
                                final String randomkey = mPref.getString("account_randomkey_key", null);
                                final String rkm = mPref.getString("account_rkm_key",null);
                                // Nothing is uploaded until an account name is stored. Each file
                                // is queued on the main thread with size and keep_original AUTO, 3
                                // retries and empty title, tag and folder; the empty folder
                                // differs from FOLDER_TOP, so a blank folder part is sent.
                                if (username != null)
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (File file: files) {
                                            Log.d(TAG, "Found New Photos:" + file.getPath());
                                            Uri uri = Uri.fromFile(file);
                                            postFuture(username, randomkey, rkm, uri, 0, 0, "", "", "", 3, null);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from stopScan or onDestroy ends the thread, while any other
                        // exception is only logged and the loop carries on.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        autouploadThread.start();
    }

    void stopScan() {
        synchronized (this) {
            if (autouploadThread != null) {
                autouploadThread.interrupt();
                autouploadThread = null;
            }
        }
        // With upload jobs still pending the notification stays, and the last job's finally block
        // closes it instead.
        if (queued.get() == 0)
            closeUploadNotification();
    }

    /**
     * Walks the tree recursively. The filter drops any path containing "/." and any entry not
     * newer than lastScan, and because this holds for directories too, a folder is entered only if
     * its own time has moved. Only names ending in the lowercase ".jpg" are returned.
     */
    private List<File> scan(File dir) {
        List<File> ret = new ArrayList<File>();
        File[] files = dir.listFiles(
                new FileFilter() {
                    @Override
                    public boolean accept(File path) {
                        return !path.toString().contains("/.") && (path.lastModified() - TimeZone.getDefault().getRawOffset() > lastScan);
                    }
                });
        for (File path: files) {
            if (path.isDirectory())
                ret.addAll(scan(path));
            else if (path.toString().endsWith(".jpg")) {
                ret.add(path);
            }
        }
        return ret;
    }

    // Exceptions
    public static class UploadException extends Exception {
    }
    /**
     * Thrown for a 401 answer; postFuture handles it apart from other failures by trying to log in
     * again.
     */
    public static class AuthenticationFailedException extends UploadException {
    }
    public static class PhotoShareException extends Exception {
    }
    /**
     * Shared by every job; each job overwrites its credentials before use, and the failure path
     * asks it for the remaining disk space.
     */
    final FotolifeAPI mApi = new FotolifeAPI();

    // Intent
    public static final String ACTION_UPLOAD = "com.galnezo.android.fotolife.ACTION_UPLOAD";
    public static final String ACTION_UPLOADED = "com.galnezo.android.fotolife.ACTION_UPLOADED";

    // アップロード時のオプション
    public static final int AUTO = 0;
    public static final int KEEP_ORIGINAL = 1;
    public static final int REVOKE_ORIGINAL = 2;

    /**
     * When passed as folder, no folder or generator part is added to the upload.
     */
    public static final String FOLDER_TOP = "com.galnezo.android.fotolife.PhotoShareService.FOLDER_TOP";
    public static final String FOLDER_NEW = "com.galnezo.android.fotolife.PhotoShareService.FOLDER_NEW";

    // HttpClient
    final DefaultHttpClient mHttpClient = new DefaultHttpClient();

    private static final String FOTOLIFE_URI = "https://f.hatena.ne.jp/";

    /**
     * Sets the user agent, a 60 second socket read timeout and a 5 second connect timeout on the
     * shared client.
     */
    public PhotoShareService() {
        mHttpClient.getParams().setParameter("http.useragent", "HatenaAccount/Android");
        HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 60 * 1000);
        HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 5 * 1000);
    }


    /**
     * synchronized makes the check of queued and the increment happen together for concurrent
     * callers. The Future gives true only when this attempt succeeded; when a retry is scheduled
     * it gives false, and the retry runs under a new Future the caller never sees.
     */
    public synchronized Future<Boolean> postFuture(
            final String username,
            final String randomkey,
            final String rkm,
            final Uri uri,
            final int size,
            final int keep_original,
            final String title,
            final String tag,
            final String folder,
            final int retryCount,
            final IPhotoUploadResult callback) {

        // While auto-upload is on, the scanner has already shown the notification, so it is only
        // created here for the first job of an idle queue.
        if ((queued.get() <= 0) && (!autoupload))
            showUploadNotification();

        queued.incrementAndGet();
        Log.d(TAG, "Uri: " + uri + " queued " + String.valueOf(queued.get()));

        Future<Boolean> ret = executor.submit(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Log.d(TAG, "Uri: " + String.valueOf(uri));
                        Log.d(TAG, "Folder: " + folder);
                        Log.d(TAG, "Retry:" + retryCount);

                        // The job's own credentials are set on mApi here, so a later
                        // remainDiskSize call uses the same account.
                        mPref = PreferenceManager.getDefaultSharedPreferences(PhotoShareService.this);
                        mApi.setUsername(username);
                        mApi.setRandomkey(randomkey);
                        mApi.setRkm(rkm);
                        // Stage 1. retrive filepath from Uri
                        try {
                            String path;
                            // A content Uri is resolved through the MediaStore DATA column to a
                            // file path, and a file Uri gives its path directly; any other scheme
                            // throws, which the generic handler treats as a failure to retry.
                            if (uri.getScheme().equals("content")) {
                                Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                                cursor.moveToFirst();
                                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                                path = cursor.getString(index);
                                cursor.close();
                            } else if (uri.getScheme().equals("file")) {
                                path = uri.getPath();
                            } else {
                                throw new RuntimeException("Can't Handle the uri: " + uri.toString());
                            }

                            Log.d(TAG, "Path: " + path);

                            // Show Notification and Dummy progress (0%)
                            updateUploadNotification(0, false,
                                    getString(R.string.upload_progress, 0, queued.get()));
                            Thread.sleep(1000);

                            // Stage 2. Resize
                            File file = resizeFile(new File(path),
                                    mPref.getString("quality_key", "original"));
                            final long total = file.length();
                            Log.d(TAG, "Size: " + String.valueOf(total));
                            // Upload to Fotolife

                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(PhotoShareService.this, R.string.toast_upload_start, Toast.LENGTH_LONG).show();
                                }
                            });


                            // The random key goes in as an "rk" cookie for the domain in each job;
                            // the cookie store replaces an earlier cookie with the same name,
                            // domain and path, so repeated jobs leave one.
                            final CookieStore cookieStore = mHttpClient.getCookieStore();
                            BasicClientCookie cookie = new BasicClientCookie("rk", randomkey);
                            cookie.setDomain(".hatena.ne.jp");
                            cookie.setSecure(true);
                            cookieStore.addCookie(cookie);

                            String endUri = FOTOLIFE_URI + username + "/upbysmart";
                            Log.d(TAG, endUri);
                            HttpPost req = new HttpPost(endUri);

                            // writeTo is overridden to wrap the output in ProgressOutputStream, so
                            // the listener sees running byte counts. Example: total 2,000,000 and
                            // count 1,000,000 give 50%. Updates are throttled to one every three
                            // seconds, and the first call passes at once because prev starts at 0.
                            // Once the count reaches total, the notification switches to
                            // processing and done stops further updates.
                            MultipartEntity entity = new MultipartEntity() {
                                @Override
                                public void writeTo(OutputStream out) throws IOException {
                                    Log.d(TAG, "writeTo called");
                                    super.writeTo(
                                            new ProgressOutputStream(out,
                                                    new ProgressOutputStream.OnProgressListener() {
                                                        long prev = 0;
                                                        boolean done = false;
                                                        @Override
                                                            public void onProgress(long count) {
                                                            if (!done) {
                                                                long now = System.currentTimeMillis();
                                                                int progress = (int)(100 * count / total);
                                                                if (progress >= 100) {
                                                                    updateUploadNotification(100, true,
                                                                            getString(R.string.upload_processing, queued.get()));
                                                                    done = true;
                                                                    callbackResultProgress(callback, progress);
                                                                }
                                                                else if ((now - prev) > 3000) {
                                                                    Log.d(TAG, "Progress:" + String.valueOf(count) + " / " + String.valueOf(total) + " " + String.valueOf(progress) + "%");
                                                                    updateUploadNotification(progress, false,
                                                                            getString(R.string.upload_progress, progress, queued.get()));
                                                                    prev = now;
                                                                    callbackResultProgress(callback, progress);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    ));
                                }
                            };

                            entity.addPart("rkm",   new StringBody(rkm));
                            entity.addPart("append", new StringBody("1"));
                            entity.addPart("image", new FileBody(file, "image/jpg"));
                            // The photo title sent is the tag, a space, then the title, so empty
                            // values still give a single space.
                            entity.addPart("fototitle", new StringBody(tag + " " + title));
                            // フォルダの指定処理
                            if (!folder.equals(FOLDER_TOP)) {
                                entity.addPart("folder", new StringBody(folder));
                                entity.addPart("generator", new StringBody("Android"));
                            }

                            // An explicit size is sent as is. With AUTO, the size comes from the
                            // quality preference through Setting.Quality, and a quality size of
                            // AUTO sends no fotosize part.
                            if (size != AUTO) {
                                entity.addPart("fotosize", new StringBody(String.valueOf(size)));
                            } else {
                                Setting.Quality quality = new Setting.Quality(mPref.getString("quality_key", "original"), getApplicationContext());
                                if (quality.size != AUTO)
                                    entity.addPart("fotosize", new StringBody(String.valueOf(quality.size)));
                            }
                            // With AUTO, keep_original is sent as 1 only when the quality
                            // preference is "original"; otherwise the part is left out.
                            if (keep_original != AUTO) {
                                entity.addPart("keep_original", new StringBody(String.valueOf((keep_original == KEEP_ORIGINAL) ? 1 : 0)));
                            }
                            else {
                                String quality = mPref.getString("quality_key", "original");
                                if (quality.equals("original"))
                                    entity.addPart("keep_original", new StringBody("1")); // original
                            }
                            entity.addPart("_from", new StringBody("android"));

                            req.setEntity(entity);

                            // Waits in ten second steps until a network is connected, and the
                            // notification shows the waiting state.
                            while (!isNetworkConnected()) {
                                updateUploadNotification(0, false,
                                        getString(R.string.waiting_network, 0, queued.get()));
                                Thread.sleep(10 * 1000);
                            }
                            HttpResponse res = mHttpClient.execute(req);
                            StatusLine status = res.getStatusLine();
                            Log.d(TAG, "Response: " + String.valueOf(status.getStatusCode()));
                            if (status.getStatusCode() != 200)
                                res.getEntity().consumeContent(); // frees the client for the retry

                            if (status == null)
                                throw new UploadException();
                            // A 401 goes to the re-login path, and every other non-200 status goes
                            // to the generic failure path.
                            if (status.getStatusCode() == 401) {
                                throw new AuthenticationFailedException();
                            }
                            if (status.getStatusCode() != 200)
                                throw new UploadException();

                            //アップロード完了
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(res.getEntity().getContent()));
                            String line = reader.readLine();
                            if (line != null)
                                Log.d(TAG, line);
                            reader.close();

                            String hatenasyntax;
                            try {
                                Photo photo = new Photo(line);
                                photo.getImageurl();
                                hatenasyntax = line;
                            }
                            catch (Throwable e) {
                                throw new Exception(e);
                            }

                            mHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(PhotoShareService.this, R.string.toast_upload_success, Toast.LENGTH_LONG).show();
                                } });

                            callbackResultSuccess(callback, getString(R.string.toast_upload_success), hatenasyntax);

                            return true;
                        } catch (AuthenticationFailedException e) {
                            if (Setting.relogin(getApplicationContext())) {
                                if (retryCount > 0) {
                                    Log.d(TAG, "Retry..." + uri.toString());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPref = PreferenceManager.getDefaultSharedPreferences(PhotoShareService.this);
                                            String username = mPref.getString("account_key",null);
                                            String randomkey = mPref.getString("account_randomkey_key",null);
                                            String rkm = mPref.getString("account_rkm_key",null);
                                            Toast.makeText(PhotoShareService.this,
                                                getString(R.string.toast_upload_failure_retry, retryCount - 1),
                                                Toast.LENGTH_LONG).show();
                                            postFuture(username, randomkey, rkm, uri, size, keep_original, title, tag, folder, retryCount - 1, callback);
                                        }
                                    });
                                    // Because the retry is only posted, this job's finally block
                                    // can decrement queued first; a retry that then finds queued
                                    // at zero shows the upload notification afresh.
                                    return false; // retried, if success
                                }
                                else {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PhotoShareService.this,
                                                    R.string.toast_upload_failure, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    callbackResultFailure(callback, getString(R.string.toast_upload_failure));
                                    return false;
                                }
                            }
                            else {
                                showAccountNotification(R.string.require_account_verify, R.string.require_account_verify_message);
                                callbackResultFailure(callback, getString(R.string.require_account_verify_message));
                                return false;
                            }
                        } catch (Exception e) {
                            // A zero or negative remaining disk size stops all retries: on the
                            // main thread it shows the disk-full notification, closes the upload
                            // notification and stops the service. An exception from the check
                            // itself is only logged, and the normal retry decision follows.
                            e.printStackTrace();
                            try {
                                long remainDiskSize = mApi.remainDiskSize();
                                Log.d(TAG, String.format("remainDiskSize: %d", remainDiskSize));
                                if (remainDiskSize <= 0) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showAccountNotification(
                                                    R.string.disksize_exceed,
                                                    R.string.disksize_exceed_message);
                                            closeUploadNotification();
                                            stopSelf();
                                        }
                                    });
                                    callbackResultFailure(callback, getString(R.string.disksize_exceed_message));
                                    return false;
                                }
                            } catch (Exception ee) {
                                ee.printStackTrace();
                            }
                            // Unlike the authentication path, this retry reuses the job's own
                            // credentials; with a starting count of 3, the toasts announce 2, 1
                            // and then 0 remaining retries.
                            if (retryCount > 0) {
                                Log.d(TAG, "Retry..." + uri.toString());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PhotoShareService.this,
                                                getString(R.string.toast_upload_failure_retry, retryCount - 1),
                                                Toast.LENGTH_LONG).show();
                                        postFuture(username, randomkey, rkm, uri, size, keep_original, title, tag, folder, retryCount - 1, callback);
                                    }
                                });
                                return false;
                            }
                            else {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PhotoShareService.this, R.string.toast_upload_failure, Toast.LENGTH_LONG).show();
                                    }
                                });
                                callbackResultFailure(callback, getString(R.string.toast_upload_failure));
                                return false;
                            }
                        } finally {
                            // Runs after success, failure and scheduled retries alike. When the
                            // queue is empty, auto-upload returns the notification to its idle
                            // scanning form and otherwise closes it and stops the service; while
                            // jobs remain, it shows 0% with the remaining count.
                            Log.d(TAG, "queued decrement" + String.valueOf(queued.get()));
                            queued.decrementAndGet();
                            if (queued.get() <= 0) {
                                if (autoupload)
                                    updateUploadNotification(-1, true, getString(R.string.upload_autoupload));
                                else {
                                    closeUploadNotification();
                                    stopSelf();
                                }
                            } else
                                updateUploadNotification(0, false,
                                        getString(R.string.upload_progress, 0, queued.get()));

                        }
                    }
                });
        return ret;
    }

    /**
     * Returns true only when a callback exists and its call did not throw; remote errors are
     * logged and swallowed, so a dead client cannot change the upload's outcome.
     */
    protected boolean callbackResultSuccess(
            IPhotoUploadResult callback, String message, String hatenasyntax) {
        if (callback != null) {
            try {
                callback.success(message, hatenasyntax);
                return true;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    protected boolean callbackResultFailure(
            IPhotoUploadResult callback, String message) {
        if (callback != null) {
            try {
                callback.failure(message);
                return true;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Called from the progress listener on the thread that writes the entity, and any exception
     * from the client is only logged.
     */
    protected void callbackResultProgress(
            IPhotoUploadResult callback, int value) {
        if (callback != null) {
            try {
                callback.progress(value);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // No resizing is done; the original file is returned as is.
    public File resizeFile(File file, String size) {
        // The quality string is ignored, so total in postFuture is always the original file's
        // length.
        return file;
    }

    /**
     * Only the scanner reads suspended, so uploads already queued go on while the screen is off.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "ACTION_SCREEN_ON: unsuspended");
                suspended = false;
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d(TAG, "ACTION_SCREEN_OFF: suspended");
                suspended = true;
            }
        }
    };
}
