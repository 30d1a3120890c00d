package com.liulishuo.filedownloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.liulishuo.filedownloader.util.FileDownloadLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the FileDownloader library (not served from Maven Central): a small downloader that
 * fetches each url with okhttp on a background thread into its path and reports pending, progress,
 * paused, completed and error to the task's listener on the main looper. The JVM setting
 * {@code allin.server} redirects its requests like every other HTTP call of the app.
 */
public class FileDownloader {

    static final byte INVALID = 0;
    static final byte PENDING = 1;
    static final byte PROGRESS = 3;
    static final byte COMPLETED = -3;
    static final byte PAUSED = -2;
    static final byte ERROR = -1;

    private static FileDownloader impl;
    private static Context context;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Downloads run on threads in the app's own process; the real library runs them in a separate
     * downloader process by default.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

    public static void setup(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static synchronized FileDownloader getImpl() {
        if (impl == null) {
            impl = new FileDownloader();
        }
        return impl;
    }

    public BaseDownloadTask create(String url) {
        return new Task(url);
    }

    /** Stops every running download; each reports paused. */
    public void pauseAll() {
        for (Task task : tasks.values()) {
            task.pause();
        }
    }

    public long getTotal(int id) {
        Task task = tasks.get(id);
        return task == null ? 0 : task.total;
    }

    public long getSoFar(int id) {
        Task task = tasks.get(id);
        return task == null ? 0 : task.soFar;
    }

    public byte getStatus(String url, String path) {
        Task task = tasks.get(idOf(url, path));
        if (task != null) {
            return task.status;
        }
        return path != null && new File(path).exists() ? COMPLETED : INVALID;
    }

    /** Gives a known task a new listener; false when no task has that id. */
    public boolean replaceListener(int id, FileDownloadLargeFileListener listener) {
        Task task = tasks.get(id);
        if (task == null) {
            return false;
        }
        task.listener = listener;
        return true;
    }

    static int idOf(String url, String path) {
        return (String.valueOf(url) + "|" + String.valueOf(path)).hashCode();
    }

    static String redirect(String url) {
        String base = System.getProperty("allin.server");
        HttpUrl parsed = HttpUrl.parse(url);
        HttpUrl target = base == null ? null : HttpUrl.parse(base);
        if (parsed == null || target == null) {
            return url;
        }
        return parsed.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build().toString();
    }

    private final class Task implements BaseDownloadTask, Runnable {
        final String url;
        String path;
        volatile FileDownloadLargeFileListener listener;
        int retries;
        volatile byte status = INVALID;
        volatile long soFar;
        volatile long total;
        volatile boolean pausing;
        volatile Call call;

        Task(String url) {
            this.url = url;
        }

        @Override
        public BaseDownloadTask setPath(String path) {
            this.path = path;
            return this;
        }

        @Override
        public BaseDownloadTask setListener(FileDownloadLargeFileListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public BaseDownloadTask setAutoRetryTimes(int autoRetryTimes) {
            this.retries = autoRetryTimes;
            return this;
        }

        @Override
        public int getId() {
            return idOf(url, path);
        }

        @Override
        public int start() {
            Task running = tasks.get(getId());
            // A second start for an id that is still pending or downloading only hands its
            // listener to the running task and returns its id. The real library reports warn to
            // the new task instead; warn is never called in this stub.
            if (running != null && running != this && (running.status == PENDING || running.status == PROGRESS)) {
                running.listener = listener;
                return getId();
            }
            tasks.put(getId(), this);
            status = PENDING;
            pausing = false;
            post(PENDING, null);
            executor.execute(this);
            return getId();
        }

        void pause() {
            if (status == PENDING || status == PROGRESS) {
                pausing = true;
                Call c = call;
                if (c != null) {
                    c.cancel();
                }
            }
        }

        @Override
        public void run() {
            int attempt = 0;
            while (true) {
                try {
                    download();
                    finish(COMPLETED, null);
                    return;
                } catch (Exception e) {
                    if (pausing) {
                        finish(PAUSED, null);
                        return;
                    }
                    if (attempt++ >= retries) {
                        finish(ERROR, e);
                        return;
                    }
                    if (FileDownloadLog.NEED_LOG) {
                        Log.w("FileDownloader", "retry " + url + ": " + e);
                    }
                }
            }
        }

        private void download() throws IOException {
            File target = new File(path);
            File temp = new File(path + ".temp");
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            // Each attempt, even one after a pause, fetches from byte zero into a fresh .temp file
            // without a Range header. The real library resumes a paused or failed download from
            // where it stopped.
            Request request = new Request.Builder().url(redirect(url)).get().build();
            call = client.newCall(request);
            try (Response response = call.execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code() + " for " + url);
                }
                total = body.contentLength();
                soFar = 0;
                status = PROGRESS;
                long lastPosted = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (pausing) {
                            throw new IOException("paused");
                        }
                        out.write(buffer, 0, n);
                        soFar += n;
                        long step = total > 0 ? soFar * 100 / total : soFar / 65536;
                        if (step != lastPosted) {
                            lastPosted = step;
                            post(PROGRESS, null);
                        }
                    }
                }
            }
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new IOException("cannot move download to " + path);
            }
            if (total <= 0) {
                total = soFar;
            }
        }

        private void finish(byte result, Throwable e) {
            status = result;
            post(result, e);
        }

        /**
         * Only pending, progress, paused, completed and error are ever delivered. The real library
         * also reports started, connected, retry and blockComplete, which this stub's listener
         * does not have.
         */
        private void post(final byte event, final Throwable e) {
            final long soFarBytes = soFar;
            final long totalBytes = total;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    FileDownloadLargeFileListener l = listener;
                    if (l == null) {
                        return;
                    }
                    switch (event) {
                        case PENDING:
                            l.pending(Task.this, soFarBytes, totalBytes);
                            break;
                        case PROGRESS:
                            l.progress(Task.this, soFarBytes, totalBytes);
                            break;
                        case PAUSED:
                            l.paused(Task.this, soFarBytes, totalBytes);
                            break;
                        case COMPLETED:
                            l.completed(Task.this);
                            break;
                        default:
                            l.error(Task.this, e);
                            break;
                    }
                }
            });
        }
    }
}
