package com.kwai.opensdk.allin.client.enums;

/**
 * How a web view is shown: in its own full-screen activity, or in a floating window over the
 * current activity.
 */
public enum AllInWebViewWindowStyle {
    FullScreen,
    FloatingWindow
}
