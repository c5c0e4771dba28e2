/*
 * Runs as a foreground service that follows the phone's location, sounds a looping alarm when the
 * train is close to the chosen station, and posts an arrival notification when it gets there. All
 * trip state lives in static volatile fields shared with MainActivity and with the static helpers,
 * and saveArm/loadArm copy it to SharedPreferences so a restarted process can pick it up again in
 * onStartCommand. While the page has sent a step (lastTick) within the last 25 seconds, the
 * service only forwards fixes and leaves decisions to the page. After that, onLocationChanged
 * decides on its own, and it needs two qualifying fixes before it calls fire or arrive. After
 * arrive, the service shuts itself down five minutes later.
 */
package com.caldarel.qatary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// خدمة أمامية بتراقب موقعك وتشغّل تنبيه القرب وإشعار الوصول.
public class TripService extends Service implements LocationListener {

    /**
     * Each notification has its own fixed id, so it can be replaced or cancelled on its own: the
     * trip id is reused by refresh, the alarm id by stopSound, and the arrival id by shutdown.
     */
    static final int ID_TRIP = 1, ID_ALARM = 2, ID_ARRIVE = 3;
    static final String CH_TRIP = "trip", CH_ALARM = "alarm", CH_ARRIVE = "arrive";

    // الحالة (لحظية + مخزّنة عشان تقوم بعد قتل النظام للعملية)
    static volatile String name = "";
    /**
     * The alarm lead time in minutes: the alarm fires once the estimated travel time falls to this
     * many minutes. The default of 10 matches the one loadArm uses.
     */
    static volatile int minutes = 10;
    static volatile double dLat = 0, dLon = 0;
    /**
     * armed means a destination is set. fired means the proximity alarm has already triggered.
     * arrivedN means the arrival notification was posted. onLocationChanged, fire and arrive use
     * these as one-shot guards.
     */
    static volatile boolean armed = false, fired = false, arrivedN = false;
    static volatile String tripId = ""; // معرّف الرحلة المُراقبة
    static volatile boolean prefRepeat = true, prefVibrate = true;
    /**
     * Read by playSound to choose the default tone type. Any other value falls through to the
     * alarm tone.
     */
    static volatile int prefSound = 0; // 0=منبّه 1=إشعار 2=رنين
    /**
     * Feed only the ongoing notification text. A value of -1 hides that part of the text.
     */
    static volatile int lastRemM = -1, lastEtaMin = -1;
    static volatile float lastSpeedMs = 0;
    /**
     * tickRemM and tickSpeedMs are the remaining metres and the speed at lastTick.
     * onLocationChanged extrapolates from them. A tickRemM of -1 turns the extrapolation off.
     */
    static volatile int tickRemM = -1; static volatile float tickSpeedMs = 0;
    static volatile String lastNext = "";
    static volatile long lastTick = 0; // توقيت آخر «خطوة» من محرك الصفحة
    /**
     * aHits counts consecutive fixes that look like arrival. hits counts fixes that look like the
     * alarm point. speed is a smoothed local speed in m/s.
     */
    private int aHits = 0, hits = 0; private float speed = 0;
    private static final String PREFS = "qatary";
    /**
     * Set in onStartCommand and cleared on shutdown or destroy. Static methods reach the
     * NotificationManager through it, and when it is null refresh does nothing.
     */
    static volatile TripService inst;
    static volatile MainActivity ui; // جسر: إن عاشت الصفحة

