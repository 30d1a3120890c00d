/*
 * Full-screen overlay for ad loading: show builds the view, makes it absorb taps and adds it to
 * the activity's content through the UI thread. removeSelf later detaches it, also through the UI
 * thread, from whichever thread calls it.
 */
package com.kwai.allin.ad.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.kwai.allin.ad.base.ThreadUtil;

/**
 * A dimmed full-screen spinner over the activity while an ad loads.
 */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context) {
        super(context);
        // Alpha 0x80 gives a roughly half-opaque black backdrop.
        setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Shows a loading view over the activity; a cancelable one closes on a tap. */
    public static LoadingView show(final Activity activity, boolean cancelable) {
        final LoadingView view = new LoadingView(activity);
        // Clickable even when not cancelable, so taps are consumed here and never reach the views
        // beneath.
        view.setClickable(true);
        if (cancelable) {
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    view.removeSelf();
                }
            });
        }
        // The add is handed to the UI thread, so the returned view may not be attached yet when
        // the caller gets it.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
        return view;
    }

    /** Removes the view, from any thread. */
    public void removeSelf() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // The parent check makes removing a view that is not attached, or removing it
                // twice, do nothing.
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(LoadingView.this);
                }
            }
        });
    }
}
