/*
 * Keeps one process-wide manager that owns a dialog over one activity, with its pages stacked in a
 * FrameLayout and the last page in the list on top. create dismisses any earlier manager and
 * starts a new one. show adds a page and opens the dialog. When a page finishes it calls remove,
 * which runs on the UI thread and pops the page. Then either the new top page gets its result, or
 * the manager dismisses itself if the list is empty. FloatViewManager.activityView is kept
 * pointing at the current top page.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of ActivityViews shown over one activity, in a full-window dialog. The back key goes
 * to the top page. When the stack empties the dialog closes and the manager is dropped.
 */
public class DialogManager {
    /**
     * Read and written under the class lock in getInstance, create and dismiss.
     */
    private static DialogManager sInstance;

    private final Activity activity;
    private final Dialog dialog;
    private final FrameLayout container;
    private final List<ActivityView> pages = new ArrayList<>();

    private DialogManager(Activity activity, boolean fullScreen) {
        this.activity = activity;
        container = new FrameLayout(activity);
        dialog = new Dialog(activity, fullScreen ? android.R.style.Theme_Translucent_NoTitleBar_Fullscreen
                : android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Not cancelable, so the dialog does not close itself on back; the key listener sends back
        // to the top page instead.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP gives one back per press. The matching DOWN is still
                // consumed by the return below, so the dialog never handles back on its own.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    ActivityView top = getTop();
                    if (top != null) {
                        top.onBackPressed();
                    }
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    /**
     * The manager in use, or null (also when its activity is finishing).
     */
    public static synchronized DialogManager getInstance() {
        // If the activity is finishing, dismiss clears sInstance, so this call returns null.
        if (sInstance != null && sInstance.activity.isFinishing()) {
            sInstance.dismiss();
        }
        return sInstance;
    }

    public static synchronized DialogManager create(Activity activity, boolean fullScreen) {
        // Only one manager lives at a time: the old one's pages are detached and its dialog closed
        // before the new one is stored.
        if (sInstance != null) {
            sInstance.dismiss();
        }
        sInstance = new DialogManager(activity, fullScreen);
        return sInstance;
    }

    public static DialogManager init(Activity activity) {
        return create(activity, true);
    }

    public ActivityView getTop() {
        return pages.isEmpty() ? null : pages.get(pages.size() - 1);
    }

    public void show(ActivityView page) {
        // This back-reference is what lets the page's finish call remove on this manager.
        page.manager = this;
        pages.add(page);
        // getView must return a view with no parent, because ViewGroup.addView rejects a view that
        // already has one. Showing the same page twice therefore fails here.
        container.addView(page.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        FloatViewManager.activityView = page;
        // The dialog is opened once, on the first page, and never for a finishing activity.
        if (!dialog.isShowing() && !activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Takes a finished page off the stack. If it was on top, its result goes to the page below.
     */
    void remove(final ActivityView page) {
        // Posted to the UI thread, so the removal happens after finish has returned, not inside
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = pages.indexOf(page);
                // The page is detached even when it is no longer in the list, so a second remove,
                // or one after dismiss, only marks it detached.
                page.detachedActivity();
                if (index < 0) {
                    return;
                }
                // Only the top page's result is delivered. Removing the first of three pages
                // leaves the top page unchanged and sends nothing.
                boolean wasTop = index == pages.size() - 1;
                pages.remove(index);
                container.removeView(page.getView());
                ActivityView top = getTop();
                FloatViewManager.activityView = top;
                if (top == null) {
                    dismiss();
                } else if (wasTop) {
                    top.onActivityResult(page.mRequestCode, page.resultCode, page.resultData);
                }
            }
        });
    }

    private void dismiss() {
        synchronized (DialogManager.class) {
            // sInstance is cleared only if it still points here, so dismissing an old manager
            // after create leaves the new one in place.
            if (sInstance == this) {
                sInstance = null;
            }
        }
        // Loops over a copy, so a change to pages made during detachedActivity cannot break the
        // loop.
        for (ActivityView page : new ArrayList<>(pages)) {
            page.detachedActivity();
        }
        pages.clear();
        container.removeAllViews();
        // Cleared only when the page belongs to this manager, so a newer manager's page is left
        // alone.
        if (FloatViewManager.activityView != null && FloatViewManager.activityView.manager == this) {
            FloatViewManager.activityView = null;
        }
        if (dialog.isShowing()) {
            // Any exception from closing the dialog is swallowed; the stack state above is already
            // reset either way.
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }
}
