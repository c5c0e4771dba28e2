/*
 * Shared base for the Robolectric tests. Before each test it resets TripService's static fields
 * and registers a fake alarm tone. It also gives helpers to open MainActivity, find its WebView,
 * read the last JavaScript evaluated and call the private bridge object by reflection. startTrip
 * starts a trip through the bridge in the same order the page uses. fix builds a location a chosen
 * distance south of the destination. TripService's statics outlive a single test, so reset must
 * run first or one test's trip leaks into the next.
 */
package com.caldarel.qatary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the tests share: TripService's statics reset, the page's side of the bridge, a trip to Alexandria. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /**
     * The destination used by every trip; fix() offsets latitude from LAT, so each fix's distance
     * to it is known in advance.
     */
    static final double LAT = 31.1929, LNG = 29.9046;
    static final String ALEX = "الإسكندرية";
    static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION,
            COARSE = Manifest.permission.ACCESS_COARSE_LOCATION, POST = Manifest.permission.POST_NOTIFICATIONS;
    Application app;

    @Before public void reset() {
        app = RuntimeEnvironment.getApplication();
        // Clearing inst and ui drops the service and activity left by earlier tests. stopSound
        // runs before the flags are cleared, so a tone still ringing from a previous test is
        // stopped.
        TripService.inst = null; TripService.ui = null;
        TripService.stopSound();
        TripService.armed = TripService.fired = TripService.arrivedN = false;
        TripService.name = ""; TripService.tripId = ""; TripService.minutes = 10;
        TripService.lastTick = 0; TripService.tickRemM = -1; TripService.tickSpeedMs = 0;
        TripService.lastRemM = TripService.lastEtaMin = -1; TripService.lastNext = "";
        TripService.prefRepeat = TripService.prefVibrate = true; TripService.prefSound = 0;
        // the default alarm tone, so that MediaPlayer plays it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.provider.Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /**
     * setup() drives the activity through create, start and resume, so the WebView and the bridge
     * exist when it is returned.
     */
    MainActivity open() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
    static WebView web(MainActivity a) {
        // The WebView is taken as the first child of the content frame, so this depends on
        // MainActivity setting it as its content view.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
    static String lastJs(MainActivity a) { return shadowOf(web(a)).getLastEvaluatedJavascript(); }

    /** Calls the bridge as the page does (its class is private). */
    static Object call(MainActivity a, String name, Object... args) throws Exception {
        Object b = shadowOf(web(a)).getJavascriptInterface("AndroidGPS");
        // Invokes the first declared method with a matching name, so overloads are not told apart.
        // setAccessible is needed because the bridge class is private. Reflection unboxes the
        // arguments, so true reaches a boolean parameter.
        for (Method m : b.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) { m.setAccessible(true); return m.invoke(b, args); }
        }
        // A renamed or missing bridge method makes the test fail here instead of passing silently.
        throw new NoSuchMethodException(name);
    }

    /** A trip to Alexandria started as the page starts it, permissions granted, the service running. */
    TripService startTrip(MainActivity a) throws Exception {
        // Granting all three permissions first makes start launch the service directly instead of
        // asking, which is the path TripTest checks separately.
        shadowOf(app).grantPermissions(FINE, COARSE, POST);
        call(a, "setAlarmPrefs", true, true, 0);
        call(a, "setTripId", "t1");
        call(a, "arm", ALEX, 10, LAT, LNG);
        call(a, "start");
        // In Robolectric, start only records the service intent; the service is built from that
        // intent and its onStartCommand is run here.
        Intent si = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(TripService.class, si).create().startCommand(0, 1).get();
    }

    /** A fix m metres south of Alexandria. */
    static Location fix(double m, float acc, float speed) {
        Location l = new Location("gps");
        // One degree of latitude is about 111195 m, so subtracting m/111195 degrees moves the fix
        // m metres south. For example, m=400 gives 31.1929−0.0035973 ≈ 31.1893027, which is the
        // value TripTest matches.
        l.setLatitude(LAT - m / 111195); l.setLongitude(LNG);
        l.setAccuracy(acc); l.setSpeed(speed); l.setTime(System.currentTimeMillis());
        return l;
    }

    Notification note(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
    /**
     * String.valueOf turns a missing text into "null" instead of throwing, so a failed assert
     * shows the problem.
     */
    static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }
    /**
     * Advances the main looper's clock and runs every task that falls due, so the service's
     * delayed timers fire without real waiting.
     */
    static void idle(Duration d) { shadowOf(Looper.getMainLooper()).idleFor(d); }
}
