/*
 * Base class for pages shown inside a PageOverlay. Subclasses supply the view, and the overlay
 * calls createView, then onAttached, and finally onClose when it is destroyed. The activity is
 * held weakly, so getActivity returns null once it is gone.
 */
package com.kwai.opensdk.allin.internal.overlay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class BaseOverlayPage {
    private WeakReference<Activity> activityRef;
    private Intent resultIntent = null;
    private int requestCode;
    private int resultCode;

    public BaseOverlayPage(final Activity activity, Intent intent) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Closes every registered overlay in every activity, not only this page's. Each overlay's top
     * page first receives onResult with this page's stored codes and intent, then the overlay is
     * destroyed, which also removes it from the concurrent map during the loop.
     */
    public void dismissAll() {
        Map<WeakReference<Activity>, PageOverlay> overlays = PageOverlay.getOverlays();
        for (Map.Entry<WeakReference<Activity>, PageOverlay> itemEntry : overlays.entrySet()) {
            BaseOverlayPage topPage = itemEntry.getValue().topPage();
            if (topPage != null) {
                topPage.onResult(requestCode, resultCode, resultIntent);
            }
            if (overlays != null) {
                itemEntry.getValue().destroy();
            }
        }
        overlays.clear();
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    public void onClose() {
    }

    protected void onResult(int requestCode, int resultCode, Intent data) {

    }

    public abstract View createView();

    public void onAttached(Activity source) {

    }

    public void onNewIntent(Intent intent) {
    }

    public void updateFromIntent(Intent intent) {
    }
}
