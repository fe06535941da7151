/*
 * Replacement for the Fetch download manager (com.tonyodev.fetch2, not served here). Downloads run
 * on background threads through OkHttp; listeners are told on the main thread.
 */
package com.tonyodev.fetch2;

import android.net.Uri;

import java.io.File;

public class Download {
    final Request request;
    volatile long downloaded;
    volatile long total = -1;
    /** Counts the runs, so that a run left behind by a pause stops writing. */
    volatile int run;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getUrl() {
        return request.getUrl();
    }

    public String getFile() {
        return request.getFile();
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(getFile()));
    }

    public long getDownloaded() {
        return downloaded;
    }

    /** -1 while the size is unknown. */
    public long getTotal() {
        return total;
    }

    /** Percent done, -1 while the size is unknown. */
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }
}
