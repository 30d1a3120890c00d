package org.egret.egretnativeandroid;

import android.app.Activity;
import android.widget.FrameLayout;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Egret native Android runtime (the game engine, which can't be had here). It
 * renders nothing and loads no page: it keeps the interfaces the app registers for the game page,
 * gives a root FrameLayout, records the game URL it is given and every call the app makes to the
 * page, and lets whoever plays the page's part (the start command, tests) deliver the page's calls
 * to the registered interfaces.
 */
public class EgretNativeAndroid {

    /** Engine settings the app sets before initialize; the stand-in only keeps them. */
    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public boolean useCutout;
    }

    private static final Map<Activity, EgretNativeAndroid> ENGINES = new WeakHashMap<>();

    public final Config config = new Config();

    private final Activity activity;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new ConcurrentHashMap<>();
    /** Calls the app made to the page, in order: {interface, message}. */
    private final List<String[]> sent = new CopyOnWriteArrayList<>();
    private FrameLayout root;
    private String url;

    public EgretNativeAndroid(Activity activity) {
        this.activity = activity;
        synchronized (ENGINES) {
            ENGINES.put(activity, this);
        }
    }

    /** The engine made for an activity, or null. */
    public static EgretNativeAndroid of(Activity activity) {
        synchronized (ENGINES) {
            return ENGINES.get(activity);
        }
    }

    /** True: the stand-in draws nothing with OpenGL, so it runs on any device. */
    public boolean checkGlEsVersion() {
        return true;
    }

    /** Takes the game page URL and makes the root view; false for an empty URL. */
    public boolean initialize(String gameUrl) {
        if (gameUrl == null || gameUrl.isEmpty()) {
            return false;
        }
        url = gameUrl;
        if (root == null) {
            root = new FrameLayout(activity);
        }
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return root;
    }

    /** Nothing runs in the stand-in, so there is nothing to pause. */
    public void pause() {
    }

    /** Nothing runs in the stand-in, so there is nothing to resume. */
    public void resume() {
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    /** The app calls the page: recorded in order. */
    public void callExternalInterface(String name, String message) {
        sent.add(new String[]{name, message});
    }

    /** The page calls the app's interface; false when no interface has that name. */
    public boolean callFromPage(String name, String message) {
        INativePlayer.INativeInterface callback = interfaces.get(name);
        if (callback == null) {
            return false;
        }
        callback.callback(message);
        return true;
    }

    /** The game URL given to initialize, or null before. */
    public String getUrl() {
        return url;
    }

    /** Every call the app made to the page so far, {interface, message}, in order. */
    public List<String[]> getSent() {
        return new ArrayList<>(sent);
    }

    /** The messages the app sent to one page interface, in order. */
    public List<String> getSent(String name) {
        List<String> messages = new ArrayList<>();
        for (String[] call : sent) {
            if (call[0].equals(name)) {
                messages.add(call[1]);
            }
        }
        return messages;
    }
}
