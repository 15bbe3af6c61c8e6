/*
 * The base class for the Robolectric tests: before each test it starts a fresh local AudioServer
 * and a new service through the host, and after each test it closes the server. Its helpers build
 * DOWNLOAD intents, run a download to the end, and read back broadcast actions.
 */
package com.fenvirel.raisadriana;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/**
 * What the tests share: a service started by AudioCacheServiceHost and a local server to download
 * from.
 */
abstract class AudioCacheFixture {
    AudioCacheServiceHost host = new AudioCacheServiceHost();
    AudioServer server;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        service = host.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    static Intent download(String url) {
        Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD");
        intent.putExtra("com.example.player.extra.FROM_URI", url);
        return intent;
    }

    /**
     * Downloads a small file served at path and forgets the broadcasts; returns its URL.
     */
    String downloaded(String path) throws Exception {
        String url = server.serve(path, new byte[] {1, 2});
        host.deliver(download(url));
        // Clearing means that later checks see only broadcasts caused by the test's own steps.
        host.broadcasts.clear();
        return url;
    }

    /**
     * The actions of the broadcasts received since the last call, without their prefix.
     */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Each recorded action starts with the BROADCAST prefix, since the host's filter accepts
        // only those; clearing afterwards makes a second call in a row return an empty list.
        for (Intent intent : host.broadcasts) actions.add(intent.getAction().substring(AudioCacheServiceHost.BROADCAST.length()));
        host.broadcasts.clear();
        return actions;
    }
}
