/*
 * Restarts the trip service after the device finishes booting, but only when the saved armed state
 * loads as true and TripService.arrivedN is false. If starting the service throws, it posts a
 * notification whose tap opens the app.
 */
package com.caldarel.qatary;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * بعد إقلاع الجهاز: إن كان الإنذار مُسلَّحاً والرحلة لم تنتهِ نعيد تشغيل الخدمة،
 * وإن فشل ذلك نعرض إشعاراً يفتح التطبيق.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other broadcast action is ignored, so this only reacts to boot completion.
        if (intent == null) return;
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        // The persisted flag is loaded first, so an unarmed boot never starts a foreground
        // service.
        if (!TripService.loadArm(ctx)) return; // ليست رحلةً مُسلَّحة — لا فائدة
        if (TripService.arrivedN) return;      // انتهت أصلاً
        Intent svc = new Intent(ctx, TripService.class);
        // ok stays false only when the start call throws, and that exception is swallowed in
        // favour of the fallback notification.
        boolean ok = false;
        try {
            // From API 26 a service started from the background must use startForegroundService.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(svc);
            else ctx.startService(svc);
            ok = true;
        } catch (Exception ignored) {}
        if (!ok) {
            // لم تعمل الخدمة: نعرض إشعاراً يفتح التطبيق
            TripService.makeChannels(ctx);
            Notification n = TripService.builder(ctx, TripService.CH_TRIP)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("قطاري: رحلتك لسه شغالة")
                    .setContentText("افتح التطبيق عشان منبه النزول في " + TripService.name + " يكمّل شغله")
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(TripService.open(ctx, false))
                    .build();
            ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(9, n);
        }
    }
}
