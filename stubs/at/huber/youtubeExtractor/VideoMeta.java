/*
 * Replacement for at.huber.youtubeExtractor (not served here). It takes the video id from the link
 * and asks the stand-in server on this machine for that video's streams; the server is named by the
 * system property mjtube.server, not by the link.
 */
package at.huber.youtubeExtractor;

public class VideoMeta {
    private final String videoId;
    private final String title;
    private final String hqImageUrl;

    VideoMeta(String videoId, String title, String hqImageUrl) {
        this.videoId = videoId;
        this.title = title;
        this.hqImageUrl = hqImageUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public String getHqImageUrl() {
        return hqImageUrl;
    }
}
