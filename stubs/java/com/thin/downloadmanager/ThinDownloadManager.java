package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small replacement of ThinDownloadManager, written for this project: downloads each request
 * over HttpURLConnection into its destination file on worker threads (parent folders are
 * created) and reports progress, completion and failure on the main thread. A failed or
 * cancelled download deletes the file. query(id) answers STATUS_NOT_FOUND (64) once the request
 * has finished or was cancelled.
 */
public class ThinDownloadManager {

    /**
     * Only three of the library's statuses appear here; the library also reports started,
     * connecting, successful, failed and retrying states.
     */
    static final int STATUS_PENDING = 1;
    static final int STATUS_RUNNING = 8;
    public static final int STATUS_NOT_FOUND = 64;
    static final int ERROR_HTTP_DATA_ERROR = 1004;
    static final int ERROR_DOWNLOAD_CANCELLED = 1008;

    private static int lastId;

    private final ExecutorService workers = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "ThinDownloadManager");
        t.setDaemon(true);
        return t;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, DownloadRequest> current = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> status = new ConcurrentHashMap<>();

    /** Queues the download; returns its id. */
    public int add(DownloadRequest request) {
        final int id;
        synchronized (ThinDownloadManager.class) {
            id = ++lastId;
        }
        current.put(id, request);
        status.put(id, STATUS_PENDING);
        workers.execute(() -> download(id, request));
        return id;
    }

    public int query(int downloadId) {
        Integer s = status.get(downloadId);
        return s == null ? STATUS_NOT_FOUND : s;
    }

    /** Cancels every queued and running download; each reports onDownloadFailed(1008). */
    public void cancelAll() {
        for (Map.Entry<Integer, DownloadRequest> e : current.entrySet()) {
            e.getValue().cancelled = true;
            status.remove(e.getKey());
        }
    }

    private void download(int id, DownloadRequest request) {
        File file = new File(request.getDestinationURI().getPath());
        int attempt = 0;
        while (true) {
            if (request.cancelled) {
                fail(id, request, file, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                return;
            }
            status.replace(id, STATUS_RUNNING);
            HttpURLConnection conn = null;
            try {
                // Redirects are left to HttpURLConnection, which by default follows them only
                // within one protocol; the library follows redirects itself, up to a limit.
                conn = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
                conn.setConnectTimeout(request.retryPolicy.timeoutMs);
                conn.setReadTimeout(request.retryPolicy.timeoutMs);
                int code = conn.getResponseCode();
                // Here a non-2xx answer fails at once, with the HTTP status itself as the error
                // code; the library reports unhandled codes with its own error code.
                if (code < 200 || code >= 300) {
                    fail(id, request, file, code, "Unhandled HTTP response:" + code + " message:" + conn.getResponseMessage());
                    return;
                }
                long total = conn.getContentLengthLong();
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                long done = 0;
                int lastProgress = -1;
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        if (request.cancelled) {
                            out.close();
                            fail(id, request, file, ERROR_DOWNLOAD_CANCELLED, "Download cancelled");
                            return;
                        }
                        out.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            int progress = (int) (done * 100 / total);
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                final long d = done;
                                main.post(() -> {
                                    if (!request.cancelled) request.listener.onProgress(request, total, d, progress);
                                });
                            }
                        }
                    }
                }
                if (total > 0 && done != total) {
                    fail(id, request, file, ERROR_HTTP_DATA_ERROR, "Download incomplete");
                    return;
                }
                main.post(() -> {
                    current.remove(id);
                    status.remove(id);
                    request.listener.onDownloadComplete(request);
                });
                return;
            } catch (IOException e) {
                if (attempt++ < request.retryPolicy.maxRetries && !request.cancelled) continue;
                fail(id, request, file, ERROR_HTTP_DATA_ERROR, e.toString());
                return;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    private void fail(int id, DownloadRequest request, File file, int code, String message) {
        file.delete();
        main.post(() -> {
            current.remove(id);
            status.remove(id);
            request.listener.onDownloadFailed(request, code, message);
        });
    }
}
