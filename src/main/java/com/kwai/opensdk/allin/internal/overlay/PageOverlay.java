/*
 * Manages a full-window layer placed over an activity's decor view, holding a stack of pages whose
 * top entry is shown. A static map registers overlays by activity: find scans it, createFor adds
 * to it and destroy removes from it. The layer stays hidden until a page is pushed, and only
 * destroy detaches it.
 */
package com.kwai.opensdk.allin.internal.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageOverlay {
    /**
     * Keys are WeakReference objects, which compare by identity, so a lookup by activity must scan
     * with find, and removal needs the exact reference kept in activityRef.
     */
    private static Map<WeakReference<Activity>, PageOverlay> overlays = new ConcurrentHashMap<>();
    private WeakReference<Activity> activityRef;
    private final FrameLayout container;
    private List<BaseOverlayPage> pages = new ArrayList<>();
    /**
     * The listener does nothing, but having one makes the background clickable, so taps on it are
     * consumed instead of reaching the activity below.
     */
    private View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    public PageOverlay(Activity activity) {
        activityRef = new WeakReference<>(activity);
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.parseColor("#88000000"));
        container.setOnClickListener(backgroundClickListener);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(lp);
        // Attached while still hidden; showTopPage makes it visible once a page exists.
        container.setVisibility(View.GONE);
        attachContainer();
    }

    public static PageOverlay find(Activity owner) {
        for (Map.Entry<WeakReference<Activity>, PageOverlay> itemEntry : overlays.entrySet()) {
            // Entries whose activity has been garbage-collected are skipped; null is returned when
            // no live entry matches.
            if (itemEntry != null && itemEntry.getKey() != null && itemEntry.getKey().get() != null && owner.equals(itemEntry.getKey().get())) {
                return itemEntry.getValue();
            }
        }
        return null;
    }

    public static PageOverlay createFor(Activity owner) {
        // There is no check for an existing overlay, so callers look one up with find first to
        // avoid registering two for the same activity.
        PageOverlay overlay = new PageOverlay(owner);
        overlays.put(overlay.activityRef, overlay);
        return overlay;
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        dialogParams.gravity = Gravity.CENTER;
        return dialogParams;
    }

    public static Map<WeakReference<Activity>, PageOverlay> getOverlays() {
        return overlays;
    }

    public static boolean hasOverlays() {
        // Entries still count even after their activity is gone.
        return overlays.size() > 0;
    }

    private void unregister() {
        detachContainer();
        overlays.remove(activityRef);
    }

    public BaseOverlayPage topPage() {
        BaseOverlayPage topPage = null;
        if (pages.size() > 0) {
            topPage = pages.get(pages.size() - 1);
        }
        return topPage;
    }

    /**
     * Pages get onClose before their views are removed and the layer is unregistered; the page
     * list is cleared last.
     */
    public void destroy() {
        for (BaseOverlayPage page : pages) {
            page.onClose();
        }
        container.removeAllViews();
        unregister();
        pages.clear();
    }

    public void showTopPage() {
        if (pages.size() > 0) {
            container.setVisibility(View.VISIBLE);
            BaseOverlayPage topPage = pages.get(pages.size() - 1);
            if (topPage != null) {
                View pageView = topPage.createView();
                // Earlier page views are not removed, so each push stacks the new view above the
                // previous ones in the container.
                container.addView(pageView, createLayoutParams());
            }
        }
    }

    public void detachContainer() {
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
    }

    public void attachContainer() {
        // The activity must still be alive here; a cleared reference would fail at getWindow.
        ViewGroup decorView = (ViewGroup) (activityRef.get().getWindow().getDecorView());
        decorView.addView(container);
    }

    public void push(BaseOverlayPage page) {
        // Removing first moves an already-pushed page to the top instead of listing it twice.
        pages.remove(page);
        pages.add(page);
        showTopPage();
        page.onAttached(activityRef.get());
    }
}
