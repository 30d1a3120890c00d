package com.kwai.opensdk.common.util;

/**
 * Log sink of the open SDK; KwaiAPIFactory.init installs the host's one into {@link Log}.
 */
public interface ILog {
    void v(String tag, String msg);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
