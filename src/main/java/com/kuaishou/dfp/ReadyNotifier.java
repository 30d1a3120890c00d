/*
 * addListener is the single entry point. When isReady holds, it passes the listener straight to
 * fire. Otherwise it queues the listener in mPending and, the first time only, registers one
 * receiver for the unlock broadcast. That receiver removes itself and drains the queue through
 * firePending. mWaiting keeps a second receiver from being registered while one waits, and both
 * methods lock the same instance, so no listener can be added between the drain and the clear.
 */
package com.kuaishou.dfp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.UserManager;

import com.kuaishou.dfp.core.util.DfpLog;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls its listeners once the device is ready for the SDK's follow-up work, that is once the
 * user's storage is unlocked (always so before Android 7). Each listener runs once, on the SDK's
 * worker after the tasks queued before it.
 */
public class ReadyNotifier {
    public interface Listener {
        void onReady();
    }

    private static volatile ReadyNotifier sInstance;
    private final Context mContext;
    private final List<Listener> mPending = new ArrayList<Listener>();
    /**
     * True from registering the receiver until firePending runs; guarded by the instance lock.
     */
    private boolean mWaiting = false;

    private ReadyNotifier(Context context) {
        mContext = context;
    }

    public static ReadyNotifier getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ReadyNotifier.class) {
                if (sInstance == null) {
                    // The application context is kept because the singleton outlives whatever
                    // first asked for it; a context without one is used as given.
                    Context app = context.getApplicationContext();
                    sInstance = new ReadyNotifier(app != null ? app : context);
                }
            }
        }
        return sInstance;
    }

    public synchronized void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        if (isReady()) {
            fire(listener);
            return;
        }
        mPending.add(listener);
        if (!mWaiting) {
            mWaiting = true;
            mContext.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Unregistered first so a later broadcast can't run firePending again; a
                        // failure here is only logged and the queue is still drained.
                        mContext.unregisterReceiver(this);
                    } catch (Throwable t) {
                        DfpLog.logError(t);
                    }
                    firePending();
                }
            }, new IntentFilter(Intent.ACTION_USER_UNLOCKED));
        }
    }

    private synchronized void firePending() {
        mWaiting = false;
        for (Listener listener : mPending) {
            fire(listener);
        }
        mPending.clear();
    }

    private boolean isReady() {
        if (Build.VERSION.SDK_INT < 24) {
            return true;
        }
        UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        // A missing UserManager counts as unlocked, so listeners are fired at once instead of
        // waiting on a receiver.
        return um == null || um.isUserUnlocked();
    }

    private void fire(final Listener listener) {
        TaskExecutor.getInstance().submit(new Task() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }
}
