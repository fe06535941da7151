/*
 * Replacement for at.huber.youtubeExtractor (not served here). It takes the video id from the link
 * and asks the stand-in server on this machine for that video's streams; the server is named by the
 * system property mjtube.server, not by the link.
 */
package at.huber.youtubeExtractor;

public class YtFile {
    private final Format format;
    private final String url;

    YtFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Format getFormat() {
        return format;
    }
}
