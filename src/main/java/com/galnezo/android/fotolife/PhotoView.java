/*
 * Full-screen viewer activity that shows one photo at a time from a feed. It decodes a cached
 * download on a background executor and overlays the title, date and per-color star counts.
 * onCreate rebuilds the feed from the intent or saved state and reuses a retained bitmap after a
 * configuration change; otherwise it calls showPhoto. showPhoto cancels earlier load tasks and
 * submits one task that fetches and decodes the image and another that fetches stars, joined by a
 * latch so counts appear only after the picture. Taps, the arrow buttons and the slideshow loop
 * all move through the feed via showPhoto, menu items act on mCurrentPhoto, and a detected shake
 * can add a star.
 */
package com.galnezo.android.fotolife;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnezo.android.fotolife.FotolifeAPI.Star;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Implements SensorEventListener so onSensorChanged can feed shake detection; mHandler, mExecutor,
 * mApi, mCache and mPref are not declared here and are inherited.
 */
public class PhotoView extends FotolifeBase implements SensorEventListener {
    private static final String TAG = "PhotoView";
    /**
     * Values for the "mode" intent extra; MODE_SLIDESHOW starts the slideshow as soon as the
     * activity is created.
     */
    public static final int MODE_SINGLE = 1;
    public static final int MODE_SLIDESHOW = 2;

    protected Display mDisplay;
    protected ImageViewTouch mImageView;
    protected ProgressBar mProgress;
    /**
     * Both arrays are indexed by the Star color constants assigned in onCreate, and they must hold
     * five entries because showPhoto loops over indexes 0 to 4.
     */
    protected TextView[] mStarTexts = new TextView[5];
    protected ImageView[] mStarImages = new ImageView[5];

    /**
     * The photo being shown or loading. showPhoto sets it before its load finishes, so navigation
     * and menu actions act on the newest request.
     */
    protected Photo mCurrentPhoto;
    protected FotolifeAPI.PhotoFeed mFeed;
    /**
     * Remote settings, fetched lazily by onPrepareOptionsMenu and reused by the follow toggle,
     * which edits its follows set after each server call.
     */
    protected FotolifeAPI.Setting mSetting;
    
    /**
     * Futures of the latest star and image tasks; each new showPhoto cancels both with
     * interruption before submitting new ones.
     */
    private Future<?> showStar = null;
    private Future<?> showPhoto = null;
    
    /**
     * Running gravity estimates per axis from the low-pass filter in onSensorChanged. They start
     * at zero, so the first readings count as motion: a first z reading of 9.8 gives az = 0.98 and
     * a delta near 77.8.
     */
    private float ax = 0, ay = 0, az = 0;
    /**
     * Ring buffer of the last 30 squared deviations; recentCount is the next slot to write and
     * wraps from 29 back to 0.
     */
    private float[] recentValues = new float[30];
    private int recentCount = 0;
    /**
     * Shake check, posted with a delay after each reading. It removes its own pending copies
     * first, so a burst of readings produces one check instead of one per reading.
     */
    private Runnable sensorCheckRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(sensorCheckRunnable);

            float shakeLevel = 0;
            // All slots are added up and zeroed, so the next check only sees readings that arrive
            // after this one.
            for (int i = 0, len = recentValues.length; i < len; ++i) {
                shakeLevel += recentValues[i];
                recentValues[i] = 0.0f;
            }

            Log.d(TAG, String.format("shakeLevel: %f", shakeLevel));

