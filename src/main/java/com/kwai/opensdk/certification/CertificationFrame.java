/*
 * Lays a full-screen overlay over an activity's window and stacks certification pages on it,
 * keeping each frame in a static map keyed by a weak reference to its activity. attach creates a
 * frame and registers it, and findByActivity finds it again by scanning that map. pushPage moves a
 * page to the top of the stack and adds its view. release pauses every page, removes the overlay
 * from the window and drops the frame from the map. The overlay stays hidden until the first page
 * is shown.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwai.opensdk.common.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CertificationFrame {

    private WeakReference<Activity> activityRef;
    /**
     * WeakReference keys compare by identity, so lookups by activity go through findByActivity and
     * removal needs the exact activityRef stored at attach time.
     */
    private static Map<WeakReference<Activity>,CertificationFrame> frames = new ConcurrentHashMap<WeakReference<Activity>,CertificationFrame>();
    private final FrameLayout frameLayout;
    private List<CertificationPage> pages = new ArrayList<CertificationPage>();

    /**
     * Setting a click listener makes the overlay clickable, so taps on it are consumed instead of
     * reaching the activity's views beneath; the handler itself does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
         /* do nothing */  }
    };

    /**
     * Builds the overlay hidden and adds it to the window at once; the activity must still be
     * alive, since addToWindow reads it back from the weak reference.
     */
    public CertificationFrame(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        frameLayout = new FrameLayout(activity);
        frameLayout.setBackgroundColor(Color.parseColor("#88000000"));
        frameLayout.setOnClickListener(clickListener);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.setVisibility(View.GONE);
        addToWindow();
    }

    /**
     * Always creates a new frame; calling it twice for one activity adds two overlays and two map
     * entries, so startCertification checks findByActivity first.
     */
    public static CertificationFrame attach(Activity activity) {
        CertificationFrame certificationFrame = new CertificationFrame(activity);
        frames.put(certificationFrame.activityRef,certificationFrame);
        return certificationFrame;
    }

    public static CertificationFrame findByActivity(Activity activity) {
        CertificationFrame frame = null;
        Iterator<Map.Entry<WeakReference<Activity>, CertificationFrame>> it = frames.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<WeakReference<Activity>, CertificationFrame> entry = it.next();
            // Entries whose activity has been collected are skipped, not removed.
            if(entry != null && entry.getKey() != null && entry.getKey().get() != null){
                if(activity.equals(entry.getKey().get())){
                    frame = entry.getValue();
                    break;
                }
            }
        }
        return frame;
    }

    public static Map<WeakReference<Activity>, CertificationFrame> getFrames() {
        return frames;
    }

    public static boolean hasFrames(){
        return frames.size()>0;
    }

    public void addToWindow(){
        Activity activity = activityRef.get();
        // Adding to the decor view places the overlay above the activity's content.
        ViewGroup parent = (ViewGroup)activity.getWindow().getDecorView();
        parent.addView(frameLayout);
    }

    public void removeFromParent(){
        ViewGroup parent = (ViewGroup)frameLayout.getParent();
        if(parent != null){
            parent.removeView(frameLayout);
        }
    }

    public void pushPage(CertificationPage page){
        // Removing the page and its view first lets a page already on the stack be pushed again:
        // it moves to the top without a duplicate entry or a second parent for its view.
        pages.remove(page);
        frameLayout.removeView(page.getView());
        pages.add(page);
        showTopPage();
        // onResume runs after the view is attached, with the activity read from the weak
        // reference.
        page.onResume(activityRef.get());
    }

    /**
     * Adds only the top page's view; views of pages below stay in the layout beneath it.
     */
    public void showTopPage(){
        if(pages.size()>0){
            frameLayout.setVisibility(View.VISIBLE);
            CertificationPage p = pages.get(pages.size()-1);
            if(p!=null){
                View view = p.getView();
                frameLayout.addView(view,createLayoutParams());
            }
        }
    }

    public CertificationPage getTopPage(){
        return pages.size() > 0?pages.get(pages.size()-1):null;
    }

    /**
     * Pages are paused while still on the stack, then views are cleared and the frame leaves the
     * window and the static map; the page list is emptied last.
     */
    public void release(){
        for(CertificationPage page:pages){
            page.onPause();
        }
        frameLayout.removeAllViews();
        detachAndRemove();
        pages.clear();
    }


    private void detachAndRemove(){
        removeFromParent();
        try {
            // Removal finds the entry because activityRef is the same object used as the key in
            // attach.
            frames.remove(activityRef);
        }catch (Exception e){
            Log.e("CertificationFrameViewC","release exception");
        }
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        return lp;
    }
}
