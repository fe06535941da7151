package com.daldelor.mjtube.Utils;

/**
 * One category of the music and video screens (title, url, image), or one row of the downloads
 * table with all its columns.
 */
public class AlbumCategory {

    private String title;
    private String url;
    private String thumbnail;
    private String downloadID;
    private String id;
    private String time;
    private String path;
    private String downloaded;
    private String totalSize;
    private String progress;
    private String status;
    private String type;

    public AlbumCategory(String title, String url, String thumbnail) {
        this.title = title;
        this.url = url;
        this.thumbnail = thumbnail;
    }

    /**
     * A row of the downloads table. isDownloaded only decides which tab keeps the row, so it is not
     * stored.
     */
    public AlbumCategory(String title, String url, String thumbnail, String downloadID, String id, String time,
                         boolean isDownloaded, String path, String downloaded, String totalSize, String progress,
                         String status, String type) {
        this(title, url, thumbnail);
        this.downloadID = downloadID;
        this.id = id;
        this.time = time;
        this.path = path;
        this.downloaded = downloaded;
        this.totalSize = totalSize;
        this.progress = progress;
        this.status = status;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getDownloadID() {
        return downloadID;
    }

    public String getId() {
        return id;
    }

    /** The date the download was added. */
    public String getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }

    public String getDownloaded() {
        return downloaded;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public String getProgress() {
        return progress;
    }

    public String getStatus() {
        return status;
    }

    /** The quality label of the download, such as "360p" or "128 kbps". */
    public String getType() {
        return type;
    }
}
