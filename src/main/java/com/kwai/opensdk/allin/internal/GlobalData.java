/*
 * Static, process-wide store that the SDK's parts read from. It holds the Application and the
 * main-thread Handler, the game name and main Activity, the init callback, string properties, and
 * two listener lists. The lists are CopyOnWriteArrayList and Properties extends Hashtable, while
 * the other fields are plain statics. initMain records the Activity from ActivityLifeCycleManager,
 * so it must run after that manager has seen an Activity.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.ReleaseChannel;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 全局数据：Application、主线程 Handler、初始化回调、配置属性与生命周期监听
 */
public class GlobalData {

    private static Application context;
    private static Handler mainThreadHandler;
    private static String appName;
    /**
     * Weak, so holding the main Activity does not keep it alive after it goes away;
     * getMainActivity falls back when the reference is cleared.
     */
    private static WeakReference<Activity> mainActivity;
    private static AllInInitListener allInSdkListener;

    private static final Properties properties = new Properties();
    private static final List<IApplicationListener> applications = new CopyOnWriteArrayList<>();
    // 分发过程中也可能有监听被加入（如 onCreate 里新建的提示页），所以用 CopyOnWriteArrayList
    private static final List<ActivityLifeCycleListener> activityLifeCycleListeners = new CopyOnWriteArrayList<>();

    public static Application getContext() {
        return context;
    }

    public static void setContext(Application application) {
        context = application;
    }

    public static void setMainThreadHanlder(Handler handler) {
        mainThreadHandler = handler;
    }

    /**
     * 记录游戏名，并把调用初始化时最上层的 Activity 记为主 Activity
     */
    public static void initMain(String name) {
        appName = name;
        // When this is null, no new reference is taken and any earlier mainActivity stays as it
        // was.
        Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (activity != null) {
            mainActivity = new WeakReference<>(activity);
        }
    }

    /**
     * 初始化时记下的主 Activity；未记录或已销毁时，取最早创建、仍存活的 Activity
     */
    public static Activity getMainActivity() {
        Activity activity = mainActivity != null ? mainActivity.get() : null;
        // isDestroyed catches an Activity that is finished but not yet collected, which the weak
        // reference alone would still return.
        if (activity == null || activity.isDestroyed()) {
            // The fallback is whatever the manager reports as first, so the result can differ from
            // the Activity seen at init.
            activity = ActivityLifeCycleManager.getInstance().getFirstActivity();
        }
        return activity;
    }

    public static void setAllInSdkListener(AllInInitListener listener) {
        allInSdkListener = listener;
    }

    public static AllInInitListener getAllInSdkListener() {
        return allInSdkListener;
    }

    /**
     * Returns the live shared list rather than a copy, so callers add or remove straight into
     * global state.
     */
    public static List<IApplicationListener> getApplications() {
        return applications;
    }

    public static List<ActivityLifeCycleListener> getActivityLifeCycleListener() {
        return activityLifeCycleListeners;
    }

    public static void addActivityLifeCycleListener(ActivityLifeCycleListener listener) {
        // The contains check means a listener added twice is kept once, and null is ignored.
        if (listener != null && !activityLifeCycleListeners.contains(listener)) {
            activityLifeCycleListeners.add(listener);
        }
    }

    public static void removeActivityLifeCycleListener(ActivityLifeCycleListener listener) {
        // Removing null or a listener that is not in the list does nothing.
        activityLifeCycleListeners.remove(listener);
    }

    public static Properties getProperties() {
        return properties;
    }

    /**
     * Merges into the existing properties instead of replacing them: keys already present are
     * overwritten and the others are kept. Entries with a null key or value are skipped, since
     * Properties rejects nulls. A null map leaves everything as it is.
     */
    public static void setProperties(Map<String, String> map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public static String getPropertieByKey(String key, String defaultValue) {
        // Returns defaultValue for a key that was never set or was dropped by clean.
        return properties.getProperty(key, defaultValue);
    }

    public static String getPublishAppMarket() {
        // Delegates to ReleaseChannel each time; nothing is cached here.
        return ReleaseChannel.getReleaseChannel();
    }

    /**
     * 清空配置、插件与监听；Application 与主线程 Handler 保留（调用前刚刚设置）
     */
    public static void clean() {
        appName = null;
        mainActivity = null;
        allInSdkListener = null;
        properties.clear();
        // This is the same list object that getApplications hands out, so callers holding it see
        // it empty afterwards.
        applications.clear();
        activityLifeCycleListeners.clear();
    }
}
