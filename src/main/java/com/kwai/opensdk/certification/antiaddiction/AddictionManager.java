package com.kwai.opensdk.certification.antiaddiction;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.bind.BindView;
import com.kwai.opensdk.certification.CertificationHelper;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.common.util.ThreadUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Anti-addiction for the logged-in user. It keeps the app id and the game token.
 * Unless the host takes the status requests over ({@link #setTakeOver}), it sends the user-status
 * heartbeat itself after {@link #start}, again after each interval the server gives. Each new
 * state goes to the game's listener and, unless the game draws its own UI ({@link #setCustomUI}),
 * is shown: a blocking status as a tip whose button logs the player out when the tip can't be
 * closed (a guest whose time is up may bind instead), a remind status as an alert or a toast.
 * Nothing is shown while the game says it is in a round.
 */
public class AddictionManager {
    private static final String TAG = "AddictionManager";
    /** Used when the server gives no interval. */
    private static final long DEFAULT_INTERVAL = 300000;

    private static final AddictionManager sInstance = new AddictionManager();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> pending;
    private GameAntiAddictListener listener;
    private AntiAddictCallback callback;
    /** The game draws its own anti-addiction UI. */
    private boolean customUI;
    /** The host polls the status and hands it over through updateAddictionInfo. */
    private boolean takeOver;
    private String appId;
    private GameToken gameToken;
    private AlertDialog shownDialog;

    public static AddictionManager getInstance() {
        return sInstance;
    }

    public synchronized void start(String appId, GameToken gameToken) {
        this.appId = appId;
        this.gameToken = gameToken;
        cancel();
        if (!takeOver) {
            schedule(0);
        }
    }

    /**
     * Sync now: what is pending is dropped and the status is asked for again.
     */
    public synchronized void sync() {
        cancel();
        if (takeOver) {
            if (listener != null) {
                listener.syncAntiAddict();
            }
        } else if (gameToken != null) {
            schedule(0);
        }
    }

    /**
     * On logout: forgets the user and stops the heartbeat.
     */
    public synchronized void reset() {
        cancel();
        appId = null;
        gameToken = null;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        });
    }

    public void setListener(GameAntiAddictListener listener) {
        this.listener = listener;
    }

    public GameAntiAddictListener getListener() {
        return listener;
    }

    public void setCallback(AntiAddictCallback callback) {
        this.callback = callback;
    }

    /**
     * @param customUI true when the game shows anti-addiction itself, so the built-in UI stays off
     */
    public void setCustomUI(boolean customUI) {
        this.customUI = customUI;
    }

    /**
     * @param takeOver true when the host takes the status requests over
     */
    public synchronized void setTakeOver(boolean takeOver) {
        this.takeOver = takeOver;
        if (takeOver) {
            cancel();
        }
    }

    /**
     * The state the login answered with.
     */
    public void setAddictionInfo(AddictionInfo info) {
        if (info != null) {
            show(info);
        }
    }

    /**
     * A new state from the heartbeat or from the host.
     */
    public void updateAddictionInfo(AddictionInfo info) {
        if (info == null) {
            return;
        }
        if (callback != null) {
            callback.onAddictInfo(info);
        }
        if (listener != null) {
            listener.onAddictInfoUpdate(info);
        }
        show(info);
    }

    private void schedule(long delay) {
        pending = executor.schedule(new Runnable() {
            @Override
            public void run() {
                heartBeat();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    private void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    private void heartBeat() {
        String id;
        GameToken token;
        synchronized (this) {
            id = appId;
            token = gameToken;
        }
        if (token == null) {
            return;
        }
        AddictionInfo info = CertificationManager.sendHeartBeat(CertificationHelper.getAppContext(), id, heartBeatType(), token);
        synchronized (this) {
            // A logout or another user while the request ran ends this heartbeat.
            if (token != gameToken || takeOver) {
                return;
            }
            schedule(info != null && info.getInterval() > 0 ? info.getInterval() : DEFAULT_INTERVAL);
        }
        Log.d(TAG, "heart beat " + (info == null ? "failed" : info.toJSONObject().toString()));
        updateAddictionInfo(info);
    }

    private static HeartBeatType heartBeatType() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                ? HeartBeatType.FOR_FRONT : HeartBeatType.FOR_BACKEND;
    }

    private void show(final AddictionInfo info) {
        if (customUI) {
            return;
        }
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (info.isNormal() && info.isRemindNormal()) {
                    dismissDialog();
                    return;
                }
                if (listener != null && listener.isGaming()) {
                    return;
                }
                Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (!info.isNormal()) {
                    showTip(activity, info);
                } else if (info.getRemindWay() == AddictionInfo.STATUS_REMIND_WAY_TOAST) {
                    Toast.makeText(activity, info.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    showDialog(activity, info.getMessage(), true, false);
                }
            }
        });
    }

    /**
     * A tip that can't be closed ends the game for this user: its button logs out. A guest whose
     * time is up may bind an account instead; a bind that is cancelled logs out too.
     */
    private void showTip(Activity activity, AddictionInfo info) {
        String message = TextUtils.isEmpty(info.getMessage()) ? "" : info.getMessage();
        showDialog(activity, message, info.isCanClose(),
                info.isAnonymous() && info.getStatus() == AddictionInfo.STATUS_VISITOR_TIME_LIMIT);
    }

    private void showDialog(final Activity activity, String message, final boolean canClose, boolean offerBind) {
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(ResourceManager.getString(activity, "kwai_tip_normal_title"))
                .setMessage(message)
                .setCancelable(canClose)
                .setPositiveButton(ResourceManager.getString(activity, "kwai_tip_normal_i_know"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                shownDialog = null;
                                if (!canClose && listener != null) {
                                    listener.onForceLogout();
                                }
                            }
                        });
        if (offerBind) {
            builder.setNeutralButton(ResourceManager.getString(activity, "kwai_tip_addiction_bind"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shownDialog = null;
                            BindView.startLoginWithListener(activity, null, false, new AntiAddictionListener() {
                                @Override
                                public void onSuccess() {
                                    sync();
                                }

                                @Override
                                public void onCancel() {
                                    if (listener != null) {
                                        listener.onForceLogout();
                                    }
                                }
                            });
                        }
                    });
        }
        shownDialog = builder.show();
    }

    private void dismissDialog() {
        if (shownDialog != null) {
            shownDialog.dismiss();
            shownDialog = null;
        }
    }
}
