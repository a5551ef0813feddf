package com.ixvizo.dlauncher.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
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
        info.nonLocalizedLabel = label;
        if (system) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return info;
    }

    private void installApps(int count) {
        for (int i = 1; i <= count; i++) {
            String name = String.format(Locale.ROOT, "%02d", i);
            install("com.example.app" + name, "com.example.app" + name + ".Main", "App " + name, false);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Home.FragmentsPagerAdapter adapter(Home home) {
        return (Home.FragmentsPagerAdapter) ((ViewPager) home.findViewById(R.id.all_apps)).getAdapter();
    }

    /** Shows a page and returns the grid of its entries. */
    private static ViewGroup page(Home home, int index) {
        ((ViewPager) home.findViewById(R.id.all_apps)).setCurrentItem(index, false);
        idle();
        return ((AppGridFragment) adapter(home).getItem(index)).container;
    }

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
        return ((ViewGroup) entry.getParent().getParent()).getChildAt(1);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("launcher_prefs", 0);
    }

    private Intent nextStarted() {
        return shadowOf(context).getNextStartedActivity();
    }

    private static boolean adRequested() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.matches("StartApp|AdColony|MobileCore") && item.msg.matches("(show|load).*")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void homeScreenListsAppsDockAndPages() {
        install("com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar", true);
        installApps(17);
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        assertEquals(List.of("Phone", "Mail", "Safari", "Music"), titles(home.findViewById(R.id.faves_and_recents)));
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
        assertEquals(new ComponentName(calendar.packageName, calendar.name), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tappingAnEntryWithNoAppAsksForAnAd() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        for (String[] tap : new String[][] {{"0", "Weather"}, {"1", "Top Apps"}}) {
            ViewGroup grid = page(home, Integer.parseInt(tap[0]));
            ShadowLog.clear();
            entry(grid, tap[1]).performClick();
            assertTrue(tap[1], adRequested());
        }
    }

    @Test
    public void dockCellsStartTheirIntentOrIgnoreTheTap() {
        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View dock = home.findViewById(R.id.faves_and_recents);
        nextStarted();

        entry(dock, "Safari").performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());
        entry(dock, "Phone").performClick();
        assertNull(nextStarted());
    }

    @Test
    public void longPressTurnsOnDeleteMode() {
        install("com.example.system", "com.example.system.Main", "A System", true);
        install("com.example.user", "com.example.user.Main", "B User", false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        ViewGroup grid = page(home, 2);
        TextView system = entry(grid, "A System");
        TextView user = entry(grid, "B User");

        user.performLongClick();

        assertTrue(Home.app.deleteMode);
        assertEquals(View.VISIBLE, deleteButton(user).getVisibility());
        assertNotNull(((android.widget.ImageView) deleteButton(user)).getDrawable());
        assertNull(((android.widget.ImageView) deleteButton(system)).getDrawable());
        assertNotNull(((View) user.getParent().getParent()).getAnimation());
        system.performClick();
        assertEquals("Can't uninstall A System", ShadowToast.getTextOfLatestToast());
        nextStarted();
        deleteButton(user).performClick();
        Intent uninstall = nextStarted();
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

        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
        assertFalse(Home.app.deleteMode);
        assertEquals(View.GONE, deleteButton(user).getVisibility());
        assertFalse(home.isFinishing());

        user.performLongClick();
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

        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 2));
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Settings.ACTION_SETTINGS, menu.findItem(Menu.FIRST + 3).getIntent().getAction());
        ShadowLog.clear();
        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 4));
        assertTrue(adRequested());
        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 5));
        assertEquals(Uri.parse("market://details?id=com.ixvizo.dlauncher"), nextStarted().getData());

        // With no market app, the web store's page opens instead.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse(home.getString(R.string.playstore_url) + "?id=com.ixvizo.dlauncher"));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = install("com.example.browser", "com.example.browser.Main", "Browser", false);
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(context).checkActivities(true);
        home.onOptionsItemSelected(menu.findItem(Menu.FIRST + 5));
        assertEquals(web.getData(), nextStarted().getData());
    }
}
