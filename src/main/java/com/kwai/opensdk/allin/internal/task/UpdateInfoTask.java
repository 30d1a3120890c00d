/*
 * Triggers update checks at two lifecycle points: checkForUpdate when the main process starts, and
 * checkUpdate with a null argument after initialization succeeds.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.AllInUpdateManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;

/**
 * <p>
 * Description:自动更新下载
 */
public class UpdateInfoTask extends TaskDespatchManager.Task {

    @Override
    public void onAppStartMainProcess() {
        Flog.v("UpdateTask", " onAppStartMainProcess ,so load update info");
        AllInUpdateManager.getInstance().checkForUpdate();
    }

    @Override
    public void onInitSuccess() {
        AllInUpdateManager.getInstance().checkUpdate(null);
    }
}
