package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen activity the window does not resize for the soft keyboard, so a web page's
 * input field can end up under it. This shrinks the content view to the visible area while the
 * keyboard is up, restores it afterwards, and tells the listener when the keyboard shows or hides.
 */
public class AndroidBug5497Workaround {

    public interface KeyBoardVisibleListener {
        void onChange(boolean isVisible);
    }

    private final View childOfContent;
    private final FrameLayout.LayoutParams layoutParams;
    private final KeyBoardVisibleListener listener;
    private int usableHeightPrevious;
    private boolean keyboardVisible;

    public static void assistActivity(Activity activity, KeyBoardVisibleListener listener) {
        new AndroidBug5497Workaround(activity, listener);
    }

    private AndroidBug5497Workaround(Activity activity, KeyBoardVisibleListener listener) {
        this.listener = listener;
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        ViewGroup.LayoutParams params = childOfContent != null ? childOfContent.getLayoutParams() : null;
        layoutParams = params instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) params : null;
        if (childOfContent != null && layoutParams != null) {
            childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
        }
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow == usableHeightPrevious) {
            return;
        }
        int fullHeight = childOfContent.getRootView().getHeight();
        int heightDifference = fullHeight - usableHeightNow;
        // More than a quarter of the screen hidden means the keyboard is up.
        boolean visible = heightDifference > fullHeight / 4;
        layoutParams.height = visible ? fullHeight - heightDifference : ViewGroup.LayoutParams.MATCH_PARENT;
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeightNow;
        if (visible != keyboardVisible) {
            keyboardVisible = visible;
            if (listener != null) {
                listener.onChange(visible);
            }
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}
