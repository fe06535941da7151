/*
 * Replacement for at.huber.youtubeExtractor (not served here). It takes the video id from the link
 * and asks the stand-in server on this machine for that video's streams; the server is named by the
 * system property mjtube.server, not by the link.
 */
package at.huber.youtubeExtractor;

public class Format {
    private final int itag;
    private final int height;
    private final int audioBitrate;
    private final String ext;

    Format(int itag, String ext, int height, int audioBitrate) {
        this.itag = itag;
        this.ext = ext;
        this.height = height;
        this.audioBitrate = audioBitrate;
    }

    public int getItag() {
        return itag;
    }

    /** -1 for audio only. */
    public int getHeight() {
        return height;
    }

    /** In kbit/s, -1 for video only. */
    public int getAudioBitrate() {
        return audioBitrate;
    }

    public String getExt() {
        return ext;
    }
}
