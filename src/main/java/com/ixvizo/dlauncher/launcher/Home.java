/*
 * Builds the home screen of an app launcher: a paged grid of app icons, a favorites row, an
 * optional status bar and a wallpaper or live camera background. onCreate reads the launchable
 * activities into a static list, then builds the favorites and two fixed pages. Each lookup in
 * findIntent marks the matched app as filtered, so populatePages leaves it out of the alphabetical
 * 16-icon pages that follow. Broadcast receivers rebuild that list and the pages when packages
 * change, and reapply the background when the wallpaper changes. When the phone network gives no
 * country code, a location client runs a background reverse-geocode task that fills countryCode.
 */
package com.ixvizo.dlauncher.launcher;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvizo.dlauncher.MyApplication;
import com.ixvizo.dlauncher.R;
import com.ixvizo.dlauncher.SettingsActivity;
import com.ixvizo.dlauncher.lock.IphoneLockscreenActivity;
import com.ixvizo.dlauncher.lock.MainService;
import com.ixvizo.dlauncher.util.BitmapLoader;
import com.ixvizo.dlauncher.util.StatusBarController;
import com.ixvizo.dlauncher.util.WallpaperDrawable;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.ironsource.mobilcore.MobileCore;
import com.jirbo.adcolony.AdColony;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.model.AdPreferences;
import com.startapp.android.publish.splash.SplashConfig;
import com.startapp.android.publish.splash.SplashHideListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;
import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Lifecycle methods share state through static fields (app list, favorites, instance, wallpaper
 * name), so that state outlives a single activity instance and is reused when the activity is
 * recreated.
 */
