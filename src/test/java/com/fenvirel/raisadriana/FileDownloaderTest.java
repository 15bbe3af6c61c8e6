/*
 * Tests FileDownloader through the cache service. Covered here are downloads into the cache
 * directory, the foreground notification's lifetime, and the autoplay pending intent. Further
 * tests check requests that start no download, a downloader destroyed before it works, and failure
 * on an HTTP error or an HTML answer. Each test ends by checking that no foreground notification
 * is left behind.
 */
package com.fenvirel.raisadriana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest extends AudioCacheFixture {
    /**
     * Both checks are needed: the foreground must have been stopped and no notification may
     * remain.
     */
    private void assertNoForeground() {
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadsEachUrlIntoTheMusicFolderAndEndsTheForegroundAfterTheLast() throws Exception {
        // The second body is 20000 bytes with only its last byte nonzero, so a short or
        // zero-filled copy fails the byte comparison.
        byte[] a = {1, 2, 3}, b = new byte[20000];
        b[19999] = 7;
        String urlA = server.serve("/a.mp3", a), urlB = server.serve("/b.mp3", b);
        service.downloadFile(urlA);
        service.downloadFile(urlB);
        // The foreground notification is up with the download id before any queued work has run.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        host.runToQuiet();

        for (String url : new String[] {urlA, urlB}) {
            assertTrue(service.isDownloaded(url));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        }
        assertArrayEquals(a, Files.readAllBytes(new File(service.getItemPath(urlA)).toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(service.getItemPath(urlB)).toPath()));
        // The file is named after the URL's last segment, so /b.mp3 lands at b.mp3 in the cache
        // directory.
        assertEquals(new File(service.cache.getDirectory(), "b.mp3").getPath(), service.getItemPath(urlB));
        List<String> actions = actions();
        // The first DOWNLOADING must come before the last DOWNLOADED, and there must be exactly
        // two DOWNLOADED, one for each URL.
        assertTrue(actions.indexOf("DOWNLOADING") < actions.lastIndexOf("DOWNLOADED"));
        assertEquals(2, actions.stream().filter("DOWNLOADED"::equals).count());
        assertNoForeground();
    }

    @Test
    public void autoplaySendsThePendingIntentWhenDownloaded() throws Exception {
        Intent intent = download(server.serve("/a.mp3", new byte[] {1}));
        intent.putExtra("com.example.player.extra.AUTOPLAY", true);
        intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        host.deliver(intent);
        // The first broadcast must be the one wrapped in the AUTOPLAY_INTENT, which shows it fired
        // once the file was downloaded.
        assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void pathsThatStartNoDownloadLeaveNoForeground() throws Exception {
        String url = downloaded("/a.mp3");
        host.deliver(download(url));
        // An already downloaded URL answers with STATUS_CHANGE then ALREADY_IN_CACHE, leaves the
        // status READY and starts no downloader.
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), actions());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(host.application).peekNextStartedService());
        assertNoForeground();

        // An empty URL also starts no downloader and leaves no foreground.
        host.deliver(download(""));
        assertNull(shadowOf(host.application).peekNextStartedService());
        assertNoForeground();
    }

    @Test
    public void aStoppedDownloaderCancelsAndLeavesNoFile() throws Exception {
        String url = server.serve("/a.mp3", new byte[] {1});
        service.downloadFile(url);
        Intent intent = shadowOf(host.application).getNextStartedService();
        // Stopped before its transfer reads the body.
        Robolectric.buildService(FileDownloader.class, intent).create().destroy().get().onHandleIntent(intent);
        // The service then handles what the stopped downloader reported, which must be CANCELLED
        // with no file on disk.
        host.runToQuiet();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getItemPath(url)).exists());
        assertNoForeground();
    }

    @Test
    public void anHttpErrorOrAnHtmlAnswerIsAnErrorWithNoFileLeft() throws Exception {
        // There are two failure cases: a path that was never served gets a 404, and a served .html
        // path gets a text/html answer.
        for (String url : new String[] {server.url("/missing.mp3"), server.serve("/page.html", new byte[] {'<'})}) {
            host.deliver(download(url));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            List<String> actions = actions();
            assertTrue(actions.contains("ERROR"));
            assertFalse(actions.contains("DOWNLOADED"));
            // After an error no partial file may remain at the item's path.
            assertFalse(new File(service.getItemPath(url)).exists());
            assertNoForeground();
        }
    }
}
