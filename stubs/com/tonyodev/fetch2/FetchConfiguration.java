/*
 * Replacement for the Fetch download manager (com.tonyodev.fetch2, not served here). Downloads run
 * on background threads through OkHttp; listeners are told on the main thread.
 */
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;

/**
 * Carries the builder's concurrency limit, downloader and namespace as plain fields; the builder
 * ignores its Context, which real Fetch keeps.
 */
public class FetchConfiguration {
    final int concurrentLimit;
    final OkHttpDownloader downloader;
    final String namespace;

    private FetchConfiguration(Builder builder) {
        concurrentLimit = builder.concurrentLimit;
        downloader = builder.downloader;
        namespace = builder.namespace;
    }

    public static class Builder {
        private int concurrentLimit = 1;
        private OkHttpDownloader downloader;
        private String namespace = "LibGlobalFetchLib";

        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            concurrentLimit = limit;
            return this;
        }

        public Builder setHttpDownloader(OkHttpDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
