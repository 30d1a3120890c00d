/*
 * Entry point of the ad SDK. onAppCreate and init capture the context and main activity and
 * register LifeUtil, setupConfig hands the app id, channels and positions to ADConfigManagerV2,
 * and showAD delegates to ADApiV2. Positions from setupConfig and registerPosition are merged into
 * one concurrent map; once setup has run, each new position triggers a preload with a copy of that
 * map. Channel initialisation runs on ThreadUtil's worker on every init and network change. Params
 * from the app or the default config are reduced to one per channel before they reach the config
 * manager.
 */
package com.kwai.allin.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.ThreadUtil;
import com.kwai.allin.ad.config.ADConfigManagerV2;
import com.kwai.allin.ad.config.DefaultADConfigManager;
import com.kwai.allin.ad.config.model.DefaultADSlotIds;
import com.kwai.allin.ad.config.model.DefaultADStrategy;
import com.kwai.allin.ad.config.model.SetupConfig;
import com.kwai.allin.ad.guaranteed.impl.GameApkDownloadManager;
import com.kwai.allin.ad.newapi.ADApiV2;
import com.kwai.allin.ad.preload.ADPreloadManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ad SDK's facade. One instance serves the process ({@link #getApi()}); the channel tables are
 * static, so a subclass made by the plugin loader fills the same ones.
 */
public class ADApi {

    /** The channel implementations by channel name. */
    protected static final Map<String, IAD> CHANNEL = new ConcurrentHashMap<>();
    /** The class names of the channel implementations. */
    protected static final String[] CHANNEL_IMPL = {
            "com.kwai.allin.ad.impl.pangolin.PangolinAD",
            "com.kwai.allin.ad.impl.gdt.GdtAD",
            "com.kwai.allin.ad.impl.kwai.KwaiAD",
            "com.kwai.allin.ad.guaranteed.impl.GuaranteedAD"};

    private static volatile ADApi sApi;
    /**
     * Created on first use, then reused; it is bound to the main looper.
     */
    private static Handler sMainHandler;

    /**
     * Position name to ad type; registering a name again replaces its type.
     */
    private final Map<String, Integer> mPositions = new ConcurrentHashMap<>();
    private Context mContext;
    /**
     * Held weakly and empty at first, so getMainActivity returns null until init gets a non-null
     * activity or after that activity is collected.
     */
    private WeakReference<Activity> mMainActivity = new WeakReference<>(null);
    private SceneListener mSceneListener;
    private boolean mDebug;
    /**
     * Volatile so registerPosition sees a setup done on another thread.
     */
    private volatile boolean mHasSetup;

    public ADApi() {
    }

    public static ADApi getApi() {
        if (sApi == null) {
            synchronized (ADApi.class) {
                if (sApi == null) {
                    sApi = new ADApi();
                }
            }
        }
        return sApi;
    }

    public static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    public Context getContext() {
        // Before onAppCreate or init, this falls back to LifeUtil's context, which can be null
        // too.
        return mContext != null ? mContext : LifeUtil.getInstance().getAppContext();
    }

    public Activity getMainActivity() {
        return mMainActivity.get();
    }

    public Map<String, IAD> getAllChannelImpl() {
        return CHANNEL;
    }

    public SceneListener getSceneListener() {
        return mSceneListener;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void onAppCreate(Context context) {
        // The application context is preferred; if getApplicationContext returns null, the given
        // context is kept.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LifeUtil.getInstance().register(mContext);
    }

    /**
     * Starts the config fetch and the preload. Positions registered on this instance, before or
     * after, count for the setup too.
     */
    public void setupConfig(SetupConfig config) {
        if (config.getPositions() != null) {
            // Config positions override registered ones with the same name, and mPositions is
            // passed to onSetup, so positions registered before setup are included.
            mPositions.putAll(config.getPositions());
        }
        // From here on, each registerPosition call also triggers a preload.
        mHasSetup = true;
        ADConfigManagerV2.getInstance().onSetup(new SetupConfig(config.getAppId(), config.getChannel(),
                config.getDistributionChannels(), config.isTestEnv(), config.getDeviceId(), mPositions));
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    /** Keeps the activity ads are shown in and initialises the channels not yet initialised. */
    public void init(Activity activity) {
        // A null activity skips capturing the context and activity, but channels are still
        // initialised and the preload hooks still run.
        if (activity != null) {
            mMainActivity = new WeakReference<>(activity);
            if (mContext == null) {
                // If onAppCreate was never called, the activity supplies the context.
                onAppCreate(activity);
            }
            LifeUtil.getInstance().setCurrentActivity(activity);
        }
        initChannels();
        // ADApiV2 is added as preload listener before the main activity's creation is signalled.
        ADPreloadManager.addPreloadListener(ADApiV2.getInstance());
        ADPreloadManager.onMainActivityOnCreate();
    }

    private void initChannels() {
        // Runs off the caller's thread; initADs gets what getNeedInitADParam returns when the task
        // runs, not when it was queued.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                ADConfigManagerV2 manager = ADConfigManagerV2.getInstance();
                manager.initADs(manager.getNeedInitADParam());
            }
        });
    }

    public void setSceneListener(SceneListener listener) {
        mSceneListener = listener;
    }

    public void onNetWorkChange() {
        // A reconnect retries channel initialisation and notifies the preload and guaranteed APK
        // download managers.
        initChannels();
        ADPreloadManager.onNetWorkConnect();
        GameApkDownloadManager.getInstance().onNetWorkConnect();
    }

    public void registerPosition(String position, int adType) {
        mPositions.put(position, adType);
        if (mHasSetup) {
            // Before setup the position is only recorded; after it, a copy of the full map is
            // handed over, not just the new entry.
            ADPreloadManager.onInitSuccess(new HashMap<>(mPositions));
        }
    }

    public void showAD(String position, OnADSceneListener listener) {
        showAD(position, null, listener);
    }

    public void showAD(String position, String scene, OnADSceneListener listener) {
        ADApiV2.getInstance().showAD(position, scene, listener);
    }

    public void reportADButtonShow(int adType, String scene, String position) {
        Statistics.reportButtonShow(adType, scene, position);
    }

    /** Reports the completion of the last reward shown. */
    public void reportAdRewardComplete() {
        Statistics.reportRewardComplete();
    }

    /** Adds channel app ids given by the app. */
    public void addParams(List<Param> params) {
        if (params != null) {
            // byChannel keeps the first Param per channel and drops nulls and params without a
            // channel.
            ADConfigManagerV2.getInstance().onAddLocalParam(byChannel(params));
        }
    }

    /** The fallback config, used while the servers give none; its channels are added as params. */
    public void setDefaultADConfig(DefaultADStrategy strategy, List<DefaultADSlotIds> slotIds) {
        DefaultADConfigManager.getInstance().setDefaultADConfig(strategy, slotIds);
        if (slotIds != null) {
            for (DefaultADSlotIds item : slotIds) {
                addParams(item.getParams());
            }
        }
    }

    private static Map<String, Param> byChannel(List<Param> params) {
        // LinkedHashMap keeps list order; e.g. [kwai A, gdt B, kwai C] gives {kwai: A, gdt: B}.
        Map<String, Param> map = new LinkedHashMap<>();
        for (Param param : params) {
            if (param != null && param.getChannel() != null && !map.containsKey(param.getChannel())) {
                map.put(param.getChannel(), param);
            }
        }
        return map;
    }
}
