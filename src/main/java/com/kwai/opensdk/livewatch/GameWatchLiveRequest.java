/*
 * Fetches live-watch info for a game account and reports it to the registered watch listeners.
 * execute returns true at once and runs the checks and the fetch on an AsyncTask thread. A result
 * code of 1 is sent to every listener as success; any other code opens a login view in a dialog on
 * the UI thread instead. Missing arguments, a finishing activity and errors while opening the view
 * reach the listeners as code 1010 or 1012, except a finish noticed on the UI thread, which is
 * only logged.
 */
package com.kwai.opensdk.livewatch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.KwaiRequest;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.live.KwaiLiveLoginView;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.view.DialogManager;

import java.util.List;

public class GameWatchLiveRequest extends KwaiRequest {
    private String gameId;
    private String gameToken;

    public GameWatchLiveRequest(String gameId, String gameToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
    }

    @Override
    public boolean needsResult() {
        return false;
    }

    @Override
    public void release() {

    }

    @Override
    public boolean execute(final Activity activity) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A missing id or token gives 1010, and a null or finishing activity gives 1012;
                // in both cases nothing is fetched.
                if(TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
                    notifyFail(1010, " gameToken is null");
                    return;
                }
                if(activity == null || activity.isFinishing()) {
                    notifyFail(1012, "activity is finish or is null");
                    return;
                }

                fetchLiveInfo(activity);
            }
        });
        return true;
    }

    private void fetchLiveInfo(final Activity activity) {
        final LiveInfo liveInfo = GameTokenManager.getLiveToken(activity, KwaiAPIFactory.getAppId(), gameId, gameToken, false);
        if(liveInfo.getResultCode() == 1) {
            notifySuccess(liveInfo);
        } else {
            // Any code other than 1 opens the login view, and building a view needs the UI thread.
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    try {
                        // The activity may have finished while the fetch ran; then the view is
                        // skipped and only a log line is written, so no listener is told.
                        if (activity.isFinishing()) {
                            Log.e("GameWatchLiveRequest", "Please don't finish activity");
                            return;
                        } else {
                            intent.putExtra("extra_game_id", gameId);
                            intent.putExtra("extra_game_token", gameToken);
                            intent.putExtra("extra_is_anchor", false);
                            KwaiLiveLoginView liveLoginView = new KwaiLiveLoginView(activity, intent);
                            DialogManager dialogManager = DialogManager.getInstance();
                            // The DialogManager singleton is created from this activity when none
                            // exists yet.
                            if(dialogManager == null) {
                                dialogManager = DialogManager.init(activity);
                            }
                            dialogManager.show(liveLoginView);
                        }
                    } catch (ActivityNotFoundException e) {
                        Log.e("GameWatchLiveRequest", "Kwai activity not found");
                        notifyFail(1012, "Kwai activity not found");
                    } catch (SecurityException e) {
                        Log.e("GameWatchLiveRequest", "" + e.getMessage());
                        notifyFail(1012, "" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Each listener gets its own runnable posted to the main looper, so this can be called from
     * any thread; with a null or empty list nothing happens.
     */
    public void notifyFail(final int code, final String msg) {
        List<IWatchLiveListener> listeners = KwaiAPIFactory.getClientWatchListenerList();
        if (listeners != null && listeners.size() > 0) {
            Handler h = new Handler(Looper.getMainLooper());
            for(final IWatchLiveListener listener: listeners) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(code, msg);
                    }
                });
            }
        }

    }

    /**
     * Delivered the same way as notifyFail, handing the fetched LiveInfo to each listener's
     * onSuccess.
     */
    public void notifySuccess(final LiveInfo liveInfo) {
        List<IWatchLiveListener> listeners = KwaiAPIFactory.getClientWatchListenerList();
        if (listeners != null && listeners.size() > 0) {
            Handler h = new Handler(Looper.getMainLooper());
            for(final IWatchLiveListener listener: listeners) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(liveInfo);
                    }
                });
            }
        }
    }
}
