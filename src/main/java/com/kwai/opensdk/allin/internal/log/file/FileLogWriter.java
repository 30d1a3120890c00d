/*
 * Appends formatted log lines to per-day files. write drops lines below the configured priority,
 * optionally echoes to logcat, then builds the line on the caller's thread. It then runs append
 * either on a single background thread or inline. append holds the instance lock while pickFile
 * chooses the file, handling both a new day and the size limit. It opens, writes and closes the
 * file for each line. cleanOldFiles runs at construction and whenever the current file changes.
 */
package com.kwai.opensdk.allin.internal.log.file;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 把日志按行追加到目录中的文件：每天一个文件（包名_yyyyMMdd.log），超过单文件上限换下一个序号；
 * 超过保留时长的文件删除，总大小超过保留大小时从最旧的删起
 */
public class FileLogWriter {

    private static final String SUFFIX = ".log";

    private final FileLogConfig config;
    private final File dir;
    private final String prefix;
    private final ExecutorService executor;
    /**
     * SimpleDateFormat is not thread-safe, so each use of this formatter and dayFormat is
     * synchronized on the formatter itself.
     */
    private final SimpleDateFormat lineFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Null until the first append; it is read and replaced only under append's lock.
     */
    private File currentFile;

    /**
     * @param async 为 true 时在单独的后台线程中写文件，否则在调用线程中写
     */
    public FileLogWriter(FileLogConfig config, Context context, boolean async) {
        this.config = config;
        this.dir = config.getDir() != null ? config.getDir() : new File(context.getFilesDir(), "log");
        String name = config.getPackageName() != null ? config.getPackageName() : context.getPackageName();
        // Colons in a process name are replaced: "com.app:remote" becomes the prefix
        // "com.app_remote_".
        this.prefix = name.replace(':', '_') + "_";
        // One worker thread keeps lines in the order write was called.
        this.executor = async ? Executors.newSingleThreadExecutor() : null;
        dir.mkdirs();
        cleanOldFiles();
    }

    public void verbose(String tag, String msg) {
        write(Log.VERBOSE, "V", tag, msg);
    }

    public void debug(String tag, String msg) {
        write(Log.DEBUG, "D", tag, msg);
    }

    public void info(String tag, String msg) {
        write(Log.INFO, "I", tag, msg);
    }

    public void warn(String tag, String msg) {
        write(Log.WARN, "W", tag, msg);
    }

    public void error(String tag, String msg) {
        write(Log.ERROR, "E", tag, msg);
    }

    private void write(int priority, String level, final String tag, final String msg) {
        // Uses android.util.Log priorities: with logLevel 4 (INFO), verbose (2) and debug (3)
        // lines are dropped.
        if (priority < config.getLogLevel()) {
            return;
        }
        if (config.isDebugEnabled()) {
            Log.println(priority, tag, String.valueOf(msg));
        }
        final String line;
        synchronized (lineFormat) {
            // The line is built here, so the timestamp and thread id belong to the caller, not to
            // the executor thread.
            line = lineFormat.format(new Date()) + " " + Process.myPid() + "-" + Process.myTid()
                    + " " + level + "/" + tag + ": " + msg + "\n";
        }
        if (executor != null) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    append(line);
                }
            });
        } else {
            append(line);
        }
    }

    /**
     * Synchronized so that inline callers cannot interleave file choice and writing. An
     * IOException only goes to logcat, and that line is lost.
     */
    private synchronized void append(String line) {
        File file = pickFile(line.length());
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            writer.write(line);
        } catch (IOException e) {
            Log.e("FileLogWriter", "write log fail " + e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 当天的文件；当前文件写入后会超过上限时换新序号，并清理旧文件
     */
    private File pickFile(int length) {
        String day;
        synchronized (dayFormat) {
            day = dayFormat.format(new Date());
        }
        String dayPrefix = prefix + day;
        // Runs on the first call or when the date changes. It starts from the highest existing
        // index: with base, _1 and _2 present, the scan stops at 2 and writing continues in _2.
        if (currentFile == null || !currentFile.getName().startsWith(dayPrefix)) {
            dir.mkdirs();
            int index = 0;
            while (new File(dir, name(dayPrefix, index + 1)).exists()) {
                index++;
            }
            currentFile = new File(dir, name(dayPrefix, index));
            cleanOldFiles();
        }
        long max = config.getMaxFileSize();
        if (max > 0 && currentFile.length() > 0 && currentFile.length() + length > max) {
            int index = 1;
            while (new File(dir, name(dayPrefix, index)).exists()) {
                index++;
            }
            currentFile = new File(dir, name(dayPrefix, index));
            cleanOldFiles();
        }
        return currentFile;
    }

    private static String name(String dayPrefix, int index) {
        // Index 0 gives prefix+day+".log"; index n gives prefix+day+"_n.log".
        return index == 0 ? dayPrefix + SUFFIX : dayPrefix + "_" + index + SUFFIX;
    }

    private void cleanOldFiles() {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorting newest first means the size budget is spent on the most recent files, and older
        // ones are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long now = System.currentTimeMillis();
        long total = 0;
        for (File file : files) {
            // Files of other apps or formats are left alone. The current file is never deleted and
            // does not count toward the size total.
            if (!file.isFile() || !file.getName().startsWith(prefix) || !file.getName().endsWith(SUFFIX)
                    || file.equals(currentFile)) {
                continue;
            }
            boolean expired = config.getKeepPeriod() > 0 && now - file.lastModified() > config.getKeepPeriod();
            // Deleted files are not added to the total. With keepSize 100 and sizes 40, 50, 30
            // from newest to oldest, 40 and 50 are kept and 30 is deleted, since 120 > 100.
            boolean overSize = config.getKeepSize() > 0 && total + file.length() > config.getKeepSize();
            if (expired || overSize) {
                file.delete();
            } else {
                total += file.length();
            }
        }
    }
}
