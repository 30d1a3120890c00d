package com.kwai.opensdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A page shown over the host activity by DialogManager, behaving like a small Activity: it has an
 * intent, a request code and a result. When it finishes, DialogManager removes it and hands
 * (request code, result code, data) to the page below through onActivityResult.
 * Subclasses call processIntent themselves once their views exist.
 */
public abstract class ActivityView {
    private final Activity activity;
    protected int mRequestCode;
    /** True from construction until the page is removed (results arriving later are dropped). */
    protected boolean mIsAttach = true;
    int resultCode = Activity.RESULT_CANCELED;
    Intent resultData;
    DialogManager manager;
    private boolean finished;

    public ActivityView(Activity activity, Intent intent) {
        this.activity = activity;
    }

    public abstract View getView();

    public void processIntent(Intent intent) {
    }

    public Activity getActivity() {
        return activity;
    }

    public void runOnUiThread(Runnable runnable) {
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public void setRequest(int requestCode) {
        mRequestCode = requestCode;
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onBackPressed() {
        finish();
    }

    /**
     * Closes the page; later calls do nothing.
     */
    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        if (manager != null) {
            manager.remove(this);
        } else {
            detachedActivity();
        }
    }

    public void detachedActivity() {
        mIsAttach = false;
    }

    /**
     * Whether the page is on screen.
     */
    public boolean isShowing() {
        return manager != null && !finished && getView() != null && getView().isShown();
    }
}
