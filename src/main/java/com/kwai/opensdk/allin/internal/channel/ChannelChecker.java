package com.kwai.opensdk.allin.internal.channel;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;

/**
 * Compares the release channel the package was built for (publish_app_market) with the store
 * that installed it, and logs a mismatch.
 */
public class ChannelChecker {
    private static final ChannelChecker instance = new ChannelChecker();
    private String installer;

    public static ChannelChecker getInstance() {
        return instance;
    }

    /** Runs when the monitor provider attaches, before Application.onCreate. */
    public void init(Context context) {
        try {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            installer = null;
        }
    }

    /** The activity may be null; the check only needs the context and the recorded installer. */
    public boolean check(Activity activity) {
        String market = GlobalData.getPublishAppMarket();
        boolean match = TextUtils.isEmpty(installer) || TextUtils.isEmpty(market)
                || installer.toLowerCase().contains(market.toLowerCase());
        Flog.d("channel", "publish market:" + market + " installer:" + installer + " match:" + match
                + (activity == null ? "" : " in " + activity.getClass().getSimpleName()));
        return match;
    }
}