    // ===== تخزين دائم (يحمل التنبيه بعد قتل العملية) =====
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, MODE_PRIVATE); }

    /**
     * Doubles are stored as their raw long bits, because SharedPreferences has no double type.
     * savedAt feeds the 12-hour expiry in loadArm.
     */
    static synchronized void saveArm(Context c) {
        prefs(c).edit()
            .putBoolean("armed", armed).putString("name", name).putInt("minutes", minutes)
            .putLong("dLat", Double.doubleToLongBits(dLat)).putLong("dLon", Double.doubleToLongBits(dLon))
            .putBoolean("fired", fired).putBoolean("arrivedN", arrivedN).putString("tripId", tripId)
            .putBoolean("repeat", prefRepeat).putBoolean("vibrate", prefVibrate).putInt("sound", prefSound)
            .putLong("savedAt", System.currentTimeMillis()).apply();
    }

    // يرجّع true إن حمّل رحلة نشطة محفوظة من أقل من 12 ساعة
    static synchronized boolean loadArm(Context c) {
        SharedPreferences p = prefs(c);
        long at = p.getLong("savedAt", 0);
        // Example: a trip saved 13 hours ago gives 46800000 ms, which is over the 43200000 ms
        // limit, so the method returns false and leaves every static field as it was.
        if (!p.getBoolean("armed", false) || System.currentTimeMillis() - at > 12 * 3600000L) return false;
        name = p.getString("name", ""); minutes = p.getInt("minutes", 10);
        dLat = Double.longBitsToDouble(p.getLong("dLat", 0)); dLon = Double.longBitsToDouble(p.getLong("dLon", 0));
        fired = p.getBoolean("fired", false); arrivedN = p.getBoolean("arrivedN", false);
        tripId = p.getString("tripId", "");
        prefRepeat = p.getBoolean("repeat", true); prefVibrate = p.getBoolean("vibrate", true); prefSound = p.getInt("sound", 0);
        armed = true; return true;
    }

    // يضبط التنبيه مباشرة مع الحفظ
    static synchronized void armStatic(Context c, String n, int m, double lat, double lon) {
        // Re-arming for the same station keeps fired as it was, so the alarm does not ring a
        // second time for that station. A different station clears fired. Setting lastTick to now
        // lets the page decide for the first 25 seconds.
        boolean wasFiredSame = fired && n != null && n.equals(name);
        name = n; minutes = m; dLat = lat; dLon = lon; fired = wasFiredSame; arrivedN = false;
        armed = true; lastTick = System.currentTimeMillis();
        saveArm(c); refresh();
    }
    /**
     * Records the current tripId as endedId, which endedTripId later reports, and clears the saved
     * armed flag.
     */
    static synchronized void markEnded(Context c) { armed = false; prefs(c).edit().putBoolean("armed", false).putString("endedId", tripId).apply(); }
    // معرّف آخر رحلة انتهت فعلاً
    static String endedTripId(Context c) { return prefs(c).getString("endedId", ""); }
    /**
     * isPlaying can throw on a player in a bad state, so any exception is reported as not playing.
     */
    static boolean playerPlaying() { try { return player != null && player.isPlaying(); } catch (Exception e) { return false; } }
    /**
     * Formats with Egyptian Arabic locale digits and exactly frac decimal places. Example: 2.34
     * with frac 1 gives one decimal digit.
     */
    static String arNum(double n, int frac) {
        NumberFormat f = NumberFormat.getInstance(new Locale("ar", "EG"));
        f.setMinimumFractionDigits(frac); f.setMaximumFractionDigits(frac);
        return f.format(n);
    }

    private LocationManager lm;
    private PowerManager.WakeLock wl;
    private static MediaPlayer player;
    private static Vibrator vib;
    private static int repeatCount = 0;
    private static int soundGen = 0; // مولّد صوت — عشان توقيتات stop القديمة ما تطفي تنبيه جديد
    /**
     * Created lazily on the main looper, so every delayed runnable below runs on the main thread.
     */
    private static Handler handler() { if (handler == null) handler = new Handler(Looper.getMainLooper()); return handler; }
    private static Handler handler;

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * The stop and silence actions are handled first. Silence only stops the sound and the alarm
     * UI, and leaves location tracking running.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        inst = this;
        if (intent != null && "stop".equals(intent.getAction())) { shutdown(); return START_NOT_STICKY; }
        // إسكات بلا إغلاق الرحلة
        if (intent != null && "silence".equals(intent.getAction())) {
            stopSound();
            MainActivity a = ui; if (a != null) a.js("window.__stopAlarmUi&&window.__stopAlarmUi()");
            return START_STICKY;
        }
        // A sticky restart after the process was killed arrives with armed false, so the saved
        // trip is reloaded before the notification text is built.
        if (!armed) loadArm(this); // عاودت بعد القتل — حمّل التنبيه المحفوظ
        makeChannels(this);
        startForeground(ID_TRIP, tripNotification(this),
            Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
        // يبقي المعالج صاحي لحد 12 ساعة والشاشة مقفولة
        if (wl == null) { wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qatary:trip"); wl.acquire(12 * 3600000L); }
        // Location updates are registered once per service instance: GPS every second with no
        // distance filter, and network every 5 s or 30 m. Each registration swallows its own
        // exception, so one failing provider does not stop the other.
        if (lm == null) {
            lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this); } catch (Exception e) {}
            try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 30, this); } catch (Exception e) {}
        }
        return START_STICKY;
    }

    // ===== الإشعارات =====
    static void makeChannels(Context c) {
        // Channels exist only from API 26. Below that level, builder falls back to the
        // channel-less constructor.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel t = new NotificationChannel(CH_TRIP, "الرحلة شغالة", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(t);
        NotificationChannel a = new NotificationChannel(CH_ALARM, "تنبيه الوصول", NotificationManager.IMPORTANCE_HIGH);
        // The alarm channel has no sound and no vibration of its own, because playSound drives
        // both and loops them with alarm audio usage.
        a.setSound(null, null); a.enableVibration(false); a.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(a);
        NotificationChannel arr = new NotificationChannel(CH_ARRIVE, "الوصول", NotificationManager.IMPORTANCE_HIGH);
        arr.enableVibration(true); arr.setVibrationPattern(new long[]{0, 500, 200, 500}); arr.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(arr);
    }
    /**
     * Request codes 1 and 2 keep the plain and alarm PendingIntents apart, so FLAG_UPDATE_CURRENT
     * does not overwrite the alarm extra.
     */
    static PendingIntent open(Context c, boolean full) {
        Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (full) i.putExtra("alarm", true);
        return PendingIntent.getActivity(c, full ? 2 : 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    static Notification.Builder builder(Context c, String ch) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, ch) : new Notification.Builder(c);
    }
    static Notification tripNotification(Context c) {
        // Request code 7 for stop differs from 8 for silence, so the two service PendingIntents
        // stay separate.
        PendingIntent stop = PendingIntent.getService(c, 7,
            new Intent(c, TripService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The text has three forms: live progress, an armed trip with no distance yet, and plain
        // tracking. Example: lastRemM 2300 is under 10000, so it shows one decimal (2.3 km), while
        // 15000 shows whole kilometres.
        String text = armed && lastRemM >= 0
            ? "فاضل " + arNum(lastRemM / 1000.0, lastRemM < 10000 ? 1 : 0) + " كم لـ " + name
              + (lastEtaMin >= 0 ? " · الوصول حوالي " + arNum(lastEtaMin, 0) + " دقيقة" : "")
              + (lastNext != null && !lastNext.isEmpty() ? " · الجاية: " + lastNext : "")
            : armed ? "التنبيه قبل " + arNum(minutes, 0) + " دقيقة من " + name
            : "بيتابع مكانك";
        return builder(c, CH_TRIP).setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("قطاري شغال")
            .setContentText(text).setOngoing(true).setContentIntent(open(c, false))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "إنهاء الرحلة", stop).build();
    }
    /**
     * Re-posts under ID_TRIP, which replaces the foreground notification in place.
     */
    static void refresh() { TripService s = inst; if (s != null) ((NotificationManager) s.getSystemService(NOTIFICATION_SERVICE)).notify(ID_TRIP, tripNotification(s)); }
    static void updateTrip(int remM, int etaMin, String next) {
        lastRemM = remM; lastEtaMin = etaMin; lastNext = next == null ? "" : next; refresh();
    }

    // ===== الموقع =====
    @Override public void onLocationChanged(Location loc) {
        // The wake lock was taken with a 12-hour timeout, so it is re-acquired if that timeout has
        // released it.
        if (wl != null && !wl.isHeld()) { try { wl.acquire(12 * 3600000L); } catch (Exception e) {} }
        if (ui != null) ui.deliver(loc);
        // Half-weight smoothing. Example: a previous speed of 4 and a fix reporting 2 give 3 m/s.
        if (loc.hasSpeed()) speed = 0.5f * speed + 0.5f * loc.getSpeed();
        // الوصول: قريب من المحطة (500م) أو المسافة المتوقعة من آخر خطوة ≤ 300م، والسرعة بطيئة
        if (armed && !arrivedN && System.currentTimeMillis() - lastTick >= 25000) {
            boolean good = !loc.hasAccuracy() || loc.getAccuracy() <= 100;
            if (good) {
                float[] r = new float[1]; Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), dLat, dLon, r);
                // Projected distance left. Example: tickRemM 1000, tickSpeedMs 10 and 80 s since
                // the tick give 200 m, which counts as near if speed is under 3.5.
                float predRem = tickRemM >= 0 ? Math.max(0, tickRemM - tickSpeedMs * ((System.currentTimeMillis() - lastTick) / 1000f)) : -1;
                boolean near = (r[0] <= 500 && speed < 3.5f) || (predRem >= 0 && predRem <= 300 && speed < 3.5f);
                aHits = near ? aHits + 1 : 0;
                // Two consecutive near fixes are needed, and any miss resets aHits to 0. arrive
                // ignores repeat calls through arrivedN.
                if (aHits >= 2) { arrive(this, name, ""); MainActivity a = ui; if (a != null) a.js("window.__nativeArrived&&window.__nativeArrived()"); }
            }
        }
        // arrive clears armed, so after arrival the alarm logic below is skipped.
        if (!armed || fired) return;

        // لو الصفحة بعتت خطوة من أقل من 25 ثانية، هي اللي بتقرر
        long sinceTick = System.currentTimeMillis() - lastTick;
        // Clears hits so a count built before the page took over does not carry into the next
        // silent period.
        if (sinceTick < 25000) { hits = 0; return; }
        if (loc.hasAccuracy() && loc.getAccuracy() > 100) return; // إشارة تايهة ما تقرر

        float[] res = new float[1];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), dLat, dLon, res);
        float dist = res[0];
        // Beyond 30 km a fix never counts toward the alarm.
        if (dist > 30000) { hits = 0; return; }

        boolean enter;
        int dispRem; // واقعية للعرض
        // Example: tickRemM 6000, tickSpeedMs 10 and sinceTick 30000 give 5700 m. 5700/10 = 570 s,
        // which is at most 600 s when minutes is 10, so enter is true.
        if (tickRemM >= 0 && tickSpeedMs >= 2.5f) {             // داخل رحلة: المسافة المتوقعة من آخر خطوة
            float realRem = Math.max(0, tickRemM - tickSpeedMs * (sinceTick / 1000f));
            enter = realRem / tickSpeedMs <= minutes * 60f || realRem <= 500;
            dispRem = Math.round(realRem);
        } else {                                                // بلا خطوة: المسافة المباشرة والسرعة المحلية
            // Distance divided by speed gives seconds to arrival. The check against 500 m fires
            // even when the speed is too low to estimate.
            enter = (speed >= 2.5f && res[0] / speed <= minutes * 60f) || res[0] <= 500;
            dispRem = Math.round(res[0]);
        }
        // A miss lowers hits by one instead of resetting it, so one stray fix between good ones
        // still lets the alarm fire on the next good fix.
        hits = enter ? hits + 1 : Math.max(0, hits - 1);
        // The ETA is in whole minutes. Example: 5700 m at 10 m/s is 9.5 minutes, which rounds to
        // 10. It is -1 when the speed is too low to estimate.
        if (hits >= 2) fire(this, name, dispRem, speed >= 2.5f ? Math.round(dispRem / speed / 60f) : -1);
    }
    @Override public void onStatusChanged(String p, int s, Bundle e) {}
    @Override public void onProviderEnabled(String p) {}
    /**
     * Only the disabling of a provider is reported to the page.
     */
    @Override public void onProviderDisabled(String p) { if (ui != null) ui.status("gps_off"); }

    // ===== الصوت والاهتزاز =====
    private static void playSound(Context c) {
        // gen ties the delayed stop below to this one playback. A later playSound or stopSound
        // changes soundGen and turns that stop into a no-op.
        final int gen = ++soundGen;
        try {
            // النغمة حسب التفضيل
            int kind = prefSound == 1 ? RingtoneManager.TYPE_NOTIFICATION
                     : prefSound == 2 ? RingtoneManager.TYPE_RINGTONE
                     : RingtoneManager.TYPE_ALARM;
            Uri uri = RingtoneManager.getDefaultUri(kind);
            // Falls back to the alarm tone and then to the notification tone when the preferred
            // default is not set.
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            // prepare is synchronous. If any step throws, player is released and set to null, so a
            // later fire call is not blocked by its guard.
            player.setDataSource(c, uri); player.setLooping(true); player.prepare(); player.start();
        } catch (Exception e) { if (player != null) player.release(); player = null; }
        if (prefVibrate) {
            try {
                vib = (Vibrator) c.getSystemService(VIBRATOR_SERVICE);
                // Index 0 makes the vibration pattern repeat until vib.cancel().
                vib.vibrate(new long[]{0, 700, 300, 700, 300, 1000}, 0);
            } catch (Exception e) {}
        }
        // الصوت يقف بعد 90 ث، ويتكرر لحد 5 مرات لو التكرار مفعّل
        handler().postDelayed(new Runnable() { public void run() {
            if (gen != soundGen) return;
            stopSoundOnly();
            // Each cycle is 90 s of sound followed by a 60 s pause, with at most five automatic
            // replays. stopSound in the pause changes soundGen, so the replay is skipped.
            if (prefRepeat && fired && !arrivedN && repeatCount < 5) {
                repeatCount++;
                // بعد دقيقة يعيد التشغيل
                handler().postDelayed(new Runnable() { public void run() { if (gen == soundGen && fired && !arrivedN) playSound(c); } }, 60000);
            }
        }}, 90000);
    }

    /**
     * Returns early only if the alarm already fired and a player still exists. If the alarm fired
     * but the sound failed or was silenced, a call sounds the alarm again.
     */
    static synchronized void fire(Context c, String n, int dist, int etaMin) {
        if (fired && player != null) return;
        // fired is saved at once, so a process reload does not ring the alarm again for the same
        // station.
        fired = true; repeatCount = 0; saveArm(c);
        makeChannels(c);
        // Example: etaMin 10 and dist 5700 produce text with 10 minutes and 5.7 km. With an etaMin
        // of -1 the minutes part is left out.
        String eta = "فاضل حوالي " + (etaMin >= 0 ? arNum(etaMin, 0) + " دقيقة، " : "") + arNum(dist / 1000.0, 1) + " كم";
        // زرّ الإسكات يسكت فقط — مو يوقف المراقبة
        PendingIntent silence = PendingIntent.getService(c, 8,
            new Intent(c, TripService.class).setAction("silence"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n2 = builder(c, CH_ALARM).setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("قربت من " + n + "!").setContentText(eta)
            .setCategory(Notification.CATEGORY_ALARM).setPriority(Notification.PRIORITY_MAX)
            .setAutoCancel(true).setContentIntent(open(c, true))
            .setFullScreenIntent(open(c, true), true)
            .addAction(android.R.drawable.ic_lock_silent_mode, "إسكات المنبه", silence).build();
        ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).notify(ID_ALARM, n2);
        playSound(c);
        if (ui != null) ui.alarmUi();
    }

    /**
     * Runs only once per trip. Clearing armed also stops the proximity checks in
     * onLocationChanged.
     */
    static synchronized void arrive(Context c, String n, String next) {
        if (arrivedN) return;
        arrivedN = true; armed = false; saveArm(c);
        stopSound(); makeChannels(c);
        String t = new SimpleDateFormat("h:mm a", new Locale("ar", "EG")).format(new Date());
        Notification a = builder(c, CH_ARRIVE).setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("وصلت محطة " + n + " · " + t)
            .setContentText("الحمد لله على السلامة، وسفر سعيد، وشكراً إنك استخدمت قطاري\nصُنع بواسطة كريم حسان")
            .setStyle(new Notification.BigTextStyle().bigText("الحمد لله على السلامة، وسفر سعيد، وشكراً إنك استخدمت قطاري\nصُنع بواسطة كريم حسان"))
            .setCategory(Notification.CATEGORY_MESSAGE).setPriority(Notification.PRIORITY_MAX)
            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
            .setAutoCancel(true).setContentIntent(open(c, false)).build();
        ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).notify(ID_ARRIVE, a);
        // Vibrates once; -1 means the pattern does not repeat.
        try { ((Vibrator) c.getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{0, 500, 200, 500}, -1); } catch (Exception e) {}
        // armed is now false, so the ongoing text switches to the plain tracking form. The
        // auto-shutdown runs only if arrivedN is still set when the five minutes are up.
        refresh();
        // أنهِ المراقبة تلقائياً بعد 5 دقايق من الوصول
        handler().postDelayed(new Runnable() { public void run() { TripService s = inst; if (s != null && arrivedN) s.shutdown(); } }, 5 * 60000);
    }

    /**
     * Does not bump soundGen, so the 90-second timer in playSound can call it without cancelling
     * its own follow-up replay.
     */
    private static synchronized void stopSoundOnly() {
        try { if (player != null) { player.stop(); player.release(); } } catch (Exception e) {}
        player = null;
        try { if (vib != null) vib.cancel(); } catch (Exception e) {}
    }
    static synchronized void stopSound() {
        soundGen++;                 // يبطّل أي توقيتات متأخرة من تنبيه قديم
        repeatCount = 99;           // يمنع تكرار آلي لاحق
        stopSoundOnly();
        // The alarm notification is cancelled only while the service instance is alive.
        TripService s = inst; if (s != null) ((NotificationManager) s.getSystemService(NOTIFICATION_SERVICE)).cancel(ID_ALARM);
    }

    /**
     * markEnded runs first so endedId records this trip's id. Location updates and the wake lock
     * are released before stopSelf. inst is cleared so that later static calls skip notifications.
     */
    void shutdown() {
        markEnded(this); armed = false; stopSound();
        try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_ARRIVE);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ID_TRIP);
        } catch (Exception e) {}
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception e) {}
        if (wl != null && wl.isHeld()) wl.release();
        stopForeground(true); stopSelf(); inst = null;
        // بلّغ الصفحة إن كانت عايشة
        MainActivity a = ui; if (a != null) a.js("window.__nativeStopped&&window.__nativeStopped()");
    }

    /**
     * Repeats the release steps for the case where the system destroys the service without
     * shutdown being called.
     */
    @Override public void onDestroy() {
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception e) {}
        if (wl != null && wl.isHeld()) wl.release();
        inst = null; super.onDestroy();
    }
}
