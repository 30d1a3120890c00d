package com.kwai.allin.annotation;

/**
 * Writes the flow check records (the JSON that mirrors a method's {@link ForCheck}) to the log set
 * with {@link #setLog(ILog)}; without a log the records are dropped.
 */
public class Check {

    public interface ILog {
        void writeCheckLog(String s);
    }

    private static volatile ILog sLog;

    public static void setLog(ILog log) {
        sLog = log;
    }

    public static void write(String json) {
        ILog log = sLog;
        if (log != null) {
            log.writeCheckLog(json);
        }
    }
}
