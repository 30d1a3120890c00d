package com.kwai.opensdk.allin.client;

import android.app.Activity;

import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;

/**
 * Statistics configuration. The agent names the current scene: the screen on top.
 */
public class Config {
    private static final KanasAgent agent = new KanasAgent();

    public static KanasAgent getKanasAgent() {
        return agent;
    }

    public static class KanasAgent {
        /** The simple class name of the top activity, or null when none is tracked. */
        public String getScenes() {
            Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
            return activity == null ? null : activity.getClass().getSimpleName();
        }
    }
}
