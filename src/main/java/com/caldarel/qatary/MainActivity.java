/*
 * Hosts a single WebView that loads a bundled page and acts as that page's native side. The page
 * drives the trip through the Bridge methods exposed as AndroidGPS, and the activity pushes
 * location fixes, status strings and alarm triggers back by calling guarded hooks on window.
 * Shared state lives in TripService static fields, which the bridge writes (arm state,
 * preferences, ticks, trip id) and which the activity reads, and the activity publishes itself in
 * TripService.ui while alive. An alarm intent can arrive before the page finishes loading, so it
 * is held in pendingAlarm and shown from onPageFinished. Fine location must be granted before the
 * service is started.
 */
package com.caldarel.qatary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Locale;

/**
 * واجهة WebView فقط.
 * تمرّر قراءات الموقع للصفحة، والصفحة هي التي تقرر.
 */
public class MainActivity extends Activity {

    /**
     * Created in onCreate; js() still checks it for null before evaluating.
     */
    private WebView web;
    /**
     * Request code matched in onRequestPermissionsResult, so only this activity's own request can
     * lead to starting the service.
     */
    private static final int REQ = 42;

    // الإنذار قد يصل قبل انتهاء تحميل الصفحة: نؤجّله ونعرضه عند انتهاء التحميل.
    private boolean wantStart = false;
    /**
     * Set by handle when an alarm intent arrives before pageLoaded, and cleared in onPageFinished
     * once the alarm screen is shown.
     */
    private boolean pendingAlarm = false;
    /**
     * Becomes true on onPageFinished and is never reset here, so later alarm intents are shown
     * immediately.
     */
    private boolean pageLoaded = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // ألوان أشرطة النظام على طراز التطبيق
        Window w = getWindow();
        // The system bar colours set below only take effect with this flag.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.parseColor("#0B5D52"));
        w.setNavigationBarColor(Color.WHITE);
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26 this makes the navigation bar icons dark so they stay visible on the
            // white bar.
            w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);       // العرض كله JS
        s.setDomStorageEnabled(true);
        // File access stays on for the asset page, while content access and cross-file or
        // universal access from file URLs stay off.
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        // The page is always loaded fresh rather than from the WebView cache.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setTextZoom(100);                 // لا يُكبّر النظام خط الصفحة
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setBackgroundColor(Color.parseColor("#EFE8D8"));

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                // إنذارٌ وصل قبل انتهاء التحميل، أو إنذارٌ ما زال شغالاً: نعرض شاشته.
                if (pendingAlarm || (TripService.fired && !TripService.arrivedN)) {
                    pendingAlarm = false;
                    alarmUi();
                }
            }
        });
        // Only the @JavascriptInterface methods of Bridge are callable from the page, as
        // window.AndroidGPS.
        web.addJavascriptInterface(new Bridge(), "AndroidGPS");
        web.loadUrl("file:///android_asset/www/index.html");

        // Set before handle runs; onDestroy clears it only if it still points at this instance.
        TripService.ui = this;
        // The launching intent may itself carry the alarm extra.
        handle(getIntent());
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replacing the stored intent makes later getIntent calls return this one rather than the
        // launching intent.
        setIntent(i);
        handle(i);
    }

    private void handle(Intent i) {
        if (i == null) return;
        // Only an intent whose boolean extra "alarm" is true is acted on; anything else is
        // ignored.
        if (i.getBooleanExtra("alarm", false)) {
            // اصعد فوق شاشة القفل
            if (Build.VERSION.SDK_INT >= 27) {
                // API 27 and up uses the activity methods; older versions get the equivalent
                // window flags.
                setShowWhenLocked(true);
                setTurnScreenOn(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
            if (pageLoaded) alarmUi();
            else pendingAlarm = true;   // يُعرض عند انتهاء التحميل
        }
    }

    // أزرار الصوت توقف صوت الإنذار أثناء تشغيله.
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        // Only the key-down of a volume key is consumed, and only while the player is playing;
        // otherwise volume keys pass through to super.
        if ((k == KeyEvent.KEYCODE_VOLUME_UP || k == KeyEvent.KEYCODE_VOLUME_DOWN)
                && e.getAction() == KeyEvent.ACTION_DOWN
                && TripService.playerPlaying()) {
            TripService.stopSound();
            // The && guard lets this evaluate to nothing if the page has not defined the hook.
            js("window.__stopAlarmUi&&window.__stopAlarmUi()");
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    // استدعاءات نحو الصفحة
    void js(final String code) {
        // Bridge methods run off the UI thread and evaluateJavascript must run on it, so every
        // call is posted through runOnUiThread.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(code, null); });
    }
    /**
     * The argument is placed inside single quotes; the calls in this class pass "denied" or
     * "gps_off".
     */
    void status(String s) { js("window.__nativeStatus&&window.__nativeStatus('" + s + "')"); }
    void alarmUi() { js("window.__nativeAlarm&&window.__nativeAlarm()"); }
    void deliver(Location loc) {
        // Missing accuracy defaults to 50, missing speed becomes the JS literal null, and a zero
        // fix time is replaced by the current clock.
        float acc = loc.hasAccuracy() ? loc.getAccuracy() : 50f;
        String spd = loc.hasSpeed() ? String.format(Locale.US, "%.2f", loc.getSpeed()) : "null";
        long t = loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis();
        // Locale.US keeps a dot as the decimal separator so the numbers parse in JS; a fix at
        // 30.05, 31.25 with no accuracy or speed yields
        // __nativeFix(30.0500000,31.2500000,50.0,null,t).
        js(String.format(Locale.US, "window.__nativeFix&&window.__nativeFix(%.7f,%.7f,%.1f,%s,%d)",
                loc.getLatitude(), loc.getLongitude(), acc, spd, t));
    }

    // صلاحيات وخدمة
    private boolean hasLoc() {
        // Only fine location counts, so a coarse-only grant makes startService report "denied".
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startService() {
        if (!hasLoc()) { status("denied"); return; }
        Intent si = new Intent(this, TripService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(si);
            else startService(si);
        } catch (Exception e) { status("gps_off"); }
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        if (code == REQ) {
            // The current fine permission is checked again instead of reading res, and a refused
            // notification permission does not block the start.
            if (hasLoc()) startService(); else status("denied");
        }
    }

    // جسر بين JavaScript والأندرويد
    private class Bridge {
        @JavascriptInterface public void start() {
            runOnUiThread(() -> {
                ArrayList<String> need = new ArrayList<>();
                // Fine and coarse location are requested together when fine is missing.
                if (!hasLoc()) {
                    need.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                // Notification posting is a runtime permission only from API 33.
                if (Build.VERSION.SDK_INT >= 33 &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    need.add(Manifest.permission.POST_NOTIFICATIONS);
                }
                // When anything is requested, the service is started later from
                // onRequestPermissionsResult instead of here.
                if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ);
                else startService();
            });
        }
        @JavascriptInterface public void arm(String id, int target, double lat, double lng) {
            // Runs directly on the bridge thread, not posted to the UI thread.
            TripService.armStatic(MainActivity.this, id, target, lat, lng);
        }
        @JavascriptInterface public void disarm() {
            // The flag is cleared before saving, so the persisted state, and therefore
            // BootReceiver, sees the trip as disarmed.
            TripService.armed = false;
            TripService.saveArm(MainActivity.this);
            TripService.refresh();
        }
        // معرّف الرحلة الحالية للخدمة.
        @JavascriptInterface public void setTripId(String id) {
            // A null from the page becomes an empty string.
            TripService.tripId = id == null ? "" : id;
        }
        // معرّف الرحلة التي أنهتها الخدمة.
        @JavascriptInterface public String endedTripId() {
            return TripService.endedTripId(MainActivity.this);
        }
        // تفضيلات الإنذار من الصفحة، تُحفظ مع حالة التسليح.
        @JavascriptInterface public void setAlarmPrefs(boolean repeat, boolean vibrate, int sound) {
            TripService.prefRepeat = repeat;
            TripService.prefVibrate = vibrate;
            TripService.prefSound = sound;
            // Persisted together with the armed state.
            TripService.saveArm(MainActivity.this);
        }
        @JavascriptInterface public void updateTrip(int target, int stations, String toName) {
            TripService.updateTrip(target, stations, toName);
        }
        @JavascriptInterface public void keepScreen(boolean on) {
            runOnUiThread(() -> {
                if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }
        // ── فحوص الجاهزية ──
        @JavascriptInterface public String locPerm() {
            // Reports the strongest granted level, checking fine before coarse.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) return "fine";
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) return "coarse";
            return "none";
        }
        @JavascriptInterface public boolean notifEnabled() {
            return ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();
        }
        @JavascriptInterface public boolean canFsi() {
            // Below API 34 the full-screen intent permission needs no user setting, so it is
            // reported as available.
            if (Build.VERSION.SDK_INT < 34) return true;
            return ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent();
        }
        @JavascriptInterface public boolean batteryOk() {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(getPackageName());
        }
        @JavascriptInterface public void openSettings(String what) {
            runOnUiThread(() -> {
                try {
                    Intent i;
                    // Unknown values, and values whose screen needs a newer API, fall through to
                    // the app details screen.
                    if ("location".equals(what)) i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    else if ("notifications".equals(what) && Build.VERSION.SDK_INT >= 26)
                        i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    else if ("fsi".equals(what) && Build.VERSION.SDK_INT >= 34)
                        i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                Uri.parse("package:" + getPackageName()));
                    else if ("battery".equals(what))
                        i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName()));
                    else
                        i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                } catch (Exception e) {
                    // If the chosen screen cannot open, app details is tried instead, and a second
                    // failure is swallowed.
                    try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()))); } catch (Exception ignored) {}
                }
            });
        }
        @JavascriptInterface public void tick(int remM, double v) {
            // Records when the page last reported, along with its two values, in TripService
            // statics; v is narrowed to float.
            TripService.lastTick = System.currentTimeMillis();
            TripService.tickRemM = remM;
            TripService.tickSpeedMs = (float) v;
        }
        @JavascriptInterface public void fire(String toName, int remM, int remS) {
            // سياق الخدمة إن كانت حيّة، وإلا سياق الواجهة
            if (TripService.inst != null) TripService.fire(TripService.inst, toName, remM, remS);
            else TripService.fire(MainActivity.this, toName, remM, remS);
        }
        @JavascriptInterface public void arrived(String toName, String stopTime) {
            // Uses the live service as context when there is one, otherwise this activity.
            Context ctx = TripService.inst != null ? TripService.inst : MainActivity.this;
            TripService.arrive(ctx, toName, stopTime);
        }
        @JavascriptInterface public void stopAlarm() { TripService.stopSound(); }
        @JavascriptInterface public void stop() {
            // A live service ends itself through shutdown; otherwise the trip is marked ended and
            // the sound stopped from here.
            TripService svc = TripService.inst;
            if (svc != null) svc.shutdown();
            else { TripService.markEnded(MainActivity.this); TripService.stopSound(); }
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Registered again on resume, since a newer instance may have replaced or cleared the
        // reference.
        TripService.ui = this;
    }
    @Override protected void onDestroy() {
        // Cleared only when it still points here, so a newer instance stays registered.
        if (TripService.ui == this) TripService.ui = null;
        super.onDestroy();
    }
    @Override public void onBackPressed() {
        // زرّ الرجوع يرسل التطبيق للخلفية دون إيقاف الرحلة
        moveTaskToBack(true);
    }
}
