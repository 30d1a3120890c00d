package com.kwai.opensdk.allin.client;

/**
 * Optional log file settings the game can set before the Application starts the SDK; without it
 * the log keeps its own defaults.
 */
public class LogConfig {
    private static LogConfig config;

    private final long fileKeepPeriod;
    private final long fileKeepSize;

    /**
     * @param fileKeepPeriod how long log files are kept, in ms
     * @param fileKeepSize   how many bytes of log files are kept
     */
    public LogConfig(long fileKeepPeriod, long fileKeepSize) {
        this.fileKeepPeriod = fileKeepPeriod;
        this.fileKeepSize = fileKeepSize;
    }

    public static void setConfig(LogConfig logConfig) {
        config = logConfig;
    }

    public static LogConfig getConfig() {
        return config;
    }

    public long getFileKeepPeriod() {
        return fileKeepPeriod;
    }

    public long getFileKeepSzie() {
        return fileKeepSize;
    }
}
