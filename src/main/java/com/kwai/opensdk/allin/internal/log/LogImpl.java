/*
 * Singleton whose two test methods throw on purpose so the crash capture can be exercised.
 */
package com.kwai.opensdk.allin.internal.log;

/**
 * 内置日志实现，并提供崩溃捕获的测试入口
 */
public class LogImpl implements ILog {

    private static final LogImpl instance = new LogImpl();

    private LogImpl() {
    }

    public static LogImpl getInstance() {
        return instance;
    }

    /**
     * 没有可加载的 native 库，无法制造 native 崩溃：记录后以 Java 异常代替
     */
    public void testNative() {
        // The message is logged before the throw, so the file log records the attempt even though
        // the exception propagates.
        Flog.e("LogImpl", "native crash test: no native library");
        throw new UnsupportedOperationException("native crash test: no native library");
    }

    public void testJava() {
        throw new RuntimeException("java crash test");
    }
}
