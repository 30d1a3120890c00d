package com.kwai.opensdk.allin.internal.log;

/**
 * 日志插件类型（初始化类型 3）
 */
public interface ILog {

    /**
     * VERSION 即 verbose
     */
    enum LogLevel {
        VERSION, DEBUG, INFO, WARN, ERROR, ASSERT
    }
}
