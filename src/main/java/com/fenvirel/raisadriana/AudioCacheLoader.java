/*
 * Runs one load per intent on the IntentService worker thread and turns the outcome into one of
 * three broadcast actions. LOADED follows a successful registration, FILE_NOT_FOUND means no file
 * of that name exists, and ERROR covers any other read or deserialization failure.
 */
package com.fenvirel.raisadriana;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name with
 * AudioCacheService.registerCache. The reply carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A restarted service can be handed a null intent; nothing is loaded or broadcast then.
        if (intent == null) return;
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        String action;
        try {
            // registerCache is reached only when read returns, so a failed load registers nothing.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            action = "com.example.player.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.example.player.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.player.extra.FILENAME", filename);
        // The flag is passed through unchanged, defaulting to false, so the receiver decides what
        // to do with the loaded map.
        reply.putExtra("com.example.player.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
