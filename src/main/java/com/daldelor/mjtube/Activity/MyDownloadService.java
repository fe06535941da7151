/*
 * Runs downloads in the background as an Android service driven by start intents, queuing them
 * with the Fetch library and reacting to its listener callbacks. onCreate prepares the storage
 * folder, the database helper and a Fetch instance that reports back to this service;
 * onStartCommand maps the actions "download", "pause", "resume", "delete" and "failed" onto
 * enqueue, pause, resume, delete and retry calls. The callbacks that do work look up the
 * per-download notification builder, refresh the notification, write progress or status through
 * DbHelper and send a local broadcast whose action names the event. The id Fetch assigns to a
 * request is the shared key: it names the notification, its channel, the database row and the
 * pending intent's request code.
 */
package com.daldelor.mjtube.Activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daldelor.mjtube.R;
import com.daldelor.mjtube.database.DbHelper;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2okhttp.OkHttpDownloader;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;

/**
 * Registered as the listener of the Fetch instance built in onCreate, so Fetch calls the overrides
 * below; the callbacks with empty bodies take no action.
 */
public class MyDownloadService extends Service implements FetchListener {

    /**
     * Assigned only where a notification builder is also created, so callbacks that first check
     * for a stored builder find this set before they call notify.
     */
    private NotificationManager mNotifyManager;

    /**
     * Scratch reference that each callback reloads from mBuilders, so it points at whichever
     * download was handled last.
     */
    private NotificationCompat.Builder mBuilder;

    /**
     * Maps a Fetch download id to its notification builder; entries are added in startDownload,
     * onPaused and onResumed, and the map starts empty in every new service instance.
     */
    private final SparseArray<NotificationCompat.Builder> mBuilders = new SparseArray<>();

    /**
     * Shared group key, so all download notifications are bundled together.
     */
    public static String GROUP_KEY_WORK_DOWNLOAD = "com.daldelor.mjtube.Activity.Downloads";

    /**
     * Folder set in onCreate; startDownload appends file names to it and stores it with each
     * database row.
     */
    private String mPath;

    private Fetch fetch;

    private DbHelper mDbHelper;

