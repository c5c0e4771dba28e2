/*
 * Runs trips from start to end through the bridge, TripService and BootReceiver. The tests assert
 * on notifications by id, on player and vibrator state, on saved preferences and on the JavaScript
 * pushed back to the page. Most tests begin with TestBase.startTrip, then make bridge calls or
 * feed fixes straight into onLocationChanged, and use idle to move time to the service's delayed
 * timers. Setting TripService.lastTick by hand chooses between two cases: with a tick 1 s old the
 * page makes the decisions, and with one 26 s old the service decides alarm and arrival itself.
 * Expected texts use Arabic-Indic digits and the Arabic decimal separator, so number formatting
 * must match exactly.
 */
package com.caldarel.qatary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Vibrator;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** A trip from its start to its end, through the bridge, TripService and BootReceiver. */
public class TripTest extends TestBase {
    /**
     * The guarded calls the activity evaluates; comparing lastJs to these checks that this hook
     * ran and that it was the latest evaluation.
     */
    static final String ALARM_JS = "window.__nativeAlarm&&window.__nativeAlarm()",
            SILENCED_JS = "window.__stopAlarmUi&&window.__stopAlarmUi()";

    @Test public void startAsksForPermissionsThenRunsTheServiceInTheForeground() throws Exception {
        MainActivity a = open();
        call(a, "arm", ALEX, 10, LAT, LNG);
        call(a, "start");
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList(FINE, COARSE, POST), Arrays.asList(r.requestedPermissions));
        // A result of -1 is PERMISSION_DENIED for all three: the page is told 'denied' and no
        // service is started.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{-1, -1, -1});
        assertEquals("window.__nativeStatus&&window.__nativeStatus('denied')", lastJs(a));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(FINE);   // notifications still refused
        // Only fine location is granted (0 = PERMISSION_GRANTED) while notifications stay refused,
        // yet the service starts, so the notification permission is not needed to run a trip.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{0, -1, -1});
        Intent si = shadowOf(app).getNextStartedService();
        assertEquals(TripService.class.getName(), si.getComponent().getClassName());
        TripService s = Robolectric.buildService(TripService.class, si).create().startCommand(0, 1).get();
        // The service runs in the foreground as a location service under ID_TRIP, with text built
        // from the 10-minute lead and the destination given to arm.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, s.getForegroundServiceType());
        assertEquals(TripService.ID_TRIP, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("التنبيه قبل ١٠ دقيقة من الإسكندرية", text(shadowOf(s).getLastForegroundNotification()));
    }

    @Test public void ongoingNotificationFollowsProgressAndTheAlarmSwitch() throws Exception {
        MainActivity a = open();
        startTrip(a);
        // 2300 m shows as 2.3 km, followed by the arrival estimate and the next stop. With -1 and
        // an empty next stop both of those parts are dropped, and 15000 m shows as a whole 15 km.
        call(a, "updateTrip", 2300, 4, "سيدي جابر");
        assertEquals("فاضل ٢٫٣ كم لـ الإسكندرية · الوصول حوالي ٤ دقيقة · الجاية: سيدي جابر", text(note(TripService.ID_TRIP)));
        call(a, "updateTrip", 15000, -1, "");
        assertEquals("فاضل ١٥ كم لـ الإسكندرية", text(note(TripService.ID_TRIP)));
        // Disarming keeps tracking but changes the text and clears the saved arm, so a reboot
        // restarts nothing. Re-arming brings back the progress text from the last update.
        call(a, "disarm");
        assertEquals("بيتابع مكانك", text(note(TripService.ID_TRIP)));
        assertFalse("a reboot leaves a disarmed trip alone", TripService.loadArm(app));
        call(a, "arm", ALEX, 10, LAT, LNG);
        assertTrue(text(note(TripService.ID_TRIP)).startsWith("فاضل ١٥ كم"));
    }

