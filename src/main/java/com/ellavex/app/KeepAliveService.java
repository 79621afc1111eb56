/*
 * Runs a foreground service that keeps the CPU and Wi-Fi awake while any game slot is open.
 * update() starts or stops it from Games.openCount(). onStartCommand sets running and posts
 * notification id 1 built by note(), and refresh() re-posts that same id only when the
 * sleep-flag-plus-summary key differs from the last one built. The locks are taken in onCreate and
 * released in onDestroy, which also clears running so refresh() stops posting.
 */
package com.ellavex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service que mantém as contas rodando com a tela apagada.
 *
 * Segura um WakeLock parcial (CPU não dorme) e um WifiLock, com uma
 * notificação persistente. Sobe enquanto houver conta aberta e desce quando
 * não houver nenhuma.
 */
public class KeepAliveService extends Service {

    /**
     * Channel id used both when the channel is created and when the notification is built.
     */
    private static final String CHANNEL = "cacando";
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    // Texto da última notificação montada — refresh() compara pra não re-postar
    // à toa.
    private static String shown;
    /**
     * Set in onStartCommand and cleared in onDestroy. refresh() does nothing while it is false.
     */
    private static boolean running;

    /** Liga/desliga conforme haja conta aberta. */
    static void update(Context c) {
        Intent i = new Intent(c, KeepAliveService.class);
        if (Games.openCount() > 0) {
            // startForegroundService can throw when the system refuses to start the service. The
            // failure is ignored and the service stays down until update() runs again.
            try { c.startForegroundService(i); } catch (Exception ignored) {}
        } else {
            c.stopService(i);
        }
    }

    /** Atualiza o texto da notificação com o resumo atual. */
    static void refresh(Context c) {
        if (!running || c == null) return;
        // Prefixed with s or a for the sleep flag, so toggling sleep changes the key even when the
        // summary is the same.
        String txt = (Games.isSleeping() ? "s" : "a") + Games.summary();
        if (txt.equals(shown)) return;          // nada mudou — não re-posta à toa
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
            // notify(1,…) sobre o startForeground id 1 = ATUALIZA, não duplica.
            if (nm != null) nm.notify(1, note(c));
        } catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, "Contas caçando", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Mantém as contas do Huntera e a Twitch rodando com a tela apagada.");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ellavex:cacando");
        // Not reference counted, so the single release in onDestroy frees it however many times it
        // was acquired.
        wake.setReferenceCounted(false);
        wake.acquire();
        // WifiLock: impede o rádio Wi-Fi de entrar em economia com a tela apagada.
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wm != null) {
            // The low-latency mode exists from API 29, and older releases use the high-performance
            // mode.
            int mode = Build.VERSION.SDK_INT >= 29
                ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifi = wm.createWifiLock(mode, "ellavex:cacando");
            wifi.setReferenceCounted(false);
            wifi.acquire();
        }
    }

    // Tap na notificação abre o app.
    private static Notification note(Context c) {
        Intent open = new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android releases, and
        // UPDATE_CURRENT keeps request code 0 pointing at this intent.
        PendingIntent pi = PendingIntent.getActivity(c, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Stores the same key that refresh() compares, so building any notification updates the
        // duplicate check.
        shown = (Games.isSleeping() ? "s" : "a") + Games.summary();
        return new NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_ellavex)
            .setContentTitle(Games.isSleeping() ? "😴 EllaVex em soneca" : "EllaVex caçando")
            .setContentText(Games.summary())
            .setContentIntent(pi)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build();
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        running = true;
        Notification n = note(this);
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29, startForeground takes an explicit service type, and media playback is
            // the type given here.
            startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(1, n);
        }
        return START_STICKY;   // sistema recria se matar
    }

    @Override
    public void onDestroy() {
        // Cleared so that refresh() calls made after the service is gone no longer post a
        // notification.
        running = false;
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        super.onDestroy();
    }
}
