/*
 * Saves a registered map on a worker thread and reports SAVED or ERROR by local broadcast, echoing
 * FILENAME. The map comes from AudioCacheService.getCache, so only a map the service currently
 * registers under that name is written. An unregistered name yields ERROR without touching the
 * file.
 */
package com.fenvirel.raisadriana;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The plain notification on the service's "audio_cache" channel that the saver and
     * AudioCacheUpdater show while they work.
     */
    static Notification workNotification(Context context) {
        // The channel id "audio_cache" must already exist on newer Android versions; the START
        // action of AudioCacheService creates it, as startCreatesTheNotificationChannel checks.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService requires a prompt startForeground call, so it is made in
        // onCreate, before any intent is handled; id 1 keeps it apart from the updater's id 2.
        startForeground(1, workNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        // Starts as ERROR, so a missing map and a failed write both report it; only a completed
        // write changes it.
        String action = "com.example.player.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try {
                cache.write(this, filename);
                action = "com.example.player.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.player.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