            // Only a moderate shake counts. Ten readings of 15 sum to 150 and add a star, while
            // twenty of them sum to 300 and add nothing, as does any sum of 100 or less.
            if (100 < shakeLevel && shakeLevel < 200) {
                addStar();
            }
        }
    };

    /**
     * Non-null from startSlideShow until stopSlideShow clears it; isSlideShowRunning reads only
     * this field.
     */
    private Future<?> slideShow = null;
    /**
     * Held only while a slideshow runs: acquired in startSlideShow and released in stopSlideShow.
     */
    private WakeLock wakelock = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires requestWindowFeature before setContentView; calling it after content
        // has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view);

        mDisplay = getWindowManager().getDefaultDisplay();

        mImageView = (ImageViewTouch)findViewById(R.id.image);

        mProgress = (ProgressBar)findViewById(R.id.progress);
        mProgress.setIndeterminate(true);

        mStarTexts[Star.YELLOW] = (TextView)findViewById(R.id.star_text_yellow);
        mStarTexts[Star.GREEN] = (TextView)findViewById(R.id.star_text_green);
        mStarTexts[Star.RED] = (TextView)findViewById(R.id.star_text_red);
        mStarTexts[Star.BLUE] = (TextView)findViewById(R.id.star_text_blue);
        mStarTexts[Star.PURPLE] = (TextView)findViewById(R.id.star_text_purple);
        mStarImages[Star.YELLOW] = (ImageView)findViewById(R.id.star_image_yellow);
        mStarImages[Star.GREEN] = (ImageView)findViewById(R.id.star_image_green);
        mStarImages[Star.RED] = (ImageView)findViewById(R.id.star_image_red);
        mStarImages[Star.BLUE] = (ImageView)findViewById(R.id.star_image_blue);
        mStarImages[Star.PURPLE] = (ImageView)findViewById(R.id.star_image_purple);

        initNavigation();

        Intent intent = getIntent();
        // Page defaults to 1 and mode to MODE_SINGLE when the caller omits them.
        int page = intent.getIntExtra("page", 1);
        int mode = intent.getIntExtra("mode", MODE_SINGLE);

        Log.d(TAG, String.format("PhotoView, page: %d, mode: %d", page, mode));

        Photo initialPhoto;
        Parcelable[] photolist;
        // Saved state takes priority over the intent, so the photo the user last moved to is
        // restored rather than the one first opened. Either source must supply the "list" array,
        // because its length is read unconditionally below.
        if (savedInstanceState != null) {
            initialPhoto = savedInstanceState.getParcelable("photo");
            photolist = savedInstanceState.getParcelableArray("list");
        } else {
            initialPhoto = intent.getParcelableExtra("photo");
            photolist = intent.getParcelableArrayExtra("list");
        }

        mCurrentPhoto = initialPhoto;

        // Photos arrive as a Parcelable array and are cast one by one into a list. Together with
        // the base Uri and page, that list builds the feed used for next and previous lookups.
        ArrayList<Photo> list = new ArrayList<Photo>(photolist.length);
        for (int i = 0, j = photolist.length; i < j; ++i) {
            Photo photo = (Photo)photolist[i];
            list.add(photo);
        }

        mFeed = new FotolifeAPI.PhotoFeed(mApi,
                (Uri)intent.getParcelableExtra("base"), page, list);
        
        // check orientation changing
        Object[] nonConfigurationInstance = (Object[])getLastNonConfigurationInstance();
        // After a rotation the previous instance hands over the decoded bitmap and the slideshow
        // flag, in the order written by onRetainNonConfigurationInstance, so no download or decode
        // is repeated.
        Bitmap bitmap = null;
        Boolean continueSlideshow = false;
        if (nonConfigurationInstance != null) {
        	bitmap = (Bitmap)nonConfigurationInstance[0];
        	continueSlideshow = (Boolean)nonConfigurationInstance[1];
        }

        if (bitmap != null) {
            // continue bitmap
            final int screenWidth = mDisplay.getWidth();
            final int screenHeight = mDisplay.getHeight();

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();
            int orientation = 0;

            // Rotation compares the image's shape with the screen's. A portrait image on a
            // landscape screen turns 270 degrees, a landscape image on a portrait screen turns 90,
            // and matching shapes stay at 0. The angle is applied only when the single-photo
            // autorotate setting allows it.
            if (imageWidth < imageHeight) {
                if (screenWidth < screenHeight) orientation = 0; else orientation = 270;
            } else {
                if (screenWidth < screenHeight) orientation = 90; else orientation = 0;
            }

            final RotateBitmap rbitmap = new RotateBitmap(bitmap, Setting.shouldAutoRotate(mPref, Setting.AUTOROTATE_MODE_SINGLE_PHOTO) ? orientation : 0);
            hideInfo();
            updateInfo(initialPhoto);
            mImageView.setImageRotateBitmapResetBase(rbitmap, true);
        } else {
            // show from URL
            showPhoto(initialPhoto);
        }
        // A slideshow that was running before the rotation resumes without its start toast;
        // otherwise the intent mode decides.
        if (continueSlideshow) {
        	startSlideShow(false);
        } else if (mode == MODE_SLIDESHOW) {
            startSlideShow();
        }
    }

    /**
     * The arrow buttons move through the feed. onTouchEvent shows them only while a finger is
     * down, and hideInfo hides them.
     */
    public void initNavigation() {
        findViewById(R.id.next_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextPhoto();
            }
        });
        findViewById(R.id.prev_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                prevPhoto();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current photo and the whole feed list so onCreate can rebuild the same feed
        // when the activity is recreated.
        outState.putParcelable("photo", mCurrentPhoto);
        outState.putParcelableArray("list", mFeed.getPhotoList().toArray(new Photo[mFeed.size()]));
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Index 0 is the displayed bitmap and index 1 the slideshow flag; onCreate reads them back
    	// by these positions.
    	return new Object[] {
    			mImageView.getBitmapDisplayed().getBitmap(), // bitmap
    			isSlideShowRunning() // slideShow
    	};
    }

    /**
     * Returns a local Uri for the photo's "m" cache entry. When the cache invokes the callback,
     * the image URL is downloaded in the calling thread, and a non-200 status or an IOException
     * makes the callback return null. mCache.clean runs after every call.
     */
    public Uri cachePhoto(final Photo photo) {
        final String key = photo.cacheKey("m");

        mCache.get(key, new Cache.NotExists() {
            public InputStream run() {
                InputStream stream = null;
                try {
                    Log.d(TAG, String.format("retrieving photo: %s", photo.getImageurl()));
                    HttpResponse res = Utils.getHttpClient().execute(
                            new HttpGet(photo.getImageurl()));
                    // Non-200 responses go to the same catch as network errors, leaving the stream
                    // null.
                    if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException();
                    }
                    stream = res.getEntity().getContent();
                } catch (IOException e) {
                    // ignore
                }
                return stream;
            }
        });

        mCache.clean();

        return mCache.getCacheUri(key);
    }
    
    /**
     * Drops the entry under the same "m" key that cachePhoto uses; showPhoto calls it when a
     * cached file cannot be decoded.
     */
    public void purgeCache(final Photo photo) {
        final String key = photo.cacheKey("m");
        mCache.set(key, null);
    }

    /**
     * Loads and shows the given photo and returns the image task's future so the slideshow can
     * wait on it. A null photo does nothing and returns null.
     */
    public Future<?> showPhoto(final Photo photo) {
        if (photo == null) return null;
        Log.d(TAG, "showPhoto " + photo.getUri());
        mCurrentPhoto = photo;

        // Before any image has been shown, the title is filled in at once so it is not blank
        // during the first load. The spinner appears, and so does the info panel unless a
        // slideshow is running.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mImageView.getBitmapDisplayed().getBitmap() == null) {
                    Log.d(TAG, "getBitmapDisplayed()");
                    updateInfo(photo);
                }
                mProgress.setVisibility(View.VISIBLE);
                if (!isSlideShowRunning()) {
                    showInfo();
                }
            }
        });

        // Interrupting the old tasks lets their Thread.interrupted checks drop results for a photo
        // that is no longer current.
        if (showStar != null) {
            showStar.cancel(true);
        }
        if (showPhoto != null) {
            showPhoto.cancel(true);
        }

        // The image task opens this latch on every path that posts a result, so the star task
        // shows counts only after the new picture or its error.
        final CountDownLatch latch = new CountDownLatch(1);
        
        showPhoto = mExecutor.submit(new Runnable() {
            public void run() {
                // cachePhoto blocks on the network in this executor thread if the image is not yet
                // cached.
                Uri localUri = cachePhoto(photo);
                Log.d(TAG, localUri.toString());

                try {
					ContentResolver cr = getContentResolver();
					InputStream in;
					int screenWidth = mDisplay.getWidth();
					int screenHeight = mDisplay.getHeight();
					final BitmapFactory.Options o = new BitmapFactory.Options();
					// The first pass reads only the dimensions, so no pixel memory is allocated.
					// The stream is reopened for the real decode because the first one was
					// consumed.
					o.inJustDecodeBounds = true;
					in = cr.openInputStream(localUri);
					BitmapFactory.decodeStream(in, null, o);
					in.close();
					// The sample size is the image's longer side divided by the screen's longer
					// side. A 2592x1944 image on a 480x800 screen uses 2592 / 800 = 3 and decodes
					// about 864x648. An image smaller than the screen gives 0, which is raised to
					// 1, so nothing is scaled and the division below cannot be by zero.
					if (screenWidth < screenHeight) {
						if (o.outWidth < o.outHeight) // p, p
							o.inSampleSize = o.outHeight / screenHeight;
						else // l, p
							o.inSampleSize = o.outWidth / screenHeight;
					} else {
						if (o.outWidth < o.outHeight) // p, l
							o.inSampleSize = o.outHeight / screenWidth;
						else // l, l
							o.inSampleSize = o.outWidth / screenWidth;
					}
					if (o.inSampleSize == 0)
						o.inSampleSize = 1;

					// Estimated size in KB at three bytes per pixel, used only for the log line;
					// the example above gives 864 * 648 * 3 / 1024 = 1640.
					int memsize = (o.outWidth / o.inSampleSize)
							* (o.outHeight / o.inSampleSize) * 3 / 1024;

					Log.d(TAG, String
							.format(
									"decodeStream: size [%d, %d] : inSampleSize: %d : Memory Size: %dKB",
									o.outWidth, o.outHeight, o.inSampleSize, memsize));

					o.inJustDecodeBounds = false;
					in = cr.openInputStream(localUri);
					Bitmap bitmap;
					try {
						bitmap = BitmapFactory.decodeStream(in, null, o);
					} finally {
						in.close();
					}
					// A null bitmap means the cached file could not be decoded. Its entry is
					// purged, and the failure joins the IOException path that shows a placeholder.
					if (bitmap == null) {
						purgeCache(photo); // purge
						throw new IOException();
					}

					// Orientation uses the original dimensions from the bounds pass and follows
					// the same rule as onCreate. The autorotate mode depends on whether a
					// slideshow is running.
					int imageWidth = o.outWidth;
					int imageHeight = o.outHeight;
					int orientation = 0;

					if (imageWidth < imageHeight) {
						if (screenWidth < screenHeight)
							orientation = 0;
						else
							orientation = 270;
					} else {
						if (screenWidth < screenHeight)
							orientation = 90;
						else
							orientation = 0;
					}

					final RotateBitmap rbitmap = new RotateBitmap(bitmap,
							Setting.shouldAutoRotate(mPref,
									isSlideShowRunning() ? Setting.AUTOROTATE_MODE_SLIDESHOW
											: Setting.AUTOROTATE_MODE_SINGLE_PHOTO) ? orientation : 0);

					// A task cancelled during the decode stops here, so a stale bitmap never
					// replaces a newer photo.
					if (Thread.interrupted())
						return;

					// View changes are posted to mHandler, and the latch is released only after
					// the new bitmap and its title are set.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mImageView.setImageRotateBitmapResetBase(rbitmap, true);
							hideInfo();
							updateInfo(photo);
							latch.countDown();
						}
					});

				} catch (OutOfMemoryError e) {
					// An image too large to decode even after sampling hides the spinner, releases
					// the latch and shows a toast, leaving the previous bitmap on screen.
					mHandler.post(new Runnable() {
						public void run() {
							mProgress.setVisibility(View.INVISIBLE);
							latch.countDown();
							Toast.makeText(PhotoView.this,
									getString(R.string.error_out_of_memory),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (IOException e) {
					// If the task was cancelled, the error is dropped without a placeholder or
					// toast.
					if (Thread.interrupted()) {
						return;
					}

					// set dummy
					mHandler.post(new Runnable() {
						public void run() {
							// An empty RotateBitmap replaces the image so the previous photo does
							// not stay under the new title.
							RotateBitmap rbitmap = new RotateBitmap(null, 0);
							mImageView.setImageRotateBitmapResetBase(rbitmap,
									true);
							updateInfo(photo);
							mProgress.setVisibility(View.INVISIBLE);
							latch.countDown();
							Toast.makeText(
									PhotoView.this,
									getString(R.string.error_unable_to_decode_image),
									Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				}
            }
        });

        showStar = mExecutor.submit(new Runnable() {
            public void run() {
                // show stars
                try {
                    // Counts stars per color; each star's color must be an index from 0 to 4.
                    List<Star> stars = mApi.retrieveStars(photo);
                    final int counts[] = new int[] { 0, 0, 0, 0, 0 };
                    for (int i = 0, j = stars.size(); i < j; ++i) {
                        Star star = stars.get(i);
                        counts[star.color]++;
                    }
                    
                    if (Thread.interrupted()) return;
                    
                    try {
                        // Blocks until the image task opens the latch; cancelling this task
                        // interrupts the wait and ends it.
                        latch.await();
                    } catch (InterruptedException e) {
                        // cancelled while awaiting
                        return;
                    }
                    
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Colors with no stars have both views set to GONE so they take no
                            // layout space.
                            for (int i = 0; i < 5; ++i) {
                                if (counts[i] > 0) {
                                    TextView tv = mStarTexts[i];
                                    tv.setText(String.valueOf(counts[i]));
                                    tv.setVisibility(View.VISIBLE);
                                    mStarImages[i].setVisibility(View.VISIBLE);
                                } else {
                                    mStarTexts[i].setVisibility(View.GONE);
                                    mStarImages[i].setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    // ignore
                }
            }
        });
        
        return showPhoto;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Accelerometer readings are delivered only when the shake-to-star preference is on;
        // SENSOR_DELAY_UI sets the rate.
        if (mPref.getBoolean("shake_star_key", false)) {
            SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
            sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
    
        // Unregistering is gated by the same preference, read again at stop time.
        if (mPref.getBoolean("shake_star_key", false)) {
            SensorManager sm = (SensorManager)getSystemService(SENSOR_SERVICE);
            sm.unregisterListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any slideshow without a toast, which also releases the wake lock, before the image
        // view is cleared.
        stopSlideShow(false);
        if (mImageView != null) {
            mImageView.clear();
        }
    }

    // menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        new MenuInflater(this).inflate(R.menu.photo_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Null when no account is stored; the equals test below is then false and the edit group
        // is hidden.
        final String username = mPref.getString("account_key", null);

        Log.d(TAG, String.format("currentPhoto.getUsername() = %s, username = %s",
                    mCurrentPhoto.getUsername(), username));
        
        Menu menuMisc = menu.findItem(R.id.menu_misc).getSubMenu(); 
        // Edit items show only when the photo's owner matches the stored account name.
        menuMisc.setGroupVisible(R.id.menu_group_edit, mCurrentPhoto.getUsername().equals(username));
        menuMisc.findItem(R.id.menu_jump_to_userpage).setTitle(getString(R.string.menu_jump_to_userpage, mCurrentPhoto.getUsername()));
        final MenuItem favoriteMenuItem = menuMisc.findItem(R.id.menu_favorite_this_user);
        // Remote settings are fetched once and cached in mSetting. The favorite item's title and
        // enabled state are set through runOnUiThread after the follows lookup, so the menu may
        // open before they change. If the fetch gives null, the item stays as inflated.
        mExecutor.submit(new Runnable() {
            public void run() {
                if (mSetting == null) {
                    mSetting = Setting.remoteSetting(PhotoView.this);
                }
                if (mSetting != null) {
                    if (mSetting.follows.contains(mCurrentPhoto.getUsername())) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                favoriteMenuItem.setTitle(getString(R.string.menu_unfavorite_this_user, mCurrentPhoto.getUsername()));
                                favoriteMenuItem.setEnabled(true);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                favoriteMenuItem.setTitle(getString(R.string.menu_favorite_this_user, mCurrentPhoto.getUsername()));
                                favoriteMenuItem.setEnabled(true);
                            }
                        });
                    }
                }
            }
        });

        // The info panel stays up while the menu is open, and onOptionsMenuClosed hides it again.
        showInfo();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        hideInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hideInfo();

        switch (item.getItemId()) {
        case R.id.menu_mypage:
            startActivity(new Intent(this, Fotolife.class).putExtra("mode", Fotolife.MODE_MYPAGE));
            return true;
        case R.id.menu_slideshow:
            // Toggles the slideshow; each direction shows its toast.
            if (isSlideShowRunning()) {
            	stopSlideShow();
            } else {
                startSlideShow();
            }
            return true;
        case R.id.menu_wallpaper:
            // cachePhoto may download on this thread if the image is not cached. The file is then
            // copied into the app's files directory as world-readable, so the wallpaper activity
            // launched by explicit class name can open it by file Uri.
            File cacheFile = new File(cachePhoto(mCurrentPhoto).getPath());
            
            // copy cache file to /data/data/com.galnezo.android.fotolife/files/wallpaper.jpg
            try {
                FileChannel in = new FileInputStream(cacheFile).getChannel();
                FileChannel out = null;
                try {
                    out = openFileOutput("wallpaper.jpg", MODE_WORLD_READABLE).getChannel();
                    // Copies from offset 0 up to the source size into the output channel; both
                    // channels are closed in the finally block even if the copy throws.
                    in.transferTo(0, in.size(), out);
                } finally {
                    in.close();
                    if (out != null) out.close();
                }
                startActivity(new Intent(Intent.ACTION_ATTACH_DATA)
                        .setDataAndType(Uri.fromFile(getFileStreamPath("wallpaper.jpg")), "image/jpeg")
                        .setClassName("com.galnezo.android.fotolife", "com.android.camera.Wallpaper")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return true;
        case R.id.menu_open_browser:
            // open with builtin apps browser
            try {
                // Prefers the built-in browser by explicit class and falls back to any app
                // handling ACTION_VIEW when that activity is missing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentPhoto.getUri()))
                        .setClassName("com.android.browser", "com.android.browser.BrowserActivity"));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // open other browsers
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentPhoto.getUri())));
            }
            return true;
        case R.id.star_add:
            addStar();
            return true;
        case R.id.menu_delete:
            // Deleting needs confirmation. OK shows a progress dialog and deletes on the executor,
            // and Cancel does nothing.
            new AlertDialog.Builder(PhotoView.this)
            .setIcon(R.drawable.icon)
            .setTitle(R.string.confirm_delete)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    final ProgressDialog nowLoadingDialog = new ProgressDialog(PhotoView.this);
                    nowLoadingDialog.setMessage(getString(R.string.deleting));
                    nowLoadingDialog.show();
                    mExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                mApi.deletePhoto(mCurrentPhoto);
                                Thread.sleep(5); // surfaces a pending cancellation as InterruptedException
                            } catch (InterruptedException e) {
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The photo is still there: no refresh, the screen stays open.
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        nowLoadingDialog.dismiss();
                                    }
                                });
                                showErrorDialog(R.string.error_post_fail);
                                return;
                            }
                           
                            // On success the caller receives RESULT_OK with refresh set to true,
                            // and this screen closes.
                            mHandler.post(new Runnable() {
                                public void run() {
                                    nowLoadingDialog.dismiss();
                                    setResult(Activity.RESULT_OK, new Intent().putExtra("refresh", true));
                                    finish();
                                }
                            });
                        }
                    });
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // no op
                }
            })
            .show();
            return true;
        case R.id.menu_send:
            // Shares the photo page's URI as plain text.
            startActivity(new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, mCurrentPhoto.getUri()));
            return true;
        case R.id.menu_jump_to_userpage:
            String username = mCurrentPhoto.getUsername();
            startFotolifeActivity(new Intent(this, Fotolife.class)
                    .putExtra("mode", Fotolife.MODE_USER)
                    .putExtra("username", username));
            return true;
        case R.id.menu_favorite_this_user:
            // Toggles following the owner on the server, then mirrors the change in
            // mSetting.follows so the next menu shows the opposite label. mSetting here is the
            // copy loaded when the menu was prepared.
            showLoadingDialog();
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    String username = mCurrentPhoto.getUsername();
                    try {
                        if (mSetting.follows.contains(username)) {
                            mApi.unfollowUser(username);
                            mSetting.follows.remove(username);
                        } else {
                            mApi.followUser(username);
                            mSetting.follows.add(username);
                        }
                        hideLoadingDialog();
                        if (Thread.interrupted()) {
                            return;
                        }
                    } catch (IOException e) {
                        hideLoadingDialog();
                        showErrorDialog(R.string.error_post_fail);
                    }
                }
            });            
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Consumes every trackball event so it has no effect in this activity.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Arrows appear while a finger is down, outside slideshows.
            if (!isSlideShowRunning()) {
                findViewById(R.id.next_image).setVisibility(View.VISIBLE);
                findViewById(R.id.prev_image).setVisibility(View.VISIBLE);
            }
            break;
        case MotionEvent.ACTION_UP:
            if (!isSlideShowRunning()) {
                findViewById(R.id.next_image).setVisibility(View.INVISIBLE);
                findViewById(R.id.prev_image).setVisibility(View.INVISIBLE);
                // Taps are ignored while an image is still loading. The half of the window picks
                // the direction: on a 480-pixel window a tap at x = 300 exceeds 240 and goes to
                // the next photo, and a tap at x = 100 goes to the previous one.
                if (showPhoto == null || showPhoto.isDone() || showPhoto.isCancelled()) {
                    float x = ev.getX();
                    View root = getWindow().getDecorView();
                    if (x > root.getWidth() / 2) {
                        nextPhoto();
                    } else {
                        prevPhoto();
                    }
                }
            } else {
                // During a slideshow any tap stops it instead of navigating.
                stopSlideShow();
            }
            break;
        default:
            return super.onTouchEvent(ev);
        }

        return true;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        float x = e.values[SensorManager.DATA_X];
        float y = e.values[SensorManager.DATA_Y];
        float z = e.values[SensorManager.DATA_Z];
        
        // low-pass filter estimates gravity; the remainder is the shake
        ax = 0.1f * x + 0.9f * ax;
        ay = 0.1f * y + 0.9f * ay;
        az = 0.1f * z + 0.9f * az;

        // Each axis estimate above moves one tenth of the way toward the new reading. The
        // difference from it is the motion, and its squared length is stored; at rest the
        // estimates converge and delta approaches 0.
        float dx = x - ax;
        float dy = y - ay;
        float dz = z - az;
        
        float delta = dx * dx + dy * dy + dz * dz;

        recentValues[recentCount] = delta;
        recentCount = (recentCount + 1) % recentValues.length;

        // Each reading schedules a check 500 ms later; when the check runs, it removes its other
        // pending copies.
        mHandler.postDelayed(sensorCheckRunnable, 500);
    }
    
    /**
     * Runs only when getUsername returns a name. It animates the star overlay and starts three
     * executor tasks: posting the star, adding a favorite, and a waiter that hides the overlay
     * after 800 ms and then bumps the yellow count if the star request returned a result.
     */
    private void addStar() {
        String username = getUsername();
        if (username != null) {
            final View star = findViewById(R.id.anim_star);
            View starStar = findViewById(R.id.anim_star_star);
            // The outer star travels 200 pixels along one sine cycle over 1.5 s. The inner star's
            // rotation, scale and alpha each follow a CycleInterpolator and run together in the
            // AnimationSet, with scaling pivoted at pixel 25, 25.
            TranslateAnimation tanim = new TranslateAnimation(0, 0, 0, -200);
            tanim.setDuration(1500);
            tanim.setInterpolator(new CycleInterpolator(1));

            RotateAnimation ranim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ranim.setDuration(1500);
            ranim.setInterpolator(new CycleInterpolator(2));

            ScaleAnimation sanim = new ScaleAnimation(2, 1, 2, 1, 25, 25);
            sanim.setDuration(1500);
            sanim.setInterpolator(new CycleInterpolator(1));

            AlphaAnimation aanim = new AlphaAnimation(1, 0);
            aanim.setDuration(1200);
            aanim.setInterpolator(new CycleInterpolator(1));

            AnimationSet asanim = new AnimationSet(true);
            asanim.addAnimation(ranim);
            asanim.addAnimation(sanim);
            asanim.addAnimation(aanim);

            star.startAnimation(tanim);
            starStar.startAnimation(asanim);
            star.setVisibility(View.VISIBLE);

            try {
                // Returns null on failure so the waiter can skip the count update without an
                // exception.
                final Future<Star> futureStar = mExecutor.submit(new Callable<Star>() {
                    public Star call() {
                        try {
                            return mApi.addStar(mCurrentPhoto);
                        } catch (IOException e) {
                            // add star failed.
                            e.printStackTrace();
                            return null;
                        }
                    }
                });
                // The favorite is added independently of the star; its failure is only logged.
                mExecutor.execute(new Runnable() {
                    public void run() {
                        // add to favorite
                        try {
                            mApi.addFavorite(mCurrentPhoto);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                mExecutor.execute(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(800);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that catching InterruptedException
                            // cleared, so the later get still sees it.
                            Thread.currentThread().interrupt();
                        }
                        mHandler.post(new Runnable() {
                            public void run() {
                                star.setVisibility(View.GONE);
                            }
                        });

                        try {
                            Star resultStar = futureStar.get();
                            if (resultStar != null) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // Adds one to the displayed yellow count. Text that does
                                        // not parse as a number, such as an empty label, counts as
                                        // 0 and becomes 1.
                                        TextView tv = mStarTexts[Star.YELLOW];
                                        ImageView iv = mStarImages[Star.YELLOW];
                                        long count = 0;
                                        try {
                                            count = Long.parseLong(tv.getText().toString());
                                        } catch (NumberFormatException e) { /* ignore */ }
                                        tv.setText(String.valueOf(count + 1));
                                        tv.setVisibility(View.VISIBLE);
                                        iv.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // Rejected submissions are only logged; the overlay animation has already started.
                e.printStackTrace();
            }
        }
    }

    /**
     * Whenever the feed returns null, as the slideshow treats the end of the feed, showPhoto does
     * nothing.
     */
    public void nextPhoto() {
        showPhoto(mFeed.nextPhotoOf(mCurrentPhoto));
    }
    
    public void prevPhoto() {
        showPhoto(mFeed.prevPhotoOf(mCurrentPhoto));
    }
    
    /**
     * Sets the title and "id:" plus the username, adding the date in the device's date format when
     * the photo has one.
     */
    public void updateInfo(Photo photo) {
        ((TextView)findViewById(R.id.title)).setText(photo.getTitle());
        if (photo.getDate() == null) {
            ((TextView)findViewById(R.id.miscinfo)).setText(String.format("id:%s", photo.getUsername()));
        } else {
            ((TextView)findViewById(R.id.miscinfo))
                    .setText(String.format("id:%s (%s)", photo.getUsername(),
                            DateFormat.getDateFormat(getApplicationContext()).format(photo.getDate())));
        }
    }
    
    public void showInfo() {
        findViewById(R.id.info).setVisibility(View.VISIBLE);
    }
    
    /**
     * Also hides the spinner and the arrow buttons, so one call clears the whole overlay after a
     * load.
     */
    public void hideInfo() {
        mProgress.setVisibility(View.INVISIBLE);
        findViewById(R.id.info).setVisibility(View.INVISIBLE);
        findViewById(R.id.next_image).setVisibility(View.INVISIBLE);
        findViewById(R.id.prev_image).setVisibility(View.INVISIBLE);
    }

    public void startSlideShow() {
        startSlideShow(true);
    }

    /**
     * Stops any running loop and wake lock first, so at most one loop and one lock exist at a
     * time. The delay preference is a string of seconds: "3" becomes 3000 ms, and a non-numeric
     * value throws NumberFormatException.
     */
    public void startSlideShow(boolean showToast) {
        stopSlideShow();

        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        wakelock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SlideShow");
        wakelock.acquire();

        if (showToast) {
            Toast.makeText(this, getString(R.string.slideshow_started), Toast.LENGTH_LONG).show();
        }

        final int sleep = Integer.parseInt(mPref.getString("slideshow_delay_key", "3")) * 1000;

        Log.d(TAG, String.format("START SlideShow with interval %d", sleep));
        
        // Each pass precaches the next photo during the sleep, then waits for the precache and for
        // showPhoto's decode. One interval therefore lasts the delay, plus any download time
        // beyond the delay, plus the decode. With looping on, the end of the feed wraps to the
        // first photo.
        slideShow = mExecutor.submit(new Runnable() {
            public void run() {
                // errors other than interruption restart the loop
                while (true) {
                    try {
                        while (!Thread.interrupted()) {
                            Photo next = mFeed.nextPhotoOf(mCurrentPhoto); 
                            // With looping off, reaching the end breaks out of the inner loop.
                            if (next == null && mPref.getBoolean("loop_slideshow_key", true)) {
                                next = mFeed.getPhotoList().get(0);
                            }
                            if (next == null) {
                                // reached the end without looping
                                break;
                            }
                            final Photo preCachePhoto = next;

                            Log.d(TAG, String.format("START cachePhoto next %s", next.getUri()));
                            Future<?> nextCache = mExecutor.submit(new Runnable() {
                                public void run() { cachePhoto(preCachePhoto); Log.d(TAG, String.format("DONE cachePhoto next %s", preCachePhoto.getUri())); }
                            });

                            Log.d(TAG, String.format("Sleeping %d, and next: %s", sleep, preCachePhoto.getUri()));
                            
                            // Cancelling the slideshow future interrupts this sleep or the get
                            // calls, ending in the InterruptedException branch.
                            Thread.sleep(sleep);

                            // Waits for the precache so showPhoto finds the file ready; the get on
                            // showPhoto's future then waits until the image task finishes.
                            nextCache.get();
                            Log.d(TAG, String.format("loading, sleeping OK show next photo"));

                            // show now...
                            showPhoto(preCachePhoto).get();
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    } catch (Throwable e) {
                        e.printStackTrace();
                        continue;
                    }
                    // This is reached on interruption or at the end of a non-looping feed. It
                    // clears the future and the wake lock; this thread can show no toast.
                    stopSlideShow(false);
                    return;
                }
            }
        });
    }

    public void stopSlideShow() {
        stopSlideShow(true);
    }

    /**
     * Synchronized because both the UI thread and the slideshow thread call it. Under the lock,
     * each acquired wake lock is released at most once, and the future is cancelled with
     * interruption before being cleared.
     */
    public synchronized void stopSlideShow(boolean showToast) {
        if (slideShow != null) {
            slideShow.cancel(true);
            if (showToast) {
                Toast.makeText(this, getString(R.string.slideshow_stopped), Toast.LENGTH_LONG).show();
            }
            slideShow = null;
        }

        if (wakelock != null) {
            wakelock.release();
            wakelock = null;
        }
    }

    /**
     * True from startSlideShow until stopSlideShow, including before the first photo changes.
     */
    public boolean isSlideShowRunning() {
        return slideShow != null;
    }
}
