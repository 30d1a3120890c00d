/*
 * Base for pages shown on a CertificationFrame: subclasses supply the view, and the frame calls
 * onResume and onPause, which set the resumed flag. The activity is held through a weak reference.
 * releaseFrames tears down every registered frame, first handing this page's stored request code,
 * result code and data to each frame's top page.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

/**
 * 页面基类
 */

public abstract class CertificationPage {

    private WeakReference<Activity> activityRef;
    protected boolean resumed;
    protected final int okCode = 1;
    protected final int noneCode = 0;
    protected final int unsetCode = -1;
    private int resultCode;
    private Intent resultData = null;
    private int requestCode;

    public CertificationPage(Activity activity, Intent intent) {
        activityRef = new WeakReference<Activity>(activity);
    }

    public abstract View getView();

    /**
     * Empty hooks that subclasses may override.
     */
    public void handleNewIntent(Intent intent) {

    }



    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void releaseFrames() {
        Map<WeakReference<Activity>, CertificationFrame> frames = CertificationFrame.getFrames();
        // ConcurrentHashMap iterators are weakly consistent, so release removing its own entry
        // from this map during the loop does not throw.
        Iterator<Map.Entry<WeakReference<Activity>, CertificationFrame>> it = frames.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<WeakReference<Activity>, CertificationFrame> entry = it.next();
            CertificationPage topPage = entry.getValue().getTopPage();
            if(topPage != null) {
                topPage.handleActivityResult(requestCode, resultCode, resultData);
            }
            if(entry.getValue() != null) {
                entry.getValue().release();
            }
        }
        frames.clear();
    }

    public Activity getActivity(){
        return activityRef.get();
    }

    protected void runOnUi(Runnable runnable){
        // Reads the weak reference directly, so the activity must still be alive when this is
        // called.
        activityRef.get().runOnUiThread(runnable);
    }

    public void onResume(Activity activity) {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

}
