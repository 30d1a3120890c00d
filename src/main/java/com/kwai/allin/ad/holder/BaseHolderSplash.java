/*
 * Base class for splash ad holders that decides whether a splash is shown in a registered ISplash
 * container or by launching SplashContainActivity, and when it closes. The most recently built
 * holder is kept in a static field so the activity can reach it through getInstance. The container
 * is static too, set by addPlash or by attachActivity. Closing uses canJump: it needs a next()
 * call while the screen is in front, or a next() made in the background followed by onResume. When
 * loading failed, closing waits until the splash has been shown for at least two seconds.
 */
package com.kwai.allin.ad.holder;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.LifeUtil;
import com.kwai.allin.ad.activity.SplashContainActivity;
import com.kwai.allin.ad.auto.face.ISplash;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.base.ResUtil;
import com.kwai.allin.ad.base.ThreadUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseHolderSplash {
    protected static BaseHolderSplash holder;
    protected AtomicBoolean mLoadSuccess;
    protected String mAppId;
    /**
     * -1 means neither resumed nor paused yet, so the first onPause or onResume always takes
     * effect.
     */
    private int isVisible;
    protected final ADCell mCell;
    private boolean canJump;
    private boolean hasCall;
    protected boolean mIsFinish;
    private long mCreateTime;
    /**
     * Minimum display time in milliseconds, counted from attachActivity and enforced only when
     * loading failed.
     */
    private final long mMinShowTime = 2000;
    /**
     * Bound to the main looper, so delayed close checks run on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    private static ISplash mSplashContain;

    public BaseHolderSplash(ADCell adCell) {
        this.mLoadSuccess = new AtomicBoolean(true);
        this.isVisible = -1;
        mCell = adCell;
        // Each new holder replaces the static one that getInstance returns.
        holder = this;
    }

    public BaseHolderSplash(ADCell adCell, String appId) {
        this.mLoadSuccess = new AtomicBoolean(true);
        this.isVisible = -1;
        mCell = adCell;
        mAppId = appId;
        holder = this;
    }

    protected abstract boolean canStartActivity();

    public void splashStart() {
        int id = ResUtil.getDrawable(LifeUtil.getInstance().getAppContext(), "allin_ad_splash");
        Log.d("SPLASH", mCell + "-" + id);
        // Shows the splash when the app has a drawable named allin_ad_splash or the subclass
        // allows starting an activity.
        if (mCell != null && (id > 0 || canStartActivity())) {
            showSplash();
        } else if (mCell == null) {
            Log.d("SPLASH", "cell is null ");
        } else {
            Log.d("SPLASH", "don't allow start activity");
        }
    }

    private void showSplash() {
        Log.d("SPLASH", String.format("show splash with: %s", mSplashContain == null ? "activity" : "view"));
        // A registered container takes priority over launching the activity.
        if (mSplashContain != null) {
            mSplashContain.showSplash();
            return;
        }
        Intent intent = new Intent(LifeUtil.getInstance().getAppContext(), SplashContainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LifeUtil.getInstance().getAppContext().startActivity(intent);
    }

    public static BaseHolderSplash getInstance() {
        return holder;
    }

    public ADCell getCell() {
        return this.mCell;
    }

    protected String getAppId() {
        return this.mAppId;
    }

    protected String getSlotId() {
        return this.mCell != null ? this.mCell.slotId : "";
    }

    protected Activity getActivity() {
        return mSplashContain != null ? mSplashContain.getActivity() : null;
    }

    public void attachActivity(Activity activity) {
        mCreateTime = System.currentTimeMillis();

        // An activity is adopted only when no container is registered yet. mCreateTime is reset on
        // every call.
        if (mSplashContain == null && activity instanceof SplashContainActivity) {
            mSplashContain = (SplashContainActivity) activity;
        }

        // onActivityCreate runs at most once per holder, however often attachActivity is called.
        if (mCell != null && !hasCall) {
            hasCall = true;
            onActivityCreate(activity);
        }
    }

    protected abstract void onActivityCreate(Activity activity);

    public void refreshView(View view) {
        if (mSplashContain != null) {
            Log.d("splash", "refreshView:" + mSplashContain);
            mSplashContain.refreshView(view);
        }
    }

    public ViewGroup getContainer() {
        return mSplashContain != null ? mSplashContain.getContentView() : null;
    }

    public void onPause() {
        if (isVisible != View.INVISIBLE) {
            isVisible = View.INVISIBLE;
            Log.d("splash", "onPause");
            canJump = false;
        }
    }

    public void onResume() {
        if (isVisible != View.VISIBLE) {
            isVisible = View.VISIBLE;
            Log.d("splash", "onResume");
            // canJump is true here only if next() ran while paused, so the deferred close happens
            // now.
            if (canJump) {
                next();
            }
            canJump = true;
        }
    }

    protected void next() {
        Log.d("SPLASH", canJump + "");
        // Example: next() before any resume sets canJump to true; the first onResume then calls
        // next() again and finishes.
        if (canJump) {
            finish();
        } else {
            canJump = true;
        }
    }

    private void finish() {
        // The guard makes later calls to finish do nothing.
        if (!mIsFinish) {
            mIsFinish = true;
            Log.d("SPLASH", "call finish");
            if (loadSuccess()) {
                // 先取出当前容器，后台线程调用时下面置空不影响关闭
                final ISplash splashContain = mSplashContain;
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        if (splashContain != null) {
                            splashContain.finish();
                        }
                        onRelease();
                    }
                });
            } else {
                // The current container is passed in before the field is cleared below, so delayed
                // retries still hold it.
                checkAndCloseActivity(mSplashContain);
            }
            mSplashContain = null;
        }
    }

    protected boolean loadSuccess() {
        return mLoadSuccess.get();
    }

    private void checkAndCloseActivity(final ISplash splashContain) {
        Log.d("SPLASH", "checkAndCloseActivity");
        long shownTime = System.currentTimeMillis() - mCreateTime;
        // Example: attached at 0 ms and finished at 500 ms, the retry runs after 1500 ms, when
        // 2000 ms have passed, and closes.
        if (shownTime < mMinShowTime) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkAndCloseActivity(splashContain);
                }
            }, mMinShowTime - shownTime);
        } else {
            if (splashContain != null) {
                splashContain.finish();
                onRelease();
            } else {
                Log.d("SPLASH", "call close with act is null");
            }
        }
    }

    public final void onFinish() {
        finish();
    }

    protected void onLoadFail() {
        mLoadSuccess.set(false);
    }

    public void onRequestPermissionsResult() {

    }

    /**
     * Afterwards handler and mLoadSuccess are null, so no method that uses them may run on this
     * holder.
     */
    public void onRelease() {
        Log.d("SPLASH", "release");
        handler.removeCallbacksAndMessages(null);
        handler = null;
        mLoadSuccess = null;
    }

    /**
     * Registering a container is static, so every holder shows through it instead of starting
     * SplashContainActivity.
     */
    public static void addPlash(ISplash splash) {
        mSplashContain = splash;
    }
}
