/*
 * Replacement for the Fetch download manager (com.tonyodev.fetch2, not served here). Downloads run
 * on background threads through OkHttp; listeners are told on the main thread.
 */
package com.tonyodev.fetch2;

public class Request {
    private final String url;
    private final String file;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    /** The same url and file give the same id. */
    public int getId() {
        return (url + file).hashCode();
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    /** Every download here has the one priority. */
    public void setPriority(Priority priority) {
    }

    /** Downloads here run on any network. */
    public void setNetworkType(NetworkType networkType) {
    }
}
