/*
 * An Android activity that shows one page of a photo feed as a thumbnail grid, with the feed kind
 * chosen by a mode integer from the launching intent or from a launch-mode preference. It also
 * hands view intents and shortcut requests to other screens. onCreate builds a PhotoFeed through
 * mApi and passes it to updateViewByPhotoFeed, which loads the feed on mExecutor and thumbnails on
 * a private four-thread pool, posting UI changes through mHandler. The lifecycle callbacks share
 * the fields currentFeed and executor: onPause stops the pool and cleans the feed, onResume
 * redraws once the pool is shut down and the feed is clean, and onRetainNonConfigurationInstance
 * passes the feed to the next instance. In hot mode the photo list is serialized to a cache file
 * on pause and read back by onCreate within an hour.
 */
package com.galnezo.android.fotolife;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnezo.android.fotolife.FotolifeAPI.Folder;
import com.galnezo.android.fotolife.FotolifeAPI.FolderList;
import com.galnezo.android.fotolife.FotolifeAPI.PhotoFeed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class Fotolife extends FotolifeBase {
	
  private static final String TAG = "Fotolife";
  
	/**
	 * Request codes matched in onActivityResult; any other code returns there before the refresh
	 * check.
	 */
	private static final int PICK_UPLOAD_REQUEST = 1;
	private static final int SHOW_PHOTO_REQUEST = 2;
  
	/**
	 * Extra key for the 1-based page number; onCreate defaults it to 1, and the grid's next item
	 * sends getInitPage()+1.
	 */
	public static final String PAGE = "page";

	/**
	 * Extra key and values selecting the feed in onCreate; MODE_NOTHING shows a logo in place of
	 * the grid, and MODE_MYPAGE and MODE_USER get the user-page menu group.
	 */
	public static final String MODE="mode";
	public static final int MODE_HOT=1;
	public static final int MODE_LATEST=2;
	public static final int MODE_MYPAGE	=3;
	public static final int MODE_TAG=4;
	public static final int MODE_USER=5;
	public static final int MODE_NOTHING=6;
	public static final int MODE_FOLLOW=7;
	
	/**
	 * Pool of the latest updateViewByPhotoFeed call. A newer call, onPause, or the load itself
	 * once every thumbnail is queued shuts it down, and onResume reads its shutdown state.
	 */
	private ExecutorService executor;

	/**
	 * Unchecked exception that carries only a fixed message.
	 */
	public static final class ThankYou extends RuntimeException {
		public ThankYou() {
			super("Thank you for using Fotolife!");
		}
	}
	
	/**
	 * Set from the intent in onCreate, then read by onResume, the menu, openFolderPage and the
	 * thumbnail loop.
	 */
	int mMode;
	/**
	 * Assigned only in MODE_MYPAGE and MODE_FOLLOW; onResume compares it with the account
	 * preference.
	 */
	String mMyUsername;

	/**
	 * Feed now drawn. updateViewByPhotoFeed replaces it, it is retained across configuration
	 * changes, and onDestroy sets it to null.
	 */
	private PhotoFeed currentFeed = null; 
	/**
	 * Future of the feed-loading task, which a later updateViewByPhotoFeed cancels with
	 * interruption.
	 */
	private Future<?> showPhotoFeed = null;
	
  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns with no content view, and mMode stays 0, until the licence is agreed.
		if(!Eula.agreed(this)){
			return;
		}
	  
		ErrorReporter.setup(this);
    
		if(mPref.getBoolean("fullscreen_key", true)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		Intent intent = getIntent();
		String action = intent.getAction();
		// A shortcut request returns the shortcut as this activity's result and finishes without
		// showing a grid.
		if(Intent.ACTION_CREATE_SHORTCUT.equals(action)){
			setupShortcut();
			finish();
			return;
		}
		
		if(Intent.ACTION_VIEW.equals(action)){
			Uri data = intent.getData();
			// A view intent whose last segment is "up" goes straight to the image picker, but only
			// when an account is set. The site's root has no segment.
			if("up".equals(data.getLastPathSegment())
					&& mPref.getString("account_key", null) != null){
				Intent i = new Intent(Intent.ACTION_PICK);
				i.setType("image/jpeg");
				startActivityForResult(i, PICK_UPLOAD_REQUEST);
				return;
			}

			// Open the user page or a single photo depending on the URL path
			List<String> path = data.getPathSegments();
			// The number of path segments picks the target, and any other count falls through to
			// the normal grid. For six segments with "abc.png" last, fileext is {"abc","png"}, ext
			// is "p" and the photo id becomes "f:id:<segment 3>:abcp:image". The last segment
			// needs a dot for fileext[1] to exist.
			switch(path.size()){
			case 6:{
				// The feed is fetched only for its base Uri; PhotoView gets it along with an empty
				// list.
				currentFeed = mApi.retrieveUserPhotoFeed(path.get(3), null, 1);
				String[] fileext = path.get(5).split("\\.");
				String ext = "png".equals(fileext[1])?"p":"gif".equals(fileext[1])?"g":"j";
				startActivity(new Intent(this, PhotoView.class)
						.setAction(Intent.ACTION_VIEW)
						.putExtra("photo", (Parcelable)new Photo(String.format("f:id:%s:%s%s:image",path.get(3),fileext[0],ext)))
						.putExtra("base", currentFeed.getBase())
						.putExtra("list", new Photo[]{}) 
						.putExtra("page", 1)
						.putExtra("mode", MODE_HOT));
				finish();
				return;
			}
			case 2:
				// Two segments are read as user and photo id, and the extension letter is always
				// "j".
				currentFeed = mApi.retrieveUserPhotoFeed(path.get(0), null, 1);
				startActivity(new Intent(this, PhotoView.class)
						.setAction(Intent.ACTION_VIEW)
						.putExtra("photo", (Parcelable)new Photo(String.format("f:id:%s:%sj:image",path.get(0),path.get(1))))
						.putExtra("base", currentFeed.getBase())
						.putExtra("list", new Photo[]{})
						.putExtra("page", 1)
						.putExtra("mode", MODE_HOT));
				finish();
				return;
			case 1:
				// A single segment opens that user's page; startFotolifeActivity swallows its own
				// NullPointerException because no layout is set yet.
				startFotolifeActivity(
						new Intent(this, Fotolife.class)
								.putExtra("mode", MODE_USER)
								.putExtra("username", path.get(0)));
				finish();
				return;
			}
		}

		
		setContentViewWithCustomTitle(R.layout.main);
    
		initGridView();
		
		
    // Without a mode extra the launch mode comes from the preferences through
    // Setting.getLaunchMode.
    mMode = intent.getIntExtra(MODE, Setting.getLaunchMode(mPref));

    Log.d(TAG, String.format("MODE: %d",mMode));
		
		PhotoFeed feed = null;
		// After a configuration change the retained feed is drawn again without refetching;
		// onRetainNonConfigurationInstance cleared its api reference first.
		if(null!= (currentFeed = (PhotoFeed)getLastNonConfigurationInstance())) {
			updateViewByPhotoFeed(currentFeed);		
		} else{
			try {
				// get page for everything
				String folder = intent.getStringExtra("folder");
				int page = intent.getIntExtra(PAGE, 1);
				
        switch(mMode){
				case MODE_HOT:
					feed = mApi.retrieveHotPhotoFeed(page);
					setTitle(R.string.title_hot);
					// The cached hot photo list is reused for up to an hour
					final File hotCache = mCache.getCacheFile("hotfoto");
					// 3600000 ms is 60 × 60 × 1000. A file modified exactly an hour ago counts as
					// stale. Deleting it lets onPause write a fresh list, since onPause writes
					// only when the file is absent.
					if(!hotCache.exists() || hotCache.lastModified() <= System.currentTimeMillis() - 3600000){
					  hotCache.delete();
					  break;
					}
          Log.d(TAG,String.format("from Cache hotofoto"));
    			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(hotCache));
    			try {
    				// When the read fails, setPhotoList is skipped, so the feed is used as
    				// retrieveHotPhotoFeed built it.
    				ArrayList<Photo> list = Utils.uncheckedCast(ois.readObject());
    				feed.setPhotoList(list);
    				feed.setPage(page + 1); // the cached list is this page, already loaded
    			} catch ( Exception e ) {
            e.printStackTrace();
    			}
          ois.close();
					break;
				case MODE_LATEST:
					feed = mApi.retrieveRecentPhotoFeed(page);
					setTitle(R.string.title_latest);
					break;
				case MODE_MYPAGE:{
					mMyUsername = getUsername();
					feed = mApi.retrieveUserPhotoFeed(mMyUsername, folder, page);
					setTitle(getString(R.string.title_mypage,
							folder==null?"":folder.equals("favorite")?getString(R.string.menu_stars):folder), page);
					break;
				}
				case MODE_FOLLOW:{
					mMyUsername = getUsername();
					feed = mApi.retrieveFollowPhotoFeed(mMyUsername, page);
					setTitle(getString(R.string.title_favorites,mMyUsername),page);
					break;
				}
				case MODE_TAG:
					feed = mApi.retrieveTagPhotoFeed(intent.getStringExtra("tagname"), intent.getStringExtra("username"), page);
					setTitle(getString(R.string.title_tag,
							intent.getStringExtra("tagname"),
							intent.getStringExtra("username")==null?"":intent.getStringExtra("username")),page);
					break;
				case MODE_USER:
					feed = mApi.retrieveUserPhotoFeed(intent.getStringExtra("username"), folder, page);
					setTitle(getString(R.string.title_userpage,
							intent.getStringExtra("username"),
							folder==null?"":folder.equals("favorite")?getString(R.string.menu_stars):folder), page);
					break;
				case MODE_NOTHING:{
					// Logo screen: taps on the logo or the black root open the options menu. It
					// returns before any feed is drawn, so currentFeed stays null and no pool is
					// made.
					LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
					params.gravity = Gravity.CENTER;
					ImageView logo = new ImageView(this);
					logo.setImageResource(R.drawable.logo);
					logo.setLayoutParams(params);
					logo.setClickable(true);
					logo.setOnClickListener(new OnClickListener(){
						public void onClick(View view) {
							openOptionsMenu();
						}
					});
					ViewGroup root = (ViewGroup)findViewById(R.id.root);
					root.addView(logo);
          root.setBackgroundColor(0xFF000000);
					root.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
							openOptionsMenu();
						}
					});
					findViewById(R.id.gridview).setVisibility(View.GONE);
					findViewById(R.id.title_progress).setVisibility(View.INVISIBLE);
					
					if(mPref.getBoolean("send_bug_key", true)){
						ErrorReporter.bugreport(this);
					}
					return;
				}
				}
        Log.d(TAG, "setPage Extra: "+String.valueOf(page));
				// Skips drawing when the UI thread's interrupt flag is set, and clears that flag
				// either way.
				if(!Thread.interrupted())updateViewByPhotoFeed(feed);
			} catch ( IOException e ) {
				// Only an unreadable hot cache gets here: the feed is drawn from the network.
				e.printStackTrace();
				updateViewByPhotoFeed(feed);
			}
		}
	}

	/**
	 * Nothing is added to the bundle; the feed survives configuration changes through
	 * onRetainNonConfigurationInstance.
	 */
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
  }
	
	@Override
	protected void onResume() {
    Log.d(TAG, "onResume"+toString());
		super.onResume();
		
		// Applied on every resume, so a changed fullscreen setting takes effect on return from the
		// settings screen.
		if(mPref.getBoolean("fullscreen_key", true)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// Reload my page when the account has changed
		String username = mPref.getString("account_key",null);
		// The reference test catches both-null and same-object cases, and equals covers equal
		// strings held in different objects. For example, null then "alice" reloads, while "alice"
		// and an equal "alice" do not. The reload clears the top through startFotolifeActivity.
		if(mMode == MODE_MYPAGE && mMyUsername != username
				&& (mMyUsername == null || !mMyUsername.equals(username))){
			startFotolifeActivity(new Intent(this, Fotolife.class)
				.putExtra("mode", MODE_MYPAGE));
			finish(); return;
		}
		
		// Redraws only after the thumbnail pool has been shut down (onPause or a finished load)
		// and the feed reports isClean(), for example after onPause stopped its loading or
		// onLowMemory cleaned it. Otherwise loading is still running or nothing needs redrawing.
		if(null == executor
        || !executor.isShutdown()
        || null == currentFeed
        || !currentFeed.isClean()){
      return;
    }
    
    Log.d(TAG, "onResume: updateViewByPhotoFeed");

    updateViewByPhotoFeed(currentFeed);
	}
	
	@Override
	public void onStop() {
    super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the feed and pool references so the bitmaps can be collected; running tasks keep
		// their own pool in a local.
		currentFeed = null;
		executor = null;
		System.gc();
	}
	
  @Override
	public void onLowMemory() {
    Log.d(TAG, "onLowMemory"+toString());
    // The feed is cleaned only when this is not the task root and a feed is loaded.
    if(!isTaskRoot() && currentFeed != null) currentFeed.clean(true);
    super.onLowMemory();
	}
	
  /**
   * Wires grid taps: the trailing next item opens the following page, and any other cell opens
   * that photo alone.
   */
  public void initGridView() {
	  final GridView gridview = (GridView) findViewById(R.id.gridview);
    gridview.setOnItemClickListener( new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View v,
          int position, long id) {
        ImageAdapter adapt = (ImageAdapter)parent.getAdapter();
        if(adapt.isNextButton(position)){
          Log.d(TAG, String.format("Next Page"));
          ((GridView)findViewById(R.id.gridview)).setAdapter(null);
          currentFeed.clean(true);
          System.gc();
          final Intent i = (Intent)getIntent().clone();
          i.putExtra(PAGE, currentFeed.getInitPage()+1);
          i.setFlags(0);
          startActivity(i);
        } else {
          Log.d(TAG, String.format("Show Photo"));
          startPhotoView((Photo)gridview.getItemAtPosition(position), PhotoView.MODE_SINGLE);
        }
      }
    });
  }
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);	
		new MenuInflater(this).inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The "my page" move item shows only on another user's page, since it would lead to the
		// current page in MODE_MYPAGE.
		if(mMode == MODE_MYPAGE || mMode == MODE_USER){
			menu.setGroupVisible(R.id.menu_group_userpage, true);
			menu.setGroupVisible(R.id.menu_group_other, false);
			if(mMode == MODE_MYPAGE){
				menu.findItem(R.id.menu_folder).setTitle(getString(R.string.menu_folder));
				menu.findItem(R.id.menu_move).getSubMenu().findItem(R.id.menu_mypage).setVisible(false);
			} else {
				menu.findItem(R.id.menu_folder)
				.setTitle(
						getString(R.string.menu_user_folder,
								getIntent().getStringExtra("username"))
						);
			  menu.findItem(R.id.menu_move).getSubMenu().findItem(R.id.menu_mypage).setVisible(true);
			}
		} else {
			menu.setGroupVisible(R.id.menu_group_userpage, false);
			menu.setGroupVisible(R.id.menu_group_other, true);
			menu.findItem(R.id.menu_move).getSubMenu().findItem(R.id.menu_mypage).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
		case R.id.menu_upload:
			String username = getUsername();
			// Without an account, nothing happens.
			if(username != null) {
		    try{
		      startActivityForResult(new Intent(Intent.ACTION_PICK)
		      .setType("image/*")
		      .setClassName("com.cooliris.media","com.cooliris.media.Gallery"),
		      PICK_UPLOAD_REQUEST);
		    }catch(ActivityNotFoundException e) {
		      startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"),
		                             PICK_UPLOAD_REQUEST);
		    }
			}
			break;
		case R.id.menu_slideshow:
			// A slideshow starts at the page's first photo; a grid tap shows a single photo. The
			// logo screen has no feed.
			if(currentFeed != null && currentFeed.size() > 0){
				// Page 3 starts at index (3-1)*50 = 100 in the feed's photo list.
				startPhotoView(currentFeed.get((currentFeed.getInitPage()-1)*50), PhotoView.MODE_SLIDESHOW);
			}
			break;
		case R.id.menu_folder:
			openFolderPage();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
		case PICK_UPLOAD_REQUEST:
			// A picked image goes to PhotoShare and this screen closes.
			if(resultCode == RESULT_OK){
        Uri uri =  intent.getData();
        Log.d(TAG, "PICK_UPLOAD_REQUEST: "+uri.toString());
		    startActivity(new Intent(this,PhotoShare.class)
            .putExtra(Intent.EXTRA_STREAM, uri));
        finish();
			} else if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
				finish(); return;
			}
			break;
		case SHOW_PHOTO_REQUEST:
			break;
		default:
			return;
		}
		// PhotoView can return refresh=true; the same feed is then cleaned and drawn again, so its
		// thumbnails reload.
		if(resultCode == RESULT_OK && intent.getBooleanExtra("refresh",false)){
			currentFeed.clean(true);
			updateViewByPhotoFeed(currentFeed);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Interrupts thumbnail downloads when the screen is left. Their bitmaps are dropped, so
		// onResume draws the feed again with all its thumbnails.
		if(executor != null && !executor.isShutdown()){
			executor.shutdownNow();
			currentFeed.clean();
		}
	// Writes only when no cache file exists, so the file's age counts from the first write and
	// onCreate's hour check expires it. Any exception, including one from a null feed, is logged
	// and ignored.
	if(mMode == MODE_HOT){
	  try {
      Log.d(TAG,String.format("Cache hotfoto: %d", currentFeed.size()));
      File hotCache = mCache.getCacheFile("hotfoto");
      if(!hotCache.exists()){
  			final ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(hotCache));
  			try {
  			  oos.writeObject(currentFeed.getPhotoList());
  			} catch ( IOException e ) {
  			  hotCache.delete(); // a cut-off list would be read back within the hour
  			  throw e;
  			} finally {
  			  oos.close();
  			}
      }
    } catch ( Exception e ) {
      e.printStackTrace();
    }
	  }
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Clears the feed's api reference before handing the feed on; with no feed the
		// NullPointerException is swallowed and null is returned.
		try {
		currentFeed.setApi(null);  
		} catch(NullPointerException e) {}
		return currentFeed;
	}
	
	/**
	 * Synchronized on the activity, so two calls cannot both swap the adapter and pool at once.
	 * Each call builds a new adapter, so earlier thumbnails leave the grid until this load adds
	 * them again.
	 */
	public synchronized void updateViewByPhotoFeed(final PhotoFeed feed){
    currentFeed = feed;
		final ImageAdapter adapter = new ImageAdapter(this);
		adapter.setBorderColor(mPref.getBoolean("black_border_key", false)?0xFF000000:0xFFFFFFFF);
		final GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
    final Runnable notifyDataSetChanged = new Runnable(){
          public void run() {
            // Each thumbnail posts this runnable a second later. The first run removes the copies
            // still queued, so bitmaps finishing close together share one adapter refresh.
            mHandler.removeCallbacks(this);
            Log.d(TAG,String.format("notifyDataSetChanged"));
            adapter.notifyDataSetChanged();
          }
        };
    if(executor != null && !executor.isShutdown()){
			executor.shutdownNow();
		}
		// A new pool of four threads downloads thumbnails. The old pool is interrupted first, and
		// its tasks check the interrupt flag between steps, so stale work stops before it sets a
		// bitmap. This load keeps its own pool in a local, so a later update or onDestroy, which
		// replace the field, cannot make it shut down another load's pool or read null.
		final ExecutorService executor = this.executor = Executors.newFixedThreadPool(4);
		final ProgressBar progressbar = (ProgressBar)findViewById(R.id.title_progress);
		progressbar.setVisibility(View.VISIBLE);

		// Interrupts the previous feed task so it stops adding photos to an adapter that is no
		// longer shown.
		if(showPhotoFeed != null) {
			showPhotoFeed.cancel(true);
		}
    showLoadingDialog();
    // Runs on mExecutor. Without a network it waits 10 seconds and checks again, and an interrupt
    // during the wait ends the task.
    showPhotoFeed = mExecutor.submit(new Runnable(){
			public void run() {
				while (true) {
					if (isNetworkConnected()) {
  		  		mHandler.post(new Runnable(){
  						public void run() {
  				      mProgressDialog.setMessage(getString(R.string.loading));	    				
  						}
  		    	});
  	  			// Only an empty feed is fetched, so retained or cached feeds skip the network
  	  			// load.
  	  			if (feed.size() == 0) feed.loadNextFeed();
  	  			mHandler.post(new Runnable() {
							public void run() {
								hideLoadingDialog();
                if(mPref.getBoolean("send_bug_key", true)){
                  ErrorReporter.bugreport(Fotolife.this);
                }
							}
						});
					} else {
						// Wait until the network becomes available
						mHandler.post(new Runnable(){
							public void run() {
								mProgressDialog.setMessage(getString(R.string.waiting_network));			}
		    	});
						try {
							Thread.sleep(10000);
							continue;
						} catch ( InterruptedException e ) {
							return;
						}
					}
				  // Load thumbnails of the current page (50 photos per page)
				  for(int i= 0, len = 50; i< len; i++){
				    // With getInitPage() 2 the indices are 50 to 99; a null entry past the end of
				    // a short page is skipped.
				    final Photo photo = feed.get((feed.getInitPage()-1)*50+i);
				    if(photo==null)continue;
				    adapter.add(photo);
  					// Hot and latest feeds never set the next flag from photos; other modes keep
  					// the flag of the last photo added.
  					if(mMode!=MODE_HOT && mMode!=MODE_LATEST){
    					adapter.setHasNext(photo.isHasNext());
    				}
		    	
					try{
            // Photos that already hold a bitmap, such as those of a retained feed, are added
            // without a download.
            if(photo.getBitmap()==null){
				  	executor.execute(new Runnable() {
						public void run() {
							final String key = "thum"+photo.filename();
							try {
								if(Thread.interrupted()) return;
								// On a cache miss mCache calls run for a stream. A non-200 status
								// or an IO error yields a null stream, and a null file here ends
								// the task with the photo left without a bitmap.
								File file = mCache.get(key, new Cache.NotExists(){
									public InputStream run() {
										Log.d(TAG,"retrieve: "+photo.getImageurlmedium());
										InputStream is = null;
										try {
											final HttpResponse res = Utils.getHttpClient().execute(new HttpGet(photo.getImageurlmedium()));
											if(res.getStatusLine().getStatusCode() != 200){
												throw new IOException();
											}
											is = res.getEntity().getContent();
										} catch ( IOException e ) {
											e.printStackTrace();
										}
										return is;
									}});
								if(file==null) {
									Log.d(TAG,"Failed to retrieve photo input: "+photo.getImageurlmedium());
									return;
								}
								InputStream input = new BufferedInputStream(new FileInputStream(file), 8192);
								Bitmap bitmap;
								try {
									if(Thread.interrupted()) return;
									BitmapFactory.Options options = new BitmapFactory.Options();
									bitmap = BitmapFactory.decodeStream(input, null, options);
								} finally {
									input.close();
								}
								if(Thread.interrupted()) return;
								photo.setBitmap(bitmap);
								if(Thread.interrupted()) return;
								mHandler.postDelayed(notifyDataSetChanged, 1000);
							} catch( OutOfMemoryError e ){
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} 
						});
  				}
				} catch ( RejectedExecutionException e ) {
				}
			}
				// Refreshes the grid even when no thumbnail is downloaded, so cached and empty
				// cells still show.
				mHandler.post(notifyDataSetChanged);
				
			// After shutdown, isShutdown is true, which lets onResume redraw later. The wait ends
			// when every queued download finishes, or when the feed task is cancelled with
			// interruption, in which case the progress bar is not hidden.
			executor.shutdown();
			try {
				executor.awaitTermination(Long.MAX_VALUE,TimeUnit.SECONDS);
			} catch ( InterruptedException e ) {
				e.printStackTrace();
				return;
			}
			mHandler.post(new Runnable() {
				public void run() {
					Log.d(TAG,"progressbar INVISIBLE");
					progressbar.setVisibility(View.INVISIBLE);
					
					Log.d(TAG, String.format("total: %dKB, free: %dKB, used: %dKB",
							(Runtime.getRuntime().totalMemory()/1024),
							(Runtime.getRuntime().freeMemory()/1024),
							(Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024));
					
					// An empty page swaps the grid for the empty_page view.
					if(adapter.getCount() == 0) {
						gridview.setVisibility(View.GONE);
						findViewById(R.id.empty_page).setVisibility(View.VISIBLE);
					}
				}
			});
				return;
			}
			}
		});
	}

	public void setTitle(String title){
		setTitle(title,1);
	}
	
	public void setTitle(String title, int page){
    final TextView titleView = (TextView)findViewById(R.id.title);
		if(title==null){
		  titleView.setText(getString(R.string.app_name));
			return;
		}
		// Page 1 shows the title alone; higher pages append the formatted pages string.
		titleView.setText(page > 1 ?
				title+getString(R.string.pages, page):
					title
					);
	}

	@Override
	public void setTitle(int id){
		setTitle(getString(id));
	}

	
	/**
	 * Fetches the folder list on mExecutor and shows it as a dialog. A missing username throws so
	 * the error dialog appears, and each path ends by hiding the loading dialog.
	 */
	void openFolderPage(){
	  showLoadingDialog();
	  mExecutor.execute(new Runnable (){
	    public void run() {
			try {
			final String username = mMode==MODE_MYPAGE ?
					getUsername() :
					getIntent().getStringExtra("username")
					;
			if(username == null) throw new RuntimeException();
			final FolderList folderList;
			folderList = mApi.retrieveFolder(username);
			// "Top" goes at index 0 and maps to a null folder; with the stars preference, index 1
			// maps to "favorite". For example, with the list [Top, Stars, A, B], position 2 opens
			// folder A's toString().
			folderList.add(0, new Folder(
					getString(R.string.folder_top),
					folderList.isPrivate));
			if(mPref.getBoolean("show_star_in_folder_key", false)){
				folderList.add(1, new Folder(
						getString(R.string.menu_stars),
						folderList.isPrivate));
			}
			final ArrayAdapter<Folder> adapter = new ArrayAdapter<Folder>(Fotolife.this, R.layout.account_spinner_dropdown, R.id.text, folderList) {
				@Override
				public View getView(int pos, View v, ViewGroup g) {
				  View ret = super.getView(pos, v, g);
		    	
					final Folder selectedFolder = getItem(pos);
					TextView textView = (TextView)ret.findViewById(R.id.text);
					textView.setText(selectedFolder.name);
					if(selectedFolder.isPrivate()){
						ret.findViewById(R.id.lock_image).setVisibility(View.VISIBLE);
					} else {
						ret.findViewById(R.id.lock_image).setVisibility(View.INVISIBLE);
					}
					return ret;
				}
			};
			// Skips the dialog when this worker has been interrupted.
			if(!Thread.interrupted())mHandler.post(new Runnable() {
				public void run() {
          new AlertDialog.Builder(Fotolife.this)
          .setIcon(R.drawable.icon)
          .setTitle(R.string.folder)
          .setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int pos) {
						hideLoadingDialog();
						((GridView)findViewById(R.id.gridview)).setAdapter(null);
						currentFeed.clean(true);
						startActivity(new Intent(Fotolife.this, Fotolife.class)
						.putExtra("mode", mMode)
						.putExtra("username", username)
						.putExtra("folder", 
								mPref.getBoolean("show_star_in_folder_key", false)?
										pos == 0?null:
											pos == 1?"favorite":
										folderList.get(pos).toString():
											pos == 0?null:
												folderList.get(pos).toString()));
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						hideLoadingDialog();
					}
				}).show();
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
			mHandler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(Fotolife.this)
					.setTitle(R.string.error_dialog_title)
					.setMessage(R.string.error_retieve_folder)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							hideLoadingDialog();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							hideLoadingDialog();
						}
					})
					.show();
				}
			});
		}
	    }
	  });
	}

	@Override
	protected void startFotolifeActivity(final Intent i){
		// With no layout or feed yet, as when a view intent opens a user page from onCreate, the
		// NullPointerException is swallowed and the new activity still starts.
		try{((GridView)findViewById(R.id.gridview)).setAdapter(null);
		currentFeed.clean(true);
    }catch(NullPointerException e){}
    System.gc();
    // With CLEAR_TOP, an instance of this activity already in the task and the ones above it are
    // closed when the target is started.
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		super.startFotolifeActivity(i);
	}
	
	void startPhotoView(Photo photo, int mode){
	    // Passes the whole photo list as an array and the feed's page. The result code
	    // SHOW_PHOTO_REQUEST makes onActivityResult check the refresh flag.
	    Uri base = currentFeed.getBase();
		Photo[] list = currentFeed.getPhotoList().toArray(
        new Photo[currentFeed.getPhotoList().size()]);
		startActivityForResult(
				new Intent(this, PhotoView.class)
					.setAction(Intent.ACTION_VIEW)
					.putExtra("photo", (Parcelable)photo)
					.putExtra("base", base)
					.putExtra("list", list)
					.putExtra("page", currentFeed.getPage())
					.putExtra("mode", mode),
					SHOW_PHOTO_REQUEST);
	}

	/**
	 * Builds a home-screen shortcut whose view intent targets this class with a path ending in
	 * "up", so onCreate sends it straight to the image picker when an account is set.
	 */
	private void setupShortcut(){
		final Intent shortcutIntent =
	    new Intent(Intent.ACTION_VIEW)
    		.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP)
    		.setClassName(this, getClass().getName())
    		.setData(Uri.parse("http://f.hatena.ne.jp/my/up"))
    		;
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.menu_upload));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
		setResult(RESULT_OK, intent);
	}
}
