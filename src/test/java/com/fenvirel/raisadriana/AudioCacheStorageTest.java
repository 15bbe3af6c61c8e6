/*
 * Checks that the audio cache service writes its map to an app file and reads it back, driven by
 * SAVE_CACHE and LOAD_CACHE intents, with a restart in between that keeps the app's files. It also
 * covers a failed load followed by a good one, and a merge request aimed at AudioCacheLoader that
 * folds an old file into the live map. Finally, a download that finishes after the current file
 * changed must still be written to the file that was current when it started.
 */
package com.fenvirel.raisadriana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheStorageTest extends AudioCacheFixture {
    /**
     * Every save and load request goes through this helper, which builds the action from the given
     * suffix and names the target file in the FILENAME extra.
     */
    private static Intent withFile(String action, String filename) {
        Intent intent = new Intent("com.example.player.AudioCache.action." + action);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        return intent;
    }

    /** A new process with a new service; the app's files stay. */
    private void restart() throws Exception {
        host.stop();
        // Both fields are reassigned, so the fixture helpers called later in the test reach the
        // new service rather than the stopped one.
        host = new AudioCacheServiceHost();
        service = host.start();
    }

    @Test
    public void aSavedCacheLoadsInANewService() throws Exception {
        String url = downloaded("/a.mp3");
        String path = service.getItemPath(url);
        host.deliver(withFile("SAVE_CACHE", "saved.cache"));
        assertEquals(List.of("SAVED"), actions());
        assertTrue(host.application.getFileStreamPath("saved.cache").exists());
        // Nothing changed since the save above, so an ONLY_IF_CHANGED request must broadcast
        // nothing, which gives an empty list.
        Intent unchanged = withFile("SAVE_CACHE", "saved.cache");
        unchanged.putExtra("com.example.player.extra.ONLY_IF_CHANGED", true);
        host.deliver(unchanged);
        assertEquals(List.of(), actions());

        restart();
        host.deliver(withFile("LOAD_CACHE", "saved.cache"));
        assertEquals(List.of("LOADED"), actions());
        assertTrue(service.isDownloaded(url));
        // The reloaded map must give back the stored path unchanged, not a freshly derived one.
        assertEquals(path, service.getItemPath(url));
        assertEquals("saved.cache", service.currentFile);
    }

    @Test
    public void aMissingFileIsAnErrorAndALaterLoadStillWorks() throws Exception {
        host.deliver(withFile("SAVE_CACHE", "saved.cache"));
        // The result is discarded so that the SAVED reply does not show up in the next assertion.
        actions();
        host.deliver(withFile("LOAD_CACHE", "missing.cache"));
        assertEquals(List.of("ERROR"), actions());
        host.deliver(withFile("LOAD_CACHE", "saved.cache"));
        assertEquals(List.of("LOADED"), actions());
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheCurrentMapAndDeleted() throws Exception {
        String old = downloaded("/old.mp3");
        host.deliver(withFile("SAVE_CACHE", "old.cache"));
        restart();
        String current = downloaded("/current.mp3");
        // The intent names the AudioCacheLoader component and has no action, so MERGE_AND_DELETE
        // is the only thing that selects the merge.
        Intent merge = new Intent().setClassName(host.application, AudioCacheLoader.class.getName());
        merge.putExtra("com.example.player.extra.FILENAME", "old.cache");
        merge.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
        host.deliver(merge);
        assertEquals(List.of("LOADED"), actions());
        assertTrue(service.isDownloaded(old) && service.isDownloaded(current));
        assertFalse(host.application.getFileStreamPath("old.cache").exists());
        // After the merge, the old file must be both deleted and reported as not found, and no
        // cache may be held under its name.
        assertTrue(AudioCacheService.wasNotFound(host.application, "old.cache"));
        assertNull(AudioCacheService.getCache("old.cache"));
    }

    @Test
    public void aDownloadThatEndsAfterTheCurrentFileChangedIsRecordedInItsOwnFile() throws Exception {
        // Both files are saved first so that each exists, and a.cache is then loaded to make it
        // current.
        host.deliver(withFile("SAVE_CACHE", "b.cache"));
        host.deliver(withFile("SAVE_CACHE", "a.cache"));
        host.deliver(withFile("LOAD_CACHE", "a.cache"));
        assertEquals("a.cache", service.currentFile);
        String url = server.serve("/late.mp3", new byte[] {1});
        service.downloadFile(url);
        // The downloader intent is captured but not run, so switching to b.cache happens while the
        // download is still pending.
        Intent downloader = shadowOf(host.application).getNextStartedService();
        host.deliver(withFile("LOAD_CACHE", "b.cache"));
        assertSame(AudioCacheService.getCache("b.cache"), service.cache);
        actions();

        // The captured downloader runs only now, after b.cache has become the current file.
        host.startService(downloader);
        host.runToQuiet();
        assertTrue(actions().contains("DOWNLOADED"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The map is read back from disk, which shows the late result was stored in a.cache, not
        // in the live b.cache map.
        AudioCacheMap saved = AudioCacheMap.read(host.application, "a.cache");
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
        assertEquals(new File(service.cache.getDirectory(), "late.mp3").getPath(), saved.getPath(url));
    }
}
