/*
 * Replacement for the Fetch download manager (com.tonyodev.fetch2, not served here). Downloads run
 * on background threads through OkHttp; listeners are told on the main thread.
 */
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Keeps each namespace's downloads only in memory and runs them with OkHttp on a fixed pool of
 * concurrentLimit threads, posting every callback to the main looper; Fetch itself stores its
 * downloads in a database, so they outlive the process.
 */
public interface Fetch {

    Fetch addListener(FetchListener listener);

    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    Fetch pause(int id);

    Fetch resume(int id);

    Fetch retry(int id);

    Fetch delete(int id);

    class Impl implements Fetch {
        private static final Map<String, Impl> INSTANCES = new HashMap<>();
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private final ExecutorService mExecutor;
        private final OkHttpClient mClient;
        private final List<FetchListener> mListeners = new CopyOnWriteArrayList<>();
        private final Map<Integer, Download> mDownloads = new ConcurrentHashMap<>();
        private final Map<Integer, Download> mRunning = new ConcurrentHashMap<>();

        private Impl(FetchConfiguration configuration) {
            mExecutor = Executors.newFixedThreadPool(configuration.concurrentLimit);
            mClient = configuration.downloader != null ? configuration.downloader.getClient() : new OkHttpClient();
        }

        /** One instance for each namespace. */
        public static synchronized Fetch getInstance(FetchConfiguration configuration) {
            Impl fetch = INSTANCES.get(configuration.namespace);
            if (fetch == null) {
                fetch = new Impl(configuration);
                INSTANCES.put(configuration.namespace, fetch);
            }
            return fetch;
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            mListeners.add(listener);
            return this;
        }

        @Override
        public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
            if (mDownloads.containsKey(request.getId())) {
                mMain.post(() -> func2.call(Error.REQUEST_ALREADY_EXIST));
                return this;
            }
            Download download = new Download(request);
            mDownloads.put(download.getId(), download);
            mMain.post(() -> func.call(request));
            tell(l -> l.onAdded(download));
            tell(l -> l.onQueued(download, false));
            start(download);
            return this;
        }

        @Override
        public Fetch pause(int id) {
            Download download = mRunning.remove(id);
            if (download != null) {
                synchronized (download) {
                    download.run++;
                }
                tell(l -> l.onPaused(download));
            }
            return this;
        }

        @Override
        public Fetch resume(int id) {
            Download download = mDownloads.get(id);
            if (download != null && !mRunning.containsKey(id)) {
                tell(l -> l.onResumed(download));
                start(download);
            }
            return this;
        }

        @Override
        public Fetch retry(int id) {
            Download download = mDownloads.get(id);
            if (download != null && !mRunning.containsKey(id)) {
                tell(l -> l.onQueued(download, false));
                start(download);
            }
            return this;
        }

        @Override
        public Fetch delete(int id) {
            pause(id);
            Download download = mDownloads.remove(id);
            if (download != null) {
                new File(download.getFile()).delete();
                tell(l -> l.onDeleted(download));
            }
            return this;
        }

        private void start(Download download) {
            int run;
            synchronized (download) {
                run = ++download.run;
            }
            mRunning.put(download.getId(), download);
            mExecutor.execute(() -> run(download, run));
        }

        /** Downloads from where the file ends, so a paused download goes on where it stopped. */
        private void run(Download download, int run) {
            File file = new File(download.getFile());
            file.getParentFile().mkdirs();
            long from;
            synchronized (download) {
                from = file.length();
            }
            okhttp3.Request.Builder request = new okhttp3.Request.Builder().url(download.getUrl());
            if (from > 0) {
                request.header("Range", "bytes=" + from + "-");
            }
            try (Response response = mClient.newCall(request.build()).execute()) {
                if (!response.isSuccessful()) {
                    fail(download, Error.REQUEST_NOT_SUCCESSFUL, null);
                    return;
                }
                boolean append = response.code() == 206;
                download.downloaded = append ? from : 0;
                long length = response.body().contentLength();
                download.total = length < 0 ? -1 : download.downloaded + length;
                // Passes no download blocks and a block count of one because this stub always
                // fetches a file as one sequential stream, whereas Fetch can split a file into
                // parallel parts and reports them here.
                tell(l -> l.onStarted(download, Collections.emptyList(), 1));
                long start = System.nanoTime(), first = download.downloaded, reported = 0;
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        synchronized (download) {
                            if (download.run != run) {
                                return;
                            }
                            out.write(buffer, 0, n);
                            download.downloaded += n;
                        }
                        long now = System.nanoTime();
                        if (reported == 0 || now - reported > 300_000_000L) {
                            reported = now;
                            long speed = (download.downloaded - first) * 1_000_000_000L / Math.max(1, now - start);
                            long eta = download.total > 0 && speed > 0 ? (download.total - download.downloaded) * 1000 / speed : -1;
                            tell(l -> l.onProgress(download, eta, speed));
                        }
                    }
                }
            } catch (IOException e) {
                if (download.run == run) {
                    fail(download, Error.UNKNOWN_IO_ERROR, e);
                }
                return;
            }
            if (download.run == run && mRunning.remove(download.getId()) != null) {
                tell(l -> l.onCompleted(download));
            }
        }

        private void fail(Download download, Error error, Throwable throwable) {
            mRunning.remove(download.getId());
            tell(l -> l.onError(download, error, throwable));
        }

        private void tell(Consumer<FetchListener> call) {
            mMain.post(() -> {
                for (FetchListener listener : mListeners) {
                    call.accept(listener);
                }
            });
        }
    }
}
