/*
 * Runs an Android service that keeps an in-memory map of downloaded audio items, persists it to
 * named files and relays download progress as local broadcasts. Requests arrive through
 * onStartCommand or the bound AudioCache methods. Downloads, loads, saves and updates are handed
 * to other services, whose local broadcasts come back to four inner receivers that update the map
 * and rebroadcast under this service's own actions. A static registry maps file names to live maps
 * so helpers and later loads share one instance per file. The service stays in the foreground
 * while activeDownloads is above zero, and the map is saved if changed whenever that count drops
 * back to zero.
 */
package com.fenvirel.raisadriana;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * Registry shared by every instance of the service, keyed by cache file name; created lazily
     * by registerCache and read by getCache, so it stays null until the first registration.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * A null or empty name is ignored, so nothing is ever stored under an empty key; passing a
     * null map unregisters the name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) caches = new ConcurrentHashMap<>();

            if (caches != null) {
                // A null map removes the entry instead of being stored, since ConcurrentHashMap
                // rejects null values.
                if (cache != null) caches.put(filename, cache);
                else caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty key and before anything has been registered.
     */
    static public AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) return caches.get(key);
        return null;
    }

    /**
     * Reads the flag that markNotFound writes, from the private preferences file named after this
     * class; an empty key or an absent flag gives false.
     */
    static boolean wasNotFound(Context context, String key) {
        if  (key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) return preferences.getBoolean("notfound_" + key, false);
        }
        return false;
    }

    /**
     * Flags a file name as not found; the loader receiver calls it after a merged file is deleted
     * and when a merge load reports FILE_NOT_FOUND.
     */
    static private void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    // apply() updates the in-memory preferences at once and writes to disk
                    // asynchronously, so wasNotFound sees the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the file the active map belongs to, empty until setCurrentFile runs; download
     * requests carry it, and the downloader receiver compares against it to decide whether a
     * broadcast is for this map.
     */
    String currentFile = "";
    /**
     * savingFile and loadingFile name the save or load in flight, so repeat requests for the same
     * name are skipped and broadcasts for other names ignored; only nextFile gets a value here,
     * the other two are set empty in onCreate. nextFile names a load to start once the current
     * save ends.
     */
    private String savingFile, loadingFile, nextFile = "";
    /**
     * Keys of downloads this service started or saw begin; kept null rather than empty, so each
     * removal that empties it sets it back to null.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads holding the foreground notification; taken in downloadFile, given back
     * by releaseDownload or the receivers, and clamped at zero on release.
     */
    private int activeDownloads;
    /**
     * Wall-clock stamps: lastChangeTime on each status change or load, saveStartTime when a save
     * starts, and lastSaveTime copied from saveStartTime once that save reports success.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * For example, a change stamped at 1000 after a save started at 900 leaves lastChangeTime
     * above lastSaveTime, so the map still counts as changed.
     */
    private boolean hasChanged() {return lastChangeTime > lastSaveTime;}

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private AudioCache.StatusListener listener;

    /**
     * Saves the active map under currentFile only when there are unsaved changes; startSaver
     * itself skips an empty currentFile or a null map.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for a map file other
     * than the active one. A key still tracked as pending gives back its foreground count on every
     * outcome; SAVED also rebroadcasts as DOWNLOADED whether the key was pending or not.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.player.extra.PATH");
                    // When the broadcast carries the autoplay flag and a PendingIntent, the intent
                    // is sent; one that was already cancelled is ignored.
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Pending state is cleared before the DOWNLOADED broadcast goes out, and the
                    // count is released only for tracked keys, so an untracked key never lowers
                    // activeDownloads.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloadedBroadcast(key, path);
                        activeDownloads--;
                        // At zero the map is saved if changed and the foreground notification
                        // removed; clamping keeps an extra release from driving the count
                        // negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(key, path);
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates send no broadcast of their own; they only release a
                // tracked key.
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. A plain load whose name matches loadingFile becomes
     * the active map, a load flagged MERGE_AND_DELETE is folded into the active map and its file
     * deleted, and plain results for other names are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // choose here whether to replace the old cache with the new one or take just the downloaded items
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // In merge mode the map registered under the loaded name absorbs the current map,
                // takes over as the active map and is re-registered under currentFile.
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // A merge load naming currentFile is skipped, so the active file is never
                        // deleted here.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // mergeFrom is skipped when the registry already returns the
                                // active map, so a map is never merged with itself.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    cache.mergeFrom(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = cache;
                                // From here the merged map is found under currentFile; the loaded
                                // name is dropped from the registry below.
                                registerCache(currentFile, AudioCacheService.this.cache);
                                File loadedCacheFile = AudioCacheService.this.getFileStreamPath(filename);
                                if (loadedCacheFile.exists()) {
                                    // The merged source file is deleted in the background and the
                                    // result is not checked.
                                    new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(loadedCacheFile.getAbsolutePath());
                                }
                                // Flagged so wasNotFound reports the deleted file as absent from
                                // now on.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Drops the loaded name from the registry so later lookups of it
                                // no longer return the merged map.
                                if (AudioCacheService.getCache(filename) != null || caches != null) {
                                    if (caches != null) caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoadedBroadcast(filename);
                        }
                    } else if (filename.equals(loadingFile)) {
                        // setCurrentFile adopts the map registered under this name and passes the
                        // outgoing map to its mergeFrom; if none is registered it creates an empty
                        // map, and its loadCache call does nothing because loadingFile still
                        // equals this name until it is cleared below.
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFile)) nextFile = "";
                        // Stamped as changed so the merged result is written by the next
                        // saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoadedBroadcast(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Only the load in flight is reported; a cancel for any other name leaves
                // loadingFile alone.
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelledBroadcast(filename);
                    loadingFile = "";
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A missing file in merge mode is only flagged for wasNotFound; in a plain load it
                // becomes a generic error when it matches the load in flight.
                if (intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendGenericError();
                        loadingFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // Merge-mode errors are dropped without a broadcast; plain-load errors for the
                // load in flight become a generic error.
                if (!intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Each outcome for the name in savingFile clears it and
     * then starts any load queued in nextFile; results for other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped with the save's start, so a change stamped while it ran still counts
                    // as unsaved.
                    lastSaveTime = saveStartTime;
                    // Relayed to clients as this service's own SAVED action with the same file
                    // name.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // A load queued during the save starts only now, and nextFile is cleared so it
                    // runs once.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed.
                    sendCancelledBroadcast(filename);
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save likewise leaves the map marked changed; clients get only a
                    // generic error.
                    sendGenericError();
                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each names the cache file the download was started for; a
     * key is acted on when that file is currentFile or the active map already lists the key as
     * downloaded. Status changes made here reach clients as STATUS_CHANGE broadcasts and change
     * stamps through statusListener.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the active map, since downloadFile tags
            // each request with currentFile.
            boolean forCurrent = (filename != null && filename.equals(currentFile));
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.isDownloaded(key))) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    // Tracked so that later outcomes release the foreground count for this key.
                    addPendingDownload(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.player.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.example.player.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.isDownloaded(key))) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    // Kept and marked DOWNLOADED before the broadcast, so clients reacting to it
                    // read the final state.
                    cache.setKeep(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    if (intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Computed before the key leaves pendingDownloads below, because
                    // isPendingDownload would return false afterwards.
                    boolean releaseForeground = (forCurrent || isPendingDownload(key));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    sendDownloadedBroadcast(key, path);
                    if (releaseForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download for another map file is handed to AudioCacheUpdater, started as a
                // foreground service with all original extras plus the file name, key and path, so
                // that file records the result.
                if (!forCurrent) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.example.player.extra.KEY", key);
                        updaterIntent.putExtra("com.example.player.extra.PATH", path);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.isDownloaded(key))) {
                    // Both counts default to zero when the extras are absent.
                    long progress = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                    String pathOnly = "";
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                    // Keeps only the last path segment for the notification; for example,
                    // songs/a.mp3 gives a.mp3. A backslash is looked for only when there is no
                    // forward slash, and a path with neither is shown whole.
                    if (path != null) {
                        pathOnly = path;
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) separator = path.lastIndexOf('\\');
                        if (separator >= 0) pathOnly = path.substring(separator+1);
                    }
                    // Reposts under the same id used for startForeground, so the foreground
                    // notification itself shows progress; the byte counts are narrowed to int for
                    // setProgress.
                    Notification notification = getNotificationBuilder()
                            .setContentText(pathOnly)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.isDownloaded(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);
                    // A current-file download releases the count even when it was never recorded
                    // as pending.
                    if (forCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (key != null && key.length() > 0 && (forCurrent || cache.isDownloaded(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);
                    // The downloader's message, when present, is relayed in the FILE extra;
                    // otherwise a generic error with an empty FILE is sent.
                    String error = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.player.extra.FILE", error);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else sendGenericError();
                    if (forCurrent || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Built once and reused, so content text set by one caller stays until the next sets it. The
     * channel id matches the channel created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(final String key) {
        // Created on first use and set back to null once emptied.
        if (pendingDownloads == null) pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Receives results of deletions carried out by the map and relays success as a DELETED
     * broadcast or failure as an error message naming the path.
     */
    final private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(final String key, final String path, final boolean success) {
            if (success) {
                sendDeletedBroadcast(key, path);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Java runs field initialisers in order, so deleteListener is already set here, while
     * statusListener below is still null and is attached in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Each status change marks the map as changed, broadcasts the status name with the key, and
     * forwards to the optional listener.
     */
    final private AudioCache.StatusListener statusListener = new AudioCache.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioCacheBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast into and out of this service goes through this in-process
        // LocalBroadcastManager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this low-importance channel has lights,
        // vibration and badge turned off and hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or AudioCacheMap.EMPTY with a fresh one, then attaches
        // statusListener, which was still null when the field was initialised.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // An empty name means no save is in flight, so the first save request is accepted.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // An empty name means no load is in flight, so the first load request is accepted.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so this instance no longer hears that
        // save's result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs while cache is still set; afterwards the listeners are detached so
        // the map, which startSaver leaves in the static registry, no longer calls into this
        // service.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on the AudioCache methods return their fixed defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every action returns START_NOT_STICKY, so Android does not recreate the service on its
        // own after killing it.
        String action = intent.getAction();
        // START only brings the service up; its setup happens in onCreate.
        if (action.equals("com.example.player.AudioCache.action.START")) return START_NOT_STICKY;
        if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // A missing file name falls back to currentFile; with neither, startSaver gets an
            // empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
            // With ONLY_IF_CHANGED set the save runs only when hasChanged() is true; without it
            // the save always starts.
            if (!intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
            // loadCache ignores an empty name and a name already loading.
            loadCache(filename);
            return START_NOT_STICKY;
        }

        // SET_ITEM is accepted and does nothing.
        if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) return START_NOT_STICKY;
        if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteItem(url);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    // Audio Cache

    @Override
    final public boolean isInCache(String key) {
        // These AudioCache methods delegate to the active map and return false, an empty string,
        // CacheItem.empty() or nothing once onDestroy has nulled it.
        if (cache != null) return cache.contains(key);
        return false;
    }

    @Override
    final public boolean isDownloaded(String key) {
        if (cache != null) return cache.isDownloaded(key);
        return false;
    }

    @Override
    final public String getItemPath(String key) {
        if (cache != null) return cache.getPath(key);
        return "";
    }

    @Override
    final public CacheItem getItem(String key) {
        if (cache != null) return cache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    final public void setItemStatus(final String key, final CacheItem.Status status) {
        if (cache != null) cache.setStatus(key, status);
    }

    @Override
    final public void setItemKeep(final String key, final boolean keep) {
        if (cache != null) cache.setKeep(key, keep);
    }

    @Override
    final public void setItemProgress(final String key, final int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    /**
     * Switches the active map to the one for filename. A registered map is adopted with this
     * service's listeners attached; otherwise a new empty map is registered and a load requested
     * for it. currentFile changes last, so downloads started afterwards are tagged with the new
     * name.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // With merge true the outgoing map is passed to mergeFrom on the adopted map, never
            // when both are the same map.
            if (merge && cache != null && newCache != cache) newCache.mergeFrom(cache);
            cache = newCache;
        }
        currentFile = filename;
    }

    @Override
    final public boolean downloadFile(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A key already pending returns true without counting again, so a repeated request leaves
        // activeDownloads unchanged.
        if (isPendingDownload(key)) return true;

        Notification notification = getNotificationBuilder().setContentText("").build();
        // Counted and brought to the foreground before any check below, using the shared builder
        // with empty text. The paths below that start no download give the count back.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && key != null && key.length() > 0) {
            // Without overwrite, an entry whose file still exists is reported as already cached;
            // if the file is gone the request falls through to a fresh download.
            if (!overwrite && cache.contains(key)) {
                String path = cache.getPath(key);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    Intent alreadyInCacheIntent = new Intent();
                    alreadyInCacheIntent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCacheIntent.putExtra("com.example.player.extra.FROM_URI", key);
                    alreadyInCacheIntent.putExtra("com.example.player.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(alreadyInCacheIntent);
                    releaseDownload();
                    return true;
                }
            }
            // Downloads start only when StorageUtils reports storage available; otherwise the
            // count is given back and false returned.
            if (StorageUtils.isAvailable()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                File directory = new File(cache.getDirectory());
                directory.mkdirs();
                // A new path is computed and stored on every download, replacing any earlier path
                // for the key.
                String path = cache.makePath(key);
                cache.setPath(key, path);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.example.player.extra.FROM_URI", key);
                intent.putExtra("com.example.player.extra.TO_PATH", cache.getPath(key));
                intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                // The current file name comes back on every FileDownloader broadcast, where it
                // decides forCurrent.
                intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.example.player.extra.OVERWRITE", false); // Overwrite was already checked above.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The count taken above stays held until a DOWNLOADED, CANCELLED or ERROR
                // broadcast releases it for this key.
                addPendingDownload(key);
                return true;
            }
        }
        releaseDownload();
        return false;
    }

    /**
     * Gives back the count taken by downloadFile, as the receivers do when a download ends.
     */
    private void releaseDownload() {
        // Example: with two downloads running the count is 2; the first to end leaves 1 and the
        // notification stays, the second brings it to 0, which saves if changed and leaves the
        // foreground.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Downloads without overwrite or autoplay.
     */
    final public boolean downloadFile(final String key) {
        return downloadFile(key, false, false, null);
    }

    @Override
    final public boolean deleteItem(final String key) {
        // Returns false for a null map, empty key, unavailable storage or a key not in the map,
        // and true otherwise, even when the entry has no path and nothing is done.
        if (cache != null && key != null && key.length() > 0 && StorageUtils.isAvailable() && cache.contains(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in the background and true is returned before it ends; only
                    // success resets the entry and broadcasts DELETED.
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cache.setKeep(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                sendDeletedBroadcast(key, path);
                            } else {
                                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // A file already gone just resets keep and status, with no broadcast.
                    cache.setKeep(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    // Loading -------------------------------------------------

    final void loadCache(String filename) {
        // A repeat request for the name already loading is ignored; loadingFile is set before the
        // loader starts so its LOADED broadcast is recognised.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.player.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(nextFile)) nextFile = "";
        }
    }

    // Saving -------------------------------------------------

    final void saveCache(String filename) {
        // Always saves the active map, under whatever file name is given.
        startSaver(filename, cache);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // A second save for the name already being saved is skipped.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under filename before the saver starts, so getCache(filename)
            // returns it while the save runs.
            registerCache(filename, cache);
            saverIntent.putExtra("com.example.player.extra.FILENAME", filename);
            savingFile = filename;
            // This stamp becomes lastSaveTime when this save reports SAVED.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // before that.
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    // Messages ------------------------------------------------

    final void sendGenericError() {
        // Errors without a specific message carry an empty FILE extra.
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message in ERROR_MESSAGE and the item key in FILE, whereas the downloader error
     * relay puts the message itself in FILE.
     */
    final void sendErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.player.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The receivers send this after updating pending state, so a client reacting to it sees
     * isPendingDownload return false for the key.
     */
    final void sendDownloadedBroadcast(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", key);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", key);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null key or a null set gives false.
     */
    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
}
