/*
 * Exercises AudioCacheService through its intents, its bound interface and its static registry,
 * and tests AudioCacheMap.mergeFrom directly. Each test starts from the fixture's fresh service
 * and server. After acting, it runs the host to quiet before reading broadcasts or files, and most
 * checks read the last recorded broadcast.
 */
package com.fenvirel.raisadriana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest extends AudioCacheFixture {
    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing was recorded, so a missing broadcast fails
        // the test right there.
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    @Test
    public void startCreatesTheNotificationChannel() throws Exception {
        // Delivery runs onStartCommand; the channel name is then read back from Robolectric's
        // NotificationManager.
        host.deliver(new Intent("com.example.player.AudioCache.action.START"));
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void aBoundClientUsesTheCacheAndStatusChangesAreBroadcast() throws Exception {
        @SuppressWarnings("unchecked")
        AudioCache cache = ((AudioCacheBinder<AudioCache>) service.onBind(new Intent())).getService();
        cache.setItemStatus("k", CacheItem.Status.QUEUED);
        // LocalBroadcastManager delivers through the main looper, so the status broadcast is
        // recorded only after it runs.
        host.runToQuiet();
        assertEquals("STATUS_CHANGE", last().getAction().substring(AudioCacheServiceHost.BROADCAST.length()));
        // The key travels as FILE and the status as its enum name.
        assertEquals("k", last().getStringExtra("com.example.player.extra.FILE"));
        assertEquals("QUEUED", last().getStringExtra("com.example.player.extra.STATUS"));
        cache.setItemKeep("k", true);
        cache.setItemProgress("k", 40);
        CacheItem item = cache.getItem("k");
        // Setting keep on an item with no path only sets the flag, so the item stays QUEUED with
        // progress 40.
        assertTrue(cache.isInCache("k") && item.keep);
        assertEquals(CacheItem.Status.QUEUED, item.status);
        assertEquals(40, item.progress);
        // Not downloaded, because keep is set but the path is still empty.
        assertFalse(cache.isDownloaded("k"));

        assertFalse(cache.isInCache("unknown"));
        // An unknown key reads as an empty item, and querying it does not add it.
        assertEquals("", cache.getItemPath("unknown"));
        assertEquals(CacheItem.Status.READY, cache.getItem("unknown").status);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        // downloaded serves two bytes at /a.mp3 and runs the download to the end, recording the
        // file's path.
        String url = downloaded("/a.mp3");
        String path = service.getItemPath(url);
        Intent delete = new Intent("com.example.player.AudioCache.action.DELETE");
        delete.putExtra("com.example.player.extra.FROM_URI", url);
        host.deliver(delete);
        assertEquals(AudioCacheServiceHost.BROADCAST + "DELETED", last().getAction());
        assertEquals(path, last().getStringExtra("com.example.player.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.getItem(url).keep);

        host.broadcasts.clear();
        // Deleting an unknown URL sends nothing and creates no entry.
        delete.putExtra("com.example.player.extra.FROM_URI", "http://127.0.0.1/unknown.mp3");
        host.deliver(delete);
        assertTrue(host.broadcasts.isEmpty());
        assertFalse(service.isInCache("http://127.0.0.1/unknown.mp3"));
    }

    @Test
    public void droppingTheKeepFlagDeletesTheFileThroughTheMap() throws Exception {
        String url = downloaded("/a.mp3");
        String path = service.getItemPath(url);
        // The file is removed asynchronously, so runToQuiet must run before the file is gone and
        // DELETED is recorded.
        service.setItemKeep(url, false);
        host.runToQuiet();
        assertFalse(new File(path).exists());
        assertEquals(AudioCacheServiceHost.BROADCAST + "DELETED", last().getAction());
        assertEquals(url, last().getStringExtra("com.example.player.extra.FROM_URI"));
    }

    @Test
    public void aFailedDeleteIsReportedAsAnError() throws Exception {
        String url = downloaded("/a.mp3");
        File file = new File(service.getItemPath(url));
        // A directory that is not empty cannot be deleted.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());
        // deleteItem returns true even though the deletion will fail; the failure arrives later as
        // an ERROR broadcast naming the path.
        assertTrue(service.deleteItem(url));
        host.runToQuiet();
        assertEquals(AudioCacheServiceHost.BROADCAST + "ERROR", last().getAction());
        assertEquals("Unable to delete " + file.getPath(), last().getStringExtra("com.example.player.extra.ERROR_MESSAGE"));
        assertTrue(file.exists());
    }

    @Test
    public void mergeTakesMissingItemsAndOnlyTheOtherSidesDownloads() throws Exception {
        // A real file is needed, because isDownloaded checks that the path exists.
        File file = File.createTempFile("audio", ".mp3");
        file.deleteOnExit();
        AudioCacheMap map = new AudioCacheMap(null), other = new AudioCacheMap(null);
        map.setStatus("both", CacheItem.Status.ERROR);
        other.setStatus("both", CacheItem.Status.QUEUED);
        other.setStatus("new", CacheItem.Status.QUEUED);
        other.setPath("downloaded", file.getPath());
        other.setKeep("downloaded", true);
        map.setStatus("downloaded", CacheItem.Status.ERROR);
        // "both" is already in map, so map keeps ERROR; "new" is absent, so it is taken;
        // "downloaded" is in map, but only other's copy is kept with an existing file, so other's
        // item replaces it.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.ERROR, map.getItem("both").status);
        assertEquals(CacheItem.Status.QUEUED, map.getItem("new").status);
        assertTrue(map.isDownloaded("downloaded"));
        // Changing other afterwards leaves map's item at QUEUED, showing that mergeFrom stored
        // copies.
        other.setStatus("new", CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.QUEUED, map.getItem("new").status);
    }

    @Test
    public void stoppingSavesAChangedMapToTheCurrentFile() throws Exception {
        // Making current.cache the current file gives stop a file to save to.
        service.setCurrentFile("current.cache", false);
        host.runToQuiet();
        service.setItemStatus("k", CacheItem.Status.QUEUED);
        // stop destroys the service and runs to quiet, so the save finishes before the file is
        // read.
        host.stop();
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(host.application, "current.cache").getItem("k").status);
    }

    @Test
    public void theRegistryAndTheNotFoundFlag() {
        AudioCacheMap map = new AudioCacheMap(null);
        // An empty filename is never registered: getCache returns null for it.
        AudioCacheService.registerCache("", map);
        assertNull(AudioCacheService.getCache(""));
        AudioCacheService.registerCache("a.cache", map);
        assertSame(map, AudioCacheService.getCache("a.cache"));
        // Registering null removes the entry.
        AudioCacheService.registerCache("a.cache", null);
        assertNull(AudioCacheService.getCache("a.cache"));
        // wasNotFound is false both for a name never loaded and for the empty name.
        assertFalse(AudioCacheService.wasNotFound(host.application, "a.cache"));
        assertFalse(AudioCacheService.wasNotFound(host.application, ""));
    }
}