    /**
     * Picks the unit from the base-1024 logarithm, e.g. 1536 gives log10(1536)/log10(1024) ≈ 1.06,
     * digitGroups 1, and 1536/1024 prints "1.5 KB". Zero or negative sizes return a bare "0",
     * which onCompleted reads as an unknown total.
     */
    public static String getFileSize(long size) {
        if (size <= 0)
            return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Truncating to int picks the largest power of 1024 not above size, e.g. 1023 stays in
        // group 0 and prints "1,023 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Takes the text after the last dot as the extension and asks the platform MimeTypeMap for its
     * type, e.g. a URL ending in "video.mp4" gives "video/mp4". With no dot the whole URL is used,
     * and anything after the extension, such as a query string, stays part of it; an unknown
     * extension or any exception yields null.
     */
    public static String getMimeType(String url) {
        String type = null;
        try {
            String extension = url.substring(url.lastIndexOf(".")+1, url.length());
            Log.i("extension", "ext : " + extension);
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return type;
    }

    /**
     * Reports only the largest unit the value strictly exceeds, e.g. 5,400,000 ms (90 minutes) is
     * above ONE_HOUR and gives "About 1 hour(s) left". Values of 1000 ms or less, including
     * negatives, give an empty string.
     */
    private String millisecondsToTime(long milliseconds) {

        StringBuffer text = new StringBuffer("");

        long temp = 0;
        if (milliseconds > ONE_DAY) {
            temp = milliseconds / ONE_DAY;
            text.append("About ").append(temp).append(" day(s) left");
            milliseconds %= ONE_DAY;
        } else if (milliseconds > ONE_HOUR) {
            temp = milliseconds / ONE_HOUR;
            text.append("About ").append(temp).append(" hour(s) left");
            milliseconds %= ONE_HOUR;
        } else if (milliseconds > ONE_MINUTE) {
            temp = milliseconds / ONE_MINUTE;
            text.append("About ").append(temp).append(" minute(s) left");
            milliseconds %= ONE_MINUTE;
        } else if (milliseconds > ONE_SECOND) {
            temp = milliseconds / ONE_SECOND;
            text.append("About ").append(temp).append(" second(s) left");
            milliseconds %= ONE_SECOND;
        }

        return text.toString();

    }

    /**
     * Millisecond constants kept as int; ONE_DAY is 86,400,000, which fits.
     */
    private final static int ONE_SECOND = 1000;
    private final static int ONE_MINUTE = 60 * ONE_SECOND;
    private final static int ONE_HOUR = 60 * ONE_MINUTE;
    private final static int ONE_DAY = 24 * ONE_HOUR;

    /**
     * Builds one channel per download, its id being the download id as text; below Android 8.0
     * channels do not exist, so it returns null and callers skip registering it.
     */
    private NotificationChannel notificationChannel(int userid) {
        // The id of the channel.
        String id = String.valueOf(userid);
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence channelname = "player";
            // Low importance posts the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            notificationChannel = new NotificationChannel(id, channelname, importance);
            notificationChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        }
        return notificationChannel;
    }


    /**
     * Derives the target file, enqueues it with Fetch and, once Fetch accepts it, records the row,
     * posts the first notification and broadcasts "started". The file name is title followed by
     * type, so both become part of the stored name.
     */
    private void startDownload(String url, String title, String mime, String image, String type) {

        String finalMime = "";

        // mime must not be null here. An empty value means the suffix is the extension of the
        // URL's known type, and if that is also unknown the suffix falls back to "mp4".
        if (mime.equalsIgnoreCase("")) {
            // The type guessed from the URL is turned back into an extension.
            finalMime = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType(url));
        } else {
            finalMime = mime;
        }
        if (TextUtils.isEmpty(finalMime)) {
            finalMime = "mp4";
        } else if (finalMime.equalsIgnoreCase("")) {
            finalMime = "mp4";
        }

        // Characters that file systems reject are replaced by underscores, e.g. title "a:b" with
        // type "x" gives "a_bx".
        String filename = (title + type).replaceAll("[\\/:*?\"<>|]", "_");
        // Full path such as mPath + "/a_bx.mp4".
        String file = mPath + "/" + filename +"."+finalMime;


        final Request request = new Request(url, file);
        request.setPriority(Priority.HIGH);
        // Lets the download run on any connection, metered ones included.
        request.setNetworkType(NetworkType.ALL);

        // enqueue is asynchronous: the first lambda runs after Fetch accepts the request, while
        // the error lambda only logs, leaving no row, notification or broadcast for that request.
        fetch.enqueue(request, updatedRequest -> {
            int id = request.getId();
            // A request without a valid id gets no row, notification or broadcast.
            if (request.getId() != -1) {
                String createdOn = DateFormat.getDateTimeInstance().format(new Date());
                // Stores the bare file name and the folder separately, with zero progress and
                // status "resume", so the row shows as active before the first onProgress; the id
                // is saved as text, the same key updateDownload uses later.
                mDbHelper.insertDownload(createdOn, filename, url, image, String.valueOf(id), false, mPath, "0", "0", 0, "resume", type);

                Intent intent = new Intent(this, Downloads.class);
                intent.putExtra("noti", "notification");
                intent.putExtra("id", String.valueOf(id));
                // Intent matching for PendingIntent ignores extras, so setting the action to the
                // id keeps each download's intent distinct.
                intent.setAction(String.valueOf(id));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The channel id equals the download id, matching the builder's channel id set
                // below.
                NotificationChannel notificationChannel = notificationChannel(id);

                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (mNotifyManager != null) {
                        if (notificationChannel != null) {
                            mNotifyManager.createNotificationChannel(notificationChannel);
                        }
                    }
                }

                String fileName = null;
                // With an empty title the notification has no title until onProgress sets the file
                // name.
                if (!TextUtils.isEmpty(title)) {
                    fileName = title;
                    fileName = fileName.replaceAll("[\\/:*?\"<>|]", "_");
                }

                // Each download keeps its own builder in mBuilders, and its later callbacks
                // take it up again as mBuilder and post it under its download id.
                mBuilder = new NotificationCompat.Builder(this, String.valueOf(id));
                mBuilders.put(id, mBuilder);
                mBuilder.setContentText("Waiting...").setSmallIcon(R.mipmap.logo);
                mBuilder.setContentTitle(fileName);
                mBuilder.setAutoCancel(true);
                mBuilder.setChannelId(String.valueOf(id));

                PendingIntent pendingIntent;
                // From Android 12 a pending intent must state its mutability, so FLAG_MUTABLE is
                // used there; below it FLAG_UPDATE_CURRENT replaces the extras of an existing
                // intent with the same request code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setOngoing(false);
                mBuilder.setGroup(GROUP_KEY_WORK_DOWNLOAD);

                // Posted under the download id, so later callbacks that notify with the same id
                // replace this notification instead of adding another.
                mNotifyManager.notify(id, mBuilder.build());

                Intent myIntent = new Intent();
                myIntent.setAction("started");
                // Carries no extras; LocalBroadcastManager delivers it only to receivers inside
                // this app process.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(myIntent);
            }
        }, error -> {
            Log.d("error", error.toString());
        });
    }

    /**
     * On Android 10 and later measures the volume holding the app-specific external folder, the
     * same base as mPath; earlier it measures primary external storage. requireNonNull throws if
     * that folder is unavailable, and the product of blocks and block size is computed in long.
     */
    public long getAvailableSpaceInBytes() {
        StatFs stat = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            String path = Objects.requireNonNull(getExternalFilesDir(null)).getPath();
            stat = new StatFs(path);
        } else {
            stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        }
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    @Override
    public void onAdded(@NonNull Download download) {

    }

    @Override
    public void onQueued(@NonNull Download download, boolean b) {

    }

    @Override
    public void onWaitingNetwork(@NonNull Download download) {

    }

    @Override
    public void onCompleted(@NonNull Download download) {
        // Fetch reported completion, but a total that getFileSize renders as "0" (zero or less) is
        // recorded and broadcast as a failure.
        mBuilder = mBuilders.get(download.getId());
        Intent intent = new Intent();
        String total = getFileSize(download.getTotal());
        String downloaded = getFileSize(download.getDownloaded());
        if (total.equalsIgnoreCase("0")) {
            if (mBuilder != null) {
                // A 0/0 non-indeterminate progress call removes the progress bar.
                mBuilder.setContentText("Download failed").setProgress(0, 0, false);
                mNotifyManager.notify(download.getId(), mBuilder.build());
            }
            intent.setAction("failed");
            mDbHelper.updateDownload(String.valueOf(download.getId()), false, downloaded, 0, "failed", total);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } else {
            int percentage = download.getProgress();
            if (mBuilder != null) {
                mBuilder.setContentText("Download complete").setProgress(0, 0, false);
                mNotifyManager.notify(download.getId(), mBuilder.build());
            }

            intent.setAction("complete");
            // Only this path marks the row finished (true) with the final percentage.
            mDbHelper.updateDownload(String.valueOf(download.getId()), true, downloaded, percentage, "complete", total);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            // Asks the media scanner to index the finished file so media apps can see it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, download.getFileUri()));
        }
    }

    @Override
    public void onError(@NonNull Download download,@NonNull com.tonyodev.fetch2.Error error,@Nullable Throwable throwable) {
        // Every error is stored as "failed" with 0 percent, keeping the byte counts as size
        // strings; the "failed" start action later retries it.
        mBuilder = mBuilders.get(download.getId());
        Intent intent = new Intent();
        String total = getFileSize(download.getTotal());
        String downloaded = getFileSize(download.getDownloaded());
        if (mBuilder != null) {
            mBuilder.setContentText("Download failed").setProgress(0, 0, false);
            mNotifyManager.notify(download.getId(), mBuilder.build());
        }
        intent.setAction("failed");
        mDbHelper.updateDownload(String.valueOf(download.getId()), false, downloaded, 0, "failed", total);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Fetch passes the estimated time left in milliseconds and the bytes downloaded per second.
     */
    @Override
    public void onProgress(@NonNull Download download, long etaMillis, long downloadedBytesPerSecond) {
        // Runs repeatedly while data arrives; each call rewrites the notification and the row and
        // sends one broadcast.
        mBuilder = mBuilders.get(download.getId());

        // Replaces the title set in startDownload with the on-disk file name, extension included.
        String fileName = new File(download.getFile()).getName();
        String total = getFileSize(download.getTotal());


        Intent intent = new Intent();
        int percent = download.getProgress();

        String downloaded = getFileSize(download.getDownloaded());
        String speed = getFileSize(downloadedBytesPerSecond);
        String etaInMilliSeconds = millisecondsToTime(etaMillis);

        if (mBuilder != null) {
            mBuilder.setContentTitle(fileName);
            // The Java literal is a single backslash, so the text reads like "1.5 MB\2 MB"; the
            // bar's maximum is 100 to match Fetch's percent.
            mBuilder.setProgress(100, percent, false).setContentText(downloaded + "\\" + total);
            mNotifyManager.notify(download.getId(), mBuilder.build());
        }
        // Status stays "resume" on every tick so the row reads as active.
        mDbHelper.updateDownload(String.valueOf(download.getId()), false, downloaded, percent, "resume", total);

        intent.setAction("progress");
        // The same percent is sent under both "progress" and "percent"; "downloadId" is text,
        // matching the database key.
        intent.putExtra("progress", percent);
        intent.putExtra("downloadId", String.valueOf(download.getId()));
        intent.putExtra("downloaded", downloaded);
        intent.putExtra("totalSize", total);
        intent.putExtra("speed", speed);
        intent.putExtra("time", etaInMilliSeconds);
        intent.putExtra("percent", percent);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onPaused(@NonNull Download download) {
        // When no builder is stored for this id, as for a download enqueued by an earlier service
        // instance, the second branch registers a channel and builds a fresh notification.
        mBuilder = mBuilders.get(download.getId());
        Intent intent = new Intent();

        intent.setAction("pause");

        // The two-argument update changes only the status.
        mDbHelper.updateDownload(String.valueOf(download.getId()), "pause");

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        if (mBuilder != null) {
            mBuilder.setContentText("Download pause");

            String fileName = new File(download.getFile()).getName();
            mBuilder.setContentTitle(fileName);
            mNotifyManager.notify(download.getId(), mBuilder.build());
        } else if (mBuilder == null) {
            NotificationChannel notificationChannel = notificationChannel(download.getId());

            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (mNotifyManager != null) {
                    if (notificationChannel != null) {
                        mNotifyManager.createNotificationChannel(notificationChannel);
                    }
                }
            }
            mBuilder = new NotificationCompat.Builder(this, String.valueOf(download.getId()));
            mBuilders.put(download.getId(), mBuilder);
            mBuilder.setContentText("Download pause").setSmallIcon(R.mipmap.logo);

            String fileName = new File(download.getFile()).getName();
            mBuilder.setContentTitle(fileName);
            mBuilder.setAutoCancel(true);
            mBuilder.setGroup(GROUP_KEY_WORK_DOWNLOAD);

            // Unlike startDownload this intent has no action, so pending intents are kept apart
            // only by the request code, which is the download id.
            Intent intent1 = new Intent(this, Downloads.class);
            intent1.putExtra("noti", "notification");
            intent1.putExtra("id", String.valueOf(download.getId()));
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, download.getId(), intent1, PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, download.getId(), intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setOngoing(false);

            mNotifyManager.notify(download.getId(), mBuilder.build());

        }
    }

    @Override
    public void onResumed(@NonNull Download download) {
        // The title is read from the database and used only when a new builder has to be built;
        // any exception here, including from the lookup, is printed and the callback returns.
        mBuilder = mBuilders.get(download.getId());
        try {
            mDbHelper.updateDownload(String.valueOf(download.getId()), "resume");

            String title = mDbHelper.getTitle(String.valueOf(download.getId()));

            if (mBuilder != null) {
                mBuilder.setContentText("Download in progress");

                String fileName = new File(download.getFile()).getName();
                mBuilder.setContentTitle(fileName);
                mNotifyManager.notify(download.getId(), mBuilder.build());
            } else if (mBuilder == null) {
                NotificationChannel notificationChannel = notificationChannel(download.getId());

                mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (mNotifyManager != null) {
                        if (notificationChannel != null) {
                            mNotifyManager.createNotificationChannel(notificationChannel);
                        }
                    }
                }
                mBuilder = new NotificationCompat.Builder(this, String.valueOf(download.getId()));
                mBuilders.put(download.getId(), mBuilder);
                mBuilder.setContentText("Download in progress").setSmallIcon(R.mipmap.logo);

                mBuilder.setContentTitle(title);
                mBuilder.setAutoCancel(true);
                mBuilder.setGroup(GROUP_KEY_WORK_DOWNLOAD);

                Intent intent1 = new Intent(this, Downloads.class);
                intent1.putExtra("noti", "notification");
                intent1.putExtra("id", String.valueOf(download.getId()));
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(this, download.getId(), intent1, PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(this, download.getId(), intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                mBuilder.setContentIntent(pendingIntent);
                mBuilder.setOngoing(false);

                mNotifyManager.notify(download.getId(), mBuilder.build());


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRemoved(@NonNull Download download) {
        // The manager is set only once a notification has been built, hence the null check before
        // cancelling.
        if (mNotifyManager != null) {
            mNotifyManager.cancel(download.getId());
        }
    }

    @Override
    public void onCancelled(@NonNull Download download) {

    }

    @Override
    public void onDeleted(@NonNull Download download) {
        if (mNotifyManager != null) {
            mNotifyManager.cancel(download.getId());
        }
    }

    @Override
    public void onDownloadBlockUpdated(@NonNull Download download, @NonNull DownloadBlock downloadBlock, int i) {

    }

    @Override
    public void onStarted(@NonNull Download download,@NonNull List<? extends DownloadBlock> list, int i) {
        long totalSize = download.getTotal();
        long freeSpace = getAvailableSpaceInBytes();
        // Only warns with a toast; the download is not paused. A total of zero or less never
        // triggers the warning.
        if (freeSpace < totalSize) {
            Toast.makeText(this, "insufficient storage", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binding is unsupported; a bind request ends in this exception, so the service is used only
     * through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDbHelper = DbHelper.getHelper(this);

        String path;
        File dir;
        // From Android 10 the folder lives in app-specific external storage; earlier it sits at
        // the root of shared external storage, both named "MJ Tube".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = new File(Objects.requireNonNull(getExternalFilesDir(null)).getAbsolutePath(), "MJ Tube");
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), "MJ Tube");
        }
        try {
            if (!dir.exists()) {
                // mkdirs also creates missing parent folders.
                dir.mkdirs();
            }
            path = dir.getPath().toString();
            mPath = path;
        } catch (Exception e) {
            e.printStackTrace();
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();
        // Up to 4 downloads run at once over OkHttp; the namespace selects Fetch's stored download
        // records, so any other Fetch built with the same namespace sees the same downloads.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(4)
                .setHttpDownloader(new OkHttpDownloader(okHttpClient))
                .setNamespace("DownloadListActivity")
                .build();

        fetch = Fetch.Impl.getInstance(fetchConfiguration);
        // Callbacks arrive only while this listener is registered on this service instance.
        fetch.addListener(this);

    }

    /**
     * Every path returns START_STICKY, so after the system kills the service it may restart it
     * with a null intent, which the first check ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            return START_STICKY;
        }

        if (intent.getAction() == null) {
            return START_STICKY;
        } else if (intent.getAction().equals("download")) {

            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                // Spaces are stripped from the URL before it is enqueued and stored.
                url = url.replaceAll(" ", "");
            }
            String title = intent.getStringExtra("title");
            String image = intent.getStringExtra("image");
            String mime = intent.getStringExtra("mime");
            String type = intent.getStringExtra("type");
            String vid = intent.getStringExtra("videoId");

            // Without a URL the "download" action does nothing.
            if (!TextUtils.isEmpty(url)) {
                startDownload(url, title, mime, image, type);
            }

        } else if (intent.getAction().equals("pause")) {
            String id = intent.getStringExtra("id");
            // Integer.valueOf throws on a missing or non-numeric id; the same holds for the
            // branches below.
            fetch.pause(Integer.valueOf(id));
        } else if (intent.getAction().equals("resume")) {
            String id = intent.getStringExtra("id");
            fetch.resume(Integer.valueOf(id));
        } else if (intent.getAction().equalsIgnoreCase("delete")) {
            String id = intent.getStringExtra("id");
            // Pauses first and records "pause" before deleting; onDeleted then cancels the
            // notification.
            fetch.pause(Integer.valueOf(id));
            mDbHelper.updateDownload(id,"pause");
            fetch.delete(Integer.valueOf(id));
        } else if (intent.getAction().equalsIgnoreCase("failed")) {
            String id = intent.getStringExtra("id");
            // A "failed" action asks Fetch to retry the download, the state onError and
            // onCompleted record on failure.
            fetch.retry(Integer.valueOf(id));
        }
        return START_STICKY;
    }
}
