/*
 * Robolectric tests that drive Home through its activity controller and check the visible result:
 * the dock, the app pages, delete mode, menus, settings, wallpaper, status bar, lock screen,
 * package changes, country detection and the bitmap helper. Fake launcher apps are installed
 * through the shadow package manager before Home is built. Pages are reached through the ViewPager
 * and read back as the texts of their TextViews. Started activities and services are popped from
 * the shadow application, and ad requests are detected from log lines. Two shadows replace
 * WallpaperManager and Geocoder methods.
 */
package com.ixvizo.dlauncher.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixvizo.dlauncher.MyApplication;
import com.ixvizo.dlauncher.R;
import com.ixvizo.dlauncher.SettingsActivity;
import com.ixvizo.dlauncher.lock.IphoneLockscreenActivity;
import com.ixvizo.dlauncher.lock.MainService;
import com.ixvizo.dlauncher.util.BitmapLoader;
import com.ixvizo.dlauncher.util.WallpaperDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The Robolectric application. It is a MyApplication, which the lock screen test's cast relies
     * on.
     */
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Home keeps the app list and the last wallpaper in static fields, which outlive a test.
        for (String name : new String[] {"allApps", "lastWallpaper"}) {
            Field field = Home.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Installs a launcher activity as Android's package manager would list it. */
    private ActivityInfo install(String packageName, String className, String label, boolean system) {
        ComponentName component = new ComponentName(packageName, className);
        ActivityInfo info = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        // Home shows this label as the entry's title, and the tests find entries by it.
        info.nonLocalizedLabel = label;
        if (system) {
            // FLAG_SYSTEM marks an app that Home refuses to uninstall, as the delete mode test
            // checks.
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        // Without the MAIN / LAUNCHER filter, a launcher query would not find the activity.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return info;
    }

    private void installApps(int count) {
        for (int i = 1; i <= count; i++) {
            // Zero-padded so that the titles App 01 to App 17 compare in the same order as their
            // numbers, which the page tests rely on.
            String name = String.format(Locale.ROOT, "%02d", i);
            install("com.example.app" + name, "com.example.app" + name + ".Main", "App " + name, false);
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper, such as broadcasts and pager layout, before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Home.FragmentsPagerAdapter adapter(Home home) {
        return (Home.FragmentsPagerAdapter) ((ViewPager) home.findViewById(R.id.all_apps)).getAdapter();
    }

    /** Shows a page and returns the grid of its entries. */
    private static ViewGroup page(Home home, int index) {
        ((ViewPager) home.findViewById(R.id.all_apps)).setCurrentItem(index, false);
        // Jumps without animation and then idles, so the fragment's view exists before container
        // is read.
        idle();
        return ((AppGridFragment) adapter(home).getItem(index)).container;
    }

    /**
     * Walks depth first in child order, so titles come back in the order the views were added.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> titles(View view) {
        List<TextView> views = new ArrayList<>();
        collect(view, views);
        List<String> out = new ArrayList<>();
        for (TextView textView : views) {
            out.add(textView.getText().toString());
        }
        return out;
    }

    /**
     * Returns the first TextView with exactly this text; a missing one fails the test and names
     * the title.
     */
    private static TextView entry(View view, String title) {
        List<TextView> views = new ArrayList<>();
        collect(view, views);
        for (TextView textView : views) {
            if (textView.getText().toString().equals(title)) {
                return textView;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    /** The delete button beside an entry: child 1 of its cell. */
    private static View deleteButton(TextView entry) {
        // The entry's grandparent is its cell, and the cell's second child is the delete button.
        return ((ViewGroup) entry.getParent().getParent()).getChildAt(1);
    }

    private SharedPreferences prefs() {
        // The same file name SettingsActivity uses; mode 0 is private.
        return context.getSharedPreferences("launcher_prefs", 0);
    }

    private Intent nextStarted() {
        // Pops one started activity. Tests call this once without checking it to drop launches
        // made during setup, so the next call sees only the action under test.
        return shadowOf(context).getNextStartedActivity();
    }

    private static boolean adRequested() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // An ad counts as requested when a log line has one of the ad tags and its message
            // starts with show or load; tests clear the log first so older lines don't count.
            if (item.tag.matches("StartApp|AdColony|MobileCore") && item.msg.matches("(show|load).*")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homeScreenListsAppsDockAndPages() {
        // A system calendar app, which Home matches to page 0's Calendar entry.
        install("com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar", true);
        installApps(17);
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        assertEquals(List.of("Phone", "Mail", "Safari", "Music"), titles(home.findViewById(R.id.faves_and_recents)));
        // Two fixed pages of named entries come first, then the ordinary apps, giving four pages.
        assertEquals(4, adapter(home).getCount());
        List<String> first = titles(page(home, 0));
        assertEquals(13, first.size());
        assertEquals("Messages", first.get(0));
        List<String> second = titles(page(home, 1));
        assertEquals(8, second.size());
        assertEquals("Top Apps", second.get(7));
        // The calendar went to page 1 and Home itself is hidden: the other apps fill 16 and 1.
        List<String> third = titles(page(home, 2));
        assertEquals(16, third.size());
        assertEquals("App 01", third.get(0));
        assertEquals("App 16", third.get(15));
        assertEquals(List.of("App 17"), titles(page(home, 3)));
        // The page indicator must sit wholly below the pager, not overlap its bottom.
        View indicator = home.findViewById(R.id.indicator);
        assertTrue(indicator.getTop() >= home.findViewById(R.id.all_apps).getBottom());
    }

    @Test
    public void tappingAnInstalledAppStartsIt() {
        ActivityInfo calendar = install("com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar", true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        nextStarted();

        entry(page(home, 0), "Calendar").performClick();

        Intent started = nextStarted();
        // The tap starts exactly the installed component, in a new task.
        assertEquals(new ComponentName(calendar.packageName, calendar.name), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tappingAnEntryWithNoAppAsksForAnAd() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        for (String[] tap : new String[][] {{"0", "Weather"}, {"1", "Top Apps"}}) {
            ViewGroup grid = page(home, Integer.parseInt(tap[0]));
            // No matching app is installed, so both named entries fall back to an ad; the log is
            // cleared before each tap so that each check sees only its own tap.
            ShadowLog.clear();
            entry(grid, tap[1]).performClick();
            assertTrue(tap[1], adRequested());
        }
    }

    @Test
    public void dockCellsStartTheirIntentOrIgnoreTheTap() {
        // With no phone radio, the Phone cell has nothing to start, and the tap is ignored.
        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View dock = home.findViewById(R.id.faves_and_recents);
        nextStarted();

        entry(dock, "Safari").performClick();
        Intent browser = nextStarted();
        // Safari opens a web address through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
        entry(dock, "Phone").performClick();
        assertNull(nextStarted());
        // Each dock cell is measured to the dock's full height.
        assertEquals(dock.getHeight(), ((ViewGroup) dock).getChildAt(0).getMeasuredHeight());

        // A dock made in code sizes its icons as one inflated from XML.
        ApplicationsStackLayout made = new ApplicationsStackLayout(home);
        AppEntry phone = new AppEntry();
        phone.title = "Phone";
        phone.icon = new ShapeDrawable();
        made.setFavorites(List.of(phone));
        // Measured and laid out by hand at 400 x 100, since this view is never attached to a
        // window.
        made.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        made.layout(0, 0, 400, 100);
        assertEquals((int) home.getResources().getDimension(R.dimen.fav_icon_size),
                ((TextView) made.getChildAt(0)).getCompoundDrawables()[1].getBounds().width());
    }

    @Test
    public void longPressTurnsOnDeleteMode() {
        install("com.example.system", "com.example.system.Main", "A System", true);
        install("com.example.user", "com.example.user.Main", "B User", false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Both apps land on page 2, the first page of installed apps.
        ViewGroup grid = page(home, 2);
        TextView system = entry(grid, "A System");
        TextView user = entry(grid, "B User");

        // A long press on any entry turns delete mode on for every page, through the shared flag.
        user.performLongClick();

        assertTrue(Home.app.deleteMode);
        assertEquals(View.VISIBLE, deleteButton(user).getVisibility());
        // Only the removable user app gets a delete image; the system app's button has none.
        assertNotNull(((ImageView) deleteButton(user)).getDrawable());
        assertNull(((ImageView) deleteButton(system)).getDrawable());
        // The cell is animated while delete mode is on.
        assertNotNull(((View) user.getParent().getParent()).getAnimation());
        // In delete mode, a tap on a system app shows an explanation instead of launching it.
        system.performClick();
        assertEquals("Can't uninstall A System", ShadowToast.getTextOfLatestToast());
        nextStarted();
        deleteButton(user).performClick();
        Intent uninstall = nextStarted();
        // The delete button asks the system to uninstall the app by its package URI.
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.user"), uninstall.getData());
    }

    @Test
    public void backOrScreenOffEndsDeleteMode() {
        install("com.example.user", "com.example.user.Main", "User", false);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        TextView user = entry(page(home, 2), "User");
        user.performLongClick();

        // Back, on both down and up, and Home are consumed (they return true); they end delete
        // mode without finishing the launcher.
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(Home.app.deleteMode);
        assertEquals(View.GONE, deleteButton(user).getVisibility());
        assertFalse(home.isFinishing());

        user.performLongClick();
        // Pausing while the screen is no longer interactive also ends delete mode.
        shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(false);
        controller.pause();
        assertFalse(Home.app.deleteMode);
    }

    @Test
    public void contextMenuUninstallsTheApp() {
        install("com.example.user", "com.example.user.Main", "User", false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TextView user = entry(page(home, 2), "User");
        nextStarted();

        // Built by hand and filled through the entry's createContextMenu; its first item
        // uninstalls the app.
        ContextMenuBuilder menu = new ContextMenuBuilder(home);
        user.createContextMenu(menu);
        home.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));

        Intent uninstall = nextStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.user"), uninstall.getData());
    }

    @Test
    public void optionsMenuItems() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RoboMenu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        nextStarted();

        // Item FIRST + 2 opens the settings screen.
        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 2));
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // FIRST + 3 is checked only through its attached intent, which opens the system settings.
        assertEquals(Settings.ACTION_SETTINGS, menu.findItem(Menu.FIRST + 3).getIntent().getAction());
        ShadowLog.clear();
        // FIRST + 4 requests an ad, and FIRST + 5 opens this app's market page.
        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 4));
        assertTrue(adRequested());
        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 5));
        assertEquals(Uri.parse("market://details?id=com.ixvizo.dlauncher"), nextStarted().getData());

        // With no market app, the web store's page opens instead.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse(home.getString(R.string.playstore_url) + "?id=com.ixvizo.dlauncher"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = install("com.example.browser", "com.example.browser.Main", "Browser", false);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves throws. The market
        // link therefore fails, and only the web link, which has a browser, can start.
        shadowOf(context).checkActivities(true);
        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 5));
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void settingsScreenStoresWhatHomeApplies() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference lock = (CheckBoxPreference) settings.findPreference(
                settings.getString(R.string.preferences_lock_enabled_key));
        CheckBoxPreference statusBar = (CheckBoxPreference) settings.findPreference(
                settings.getString(R.string.preferences_launch_status_bar_enabled_key));
        ListPreference wallpaper = (ListPreference) settings.findPreference(
                settings.getString(R.string.preferences_launch_wallpaper_key));
        // The defaults from the preference XML: lock on, status bar on, and the default wallpaper.
        assertTrue(lock.isChecked());
        assertTrue(statusBar.isChecked());
        assertEquals(settings.getString(R.string.preferences_launch_wallpaper_default), wallpaper.getValue());

        // Changes made on the preference objects are stored in launcher_prefs, which a newly built
        // Home reads.
        lock.setChecked(false);
        statusBar.setChecked(false);
        wallpaper.setValue("transparent");
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        // With the lock off no service starts, with the status bar off it is hidden, and with the
        // transparent wallpaper the camera preview is the single child of camSurface.
        assertNull(shadowOf(context).getNextStartedService());
        assertEquals(View.GONE, home.findViewById(R.id.status_bar_ct).getVisibility());
        assertEquals(1, ((FrameLayout) home.findViewById(R.id.camSurface)).getChildCount());
    }

    /** The system wallpaper, which Robolectric's own WallpaperManager cannot give at SDK 35. */
    @Implements(WallpaperManager.class)
    public static class SystemWallpaper {
        /**
         * Static, so it keeps its value across tests; each test using this shadow sets it first.
         */
        static Drawable wallpaper;

        @Implementation
        protected Drawable peekDrawable() {
            return wallpaper;
        }

        @Implementation
        protected Drawable getDrawable() {
            return wallpaper;
        }

        @Implementation
        protected void clear() {
            wallpaper = null;
        }
    }

    private Home startWithWallpaper(String wallpaper) {
        // commit writes synchronously, so the new Home reads the value while it starts.
        prefs().edit().putString(context.getString(R.string.preferences_launch_wallpaper_key), wallpaper).commit();
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /**
     * Only the intrinsic size matters here, because WallpaperDrawable scales by it.
     */
    private static ShapeDrawable wallpaper(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    @Test
    @Config(shadows = SystemWallpaper.class)
    public void wallpaperChoices() {
        // Reset first, because the static value outlives earlier tests.
        SystemWallpaper.wallpaper = null;
        // The bundled 90 x 160 image, loaded through BitmapLoader.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(160, home.getWindow().getDecorView().getBackground().getIntrinsicHeight());

        // The system wallpaper covers the screen, centred, and is followed when it changes.
        SystemWallpaper.wallpaper = wallpaper(100, 50);
        home = startWithWallpaper("custom");
        View decor = home.getWindow().getDecorView();
        assertTrue(decor.getBackground() instanceof WallpaperDrawable);
        // Covering with a 100 x 50 image fits the height exactly. Centring makes left negative and
        // right overhang by the same amount, so left + right equals the width.
        Rect bounds = SystemWallpaper.wallpaper.getBounds();
        assertEquals(decor.getHeight(), bounds.height());
        assertEquals(decor.getWidth(), bounds.left + bounds.right);
        SystemWallpaper.wallpaper = wallpaper(50, 100);
        // WALLPAPER_CHANGED makes Home pick up the new drawable, and idle delivers it.
        context.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        // The bounds are set explicitly so the wrapper sizes the new 50 x 100 drawable; covering
        // with a tall image fits the width.
        decor.getBackground().setBounds(0, 0, decor.getWidth(), decor.getHeight());
        assertEquals(decor.getWidth(), SystemWallpaper.wallpaper.getBounds().width());

        prefs().edit().putString(context.getString(R.string.preferences_launch_wallpaper_key), "transparent").commit();
        // Home applies a setting only when it differs from the last one applied.
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        FrameLayout camera = controller.get().findViewById(R.id.camSurface);
        // The transparent choice puts a CameraPreview into camSurface.
        assertTrue(camera.getChildAt(0) instanceof CameraPreview);
        // Pausing empties camSurface again.
        controller.pause();
        assertEquals(0, camera.getChildCount());

        // No system wallpaper: main_bg, 16 x 16.
        SystemWallpaper.wallpaper = null;
        home = startWithWallpaper("custom");
        assertEquals(16, home.getWindow().getDecorView().getBackground().getIntrinsicHeight());
    }

    @Test
    public void launcherStatusBarShowsTimeAndBattery() {
        // Sticky, so Home's status bar gets it as soon as it registers: 40 of 200 shows as 20%.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 200));
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        assertEquals(View.VISIBLE, home.findViewById(R.id.status_bar_ct).getVisibility());
        // Some h:mm time, in the locale's format.
        assertTrue(((TextView) home.findViewById(R.id.status_bar_time)).getText().toString().matches(".*\\d:\\d\\d.*"));
        assertEquals("20%", ((TextView) home.findViewById(R.id.status_bar_battery)).getText().toString());
        // The window is full screen while the launcher draws its own status bar, and not when that
        // bar is turned off.
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        prefs().edit().putBoolean(home.getString(R.string.preferences_launch_status_bar_enabled_key), false).commit();
        home = Robolectric.buildActivity(Home.class).setup().get();
        assertEquals(View.GONE, home.findViewById(R.id.status_bar_ct).getVisibility());
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void lockScreenShowsWhenTheScreenTurnsOffUntilUnlocked() {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        MyApplication app = (MyApplication) context;
        // With the lock setting at its default of on, Home disables the keyguard through the
        // shared lock and starts MainService.
        assertFalse(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(app.getKeyguardLock())).isEnabled());
        assertEquals(MainService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Robolectric only records the start, so the service is created here to register its
        // receiver.
        ServiceController<MainService> service =
                Robolectric.buildService(MainService.class).create();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(app.lockScreenPending);
        Intent lock = nextStarted();
        assertEquals(IphoneLockscreenActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // While the flag is set, resuming Home starts the lock screen again.
        controller.pause().resume();
        assertEquals(IphoneLockscreenActivity.class.getName(), nextStarted().getComponent().getClassName());

        IphoneLockscreenActivity lockScreen = Robolectric.buildActivity(IphoneLockscreenActivity.class, lock).setup().get();
        // Back leaves the lock screen open.
        lockScreen.onBackPressed();
        assertFalse(lockScreen.isFinishing());
        SeekBar slider = lockScreen.findViewById(R.id.unlock_slider);
        // Setting the maximum directly fires onProgressChanged, which unlocks.
        slider.setProgress(slider.getMax());
        assertFalse(app.lockScreenPending);
        assertTrue(lockScreen.isFinishing());

        // Once destroyed, the service no longer reacts to the screen turning off.
        service.destroy();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(app.lockScreenPending);
    }

    @Test
    public void packageChangesRebuildThePages() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // With no apps installed there are only the two fixed pages.
        assertEquals(2, adapter(home).getCount());

        install("com.example.user", "com.example.user.Main", "User", false);
        // PACKAGE_ADDED makes Home rebuild its list and pages, and idle delivers the broadcast.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.user")));
        idle();

        assertEquals(3, adapter(home).getCount());
        assertEquals(List.of("User"), titles(page(home, 2)));
    }

    @Test
    public void pageIsKeptAcrossPauseAndRefreshedWhenSelectedInDeleteMode() {
        installApps(17);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.all_apps);
        TextView app = entry(page(controller.get(), 3), "App 17");
        // Delete mode starts from a page 3 entry; moving to page 2 refreshes that page, so its
        // cells animate too.
        app.performLongClick();
        TextView other = entry(page(controller.get(), 2), "App 01");
        assertNotNull(((View) other.getParent().getParent()).getAnimation());

        controller.pause();
        // Pause stores the shown page under currentPage, and resume returns to it even after the
        // pager has moved.
        assertEquals(2, prefs().getInt("currentPage", -1));
        pager.setCurrentItem(0, false);
        controller.resume();
        assertEquals(2, pager.getCurrentItem());
    }

    /** A Geocoder that places every location in Germany. */
    @Implements(Geocoder.class)
    public static class GermanGeocoder {
        /**
         * Reports that a geocoder is present, so Home tries the lookup.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setCountryCode("DE");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = GermanGeocoder.class)
    public void countryComesFromTheSimOrElseTheLocation() {
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("fr");
        // The network country is used directly, as given.
        assertEquals("fr", Robolectric.buildActivity(Home.class).setup().get().countryCode);

        // An empty network country sends Home to the location, which needs the fine location
        // permission.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("");
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PausedExecutorService executor = new PausedExecutorService();
        // Background tasks wait on this executor, so the lookup runs only at runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
        // The first idle delivers the location, runAll runs the lookup, and the second idle
        // handles its result on the main thread.
        idle();
        executor.runAll();
        idle();
        assertEquals("DE", home.countryCode);
    }

    @Test
    public void findIntentMatchesWholeClassNamesAndMarksTheFirstMatch() {
        install("com.example.a", "com.example.a.WeatherA", "Weather A", false);
        install("com.example.b", "com.example.b.WeatherB", "Weather B", false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        List<String> grid = titles(page(home, 2));
        // Page 1's weather entry took the first match; the second stays on the grid.
        assertEquals(List.of("Weather B"), grid);

        // A bare class name matches no whole component class name, so an ad intent comes back.
        Intent none = home.findIntent("WeatherB");
        assertEquals("android.intent.action.SHOW_CUSTOM_AD", none.getAction());
        assertEquals("random", none.getStringExtra("type"));
        // A pattern spanning the whole name still finds WeatherA, even though the page entry has
        // already taken it.
        assertEquals("com.example.a.WeatherA", home.findIntent(".*Weather.", false).getComponent().getClassName());
    }

    @Test
    public void appsLeftBeforeAFilteredLastAppStillGetTheirPage() {
        // The 15 apps sort before the last app, Zz Weather, which a named entry takes; the 15
        // before it must still get page 2, for three pages in all.
        installApps(15);
        install("com.example.weather", "com.example.weather.Main", "Zz Weather", false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        assertEquals(3, adapter(home).getCount());
        assertEquals(15, titles(page(home, 2)).size());
    }

    @Test
    public void aFailedLaunchFallsBackToAnAd() {
        install("com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar", true);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        TextView calendar = entry(page(home, 0), "Calendar");
        // The package disappears after the page was built, and with checkActivities on the launch
        // throws; the tap then starts nothing and asks for an ad instead.
        shadowOf(context.getPackageManager()).removePackage("com.android.calendar");
        shadowOf(context).checkActivities(true);
        nextStarted();
        ShadowLog.clear();

        calendar.performClick();

        assertNull(nextStarted());
        assertTrue(adRequested());
    }

    @Test
    public void loadScaledKeepsTheAspectWithinSizeAndArea() throws Exception {
        // The bundled wallpaper is 90 x 160.
        Bitmap bySize = BitmapLoader.loadScaled(80, 1000000, context.getAssets().open("wallpapers/default.png"), null);
        assertEquals(List.of(45, 80), List.of(bySize.getWidth(), bySize.getHeight()));
        // sqrt(3600 / 14400) = 0.5 gives the same 45 x 80.
        Bitmap byArea = BitmapLoader.loadScaled(1000, 3600, context.getAssets().open("wallpapers/default.png"), null);
        assertEquals(List.of(45, 80), List.of(byArea.getWidth(), byArea.getHeight()));
        // Both limits exceed the image, so scale is at least 1 and the image comes back as
        // decoded.
        Bitmap small = BitmapLoader.loadScaled(1000, 1000000, context.getAssets().open("wallpapers/default.png"), null);
        assertEquals(List.of(90, 160), List.of(small.getWidth(), small.getHeight()));
    }
}
