/*
 * Hooks anti-addiction status into the ActionTask polling loop when hosting is required, turning
 * each "addiction" action into an AntiAddictInfo. The info is passed to the hosting delegate if
 * one is set. Unless a custom UI is configured, it is also shown on the main thread as a tip page
 * overlaid on the most recent activity.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.overlay.AntiAddictionHosting;
import com.kwai.opensdk.allin.internal.overlay.PageOverlay;
import com.kwai.opensdk.allin.internal.overlay.SimpleTipPage;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import org.json.JSONObject;

public class AntiAddictionTask extends TaskDespatchManager.Task {



    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
        if (AntiAddictionHosting.needsHosting()) {
            // Registration happens only after init succeeds and only when hosting is needed;
            // otherwise addiction entries in the reply have no processor and are skipped.
            ActionTask.registerActionProcess("addiction",mActionProcesser);
        }
    }

    private ActionTask.ActionProcesser mActionProcesser=new ActionTask.ActionProcesser() {
        @Override
        public void onFailed() {

        }

        @Override
        public void onNoConfig() {

        }

        @Override
        public void process(Object action) {
            if (action != null) {
                try {
                    // The action is parsed again from its string form; missing fields default to
                    // false, an empty string or 0.
                    JSONObject json = new JSONObject(action.toString());
                    AntiAddictInfo info = new AntiAddictInfo();

                    info.setAnonymous(json.optBoolean("anonymous"));
                    info.setCanClose(json.optBoolean("canClose"));
                    info.setMessage(json.optString("message"));
                    info.setStatus(json.optInt("status"));
                    if(AntiAddictionHosting.getDelegate()!=null) {
                        AntiAddictionHosting.getDelegate().didAddictInfoUpdate(info);
                    }
                    if(!AntiAddictionHosting.isCustomUi()) {
                        showAntiAddictInfo(info);
                    }

                } catch (Exception e) {
                    Flog.e("AntiAddictionHostingTas", e.getMessage() + "  value " + action);
                }
            }
        }
    };

    private void showAntiAddictInfo(final AntiAddictInfo info) {
        // Repeats the custom-UI check so this method stays inert even when called on its own.
        if(info==null||AntiAddictionHosting.isCustomUi()) return;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // With no tracked activity nothing is shown or removed.
                Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
                if (activity != null) {
                    // A normal status dismisses any existing overlay instead of showing a tip.
                    if(info.isNormal()) {
                        PageOverlay overlay = PageOverlay.find(activity);
                        if (overlay != null) {
                            overlay.destroy();
                        }
                        return;
                    }
                    // While the delegate reports gaming, a non-normal status is not shown; a later
                    // poll carrying the same status can show it once gaming ends.
                    if(AntiAddictionHosting.getDelegate() != null  ) {
                        boolean isGaming=AntiAddictionHosting.getDelegate().isGaming();
                        if (isGaming) {
                            return;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("extra_tip_info", info.getMessage());
                    intent.putExtra("extra_can_close", info.isCanClose());
                    PageOverlay overlay = PageOverlay.find(activity);

                    // An existing overlay with a top page is updated in place through onNewIntent,
                    // so no second tip is stacked; otherwise a new overlay is created around a
                    // SimpleTipPage.
                    if (overlay != null && overlay.topPage() != null) {
                        overlay.topPage().onNewIntent(intent);
                        Flog.v("AntiAddictionHostingTas", " onNewIntent ");
                    } else {
                        SimpleTipPage page = new SimpleTipPage(activity, intent);
                        overlay = PageOverlay.createFor(activity);
                        overlay.push(page);
                        Flog.v("AntiAddictionHostingTas", " add Frame ");
                    }
                }
            }
        });
    }

}
