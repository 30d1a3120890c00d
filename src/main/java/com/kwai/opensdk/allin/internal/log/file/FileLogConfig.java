/*
 * Holds the settings FileLogWriter reads. The directory and package name are fixed at
 * construction, and the rest are set afterwards.
 */
package com.kwai.opensdk.allin.internal.log.file;

import java.io.File;

/**
 * 文件日志的设置：目录、文件名前缀（包名）、保留时长与大小、单文件上限、最低级别
 */
public class FileLogConfig {

    /**
     * FileLogWriter falls back to the app's files/log directory when this is null, and to the
     * context's package name when packageName is null.
     */
    private final File dir;
    private final String packageName;
    /**
     * Milliseconds, since it is compared with a difference of currentTimeMillis values. At 0,
     * files are never deleted for age.
     */
    private long keepPeriod;
    /**
     * Compared with File.length plus the pending line length; 0 turns off rollover by size.
     */
    private long maxFileSize;
    /**
     * Upper bound on the total size of retained files other than the current one; 0 means
     * unlimited.
     */
    private long keepSize;
    /**
     * android.util.Log 的优先级（2 = VERBOSE ... 6 = ERROR），低于它的不写
     */
    private int logLevel;
    /**
     * 为 true 时同时输出到 logcat
     */
    private boolean debugEnabled;

    public FileLogConfig(File dir, String packageName) {
        this.dir = dir;
        this.packageName = packageName;
    }

    public File getDir() {
        return dir;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getKeepPeriod() {
        return keepPeriod;
    }

    public void setKeepPeriod(long keepPeriod) {
        this.keepPeriod = keepPeriod;
    }

    public long getMaxFileSize() {
        return maxFileSize;
    }

    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public long getKeepSize() {
        return keepSize;
    }

    public void setKeepSize(long keepSize) {
        this.keepSize = keepSize;
    }

    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Left at 0, every priority from 2 to 6 passes the check, so nothing is filtered.
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }
}
