/*
 * Replacement for the Fetch download manager (com.tonyodev.fetch2, not served here). Downloads run
 * on background threads through OkHttp; listeners are told on the main thread.
 */
package com.tonyodev.fetch2okhttp;

import okhttp3.OkHttpClient;

public class OkHttpDownloader {
    private final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient client) {
        this.client = client;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
