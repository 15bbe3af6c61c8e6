/*
 * Applies one finished download to a cache file from outside the running service. It finds the
 * map, marks the item kept and DOWNLOADED at its path, and writes the whole map back. The reply
 * repeats every extra of the incoming intent under a SAVED or ERROR action.
 */
package com.fenvirel.raisadriana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME it was started
 * for, when that file is no longer current. Started with startForegroundService, so it runs in the
 * foreground as AudioCacheSaver does.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2 differs from the saver's id 1, so both services can be in the foreground at once,
        // each with its own notification.
        startForeground(2, AudioCacheSaver.workNotification(this));
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.player.extra.KEY");
        String action = "com.example.player.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map, else the one in the file, else a new one.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A map still registered is changed in place, so the service sees the update without
            // reloading; a map read here belongs to this call alone and reaches others only
            // through the written file.
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the write below creates it holding just this
                    // item.
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.example.player.extra.PATH"));
            // setKeep(true) never deletes, so setting the path first and keep second leaves the
            // downloaded file alone.
            cache.setKeep(key, true);
            // A map read or created here has no status listener, so no STATUS_CHANGE results from
            // it.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
            action = "com.example.player.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets receivers match the reply by KEY, PATH and
        // AUDIO_CACHE_FILENAME.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
