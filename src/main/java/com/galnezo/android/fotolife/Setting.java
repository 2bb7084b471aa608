/*
 * Builds the app's settings screen and supplies static helpers that other code uses to read those
 * settings. onCreate loads the preference layout, handles intents that ask for a login or for the
 * stored credentials, wires click handlers, and fills the image-size and slideshow-delay lists.
 * Login runs either through an external account picker (onActivityResult) or through an inline
 * dialog (userRequest, ensureNetwork). Both paths store the same four credential keys and then
 * call updateAccountSummary and updateRemoteSettings. The static helpers remoteSetting and relogin
 * share those keys, and the autoupload preference starts or stops the photo share service bound in
 * onResume and unbound in onPause.
 */
package com.galnezo.android.fotolife;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnezo.android.accounts.HatenaAccounts;
import com.galnezo.android.accounts.HatenaAccounts.UserInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Setting extends PreferenceActivity implements OnSharedPreferenceChangeListener {
	/**
	 * Log tag for every Log call in this class.
	 */
	static protected final String TAG = "FotolifePreference";

	/**
	 * Request code passed to startActivityForResult in userRequest and matched again in
	 * onActivityResult.
	 */
	protected static final int USER_REQUEST = 1;

	/**
	 * Shared-preference keys. ACCOUNT, PASSWORD, RANDOMKEY and RKM are always written together
	 * after a login and removed together on logout.
	 */
	public static final String ACCOUNT = "account_key";
	public static final String RKM = "account_rkm_key";
	public static final String RANDOMKEY = "account_randomkey_key";
	public static final String PASSWORD = "account_pass_key";
	public static final String MODE = "mode";
	public static final String AUTOROTATE = "autorotate_alt_key";
	/**
	 * The two MODE values are bit masks passed as the mode argument of shouldAutoRotate; the
	 * ALWAYS, EXCEPT_SLIDESHOW and NONE values are the bits tested against them.
	 */
	public static final int AUTOROTATE_MODE_SLIDESHOW = 1;
	public static final int AUTOROTATE_MODE_SINGLE_PHOTO = 3;
	public static final int AUTOROTATE_ALWAYS = 1;
	public static final int AUTOROTATE_EXCEPT_SLIDESHOW = 2;
	public static final int AUTOROTATE_NONE = 4;
	public static final String AUTOUPLOAD = "autoupload_key";
	public static final String QUALITY = "quality_key";
	public static final String LAST_FOLDER = "last_folder_key";
	public static final String SHOW_STAR = "show_star_in_folder_key";
	public static final String LAUNCH_MODE="launch_mode_key";
	public static final String FULLSCREEN="fullscreen_key";
	public static final String SEND_BUG="send_bug_key";
	public static final String SLIDESHOW_DELAY="slideshow_delay_key";
	public static final String DEBUG_MODE="debug_mode_key";
	public static final String SHOW_MYPHOTO_ON_STARTUP = "show_myphoto_on_startup_key";

	protected ExecutorService mExecutor;
	protected ProgressDialog mProgressDialog;
	/**
	 * Created while the activity is constructed, so it posts to the main thread; the worker thread
	 * in updateRemoteSettings uses it to update preferences.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Created in onCreate and reused by every updateRemoteSettings call.
	 */
	private FotolifeAPI api;

	/**
	 * Target image size as a (type, size) pair. It converts to and from the string values stored
	 * under QUALITY and to the labels shown in the list.
	 */
	public static class Quality {
		public static final int ORIGINAL = 0;
		public static final int FIT_DEVICE = 1;
		public static final int OTHER = 2;
		public int size;
		public int type;

		public Quality(int size) {
			this.size = size;
			type = OTHER;
		}

		public Quality(int size, int type) {
			this.size = size;
			this.type = type;
		}

		/**
		 * Parses a stored entry value. "fit_device" takes the longer side of the current display,
		 * a value starting with "original" gives size 0, and "size800" parses the digits after the
		 * first four characters as 800. A string matching none of these leaves both fields at 0,
		 * which equals the ORIGINAL pair.
		 */
		public Quality(String quality, Context context) {
			Context appContext = context.getApplicationContext();
			if (quality.equals("fit_device")) {
				WindowManager wm = (WindowManager) appContext
						.getSystemService(Context.WINDOW_SERVICE);
				Display d = wm.getDefaultDisplay();
				size = Math.max(d.getWidth(), d.getHeight());
				type = FIT_DEVICE;
			} else if (quality.startsWith("original")) {
				type = ORIGINAL;
				size = 0;
			} else if (quality.startsWith("size")) {
				type = OTHER;
				size = Integer.parseInt(quality.substring(4));
			}
		}

		/**
		 * Label shown in the list; the FIT_DEVICE and OTHER labels take size as a format argument.
		 */
		public String toEntry(Context context) {
			return type == ORIGINAL ? context
					.getString(R.string.quality_entries_original) : type == FIT_DEVICE ? context
					.getString(R.string.quality_entries_fit_device, size)
					: context.getString(R.string.quality_entries_size, size);
		}

		/**
		 * Inverse of the string constructor: Quality(480) gives "size480", which parses back to
		 * size 480 with type OTHER.
		 */
		public String toEntryValue(Context context) {
			return type == ORIGINAL ? "original"
					: type == FIT_DEVICE ? "fit_device" : String.format(
							"size%d", size);
		}

		/**
		 * Two qualities match when both type and size are equal.
		 */
		@Override
		public boolean equals(Object another) {
			if (another != null) {
				Quality q = (Quality) another;
				return this.type == q.type && this.size == q.size;
			} else {
				return false;
			}
		}

	}

	/**
	 * Always returns exactly three entries, which onCreate relies on when it indexes 0 to 2. A
	 * 1280x720 display gives original, fit 1280 and 480. A 480x320 display (max 480) gives
	 * original, 800 and fit 480, so the fixed size is larger than the device size there.
	 */
	public static ArrayList<Quality> getQualityList(Context context) {
		Context appContext = context.getApplicationContext();
		ArrayList<Quality> qualityList = new ArrayList<Quality>();

		qualityList.add(new Quality(0, Quality.ORIGINAL));

		WindowManager wm = (WindowManager) appContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int w = d.getWidth();
		int h = d.getHeight();
		int max = Math.max(w, h);

		// The order depends on the device size so that the listed sizes run from largest to
		// smallest.
		if (max >= 800) {
			qualityList.add(new Quality(max, Quality.FIT_DEVICE));
			qualityList.add(new Quality(480));
		} else {
			qualityList.add(new Quality(800));
			qualityList.add(new Quality(max, Quality.FIT_DEVICE));
		}

		return qualityList;
	}

	/**
	 * Returns true unless the setting excludes the given mode. With "except_slideshow", a single
	 * photo (3, which has bit 2) rotates but a slideshow (1) does not. With "none", neither mode
	 * has bit 4, so both give false. "always" and any other value give true.
	 */
	public static boolean shouldAutoRotate(SharedPreferences pref, int mode) {
		boolean rotate = true;
		String autorotate = pref.getString(AUTOROTATE, "always");
		if ("except_slideshow".equals(autorotate)) {
			if ((mode & AUTOROTATE_EXCEPT_SLIDESHOW) == 0) {
				rotate = false;
			}
		} else if ("none".equals(autorotate)) {
			if ((mode & AUTOROTATE_NONE) == 0) {
				rotate = false;
			}
		}

		return rotate;
	}

	/**
	 * Maps the stored launch mode to a Fotolife mode constant. When nothing is stored, the default
	 * follows SHOW_MYPHOTO_ON_STARTUP, and an unknown string falls back to MODE_HOT.
	 */
	public static int getLaunchMode(SharedPreferences pref) {
		String default_launch_mode;
		if (pref.getBoolean(SHOW_MYPHOTO_ON_STARTUP, false)) {
                        // 「マイフォト」にする。
                        default_launch_mode = "mypage";
		} else {
                        // 「はてなフォトライフに共有」にする。
                        default_launch_mode = "hotfoto";
		}
		String launch_mode = pref.getString(LAUNCH_MODE, default_launch_mode);
		int launch;
		if (launch_mode.equals("hotfoto")) {
			launch = Fotolife.MODE_HOT;
		} else if (launch_mode.equals("latest")) {
			launch = Fotolife.MODE_LATEST;
		} else if (launch_mode.equals("mypage")) {
			launch = Fotolife.MODE_MYPAGE;
		} else if (launch_mode.equals("nothing")) {
			launch = Fotolife.MODE_NOTHING;
		} else {
			launch = Fotolife.MODE_HOT; // fallback to da default
		}
		return launch;
	}

    /**
     * Blocking call that makes at most five attempts. Each IOException triggers relogin and a
     * one-second pause; the first success breaks out before the pause. Returns null if every
     * attempt fails or the thread is interrupted, so the caller must not run it on the main
     * thread.
     */
    public static final FotolifeAPI.Setting remoteSetting(Context context) {
        FotolifeAPI.Setting setting = null;
        FotolifeAPI api = new FotolifeAPI();
        int i = 5;
        while(i-- > 0) {
            try {
                // Credentials are reread on each attempt so that a retry uses the keys relogin
                // just stored.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				String username = pref.getString(Setting.ACCOUNT, null);
				String randomkey = pref.getString(Setting.RANDOMKEY, null);
				String rkm = pref.getString(Setting.RKM, null);
				api.setUsername(username);
				api.setRandomkey(randomkey);
				api.setRkm(rkm);
                setting = api.retrieveFotolifeSettings();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, String.format("remoteSetting failed. relogin...."));
                relogin(context);
            } 
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        return setting;
    }
    
    /**
     * Logs in again with the stored username and password, overwriting all four credential keys.
     * Returns false when either value is missing or the login returns null. commit writes
     * synchronously, so the new keys are readable as soon as this returns.
     */
    public static final boolean relogin(Context context) {
        boolean ret = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String username = pref.getString(Setting.ACCOUNT, null);
        String password = pref.getString(Setting.PASSWORD, null);
        
        if (username != null && password != null) {
            UserInfo userinfo = HatenaAccounts.login(username, password);
            if (userinfo != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(ACCOUNT, userinfo.getUsername());
                editor.putString(PASSWORD, userinfo.getPassword());
                editor.putString(RANDOMKEY, userinfo.getRandomkey());
                editor.putString(RKM, userinfo.getRkm());
                editor.commit();
                ret = true;
            }
        }      
        return ret;
    }
    

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// OnCreate is called when the settings page is loaded.
		// In this case we will either need a Login to account, or allow the user
		// to change his prefs
		// If the mode is defined, then we do a login in the activity and separately
		// display the update preferences dialog.
		// If no mode is defined, then we display the preferences.

		if (Eula.agreed(this)) {
			addPreferencesFromResource(R.xml.setting);

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			Intent intent = getIntent();

			String mode = intent.getStringExtra(Setting.MODE);

			// A caller can ask for the login screen directly by passing MODE=ACCOUNT; the stored
			// username is handed to the picker as the current account.
			if (mode != null && mode.equals(Setting.ACCOUNT)) {
				String username = pref.getString(Setting.ACCOUNT, null);
				userRequest(username);
			}

			if ("com.galnezo.android.accounts.ACTION_SET".equals(intent
					.getAction())) {
				String username = intent.getStringExtra("username");
				userRequest(username);
			}

			// Answers a credential request: the result stays RESULT_CANCELED unless the caller is
			// the accounts package and a username is stored, and the activity finishes either way.
			// getCallingPackage is only non-null when the activity was started for a result.
			if ("com.galnezo.android.accounts.ACTION_SCAN_ACCOUNT"
					.equals(intent.getAction())) {
				String pkg = getCallingPackage();

				setResult(RESULT_CANCELED, null);

				if ("com.galnezo.android.accounts".equals(pkg)) {
					String username = getPreferenceManager()
							.getSharedPreferences().getString(Setting.ACCOUNT,
									null);
					if (username != null) {
						String password = getPreferenceManager()
								.getSharedPreferences().getString(
										Setting.PASSWORD, null);
						Intent intent2 = new Intent();
						intent2.putExtra("username", username);
						intent2.putExtra("password", password);
						setResult(RESULT_OK, intent2);
					}
				}

				finish();
			}

			PreferenceScreen pAccount = (PreferenceScreen) findPreference("account_key");
			pAccount
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							String username = getPreferenceManager()
									.getSharedPreferences().getString(
											Setting.ACCOUNT, null);

							// When logged in, this entry acts as logout. Confirming removes all
							// four credential keys and then refreshes both summaries, which
							// disables the account-dependent entries.
							if (username != null) {
								new AlertDialog.Builder(Setting.this)
										.setIcon(R.drawable.icon)
										.setTitle(R.string.already_logged_in)
										.setMessage(
												getString(
														R.string.already_logged_in_message,
														username))
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														Editor editor = getPreferenceManager()
																.getSharedPreferences()
																.edit();
														editor
																.remove(Setting.ACCOUNT);
														editor
																.remove(Setting.PASSWORD);
														editor
																.remove(Setting.RANDOMKEY);
														editor
																.remove(Setting.RKM);
														editor.commit();
														updateAccountSummary();
														updateRemoteSettings();
													}
												}).setNegativeButton(
												R.string.cancel,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														// NOP
													}
												}).show();
							} else {
								userRequest(null);
							}

							return true;
						}
					});

			PreferenceScreen pAutouploadFolder = (PreferenceScreen) findPreference("autoupload_folder_key");
			pAutouploadFolder
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							String username = PreferenceManager
									.getDefaultSharedPreferences(Setting.this)
									.getString(Setting.ACCOUNT, null);

							// The notice text is HTML with the username substituted;
							// LinkMovementMethod makes its links clickable.
							TextView notice = new TextView(Setting.this);
							notice.setPadding(10, 10, 10, 10);
							notice.setText(Html
									.fromHtml(getString(
											R.string.autoupload_folder_notice,
											username)));
							notice.setMovementMethod(LinkMovementMethod
									.getInstance());

							new AlertDialog.Builder(Setting.this)
									.setIcon(R.drawable.icon)
									.setTitle(R.string.autoupload_folder_title)
									.setView(notice)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();

							return true;
						}
					});
			
			PreferenceScreen pOpenApplicationInfo = (PreferenceScreen) findPreference("open_application_info_key");
			pOpenApplicationInfo
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
				            //アプリの設定画面を開くIntent
							startActivity(createIntentForApplicationDetailsSettings());
							return true;
						}
					});

			// The three labels and values come from getQualityList, so the options follow the
			// current display size.
			ListPreference pQuality = (ListPreference) findPreference("quality_key");
			ArrayList<Quality> qualityList = getQualityList(Setting.this);
			pQuality.setEntries(new String[] {
					qualityList.get(0).toEntry(Setting.this),
					qualityList.get(1).toEntry(Setting.this),
					qualityList.get(2).toEntry(Setting.this) });
			pQuality.setEntryValues(new String[] {
					qualityList.get(0).toEntryValue(Setting.this),
					qualityList.get(1).toEntryValue(Setting.this),
					qualityList.get(2).toEntryValue(Setting.this) });
			
			ListPreference pSlideshowDelay = (ListPreference) findPreference(SLIDESHOW_DELAY);
			CharSequence[] values = pSlideshowDelay.getEntryValues();
			String[] labels = new String[values.length];
			final int len = values.length;
			// Builds each label from its own value through the R.string.sec format, so the labels
			// always line up with the values in the layout.
			for(int i = 0; i < len; i++) {
				labels[i] = getString(R.string.sec, values[i]);
			}
			pSlideshowDelay.setEntries(labels);
			
			PreferenceScreen pLicenseNotice = (PreferenceScreen) findPreference("license_notice_key");
			pLicenseNotice
					.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							ScrollView sv = new ScrollView(Setting.this);
							final TextView noticeTextView = new TextView(Setting.this);
							noticeTextView.setPadding(10, 10, 10, 10);
							sv.addView(noticeTextView);
                            // Reads the raw notice resource as UTF-8, one line at a time, keeping
                            // the line breaks. Any failure is rethrown unchecked, which ends the
                            // click with an exception.
                            try {
                                Resources r = getResources();
                                BufferedReader br = new BufferedReader(new InputStreamReader(r.openRawResource(R.raw.notice), "UTF-8"));
                                StringBuilder body = new StringBuilder();
                                String line = null;
                                while((line = br.readLine()) != null) {
                                    body.append(line).append("\n");
                                }
                                br.close();
                                noticeTextView.setText(body.toString());
                            } catch( Exception e ) {
                                throw new RuntimeException(e);
                            }
							
							new AlertDialog.Builder(Setting.this)
									.setIcon(R.drawable.icon)
									.setTitle(R.string.license_notice)
									.setView(sv)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
												}
											}).show();

							return true;
						}
					});

			// With no launch mode stored yet, this stores the same default that getLaunchMode
			// would choose, so the list shows a selected value; ListPreference.setValue also
			// persists it.
			if (pref.getString(Setting.LAUNCH_MODE,"").length() == 0) {
				final ListPreference pLaunchMode = (ListPreference) findPreference(Setting.LAUNCH_MODE);
				String value;
				if (pref.getBoolean(Setting.SHOW_MYPHOTO_ON_STARTUP, false)) {
					value = "mypage";
				} else {
					value = "hotfoto";
				}
				pLaunchMode.setValue(value);
				Log.d(TAG, String.format("pLaunchMode.getValue()=%s", pLaunchMode.getValue()));
				
			}

			// Must exist before userRequest's dialog calls ensureNetwork.
			mExecutor = Executors.newCachedThreadPool();
			api = new FotolifeAPI();

			updateAccountSummary();
			updateRemoteSettings();
		}
	}

	/**
	 * Both entries stay disabled until the server reply arrives. The login refresh and the fetch
	 * run on a new thread, and the result is posted back through mHandler because preferences may
	 * only be changed on the main thread. Any exception is only printed, and the entries then stay
	 * disabled with their old summaries.
	 */
	private void updateRemoteSettings() {
		final Preference prefDisksize = findPreference("disksize_key");
		final Preference prefPlus = findPreference("fotolifeplus_key");
		
		String username = PreferenceManager.getDefaultSharedPreferences(Setting.this).getString(Setting.ACCOUNT, null);

		prefDisksize.setEnabled(false);
		prefPlus.setEnabled(false);
		
		if (username == null) {
			prefDisksize.setSummary("");
			prefPlus.setSummary("");		
		} else {
			new Thread(){
				public void run() {
					try {
						Setting.relogin(getApplicationContext());
						SharedPreferences pref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						String username = pref.getString(Setting.ACCOUNT, null);
						String randomkey = pref.getString(Setting.RANDOMKEY, null);
						api.setUsername(username);
						api.setRandomkey(randomkey);
						final FotolifeAPI.Setting setting = api.retrieveFotolifeSettings();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// An account counts as plus when its maximum exceeds 3000000.
								final boolean isPlusUser = setting.maxdisksize > 3000000;		
								DecimalFormat df = new DecimalFormat("#,###");
								// A usage of 150000 out of 300000 shows as "50.00% (150,000KB /
								// 300,000KB)".
								prefDisksize.setSummary(String.format("%.2f%% (%sKB / %sKB)",
										(float)(setting.disksize * 100) / setting.maxdisksize,
										df.format(setting.disksize),
										df.format(setting.maxdisksize)));
								prefPlus.setSummary(isPlusUser ?
										R.string.fotolifeplus_summary_yes :
										R.string.fotolifeplus_summary_no
								);
								
								prefDisksize.setEnabled(true);
								prefPlus.setEnabled(true);
								// Only non-plus accounts get a click handler; it offers to open
								// the course help page.
								if (!isPlusUser) {
									OnPreferenceClickListener listener = new OnPreferenceClickListener() {
										@Override
										public boolean onPreferenceClick(
												Preference preference) {
											new AlertDialog.Builder(Setting.this)
													.setTitle(R.string.fotolifeplus_title)
													.setMessage(R.string.fotolifeplus_message)
													.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															startActivity(new Intent(
																	Intent.ACTION_VIEW,
																	Uri.parse(getString(R.string.fotolife_uri, "/help#course"))));
														}
													})
													.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
														}
													})
													.show();
											return true;
										}
									};
									prefDisksize.setOnPreferenceClickListener(listener);
									prefPlus.setOnPreferenceClickListener(listener);
								}
							}
						});
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	@SuppressWarnings("deprecation")
	private void updateAccountSummary() {
		PreferenceScreen pAccount = (PreferenceScreen) findPreference(ACCOUNT);

		String username = getPreferenceManager().getSharedPreferences()
				.getString(Setting.ACCOUNT, null);

		if (username != null) {
			pAccount.setTitle(getString(R.string.account_title_logout));
			pAccount.setSummary(getString(R.string.account_summary_loggedin,
					username));
			findPreference("autoupload_container_key").setEnabled(true);
			findPreference(QUALITY).setEnabled(true);
		} else {
			pAccount.setTitle(getString(R.string.account_title));
			pAccount.setSummary(getString(R.string.account_summary));
			findPreference("autoupload_container_key").setEnabled(false);
			findPreference(QUALITY).setEnabled(false);
		}
	}

	/**
	 * Prefers any installed activity that can pick from the accounts MIME type; its answer arrives
	 * in onActivityResult with USER_REQUEST. Without one, it shows an inline name and password
	 * dialog with the persistent checkbox hidden.
	 */
	protected void userRequest(String username) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/vnd.hatena.accounts");
		if (username != null)
			intent.putExtra("account", username);

		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		if (list.size() > 0) {
			startActivityForResult(intent, USER_REQUEST);
		} else {

			// create and show a dialog

			View v = LayoutInflater.from(this).inflate(
					R.layout.accounts_edit, null);
			final EditText nameEditText = (EditText) v.findViewById(R.id.name);
			final EditText passwordEditText = (EditText) v.findViewById(R.id.password);
			final TextView notice = (TextView) v.findViewById(R.id.notice);
			CheckBox persistent= (CheckBox)v.findViewById(R.id.persistent);
			persistent.setVisibility(View.GONE); 

			notice.setText(Html.fromHtml(getString(R.string.accounts_notice,
					getString(R.string.accounts_hatena_register_uri))));
			notice.setMovementMethod(LinkMovementMethod.getInstance());

			new AlertDialog.Builder(this).setIcon(R.drawable.icon)
					.setView(v).setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									final String newUsername = nameEditText
											.getText().toString();
									final String newPassword = passwordEditText
											.getText().toString();

									// The loading dialog must exist before ensureNetwork, which
									// changes its message from a worker thread.
									showLoadingDialog();
									mProgressDialog
											.setMessage(getString(R.string.accounts_account_verifying));

									ensureNetwork(new Runnable() {
										public void run() {

											runOnUiThread(new Runnable() {
												public void run() {
													mProgressDialog
															.setMessage(getString(R.string.accounts_account_verifying));
												}
											});
											// Runs on the executor thread, so the blocking login
											// stays off the main thread.
											UserInfo userinfo = HatenaAccounts
													.login(newUsername,
															newPassword);

											// The dialog is hidden before either outcome is
											// handled.
											hideLoadingDialog();

											if (userinfo != null) {
												Editor editor = getPreferenceManager()
														.getSharedPreferences()
														.edit();
												editor
														.putString(
																Setting.ACCOUNT,
																userinfo
																		.getUsername());
												editor
														.putString(
																Setting.PASSWORD,
																userinfo
																		.getPassword());
												editor
														.putString(
																Setting.RANDOMKEY,
																userinfo
																		.getRandomkey());
												editor
														.putString(
																Setting.RKM,
																userinfo
																		.getRkm());
												// commit finishes before the UI refresh, so
												// updateAccountSummary reads the new username.
												editor.commit();

												runOnUiThread(new Runnable() {
													public void run() {
														updateAccountSummary();
														updateRemoteSettings();
													}
												});

											} else {
												runOnUiThread(new Runnable() {
													public void run() {
														Toast
																.makeText(
																		Setting.this,
																		getString(R.string.accounts_account_verification_failed),
																		Toast.LENGTH_LONG)
																.show();

														// A failed login reopens the dialog with empty
														// fields.
														userRequest(null);
													}
												});
											}
										}
									});
								}
							}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// NOP
								}
							}).show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only USER_REQUEST is handled; a cancelled pick leaves the stored account unchanged.
		switch (requestCode) {
		case USER_REQUEST:
			if (resultCode == RESULT_OK) {
				// The picker returns all four credential values as extras, and they are stored the
				// same way as after an inline login.
				String username = data.getStringExtra("username");
				String password = data.getStringExtra("password");

				String randomkey = data.getStringExtra("randomkey");
				String rkm = data.getStringExtra("rkm");

				Editor editor = getPreferenceManager().getSharedPreferences()
						.edit();
				editor.putString(ACCOUNT, username);
				editor.putString(PASSWORD, password);
				editor.putString(RANDOMKEY, randomkey);
				editor.putString(RKM, rkm);
				editor.commit();

				updateAccountSummary();
				updateRemoteSettings();

			} else {
				// NOP
			}
			break;
		}
	}

	/**
	 * Registers the change listener and starts and binds the photo share service; onPause undoes
	 * the listener and the binding, so the two stay paired.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences setting = getPreferenceScreen()
				.getSharedPreferences();
		setting.registerOnSharedPreferenceChangeListener(this);
		Intent intent = new Intent(IPhotoShareService.class.getName());
		startService(intent);
		bindService(intent, photoShareServiceConn, BIND_AUTO_CREATE);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences setting = getPreferenceScreen()
				.getSharedPreferences();
		setting.unregisterOnSharedPreferenceChangeListener(this);
		unbindService(photoShareServiceConn);
	}

	/**
	 * Null until the service connects and again after it disconnects; the change listener checks
	 * this before each call.
	 */
	private IPhotoShareService photoShareService = null;

	private ServiceConnection photoShareServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			photoShareService = IPhotoShareService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName className) {
			photoShareService = null;
		}
	};

	/**
	 * Reacts only to the autoupload key. Enabling starts the service before notifying it and arms
	 * the FotoReceiver timer. Disabling notifies the service before stopping it and clears the
	 * timer.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (AUTOUPLOAD.equals(key)) {
			Boolean autoupload = sharedPreferences.getBoolean(AUTOUPLOAD, false);
			Intent intent = new Intent(IPhotoShareService.class.getName());
			try {
                // Not bound yet, or gone, the service reads the setting when it starts again.
                if(autoupload) {
                    startService(intent);
                    if (photoShareService != null) photoShareService.setAutoUpload(autoupload);
                    FotoReceiver.setupTimer(Setting.this);                
                } else {
                    if (photoShareService != null) photoShareService.setAutoUpload(autoupload);
                    stopService(intent);
                    FotoReceiver.clearTimer(Setting.this);
                }
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Polls connectivity every ten seconds on the executor, showing the waiting message meanwhile,
	 * then runs the task on that same executor thread, not the main thread. If the thread is
	 * interrupted, it returns without running the task.
	 */
	protected void ensureNetwork(final Runnable runnable) {
		mExecutor.execute(new Runnable() {
			public void run() {

				// check network with polling
				while (!isNetworkConnected()) {
					runOnUiThread(new Runnable() {
						public void run() {
							mProgressDialog
									.setMessage(getString(R.string.waiting_network));
						}
					});

					try {
						Thread.sleep(10 * 1000);
					} catch (InterruptedException e) {
						return;
					}
				}

				runnable.run();
			}
		});
	}

	/**
	 * Returns false when there is no active network.
	 */
	protected boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null ? cm.getActiveNetworkInfo().isConnected() : false;
	}

	/**
	 * Creates the progress dialog once and reuses it after that. The show step is posted to the
	 * main thread so callers on any thread can use it.
	 */
	protected void showLoadingDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog.setMessage(getString(R.string.loading));
				mProgressDialog.show();
			}
		});
	}

	/**
	 * Uses hide rather than dismiss, so the instance from showLoadingDialog can be shown again
	 * later.
	 */
	protected void hideLoadingDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog.hide();
			}
		});
	}
	
    /**
     * From API 9 the standard application-details action with a "package:" URI is used. Older
     * releases are sent to the settings app's details activity by class name, with the package
     * passed under both extra keys.
     */
    Intent createIntentForApplicationDetailsSettings() {
    	final String pkgName = getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).
                setData(Uri.parse("package:" + pkgName));
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("pkg", pkgName);
            intent.putExtra("com.android.settings.ApplicationPkgName", pkgName);
            return intent;
        }
	}

}
