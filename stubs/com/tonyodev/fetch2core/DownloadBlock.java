/*
 * Replacement for the Fetch download manager (com.tonyodev.fetch2, not served here). Downloads run
 * on background threads through OkHttp; listeners are told on the main thread.
 */
package com.tonyodev.fetch2core;

/** A part of a download; this replacement downloads in one block and reports none. */
public interface DownloadBlock {
}
