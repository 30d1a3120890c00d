package com.kwai.opensdk.allin.client;

import android.app.Activity;

import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.task.ConfigTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * User feedback: the feedback page, whether the server offers it, and the listeners told when a
 * reply to the user's feedback arrives.
 */
public class AllInFeedBackClient {

    private static final List<AllInFeedBackListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Opens the feedback page for the logged-in user; false when nobody is logged in.
     */
    public static boolean openUserFeedback(Activity activity) {
        return AllInSdkClient.getInstance().openUserFeedback(activity);
    }

    /**
     * Whether the global config ({@code feedback_enable}) turns feedback on.
     */
    public static boolean isFeedBackEnable() {
        return ConfigTask.isFeedbackEnabled();
    }

    /**
     * The id the feedback page knows the user by: the SDK user id of the login, "" before it.
     */
    public static String getGameUserId() {
        String uid = UserPlugin.getInstance().getSdkUserId();
        return uid == null ? "" : uid;
    }

    public static void setAllInFeedBackListener(AllInFeedBackListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static List<AllInFeedBackListener> getAllInFeedBackListener() {
        return listeners;
    }
}
