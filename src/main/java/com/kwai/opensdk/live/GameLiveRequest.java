/*
 * Starts a game live broadcast for a game id and game token and reports the outcome to every
 * registered ILiveListener. start validates input on a background thread, shows a loading dialog
 * and calls launchLive. Unless skipFetch is set, launchLive first asks GameTokenManager for a live
 * token. When that returns result code 1, it reports success and stops there. Otherwise it builds
 * a KwaiLiveLoginView on the UI thread and shows it through DialogManager. Both notify methods
 * post callbacks to the main looper, so listeners never run on the worker thread.
 */
package com.kwai.opensdk.live;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.KwaiRequest;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.view.DialogManager;

import java.util.List;

public class GameLiveRequest extends KwaiRequest {

    private String gameId;
    private String gameToken;

    private LoadingDialog loadingDialog;

    /**
     * When true, launchLive skips the GameTokenManager lookup and always shows the login view.
     */
    private boolean skipFetch = false;

    public GameLiveRequest(String gameId, String gameToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
    }

    /**
     * @param skipFetch 是否跳过自动从GameToken管理器中获取LiveToken，默认false即自动从GameToken管理器中获取LiveToken
     */
    public GameLiveRequest(String gameId, String gameToken, boolean skipFetch) {
        this.gameId = gameId;
        this.gameToken = gameToken;
        this.skipFetch = skipFetch;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void cancel() {

    }

    /**
     * Always returns true at once; validation errors and launch results reach callers only through
     * the listener callbacks.
     */
    @Override
    public boolean start(final Activity activity) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A missing id or token is reported as code 1007 before any activity check, so a
                // null activity with an empty token yields 1007, not 1009.
                if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
                    notifyFailure(1007, " gameToken is null");
                    return;
                }

                if (activity == null || activity.isFinishing()) {
                    notifyFailure(1009, "activity is finish or is null");
                    return;
                }

                // The dialog is kept in a field and dismissed after launchLive returns, which
                // covers the blocking token fetch on this worker thread.
                loadingDialog = LoadingDialog.show(activity, false);
                launchLive(activity);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

            }
        });
        return true;
    }

    private void launchLive(final Activity activity) {
        if (!skipFetch) {
            // The trailing true and the app id from KwaiAPIFactory are passed as-is to the token
            // manager; this call runs on the AsyncTask thread.
            LiveInfo tokenBean = GameTokenManager.getLiveToken(activity, KwaiAPIFactory.getAppId(), gameId, gameToken, true);
            // Result code 1 counts as success: listeners get the LiveInfo and no login view is
            // shown; any other code falls through to the view.
            if (tokenBean.getResultCode() == 1) {
                notifySuccess(tokenBean);
                return;
            }
        }

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                try {
                    // The activity may finish between the earlier check and this UI runnable; here
                    // that case is only logged and no listener is notified.
                    if (activity.isFinishing()) {
                        Log.e("GameLiveRequest", "Please don't finish activity");
                    } else {
                        intent.putExtra("extra_game_id", gameId);
                        intent.putExtra("extra_game_token", gameToken);
                        intent.putExtra("extra_is_anchor", true);
                        KwaiLiveLoginView activityView = new KwaiLiveLoginView(activity, intent);
                        DialogManager dialogManager = DialogManager.getInstance();
                        // With no existing DialogManager instance, one is initialised with this
                        // activity before showing the view.
                        if (dialogManager == null) {
                            dialogManager = DialogManager.init(activity);
                        }
                        dialogManager.show(activityView);
                    }

                } catch (ActivityNotFoundException e) {
                    Log.e("GameLiveRequest", "Kwai activity not found");
                    notifyFailure(1009, "Kwai activity not found");
                } catch (SecurityException e) {
                    Log.e("GameLiveRequest", "" + e.getMessage());
                    notifyFailure(1009, "" + e.getMessage());
                }
            }
        });
    }

    /**
     * 直播预启动失败回调
     *
     * @param errorCode errorCode
     * @param errorMsg  errorMsg
     */
    public void notifyFailure(final int errorCode, final String errorMsg) {
        // Each listener gets its own main-looper post. With a null or empty listener list the
        // failure is silently dropped.
        final List<ILiveListener> listeners = KwaiAPIFactory.getClientLiveListenerList();
        if (listeners != null && listeners.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errorCode, errorMsg);
                    }
                });
            }
        }
    }

    /**
     * 直播预启动成功回调
     */
    public void notifySuccess(final LiveInfo liveInfo) {
        // Same delivery as notifyFailure: the same LiveInfo instance is passed to each listener,
        // one main-thread post per listener.
        final List<ILiveListener> listeners = KwaiAPIFactory.getClientLiveListenerList();
        if (listeners != null && listeners.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILiveListener listener : listeners) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(liveInfo);
                    }
                });
            }
        }
    }

}
