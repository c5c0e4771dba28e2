/*
 * Robolectric tests of MainActivity's screen side. Each test builds the activity and reaches its
 * WebView through TestBase helpers, then checks the loaded page, the AndroidGPS bridge, the status
 * bar colour, alarm launches over the lock screen, the readiness queries with the settings screens
 * they open, and the keep-screen-on flag. TripService's static fields are the state the activity
 * and the service share, and TestBase clears them before every test. Tests here set flags such as
 * fired or arrivedN by hand to act as a trip in progress. JavaScript is only evaluated once
 * onPageFinished has been driven by hand, so the order of steps in each test matters.
 */
package com.caldarel.qatary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The screen: the page, the alarm screen over the lock screen, readiness, keep-screen-on. */
public class AppTest extends TestBase {
    /**
     * Reads a bundled asset as UTF-8 text so the page and its script can be searched for markers;
     * try-with-resources closes the stream even when reading throws.
     */
    static String asset(Context c, String path) throws Exception {
        try (InputStream in = c.getAssets().open(path)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test public void opensThePageWithItsBridgeAndBackKeepsTheTrip() throws Exception {
        MainActivity a = open();
        WebView w = web(a);
        assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
        assertNotNull(shadowOf(w).getJavascriptInterface("AndroidGPS"));
        assertTrue(w.getSettings().getJavaScriptEnabled());
        assertTrue(w.getSettings().getDomStorageEnabled());
        assertEquals(a.getColor(R.color.ic_bg), a.getWindow().getStatusBarColor());
        // Fixes the colour's ARGB value, so the status bar check above cannot pass just because
        // the resource changed.
        assertEquals(0xFF0B5D52, a.getColor(R.color.ic_bg));
        assertEquals("قطاري", a.getString(R.string.app_name));
        assertTrue(asset(a, "www/index.html").contains("<script src=\"app.js\">"));
        String js = asset(a, "www/app.js");
        // The activity reaches the page only through these hooks, using the guarded form
        // window.h&&window.h(), so each hook must be assigned on window in app.js; the hook name
        // doubles as the failure message.
        for (String hook : new String[]{"__nativeFix", "__nativeStatus", "__nativeAlarm", "__stopAlarmUi", "__nativeArrived", "__nativeStopped"})
            assertTrue(hook, js.contains("window." + hook + " ="));
        // Opening the activity registers it as TripService.ui, the reference through which service
        // events reach this page.
        assertSame(a, TripService.ui);

        // Back sends the task to the background instead of finishing the activity, so the page
        // stays alive while a trip runs.
        a.onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }

    @Test public void alarmIntentShowsTheAlarmScreenOverTheLockScreen() {
        Intent alarm = new Intent(app, MainActivity.class).putExtra("alarm", true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, alarm).setup().get();
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());
        WebView w = web(a);
        // Before the page loads, the alarm call is held back; the guarded form would make an early
        // call a no-op, since the hook would not yet exist on window.
        assertNull("held until the page has loaded", lastJs(a));
        shadowOf(w).getWebViewClient().onPageFinished(w, "file:///android_asset/www/index.html");
        assertEquals("window.__nativeAlarm&&window.__nativeAlarm()", lastJs(a));

        // Evaluating "x" marks the last-evaluated slot, so the next assert proves onNewIntent
        // evaluated fresh JavaScript. Once loaded, an alarm intent calls the hook at once, while a
        // plain intent evaluates nothing and leaves "x".
        a.js("x");
        a.onNewIntent(alarm);
        assertEquals("at once once loaded", "window.__nativeAlarm&&window.__nativeAlarm()", lastJs(a));
        a.js("x");
        a.onNewIntent(new Intent(app, MainActivity.class));
        assertEquals("x", lastJs(a));

        // a reload while the alarm still rings shows it again; after arrival it does not
        TripService.fired = true;
        MainActivity b = open();
        shadowOf(web(b)).getWebViewClient().onPageFinished(web(b), "");
        assertEquals("window.__nativeAlarm&&window.__nativeAlarm()", lastJs(b));
        // fired stays true here, so the null result shows that arrival takes priority over a
        // still-ringing alarm when the page reloads.
        TripService.arrivedN = true;
        MainActivity c = open();
        shadowOf(web(c)).getWebViewClient().onPageFinished(web(c), "");
        assertNull(lastJs(c));
    }

    /**
     * locPerm goes none, coarse, then fine as each grant is added. For canFsi only the presence of
     * an answer is checked. batteryOk follows the power manager's battery-optimisation exemption
     * for this package.
     */
    @Test public void readinessChecksAndTheirSettingsScreens() throws Exception {
        MainActivity a = open();
        assertEquals("none", call(a, "locPerm"));
        shadowOf(app).grantPermissions(COARSE);
        assertEquals("coarse", call(a, "locPerm"));
        shadowOf(app).grantPermissions(FINE);
        assertEquals("fine", call(a, "locPerm"));
        shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(false, call(a, "notifEnabled"));
        assertNotNull(call(a, "canFsi"));
        assertEquals(false, call(a, "batteryOk"));
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        assertEquals(true, call(a, "batteryOk"));

        // Each row holds the key given to openSettings, the expected intent action and the
        // expected data URI, which is null where the screen takes none.
        String[][] screens = {
            {"location", Settings.ACTION_LOCATION_SOURCE_SETTINGS, null},
            {"notifications", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null},
            {"fsi", Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, "package:com.caldarel.qatary"},
            {"battery", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package:com.caldarel.qatary"},
            {"other", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:com.caldarel.qatary"}};
        for (String[] s : screens) {
            call(a, "openSettings", s[0]);
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(s[0], s[1], i.getAction());
            assertEquals(s[0], s[2], i.getDataString());
        }
        // The notification screen names the package through EXTRA_APP_PACKAGE rather than a data
        // URI, which is why its row above expects null data.
        call(a, "openSettings", "notifications");
        assertEquals("com.caldarel.qatary", shadowOf(a).getNextStartedActivity().getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test public void keepScreenSetsAndClearsTheWindowFlag() throws Exception {
        MainActivity a = open();
        call(a, "keepScreen", true);
        // Masking with FLAG_KEEP_SCREEN_ON tests that single bit, so other window flags cannot
        // change the outcome.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call(a, "keepScreen", false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