public class Home
extends FragmentActivity
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
LocationListener
{
	private ViewPager appPager;
	private PageIndicator indicator;
	private FragmentsPagerAdapter pagerAdapter;
	/**
	 * Created during field initialisation, before onCreate; onResume and onPause forward to it,
	 * and the menu and second page call showAd and loadAd on it.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	public static MyApplication app;

	/**
	 * Filled in onCreate from the default display, in pixels, and read from elsewhere through the
	 * class.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * moreAppsVisible decides what Back does in dispatchKeyEvent; hideMoreApps clears it.
	 * addressPending is cleared in onCreate and again when a geocode task ends.
	 */
	public static boolean moreAppsVisible, addressPending;
	/**
	 * Static so the static hideMoreApps can animate it and remove it; it must be set and attached
	 * before hideMoreApps runs.
	 */
	static LinearLayout moreAppsLayout;
	/**
	 * Set at the end of onCreate; hideMoreApps relies on it for the UI thread, the application
	 * context and findViewById.
	 */
	public static FragmentActivity instance;

	private StatusBarController statusBarController;
	/**
	 * Static so it survives recreation: onResume reloads the background only when this is null or
	 * differs, and onRestoreInstanceState nulls it so a restored activity always reapplies its
	 * background.
	 */
	private static String lastWallpaper;
	private ApplicationsStackLayout recentsLayout;
	private Camera camera;
	/**
	 * True only for the "transparent" wallpaper choice; onResume then opens the camera and shows
	 * its preview behind the launcher.
	 */
	private boolean transparentBackground;
	private CameraPreview cameraPreview;
	private FrameLayout cameraContainer;
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy, so they live
	 * exactly as long as the activity.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
	private final BroadcastReceiver packageReceiver = new AppsChangedReceiver();

	/** Play services location */
	private LocationRequest locationRequest;
	/** Play services location client **/
	private GoogleApiClient apiClient = null;
	/** Country Code */
	public String countryCode;
	/** Ready flag */
	public boolean ready;
	JSONObject json = null;
	TelephonyManager telephonyManager;

	/**
	 * The order matters: loadApps must fill allApps before loadFavorites and populatePages,
	 * because findIntent walks that list and marks entries as filtered, and populatePages then
	 * skips those entries. The location client is built only when the network country code cannot
	 * be read.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		Fabric.with(this, new Crashlytics());

		countryCode = "";
		ready = false;

		app = ((MyApplication) getApplication());
		// The lock preference defaults to true, so on a fresh install the system keyguard is
		// disabled and the lock service is started.
		SharedPreferences sp = getSharedPreferences("launcher_prefs", MODE_PRIVATE);
		if (sp.getBoolean(getString(R.string.preferences_lock_enabled_key), true)) {
			app.getKeyguardLock().disableKeyguard();
			startService(new Intent(this, MainService.class));
		}

		setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
		setContentView(R.layout.home);

		FlurryAgent.onStartSession(this);

		registerReceivers();
		// Passing true reuses the static allApps when it already exists, so a recreated activity
		// does not query the package manager again.
		loadApps(true);
		recentsLayout = findViewById(R.id.faves_and_recents);

		loadFavorites();
		
		appPager = findViewById(R.id.all_apps);
		pagerAdapter = new FragmentsPagerAdapter(this, appPager, indicator);

		populatePages();
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(appPager);
		// Calls refreshLayout on the newly selected page only while delete mode is on, and only if
		// that fragment is attached.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int page) {
				if (Home.app.deleteMode) {
					if (pagerAdapter.fragments.get(page).isAdded()) {
						((AppGridFragment) pagerAdapter.fragments.get(page)).refreshLayout();
					}
				}
			}
			@Override
			public void onPageScrolled(final int page, final float offset, final int offsetPixels) {
				
			}
			@Override
			public void onPageScrollStateChanged(final int state) {
				
			}
		});

		// Set up the status bar behaviour.
		statusBarController = new StatusBarController(this);
		
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL);
		// Fallback used when the package lookup throws; otherwise the installed versionName is
		// passed to the ad SDK.
		String version = "1.0";
		
		try {
		    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Keep the default version.
		}
		
		AdColony.configure(this, "version:" + version + ",store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
		
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig()
						.setTheme(SplashConfig.Theme.OCEAN)
						.setLogo(R.drawable.ic_launcher)
						.setOrientation(SplashConfig.Orientation.PORTRAIT),
				new AdPreferences(),
				new SplashHideListener() {
					@Override
					public void splashHidden() {
						// Log a random number when the splash is hidden
						int i = new Random().nextInt(99);
						Log.d("random", "i=" + i);
					}
				});
		
		cameraContainer = this.findViewById(R.id.camSurface);

		instance = this;
		Home.addressPending = false;
		Home.moreAppsVisible = false;

		Display display = getWindowManager().getDefaultDisplay();
		// getSize needs API level 13. Older devices fall back to getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		}
		else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		
		//Google play services
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A usable network country code counts only for phone types other than none and CDMA. In
		// every other case telephonyManager is set to null, which onLocationChanged later reads as
		// the signal to reverse-geocode.
		if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			String code = telephonyManager.getNetworkCountryIso();
			if (code != null && !code.equals("")) {
				countryCode = code;
			} else {
				// The phone can report a type but an empty country ISO (for example with no SIM),
				// so this case falls back to location like the else branch.
				telephonyManager = null;
				Log.d("country", "nosim");
				apiClient = new GoogleApiClient.Builder(this)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(this)
						.addOnConnectionFailedListener(this).build();
			}
		} else {
			telephonyManager = null;
			apiClient = new GoogleApiClient.Builder(this)
					.addApi(LocationServices.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
		}
		
	}
	
	/**
	 * Any exception from open or from setting the orientation leaves c null, so callers get null
	 * when the camera is busy or absent. The 90-degree rotation matches a portrait display.
	 */
	public static Camera openCamera() {
		Camera c = null;
		try {
			c = Camera.open();
			c.setDisplayOrientation(90);
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}
	
	@Override
	protected void onStart() {
		// apiClient is non-null only when onCreate could not read the country from the network, so
		// location work runs only in that case.
		super.onStart();
		if (apiClient != null)
			apiClient.connect();
	}
	
	@Override
	protected void onStop() {
		// Ends the analytics session opened in onCreate; the disconnect also stops the location
		// updates requested in onConnected.
		FlurryAgent.onEndSession(this);
		
		if (apiClient != null)
			apiClient.disconnect();
		super.onStop();
	}
	

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// A MAIN intent delivered to the already running launcher closes any open options panel.
		final String action = intent.getAction();
		if(Intent.ACTION_MAIN.equals(action)) {
			// Close the menu
	        getWindow().closeAllPanels();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Clear the icon callbacks
		int c = allApps.size();
		for(int i = 0; i < c; ++i) {
			allApps.get(i).icon.setCallback(null);
		}
		
		unregisterReceiver(wallpaperReceiver);
		unregisterReceiver(packageReceiver);
	}

	/**
	 * Runs on every return to the foreground: it restores the saved page, applies the status bar
	 * preference, reloads the background when its preference changed, and opens the camera preview
	 * for the transparent mode.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		startAppAd.onResume();
		// When lockScreenPending is set on the application, the lock screen is started on top as
		// soon as the launcher resumes.
		if (app.lockScreenPending) {
			startActivity(new Intent(this,IphoneLockscreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// Maintain the current page.
		SharedPreferences sp = getSharedPreferences("launcher_prefs", MODE_PRIVATE);
		// Reads the page saved in onPause; it defaults to page 0 on first run.
		int page = sp.getInt("currentPage", 0);
		appPager.setCurrentItem(page);
		
		// The preference defaults to true: the system status bar is hidden with FLAG_FULLSCREEN
		// and the launcher's own bar is started and shown instead, and statusBarController.stop in
		// onPause balances the start.
		if(sp.getBoolean(getString(R.string.preferences_launch_status_bar_enabled_key), true)) {
			getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
			statusBarController.start();
			statusBarController.update();
			statusBarController.show();
			findViewById(R.id.status_bar_ct).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.status_bar_ct).setVisibility(View.GONE);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		String wallpaper = sp.getString(getString(R.string.preferences_launch_wallpaper_key),
	            getString(R.string.preferences_launch_wallpaper_default));
		if(lastWallpaper == null || lastWallpaper != wallpaper) {
			if(wallpaper.equals("custom")) {
				transparentBackground = false;
				// "custom" uses the system wallpaper; if none is set, the wallpaper is cleared and
				// the bundled main_bg drawable is used.
				final Drawable wallpaperDrawable = peekWallpaper();
				if(wallpaperDrawable == null) {
					try {
						clearWallpaper();
					} catch (IOException e) {
						Log.e("Home", "Failed to clear wallpaper " + e);
					}
					getWindow().setBackgroundDrawableResource(
	                		R.drawable.main_bg);
				} else {
					getWindow().setBackgroundDrawable(
							new WallpaperDrawable(wallpaperDrawable));
				}
			} else if (wallpaper.equals("transparent")) {
				transparentBackground = true;
			} else {
				transparentBackground = false;
				// Use a default wallpaper.
				// On any exception, use the background instead
                try { 
                	Display display = getWindowManager().getDefaultDisplay();
                	
                	// Both limits come from the display: on a 1080x1920 screen targetSize is 1920
                	// and targetArea is 2,073,600, which bounds how large the decoded asset bitmap
                	// can be.
                	int targetSize = Math.max(display.getWidth(), display.getHeight());
                	int targetArea = display.getWidth() * display.getHeight();
                	
                	Bitmap wallpaperBitmap = BitmapLoader.loadScaled(
                			targetSize, targetArea,
                			getAssets().open("wallpapers/" + wallpaper), null);
                	getWindow().setBackgroundDrawable(
                			new BitmapDrawable(getResources(), wallpaperBitmap));
                } catch (Exception e) {
                	getWindow().setBackgroundDrawableResource(
                			R.drawable.main_bg);
				}
			}
			lastWallpaper = wallpaper;
		}
		
		AdColony.resume(this);
		
		// Opens the camera only once per resume cycle; onPause sets camera back to null, so the
		// next resume opens a fresh instance.
		if (camera == null && transparentBackground) {
			// Create an instance of Camera
			camera = openCamera();
			cameraPreview = new CameraPreview(this, camera);
			cameraContainer.addView(cameraPreview);
		}
	}

	/**
	 * Saves the page, stops the status bar controller, pauses the ad SDKs and releases the camera
	 * so other apps can use it while the launcher is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		startAppAd.onPause();
		
		// Remember the current page.
		SharedPreferences sp = getSharedPreferences("launcher_prefs", MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("currentPage", appPager.getCurrentItem());
		// commit writes synchronously, so the page is stored before onResume of a new instance
		// reads it.
		e.commit();
		
		if (statusBarController != null) {
			statusBarController.stop();
		}
		
		AdColony.pause();

		// Delete mode is ended only when the pause comes from the screen turning off, so wobbling
		// icons stop with the screen.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (!pm.isScreenOn())
			stopAnimations();
		
		// release the camera immediately on pause event
		if (camera != null){
			// The preview is stopped before release, and the preview view is removed so a new one
			// can be added on the next resume.
			camera.stopPreview();
			camera.release();
			camera = null;
			if( cameraPreview != null) {
				cameraContainer.removeView(cameraPreview);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Forces onResume to reapply the background for the restored instance, whose window starts
		// without the earlier drawable.
		lastWallpaper = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	

	/**
	 * Registers broadcast receivers for wallpaper changes and package changes.
	 */
	private void registerReceivers() {
		IntentFilter wallpaperChangeFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, wallpaperChangeFilter);
		
		IntentFilter appsChangedFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		appsChangedFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		appsChangedFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI as data, so without this scheme the filter would
		// match none of them.
		appsChangedFilter.addDataScheme("package");
		registerReceiver(packageReceiver, appsChangedFilter);
	}
	
	/**
	 * The set of applications listed above the launch grid.
	 */
	static private LinkedList<AppEntry> favorites;

	/**
	 * Loads the virtual favorites into the favorites list. "Virtual" favorites
	 * are static application icons that are not located in the central
	 * application directory.
	 */
	private void loadFavorites() {
		// favorites is static and reused; clearing it keeps repeated calls (from onCreate and
		// AppsChangedReceiver) from stacking duplicate entries.
		if(favorites == null) {
			favorites = new LinkedList<AppEntry>();
		} else {
			favorites.clear();
		}
		
		// The same list object is handed over before and after filling, so the layout holds a
		// reference to the list that is filled next.
		recentsLayout.setFavorites(favorites);

		// Phone
		AppEntry phone = new AppEntry();
		phone.title = getString(R.string.phone);
		int phoneType = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
		// Devices with no telephony get a phone entry with a null intent, while other devices get
		// the dial screen.
		if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			phone.setIntent(new Intent(Intent.ACTION_DIAL));
		} else {
			phone.intent = null;
		}
		phone.icon = getResources().getDrawable(R.drawable.ic_phone);
		favorites.add(phone);

		// Mail
		AppEntry mail = new AppEntry();
		mail.title = getString(R.string.mail);
		// Marks the matched mail activity as filtered so it does not reappear in the grid. If
		// nothing matches, the entry gets findIntent's default intent.
		mail.setIntent(findIntent("com\\.google\\.android\\.gm.*"));
		mail.icon = getResources().getDrawable(R.drawable.ic_mail);
		favorites.add(mail);

		// Browser
		AppEntry safari = new AppEntry();
		safari.title = getString(R.string.safari);
		safari.setIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.searchmobileonline.com/?pubid=YOUR_PUBLISHER_ID")));
		safari.icon = getResources().getDrawable(R.drawable.ic_safari);
		favorites.add(safari);
		
		// Music
		AppEntry music = new AppEntry();
		music.title = getString(R.string.music);
		music.setIntent(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
		music.icon = getResources().getDrawable(R.drawable.ic_music);
		favorites.add(music);

		recentsLayout.setFavorites(favorites);
		// Hide these apps from the grid
		findIntent("(.*Dialer.*)|(.*DialtactsActivity)");
		findIntent("(android\\.app\\.music\\..*)|(.*MusicBrowser)");
		// Pattern.quote makes the dots in the package name literal, so only class names starting
		// with this package match.
		findIntent(Pattern.quote(getApplicationContext().getPackageName()) + ".*");
	}
	
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Home is consumed on both down and up, and Back on both, so neither reaches the activity's
	 * default handling. A Back press closes the more-apps panel if it is open and otherwise ends
	 * delete mode.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		if (e.getAction() == KeyEvent.ACTION_DOWN) {
			switch (e.getKeyCode()) {
				case KeyEvent.KEYCODE_HOME:
					return true;
				case KeyEvent.KEYCODE_BACK:
					if (moreAppsVisible)
						hideMoreApps();
					else
						stopAnimations();
					return true;
			}
		}
		else if (e.getAction() == KeyEvent.ACTION_UP) {
			switch (e.getKeyCode()) {
				case KeyEvent.KEYCODE_HOME:
					return true;
				case KeyEvent.KEYCODE_BACK:
					return true;
			}
		}
		return super.dispatchKeyEvent(e);
	}

	/**
	 * Ends delete mode: it sets deleteMode false, then for each visible page makes the four wobble
	 * animations finish at once (one repeat, 1 ms) and resets them, hides a child view of each
	 * cell and asks the page to refresh.
	 */
	private void stopAnimations() {
		app.deleteMode = false;
		int items = pagerAdapter.getCount();
		for(int i = 0; i < items; ++i)
		{
			if(pagerAdapter.fragments.get(i).isVisible())
			{
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleTopLeft.setRepeatCount(1);
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleCenter.setRepeatCount(1);
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleBottomRight.setRepeatCount(1);
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleOffset.setRepeatCount(1);
				
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleTopLeft.setDuration(1);
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleCenter.setDuration(1);
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleBottomRight.setDuration(1);
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleOffset.setDuration(1);
				
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleTopLeft.reset();
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleCenter.reset();
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleBottomRight.reset();
				((AppGridFragment) pagerAdapter.fragments.get(i)).wobbleOffset.reset();
				
				// Assumes the page container holds LinearLayout rows of RelativeLayout cells with
				// an ImageView at child index 1; any other layout makes these casts throw.
				for (int j = 0; j < ((AppGridFragment) pagerAdapter.fragments.get(i)).container.getChildCount(); j++)
				{
					LinearLayout layout = (LinearLayout) ((AppGridFragment) pagerAdapter.fragments.get(i)).container.getChildAt(j);
					for (int k = 0; k < layout.getChildCount(); k++)
					{
						RelativeLayout appLayout = (RelativeLayout) layout.getChildAt(k);
						ImageView image = (ImageView) appLayout.getChildAt(1);
						image.setVisibility(View.GONE);
					}
				}
				
				((AppGridFragment) pagerAdapter.fragments.get(i)).refreshLayout();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Item ids run from Menu.FIRST + 2 to + 5. The system-settings item carries its own intent
		// and has no case in onOptionsItemSelected, so it reaches the framework's default handling
		// through super.
		menu.add(Menu.NONE, Menu.FIRST + 2, Menu.NONE, R.string.launchersettings);
		menu.add(Menu.NONE, Menu.FIRST + 3, Menu.NONE, R.string.systemsettings)
			.setIntent(new Intent(android.provider.Settings.ACTION_SETTINGS));
		menu.add(Menu.NONE, Menu.FIRST + 4, Menu.NONE, getString(R.string.preferences_more_apps_title));
		menu.add(Menu.NONE, Menu.FIRST + 5, Menu.NONE, getString(R.string.preferences_rate_title));
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
			case Menu.FIRST + 2:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case Menu.FIRST + 4:
				startAppAd.showAd();
				startAppAd.loadAd();
				break;
			case Menu.FIRST + 5:
				Intent i = new Intent(Intent.ACTION_VIEW);
				String packageName = getApplicationContext().getPackageName();
				// Tries the store app through a market: URI; if no activity handles it, it retries
				// with the web store URL from resources plus the same id query.
				try {
				    i.setData(Uri.parse("market://details?id=" + packageName));
				    startActivity(i);
				} catch (ActivityNotFoundException e) {
					i.setData(Uri.parse(getString(R.string.playstore_url) + "?id=" + packageName));
					startActivity(i);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Static cache of every launchable activity, shared by findIntent, populatePages and
	 * onDestroy; it is null until the first loadApps.
	 */
	private static ArrayList<AppEntry> allApps;
	/**
	 * With useCache true an existing list is kept as is. Otherwise the list is cleared and
	 * refilled in place with new entries, so every filtered mark from earlier lookups is lost and
	 * must be set again by loadFavorites and populatePages.
	 */
	private void loadApps(boolean useCache) {
		if(useCache && allApps != null) {
			return;
		}
		
		final PackageManager packageManager = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
		// Sorting by display label gives the alphabetical order that populatePages then cuts into
		// pages.
		Collections.sort(apps, new ResolveInfo.DisplayNameComparator(packageManager));

		if (apps != null) {
			final int count = apps.size();
			if (allApps == null) {
				allApps = new ArrayList<AppEntry>(count);
			}
			allApps.clear();
			for (int i = 0; i < count; i++) {
				AppEntry application = new AppEntry();
				ResolveInfo info = apps.get(i);
				
				application.title = info.loadLabel(packageManager);
				// NEW_TASK with RESET_TASK_IF_NEEDED opens each app in its own task and brings it
				// back to its root state, as a launcher tap should.
				application.setActivity(
						new ComponentName(
								info.activityInfo.applicationInfo.packageName, info.activityInfo.name),
								Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				application.icon = info.activityInfo.loadIcon(packageManager);

				// Apps with the system flag are marked not removable; all others are marked
				// removable.
				if (isSystemApp(info.activityInfo.applicationInfo)) {
					application.removable = false;
				} else {
					application.removable = true;
				}
				allApps.add(application);
			}
		}
	}
	
	/**
	 * Returns whether the application is a system app.
	 */
	private boolean isSystemApp(ApplicationInfo pInfo) {
		// Tests the FLAG_SYSTEM bit, so updated system apps, which keep the flag, also count as
		// system apps.
		return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}
	


	/**
	 * Rebuilds every page from scratch: two fixed pages first, then the unfiltered apps of allApps
	 * in chunks of 16. The fixed pages are built first because their lookups mark apps as filtered
	 * before the loop reads the marks.
	 */
	private void populatePages() {
		ArrayList<AppEntry> thisPageApps = new ArrayList<AppEntry>();
		pagerAdapter.clearFragments();

		AppGridFragment fragment = AppGridFragment.newInstance();
		// Passes false to setItems for the two fixed pages and true for the generated grid pages.
		fragment.setItems(getFirstPageApps(), false);
		pagerAdapter.addFragment(fragment);
		// Second page
		fragment = AppGridFragment.newInstance();
		fragment.setItems(getSecondPageApps(), false);
		pagerAdapter.addFragment(fragment);
		
		// Example: 35 unfiltered apps give grid pages of 16, 16 and 3, with the last page added
		// when i reaches the final index. Filtered apps are skipped by continue before either
		// check, so they never take a slot.
		for(int i = 0; i < allApps.size(); ++i) {
			if (allApps.get(i).filtered)
				continue;
			
			if (thisPageApps.size() < 16)
				thisPageApps.add(allApps.get(i));
			
			if (thisPageApps.size() == 16 || i == (allApps.size()-1)) {
				fragment = AppGridFragment.newInstance();
				fragment.setItems(thisPageApps, true);
				pagerAdapter.addFragment(fragment);
				thisPageApps = new ArrayList<AppEntry>();
			}
		}

		// Add the apps left over when the last app was filtered out.
		if (!thisPageApps.isEmpty()) {
			fragment = AppGridFragment.newInstance();
			fragment.setItems(thisPageApps, true);
			pagerAdapter.addFragment(fragment);
		}

		// Resets to the first page after a rebuild; onResume later moves to the saved page.
		appPager.setCurrentItem(0);
		appPager.invalidate();
	}
	
	/**
	 * Looks up an activity by class name and marks the matched entry as filtered.
	 */
	public Intent findIntent(String className) {
		return findIntent(className, true);
	}
	
	/**
	 * When no activity matches, the caller gets a SHOW_CUSTOM_AD action intent with the extra type
	 * set to "random".
	 */
	public Intent findIntent(String className, boolean mark) {
		return findIntent(className, mark, new Intent("android.intent.action.SHOW_CUSTOM_AD").putExtra("type", "random"));
	}

	/**
	 * Returns the intent of the first entry in allApps whose component class name matches the
	 * regex, or def when none matches. allApps must be loaded first, and entries with a null
	 * intent are skipped.
	 */
	public Intent findIntent(String className, boolean mark, Intent def) {
		Intent out = def;
		
		for (AppEntry app : allApps) {
			if(app.intent == null)
				continue;
			ComponentName componentName = app.intent.getComponent();
			// An intent without a component matches against "", so only a pattern that accepts an
			// empty string can pick it.
			String name = componentName != null ? componentName.getClassName() : "";
			// String.matches needs the whole class name to match, which is why most patterns start
			// and end with ".*".
			if (name.matches(className)) {
				if (mark)
					app.filtered = true;
				out = app.intent;
				break;
			}
		}

		return out;
	}
	
	/**
	 * Builds the fixed first page in a set order. Each lookup marks its match as filtered, so
	 * those apps do not appear again in the alphabetical pages.
	 */
	public ArrayList<AppEntry> getFirstPageApps() {
		ArrayList<AppEntry> pageOneApps = new ArrayList<AppEntry>();

		AppEntry messages = new AppEntry();
		messages.title = getString(R.string.messages);
		messages.setIntent(findIntent("(.*ConversationComposer.*)|(.*ui\\.ConversationList.*)"));
		messages.icon = getResources().getDrawable(R.drawable.ic_messages);
		pageOneApps.add(messages);
		
		AppEntry calendar = new AppEntry();
		calendar.title = getString(R.string.calendar);
		calendar.setIntent(findIntent(".*calendar.*"));
		calendar.icon = getResources().getDrawable(R.drawable.ic_calendar);
		pageOneApps.add(calendar);
		
		AppEntry photos = new AppEntry();
		photos.title = getString(R.string.photos);
		// The alternation binds loosely: the name must end with "Gallery" or end with "AlbumMain";
		// a name like "GalleryPicker" matches neither branch.
		photos.setIntent(findIntent(".*(Gallery)|.*(AlbumMain)"));
		photos.icon = getResources().getDrawable(R.drawable.ic_photos);
		pageOneApps.add(photos);

		AppEntry clock = new AppEntry();
		clock.title = getString(R.string.clockw);
		clock.setIntent(findIntent(".*clock.*"));
		clock.icon = getResources().getDrawable(R.drawable.ic_clock);
		pageOneApps.add(clock);

		AppEntry camera = new AppEntry();
		camera.title = getString(R.string.camera);
		camera.setIntent(findIntent(".*camera.*"));
		camera.icon = getResources().getDrawable(R.drawable.ic_camera);
		pageOneApps.add(camera);

		AppEntry weather = new AppEntry();
		weather.title = getString(R.string.weather);
		weather.setIntent(findIntent(".*(w|W)eather.*"));
		weather.icon = getResources().getDrawable(R.drawable.ic_weather);
		pageOneApps.add(weather);

		AppEntry maps = new AppEntry();
		maps.title = getString(R.string.maps);
		maps.setIntent(findIntent("com\\.google\\.android\\.maps\\.MapsActivity"));
		maps.icon = getResources().getDrawable(R.drawable.ic_maps);
		pageOneApps.add(maps);

		AppEntry videos = new AppEntry();
		videos.title = getString(R.string.videos);
		videos.setIntent(findIntent(".*videoplayer.*"));
		videos.icon = getResources().getDrawable(R.drawable.ic_videos);
		pageOneApps.add(videos);

		AppEntry notes = new AppEntry();
		notes.title = getString(R.string.notes);
		// Again two branches: the first needs a name ending in "Memo", and the second accepts
		// "Notes" anywhere in the name.
		notes.setIntent(findIntent(".*(Memo)|.*(Notes).*"));
		notes.icon = getResources().getDrawable(R.drawable.ic_notes);
		pageOneApps.add(notes);
		
		AppEntry settings = new AppEntry();
		settings.title = getString(R.string.settings);
		settings.setIntent(findIntent("com\\.android\\.settings\\.Settings"));
		settings.icon = getResources().getDrawable(R.drawable.ic_settings);
		pageOneApps.add(settings);

		AppEntry gamecenter = new AppEntry();
		gamecenter.title = getString(R.string.gamecenter);
		gamecenter.setIntent(findIntent(".*gamecenter.*"));
		gamecenter.icon = getResources().getDrawable(R.drawable.ic_gamecenter);
		pageOneApps.add(gamecenter);

		AppEntry itunes = new AppEntry();
		itunes.title = getString(R.string.itunesstore);
		itunes.setIntent(findIntent("com\\.android\\.vending.*"));
		itunes.icon = getResources().getDrawable(R.drawable.ic_itunes);
		pageOneApps.add(itunes);

		AppEntry reminders = new AppEntry();
		reminders.title = getString(R.string.reminders);
		reminders.setIntent(findIntent(".*reminder.*"));
		reminders.icon = getResources().getDrawable(R.drawable.ic_reminders);
		pageOneApps.add(reminders);

		return pageOneApps;
	}
	
	/**
	 * Builds the fixed second page; every entry but the last is looked up by class name and marked
	 * filtered like the first page.
	 */
	public ArrayList<AppEntry> getSecondPageApps() {
		ArrayList<AppEntry> pageTwoApps = new ArrayList<AppEntry>();
		
		AppEntry stocks = new AppEntry();
		stocks.title = getString(R.string.stocks);
		stocks.setIntent(findIntent(".*stocks.*"));
		stocks.icon = getResources().getDrawable(R.drawable.ic_stocks);
		pageTwoApps.add(stocks);
		
		AppEntry compass = new AppEntry();
		compass.title = getString(R.string.compas);
		compass.setIntent(findIntent(".*compas.*"));
		compass.icon = getResources().getDrawable(R.drawable.ic_compass);
		pageTwoApps.add(compass);
		
		AppEntry facebook = new AppEntry();
		facebook.title = getString(R.string.facebook);
		facebook.setIntent(findIntent("com\\.facebook\\.katana.*"));
		facebook.icon = getResources().getDrawable(R.drawable.ic_facebook);
		pageTwoApps.add(facebook);

		AppEntry instagram = new AppEntry();
		instagram.title = getString(R.string.instagram);
		instagram.setIntent(findIntent("com\\.instagram\\.android.*"));
		instagram.icon = getResources().getDrawable(R.drawable.ic_instagram);
		pageTwoApps.add(instagram);
		
		AppEntry linkedin = new AppEntry();
		linkedin.title = getString(R.string.linkedin);
		linkedin.setIntent(findIntent("com\\.linkedin\\.android.*"));
		linkedin.icon = getResources().getDrawable(R.drawable.ic_linkedin);
		pageTwoApps.add(linkedin);
		
		AppEntry tumblr = new AppEntry();
		tumblr.title = getString(R.string.tumblr);
		tumblr.setIntent(findIntent(".*tumblr.*"));
		tumblr.icon = getResources().getDrawable(R.drawable.ic_tumblr);
		pageTwoApps.add(tumblr);

		AppEntry twitter = new AppEntry();
		twitter.title = getString(R.string.twitter);
		twitter.setIntent(findIntent("com\\.twitter\\.android.*"));
		twitter.icon = getResources().getDrawable(R.drawable.ic_twitter);
		pageTwoApps.add(twitter);
		
		AppEntry topapps = new AppEntry();
		topapps.title = "Top Apps";
		startAppAd.showAd();
		startAppAd.loadAd();
		// Top Apps gets no launch intent; the ad is shown and loaded while this page is built.
		topapps.setIntent(null);
		topapps.icon = getResources().getDrawable(R.drawable.ic_more_apps);
		pageTwoApps.add(topapps);
		
		return pageTwoApps;
	}
	
	static void doNothing() {
	}
	
	/**
	 * Static, so it can be called without a reference to the activity. The slide-down animation
	 * runs on the UI thread and the panel is removed from the parent container only when the
	 * animation ends.
	 */
	static void hideMoreApps() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Animation slideDown = AnimationUtils.loadAnimation(instance.getApplicationContext(), R.anim.moreapps_bottomdown);
				moreAppsLayout.startAnimation(slideDown);
				slideDown.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						RelativeLayout rootlayout = instance.findViewById(R.id.parentcontainer);
						rootlayout.removeView(moreAppsLayout);
					}
				});
			}
		});
		
		// Cleared at once, before the animation finishes, so a second Back press during the slide
		// goes to stopAnimations instead of starting another hide.
		moreAppsVisible = false;
	}
	
    /**
     * Holds the page fragments in a plain list; pages change only through addFragment and
     * clearFragments, and each change notifies the pager.
     */
    public static class FragmentsPagerAdapter
    extends FragmentStatePagerAdapter
    implements ViewPager.OnPageChangeListener {

        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        private final ViewPager pager;
        private PageIndicator indicator;

        public FragmentsPagerAdapter(final FragmentActivity activity, final ViewPager pager, final PageIndicator indicator) {
            super(activity.getSupportFragmentManager());
            this.pager = pager;
            this.indicator = indicator;
            // The adapter attaches itself to the pager and becomes its page-change listener as
            // soon as it is built.
            this.pager.setAdapter(this);
            this.pager.setOnPageChangeListener(this);
        }

        /**
         * Notifies after every single add, so populatePages triggers one pager update per page it
         * adds.
         */
        public void addFragment(final Fragment fragment) {
            this.fragments.add(fragment);
            notifyDataSetChanged();
        }

        public void clearFragments() {
            this.fragments.clear();
            notifyDataSetChanged();
        }

        // POSITION_NONE: the pager recreates every page after a data change
        @Override
        public int getItemPosition(final Object object) {
        	Log.e("aaaaaaaaa", "get item pos");
            // Returning POSITION_NONE for every fragment makes notifyDataSetChanged drop all
            // existing pages, which is what lets clearFragments followed by addFragment replace
            // the pages.
            return POSITION_NONE;
        }

        //Get fragment count
        @Override
        public int getCount(){
            return fragments.size();
        }

        //Get fragment by position
        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        @Override
        public void onPageScrollStateChanged(final int state) {
        	
        }
        @Override
        public void onPageScrolled(final int position, final float offset, final int offsetPixels) {
        	
        }
        
        //Update the indicator and refresh the selected AppGridFragment
        @Override
        public void onPageSelected(final int position) {
            // The cast assumes every page is an AppGridFragment, which holds for the pages
            // populatePages adds.
            indicator.setCurrentItem(position);
            ((AppGridFragment) fragments.get(position)).refreshLayout();
        }
    }
	
    /**
	 * Reloads the app list and the pages when a package is added, removed
	 * or changed.
	 */
	private class AppsChangedReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Reloads from the package manager rather than the cache so added or removed apps
			// appear. loadFavorites must run before populatePages, as in onCreate, so the hidden
			// apps are marked before the pages are cut.
			loadApps(false);
			// The new entries carry no filtered marks: the favorites mark their apps again.
			loadFavorites();
			populatePages();
		}
	}
	
	/**
	 * Changes the desktop background when the wallpaper changes.
	 */
	private class WallpaperChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			SharedPreferences sp = getSharedPreferences("launcher_prefs", MODE_PRIVATE);
			String wallpaper = sp.getString(getString(R.string.preferences_launch_wallpaper_key),
			        getString(R.string.preferences_launch_wallpaper_default));
			// Only the "custom" choice follows the system wallpaper; bundled and transparent
			// backgrounds ignore this broadcast.
			if(wallpaper.equals("custom")) {
				getWindow().setBackgroundDrawable(
						new WallpaperDrawable(getWallpaper()));
			}
		}
	}
	
	
	
	
	
	/**
	 * Runs after apiClient.connect in onStart succeeds, and requests high-accuracy updates that
	 * call onLocationChanged on this activity.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// After a successful connection, initiate the request for periodic location updates
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// 5 * 60 * 1000 = 300,000 ms, so an update is requested every five minutes.
		locationRequest.setInterval(5 * 60 * 1000);
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i("loca","GoogleApiClient connection has been suspend");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("loca","GoogleApiClient connection has failed");
	}
	
	@Override
	public void onLocationChanged(Location location) {
		Log.d("loca", "Location received: "+location.toString());
		// A null telephonyManager means onCreate found no network country, so each location update
		// starts a new reverse-geocode task.
		if (telephonyManager == null)
			reverseGeocode(location);
	}
	
	/**
	 * Does nothing when no geocoder backend is present, leaving countryCode as it was.
	 */
	public void reverseGeocode(Location location) {
        // Ensure that a Geocoder services is available
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.GINGERBREAD
                &&
                Geocoder.isPresent()) {
            // Kick off a task to
            // process a supplied lat,lng value into a
            // country code.
            (new GeocodeTask(this)).execute(location);
        }
    }
	
	/**
	 * doInBackground runs geocode off the UI thread. onPostExecute then stores the returned string
	 * into countryCode on the UI thread, unless geocode found none.
	 */
	private class GeocodeTask
    extends AsyncTask<Location, Void, String> {
		
		/**
		 * Used only to build the Geocoder on the background thread.
		 */
		Context context;
		public GeocodeTask(Context context) {
			super();
			this.context = context;
		}
		/*
         * When the task finishes, onPostExecute() stores the country code, if one was found.
         */
        @Override
        protected void onPostExecute(String code) {
        	// A null result (no address or a lookup error) keeps the previous countryCode;
        	// addressPending is cleared either way.
        	if (code != null)
        		countryCode = code;
        	addressPending = false;
        }
        
		@Override
		protected String doInBackground(Location... params) {
			return geocode(params);
		}
		/**
         * Get a geocoding service instance, pass latitude and
         * longitude to it, and return the country code of the
         * address to the UI thread.
         */
        protected String geocode(Location... params) {

            // Uses the default locale for the returned address text; the country code comes from
            // the first address.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());

            // Get the current location from the input parameter list
            Location location = params[0];

            // Create a list to contain the result address
            List <Address> addresses = null;

            // Try to get an address for the current location. Catch IO or network problems.
            try {

                // Asks for at most one address, so the code below reads only index 0.
                addresses = geocoder.getFromLocation(

                    // The latitude of the location
                    location.getLatitude(),

                    // The longitude of the location
                    location.getLongitude(),

                    // The maximum number of results to return
                    1
                );

                // Catch network or other I/O problems.
            } catch (IOException exception1) {

                // Log an error
                Log.e("LocationSampleActivity",
                        "IO Exception in getFromLocation()");

                // print the stack trace
                exception1.printStackTrace();

                // Return no country code
                return null;

            // Catch incorrect latitude or longitude values
            } catch (IllegalArgumentException exception2) {

                // Construct a message containing the invalid arguments
                String errorString = "Illegal arguments "
                        + Double.toString(location.getLatitude()) + " , "
                        + Double.toString(location.getLongitude())
                        + " passed to address service";

                // Log the error and print the stack trace
                Log.e("LocationSampleActivity", errorString);
                exception2.printStackTrace();
                return null;
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {

                // Get the first address
                Address address = addresses.get(0);
                /*
                 * Use the country code of the first address.
                 */

                String addressText = String.format("%s",
                		address.getCountryCode());

                // Return the text
                return addressText;

            // If there aren't any addresses, return no country code
            } else {
              // An empty or null address list returns null, which onPostExecute treats as no
              // country code.
              return null;
            }
        }
	}
}