    @Test public void fireFromThePageRingsAndShowsTheAlarm() throws Exception {
        MainActivity a = open();
        startTrip(a);
        // One fire call must produce all of the following: the alarm notification with title and
        // text, a full-screen intent carrying the alarm extra (so MainActivity opens over the lock
        // screen), a first action "silence", the tone, vibration, fired saved in prefs, and the
        // page told.
        call(a, "fire", ALEX, 5700, 10);
        Notification n = note(TripService.ID_ALARM);
        assertEquals("قربت من الإسكندرية!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("فاضل حوالي ١٠ دقيقة، ٥٫٧ كم", text(n));
        assertTrue(shadowOf(n.fullScreenIntent).getSavedIntent().getBooleanExtra("alarm", false));
        assertEquals("silence", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        assertTrue(TripService.playerPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(TripService.prefs(app).getBoolean("fired", false));
        assertEquals(ALARM_JS, lastJs(a));
    }

    @Test public void soundStopsAfter90sAndRepeatsAfterAMinuteOnlyWithRepeat() throws Exception {
        MainActivity a = open();
        startTrip(a);
        call(a, "fire", ALEX, 5700, 10);
        // Timeline: a ring lasts 90 s and is followed by a 60 s pause. At 91 s the tone is silent;
        // at 151 s it is ringing again; at 242 s it is in the second pause. stopAlarm then cancels
        // the repeat that would start at 300 s.
        idle(Duration.ofSeconds(91));
        assertFalse(TripService.playerPlaying());
        idle(Duration.ofSeconds(60));
        assertTrue(TripService.playerPlaying());
        idle(Duration.ofSeconds(91));
        call(a, "stopAlarm");
        idle(Duration.ofSeconds(60));
        assertFalse("silenced in the pause", TripService.playerPlaying());

        // With repeat turned off, the ring ends at 90 s and never comes back, even though a repeat
        // would have come at 150 s.
        call(a, "setAlarmPrefs", false, true, 0);
        call(a, "fire", ALEX, 5700, 10);
        idle(Duration.ofSeconds(200));
        assertFalse(TripService.playerPlaying());
    }

    @Test public void eachFixReachesThePageAndTheServiceFiresAloneWhenThePageIsSilent() throws Exception {
        MainActivity a = open();
        TripService s = startTrip(a);
        // With a tick 1 s old the page is active. The fix is passed on as __nativeFix with
        // latitude and longitude to 7 decimals, accuracy to 1, speed to 2 and a final integer, and
        // the service posts no alarm.
        TripService.lastTick = System.currentTimeMillis() - 1000;
        s.onLocationChanged(fix(400, 10, 20));
        assertTrue(lastJs(a), lastJs(a).matches("window.__nativeFix&&window.__nativeFix\\(31\\.18930\\d\\d,29\\.9046000,10\\.0,20\\.00,\\d+\\)"));
        s.onLocationChanged(fix(380, 10, 20));
        assertNull("the page decides", note(TripService.ID_ALARM));

        // With a tick 26 s old the service decides. Fixes with 150 m accuracy decide nothing, the
        // first good fix after them does not fire either, and the second good one does.
        TripService.lastTick = System.currentTimeMillis() - 26000;
        s.onLocationChanged(fix(360, 150, 20));
        s.onLocationChanged(fix(340, 150, 20));
        assertNull("a weak fix decides nothing", note(TripService.ID_ALARM));
        s.onLocationChanged(fix(320, 10, 20));
        assertNull(note(TripService.ID_ALARM));
        s.onLocationChanged(fix(300, 10, 20));
        assertNotNull(note(TripService.ID_ALARM));
        assertTrue(TripService.fired);
        assertEquals(ALARM_JS, lastJs(a));
    }

    @Test public void silenceByButtonVolumeKeyOrNotificationKeepsTheTrip() throws Exception {
        MainActivity a = open();
        TripService s = startTrip(a);
        call(a, "fire", ALEX, 5700, 10);
        call(a, "stopAlarm");
        assertFalse(TripService.playerPlaying());
        assertNull(note(TripService.ID_ALARM));

        call(a, "fire", ALEX, 5700, 10);
        // While the alarm rings, a volume key is consumed, stops the tone and tells the page; with
        // nothing ringing it is not consumed.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(TripService.playerPlaying());
        assertEquals(SILENCED_JS, lastJs(a));
        assertFalse("nothing to silence", a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        call(a, "fire", ALEX, 5700, 10);
        // Marking the slot with "x" proves the silence action from the notification reached the
        // page. Silencing leaves the trip armed, keeps the same service instance and keeps the
        // trip notification.
        a.js("x");
        s.onStartCommand(shadowOf(note(TripService.ID_ALARM).actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(TripService.playerPlaying());
        assertEquals(SILENCED_JS, lastJs(a));
        assertTrue(TripService.armed);
        assertSame(s, TripService.inst);
        assertNotNull(note(TripService.ID_TRIP));
    }

    @Test public void arrivalFromThePageEndsTheServiceFiveMinutesLater() throws Exception {
        MainActivity a = open();
        TripService s = startTrip(a);
        // After arrival the trip is disarmed but tracking goes on. The service is still alive at 4
        // minutes and stops itself at 5, tells the page __nativeStopped, and endedTripId returns
        // the trip's id.
        call(a, "arrived", ALEX, "٣:٤٠ م");
        assertTrue(note(TripService.ID_ARRIVE).extras.getString(Notification.EXTRA_TITLE).startsWith("وصلت محطة الإسكندرية · "));
        assertFalse(TripService.armed);
        assertEquals("بيتابع مكانك", text(note(TripService.ID_TRIP)));
        idle(Duration.ofMinutes(4));
        assertSame(s, TripService.inst);
        idle(Duration.ofMinutes(1));
        assertNull(TripService.inst);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertEquals("window.__nativeStopped&&window.__nativeStopped()", lastJs(a));
        assertEquals("t1", call(a, "endedTripId"));
    }

    @Test public void serviceDecidesArrivalOnTwoNearSlowFixes() throws Exception {
        MainActivity a = open();
        TripService s = startTrip(a);
        // The service decides here. Slow fixes (1 m/s) close to the destination need two in a row
        // to count as arrival, and arrival posts no alarm notification.
        TripService.lastTick = System.currentTimeMillis() - 26000;
        s.onLocationChanged(fix(300, 10, 1));
        assertNull(note(TripService.ID_ARRIVE));
        s.onLocationChanged(fix(280, 10, 1));
        assertNotNull(note(TripService.ID_ARRIVE));
        assertNull("arrival is no alarm", note(TripService.ID_ALARM));
        assertEquals("window.__nativeArrived&&window.__nativeArrived()", lastJs(a));
    }

    @Test public void endTheTripFromThePageOrTheNotification() throws Exception {
        MainActivity a = open();
        TripService s = startTrip(a);
        // With the service running, stop ends it, removes the trip notification, tells the page
        // and clears the saved arm.
        call(a, "stop");
        assertEquals("t1", call(a, "endedTripId"));
        assertNull(TripService.inst);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertNull(note(TripService.ID_TRIP));
        assertEquals("window.__nativeStopped&&window.__nativeStopped()", lastJs(a));
        assertFalse(TripService.loadArm(app));

        // Even with no service running, stop records the trip id and clears the saved arm.
        call(a, "setTripId", "t2");          // no live service
        call(a, "arm", ALEX, 10, LAT, LNG);
        call(a, "stop");
        assertEquals("t2", call(a, "endedTripId"));
        assertFalse(TripService.loadArm(app));

        TripService s3 = startTrip(a);
        call(a, "setTripId", "t3");
        // The trip notification's first action ends the trip. It returns START_NOT_STICKY, so the
        // system will not restart the service, and endedTripId reports t3, the id set after the
        // start.
        Intent end = shadowOf(note(TripService.ID_TRIP).actions[0].actionIntent).getSavedIntent();
        assertEquals(Service.START_NOT_STICKY, s3.onStartCommand(end, 0, 2));
        assertEquals("t3", call(a, "endedTripId"));
        assertNull(TripService.inst);
    }

    @Test public void stickyRestartReloadsTheSavedTripUnlessOlderThan12Hours() {
        // armStatic saves the trip, then clearing the statics acts as a fresh process. A null
        // intent is what the system passes when it restarts a sticky service, so the trip can only
        // be restored from prefs.
        TripService.armStatic(app, "طنطا", 5, 30.7865, 31.0004);
        TripService.armed = false; TripService.name = "";   // a new process
        TripService s = Robolectric.buildService(TripService.class).create().get();
        s.onStartCommand(null, 0, 1);
        assertEquals("التنبيه قبل ٥ دقيقة من طنطا", text(shadowOf(s).getLastForegroundNotification()));
        assertEquals(30.7865, TripService.dLat, 0);

        // A savedAt 13 hours old is past the 12-hour limit, so loadArm refuses and leaves name
        // empty.
        TripService.prefs(app).edit().putLong("savedAt", System.currentTimeMillis() - 13 * 3600000L).apply();
        TripService.armed = false; TripService.name = "";
        assertFalse(TripService.loadArm(app));
        assertEquals("", TripService.name);
    }

    @Test public void bootRestartsAnArmedTripOrPostsANotificationThatOpensTheApp() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootReceiver().onReceive(app, boot);
        assertNull("no armed trip", shadowOf(app).getNextStartedService());

        TripService.armStatic(app, "طنطا", 5, 30.7865, 31.0004);
        TripService.armed = false;
        // With a saved trip present, any action other than boot completed starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedService());
        new BootReceiver().onReceive(app, boot);
        assertEquals(TripService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // startForegroundService throws IllegalStateException here, as the platform can when a
        // background start is not allowed. BootReceiver then posts notification 9, which names the
        // destination and opens MainActivity.
        Context failing = new ContextWrapper(app) {
            @Override public ComponentName startForegroundService(Intent i) { throw new IllegalStateException(); }
        };
        new BootReceiver().onReceive(failing, boot);
        Notification n = note(9);
        assertTrue(text(n).contains("طنطا"));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
