/*
 * Replacement for at.huber.youtubeExtractor (not served here). It takes the video id from the link
 * and asks the stand-in server on this machine for that video's streams; the server is named by the
 * system property mjtube.server, not by the link.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs each extraction on a new plain thread instead of as the library's AsyncTask, and posts the
 * result to the main looper.
 */
public abstract class YouTubeExtractor {
    private static final Pattern ID = Pattern.compile("(?:[?&]v=|youtu\\.be/)([\\w-]+)");
    private volatile boolean cancelled;

    public YouTubeExtractor(Context context) {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        Matcher matcher = ID.matcher(youtubeLink);
        String id = matcher.find() ? matcher.group(1) : youtubeLink.trim();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            SparseArray<YtFile> files = null;
            VideoMeta meta = null;
            try {
                JSONObject video = new JSONObject(get(System.getProperty("mjtube.server", "http://localhost:8642/")
                        + "yt/streams?v=" + Uri.encode(id)));
                meta = new VideoMeta(video.getString("videoId"), video.getString("title"), video.getString("image"));
                JSONArray formats = video.getJSONArray("formats");
                files = new SparseArray<>();
                for (int i = 0; i < formats.length(); i++) {
                    JSONObject f = formats.getJSONObject(i);
                    if (!includeWebM && "webm".equals(f.getString("ext"))) {
                        continue;
                    }
                    Format format = new Format(f.getInt("itag"), f.getString("ext"), f.getInt("height"), f.getInt("abr"));
                    files.put(format.getItag(), new YtFile(format, f.getString("url")));
                }
            } catch (Exception e) {
                files = null;
            }
            final SparseArray<YtFile> result = files;
            final VideoMeta videoMeta = meta;
            main.post(() -> {
                if (!cancelled) {
                    onExtractionComplete(result, videoMeta);
                }
            });
        }).start();
    }

    /**
     * Always returns true and ignores the flag, unlike the inherited AsyncTask cancel, which
     * returns false once the task is done or was already cancelled.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
