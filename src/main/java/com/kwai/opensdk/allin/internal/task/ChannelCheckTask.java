/*
 * Once initialization succeeds, passes the most recently tracked activity to the channel checker
 * singleton, then logs the publish market value read from global data after the check returns.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.channel.ChannelChecker;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;

public class ChannelCheckTask extends TaskDespatchManager.Task {


    @Override
    public void onInitSuccess() {
        Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        ChannelChecker.getInstance().check(activity);
        Flog.d("check-allin","check channel "+ GlobalData.getPublishAppMarket());
    }
}
