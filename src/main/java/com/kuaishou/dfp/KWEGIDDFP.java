/*
 * Initializes a device-identifier SDK once per process and produces an EGid string for an app id,
 * either from local caches or by starting a network fetch, then hands it to a ResponseDfpCallback.
 * init keeps to the main process, stores the app id and secret, calls getEGidImpl to read a cached
 * id or call EgidManager.fetchEgid, and registers a ReadyNotifier listener that starts reporting,
 * environment collection and an assist service. The latch mCb is released once an EGid is found or
 * init ends, so the task from getEGidByCallback, which waits up to 120 seconds on it, can run
 * getEGid to deliver the id or an error code. OAID, VAID and AAID live in static fields where a
 * "KWE" prefix marks a value not yet obtained, with DfpPreferences as the stored fallback.
 * callDfpCallBack delivers success at most once and then stops the retry listeners.
 */
package com.kuaishou.dfp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.kuaishou.android.security.KSecurity;
import com.kuaishou.dfp.core.data.AppChangeChecker;
import com.kuaishou.dfp.core.data.DfpConfig;
import com.kuaishou.dfp.core.data.EgidStore;
import com.kuaishou.dfp.core.util.DfpLog;
import com.kuaishou.dfp.core.util.DfpUtils;
import com.kuaishou.dfp.core.util.task.Task;
import com.kuaishou.dfp.core.util.task.TaskExecutor;
import com.kuaishou.dfp.engine.DataUploader;
import com.kuaishou.dfp.engine.DfpPreferences;
import com.kuaishou.dfp.engine.EgidManager;
import com.kuaishou.dfp.engine.LifecycleWatcher;
import com.kuaishou.dfp.engine.RequestStats;
import com.kuaishou.dfp.env.EnvInitializer;
import com.kuaishou.dfp.env.EnvStorage;
import com.kuaishou.dfp.env.collect.EnvCollector;
import com.kuaishou.dfp.report.ReportManager;
import com.kuaishou.dfp.report.receiver.NetworkReceiver;
import com.kuaishou.romid.inlet.IdCallBack;
import com.kuaishou.romid.inlet.OaHelper;
import com.kuaishou.romid.providers.KIdSupplier;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class KWEGIDDFP {
    /**
     * Negative error codes passed to ResponseDfpCallback.onFailed; a stored mErroCode of 0 means
     * no error has been recorded.
     */
    public static final int ERROR_TYPE_ACCESS_EXPTION = -2;
    public static final int ERROR_TYPE_FORMAT = -1;
    public static final int ERROR_TYPE_INIT = -9;
    public static final int ERROR_TYPE_NETWORK = -5;
    public static final int ERROR_TYPE_PROCESS = -6;
    public static final int ERROR_TYPE_REQUEST_FAIL_CODE = -32;
    public static final int ERROR_TYPE_REQUEST_FAIL_RES = -33;
    public static final int ERROR_TYPE_STRIKE = -8;
    public static final int ERROR_TYPE_TIMEOUT = -7;
    public static final int ERROR_TYPE_UNKNOW = -3;
    /**
     * Tri-state process check cached for the life of the class: -1 not checked yet, 1 main
     * process, 0 another process, where init stops early and the callback task fails with
     * ERROR_TYPE_PROCESS.
     */
    private static int PROCESSALLOW = -1;
    public static final int SUCCESS_TYPE_FORMAT = 0;
    public static final long TIM_1000 = 1000;
    /**
     * Flipped by the first init call only, so later init calls do nothing; the callback task
     * reports ERROR_TYPE_INIT while it is still false.
     */
    private static AtomicBoolean mIsInited = new AtomicBoolean(false);
    /**
     * Passed to EgidManager.scheduleRetry each time getEGidImpl finds no EGid, then incremented,
     * so the first miss passes 0 and the second passes 1.
     */
    public static int RETRY_TIMES = 0;
    /**
     * Trail of step markers appended as init and getEGidImpl progress, for example "1,2,3,4,5,";
     * it is added to timeout and unknown-failure messages so the last step reached can be read
     * from the error.
     */
    public static StringBuilder STT_FLAG = new StringBuilder();
    /**
     * Set by getEGidImpl: "9" when the app changed, "6" when a cached id has no stored retry info,
     * or the string stored with the cached pair.
     */
    public static String RETRY_CHECK = "";
    /**
     * Values starting with "KWE" count as not obtained; the getters treat them like empty strings
     * and return "".
     */
    public static String mOAID = "KWE_NS";
    public static String mVAID = "KWE_NS";
    public static String mAAID = "KWE_NS";
    private ResponseDfpCallback mCallBack;
    /**
     * Created only when getEGidImpl waits for the OAID; the sync OAID callback counts it down.
     */
    private CountDownLatch mCdOAID;
    private DfpPreferences mPre;
    private RequestStats mStats = null;
    private boolean mDidChanged = false;
    /**
     * Error state recorded by init, getEGidImpl or setNeMessageInternal; getEGid reports it and
     * then resets it to 0 and "" in its finally block.
     */
    private int mErroCode = 0;
    private String mEgid = "";
    private String mErrMessage = "";
    private Context mParamContext = null;
    private NetworkReceiver myReceiver = null;
    /**
     * One-shot latch released when an EGid is found, when init finishes or fails, or when the
     * process is not allowed; extra countDown calls after it reaches zero have no effect.
     */
    private CountDownLatch mCb = new CountDownLatch(1);
    private AtomicBoolean mIsBack = new AtomicBoolean(false);
    /**
     * Result of getEGidImpl, true when a fetch was started; the ready listener reads it to decide
     * whether to start the assist service.
     */
    private boolean mNeedMtt = false;


    /**
     * Asks OaHelper for the OAID and stores it in mOAID; in sync mode the callback also releases
     * mCdOAID so getEGidImpl can stop waiting before its 2-second limit.
     */
    private void initOAIDImpl(final Context context, final boolean sync) {
        try {
            OaHelper.getSingletonInstance().initSdk(context, sync, new IdCallBack() {
                @Override
                public void OnSupport(boolean isSupport, KIdSupplier supplier) {
                    try {
                        // The early return still runs the finally block, so a waiting caller is
                        // released even when no OAID is supported.
                        if (!isSupport && supplier == null) {
                            DfpLog.logInfo("ddd suppp");
                            return;
                        }
                        String oaId = supplier.getOAID();
                        DfpLog.logInfo("get OAID " + oaId);
                        if (!TextUtils.isEmpty(oaId)) {
                            KWEGIDDFP.mOAID = oaId;
                        }
                        // A valid OAID is written to preferences only while no OAID is stored yet;
                        // for a new value "ABC" with one already stored, the test fails on the
                        // prefix check and the stored value is kept.
                        if (!TextUtils.isEmpty(KWEGIDDFP.mOAID) && !KWEGIDDFP.mOAID.startsWith("KWE") && ((TextUtils.isEmpty(KWEGIDDFP.this.mPre.getOaid()) || oaId.startsWith("KWE")) && !TextUtils.isEmpty(KWEGIDDFP.mOAID) && !KWEGIDDFP.mOAID.startsWith("KWE"))) {
                            KWEGIDDFP.this.mPre.saveOaid(KWEGIDDFP.mOAID);
                        }
                    } catch (Throwable throwable) {
                        DfpLog.logError(throwable);
                    } finally {
                        try {
                            // The supplier is released whether or not reading the id succeeded.
                            if (supplier != null) {
                                supplier.releaseService();
                            }
                            // Release a caller that waits for the OAID
                            if (sync && KWEGIDDFP.this.mCdOAID != null) {
                                DfpLog.logInfo("tt cbcou");
                                KWEGIDDFP.this.mCdOAID.countDown();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            });
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
    }

    /**
     * Holder class gives lazy creation of the single instance, made thread-safe by JVM class
     * initialization.
     */
    private static class InstanceHolder {
        private static final KWEGIDDFP INSTANCE = new KWEGIDDFP();
    }

    private KWEGIDDFP() {
    }

    public static final KWEGIDDFP instance() {
        return InstanceHolder.INSTANCE;
    }

    public String getSdkVersion() {
        return "1.1.6.5";
    }

    /**
     * Prefers the in-memory OAID, then the stored one, else returns ""; unlike getAAID and
     * getVAID, the in-memory value is returned even when ctx is null.
     */
    public static String getOAID(Context ctx) {
        try {
            if (!TextUtils.isEmpty(mOAID) && !mOAID.startsWith("KWE")) {
                return mOAID;
            }
            if (ctx != null) {
                String aid = new DfpPreferences(ctx).getOaid();
                if (!TextUtils.isEmpty(aid) && !aid.startsWith("KWE")) {
                    return aid;
                }
            }
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
        return "";
    }

    /**
     * Returns "" whenever ctx is null, even if mAAID already holds a valid value; otherwise memory
     * first, then preferences.
     */
    public static String getAAID(Context ctx) {
        try {
            if (ctx != null) {
                if (!TextUtils.isEmpty(mAAID) && !mAAID.startsWith("KWE")) {
                    return mAAID;
                }
                String aid = new DfpPreferences(ctx).getAaid();
                if (!TextUtils.isEmpty(aid) && !aid.startsWith("KWE")) {
                    return aid;
                }
            }
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
        return "";
    }

    /**
     * Same lookup order as getAAID: null ctx gives "", then the in-memory value, then the stored
     * one.
     */
    public static String getVAID(Context ctx) {
        try {
            if (ctx != null) {
                if (!TextUtils.isEmpty(mVAID) && !mVAID.startsWith("KWE")) {
                    return mVAID;
                }
                String aid = new DfpPreferences(ctx).getVaid();
                if (!TextUtils.isEmpty(aid) && !aid.startsWith("KWE")) {
                    return aid;
                }
            }
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
        return "";
    }

    /**
     * Only the first call runs the body; any exception records ERROR_TYPE_ACCESS_EXPTION and
     * releases mCb.
     */
    public void init(final Context context, final String appId, final String secret) {
        try {
            if (mIsInited.compareAndSet(false, true)) {
                long st = System.currentTimeMillis();
                // A null context falls back to the context held by KSecurity's parameter object.
                if (context != null) {
                    this.mParamContext = context;
                } else {
                    this.mParamContext = KSecurity.getkSecurityParameterContext().getContext();
                }
                // The app-changed flag feeds the stats, marks mDidChanged and makes getEGidImpl
                // skip the cached id.
                boolean isChanged = new AppChangeChecker(this.mParamContext).checkChanged();
                this.mStats = new RequestStats();
                this.mStats.startTime = st;
                this.mStats.appChanged = isChanged;
                // Only the main process is allowed to run the SDK
                if (PROCESSALLOW == -1) {
                    // The main process is the one whose process name, looked up by pid, equals the
                    // package name.
                    if (this.mParamContext.getPackageName().equals(DfpUtils.getProcessName(android.os.Process.myPid()))) {
                        PROCESSALLOW = 1;
                    } else {
                        PROCESSALLOW = 0;
                    }
                }
                if (PROCESSALLOW == 0) {
                    DfpLog.logInfo("init limit in main process!");
                    // Releasing the latch here lets the callback task report ERROR_TYPE_PROCESS at
                    // once instead of waiting 120 seconds.
                    this.mCb.countDown();
                    return;
                }
                STT_FLAG.append("1").append(",");
                if (this.mPre == null) {
                    this.mPre = new DfpPreferences(this.mParamContext);
                }
                // An empty or null app id is stored as "unknow" in both preferences and DfpConfig.
                if (!TextUtils.isEmpty(appId)) {
                    this.mPre.setAppId(appId);
                    DfpConfig.getInstance().setAppId(appId);
                } else {
                    this.mPre.setAppId("unknow");
                    DfpConfig.getInstance().setAppId("unknow");
                }
                if (!TextUtils.isEmpty(secret)) {
                    DfpConfig.getInstance().setSecret(secret);
                    // A secret that differs from the stored one, or a changed app, sets
                    // mDidChanged, which turns on the recordStep calls and the event report in
                    // callDfpCallBack.
                    if (!secret.equals(this.mPre.getSecret()) || isChanged) {
                        this.mDidChanged = true;
                        EgidManager.recordStep(this.mParamContext, 1);
                    }
                    this.mPre.setSecret(secret);
                }
                // Reporting stays off here; the ready listener may start it later.
                ReportManager.getInstance(this.mParamContext).setEnabled(false);
                if (this.mStats != null) {
                    this.mStats.prepareEndTime = System.currentTimeMillis();
                }
                // Three orders: with a valid stored OAID, fetch first and refresh the OAID in the
                // background; on API 29 and up without one, getEGidImpl waits up to 2 seconds for
                // it; on older versions, start the OAID lookup before fetching. Each branch then
                // releases mCb even if no id was found.
                String oaid = this.mPre.getOaid();
                if (!TextUtils.isEmpty(oaid) && !oaid.startsWith("KWE")) {
                    STT_FLAG.append("2").append(",");
                    this.mNeedMtt = getEGidImpl(appId, isChanged, false);
                    this.mCb.countDown();
                    initOAID(this.mParamContext);
                } else if (Build.VERSION.SDK_INT >= 29) {
                    STT_FLAG.append("2").append(",");
                    this.mNeedMtt = getEGidImpl(appId, isChanged, true);
                    this.mCb.countDown();
                } else {
                    initOAID(this.mParamContext);
                    STT_FLAG.append("2").append(",");
                    this.mNeedMtt = getEGidImpl(appId, isChanged, false);
                    this.mCb.countDown();
                }
                STT_FLAG.append("16").append(",");
                if (this.mDidChanged) {
                    EgidManager.recordStep(this.mParamContext, 8);
                }
                // Pending uploads are flushed only when a network is connected.
                if (DfpUtils.isNetworkConnected(this.mParamContext)) {
                    DataUploader.getInstance().flush();
                }
                // The listener runs when ReadyNotifier signals; reporting, environment collection
                // and the assist service need preferences to be enabled, while risk initialization
                // needs only a connected network.
                ReadyNotifier.getInstance(this.mParamContext).addListener(new ReadyNotifier.Listener() {
                    @Override
                    public void onReady() {
                        try {
                            if (KWEGIDDFP.this.mPre.isEnabled()) {
                                if (KWEGIDDFP.this.mPre.isAssistEnabled()) {
                                    DfpLog.logInfo("rp start");
                                    ReportManager.getInstance(KWEGIDDFP.this.mParamContext).start();
                                    ReportManager.getInstance(KWEGIDDFP.this.mParamContext).stop();
                                } else {
                                    DfpLog.logInfo("rp closed!");
                                }
                                EnvCollector.getInstance(KWEGIDDFP.this.mParamContext).startCollect(true);
                                EnvInitializer.initEnv(KWEGIDDFP.this.mParamContext, true);
                                try {
                                    // The assist service is considered when this run started a
                                    // fetch or preferences ask for it, and EgidManager.checkPlan
                                    // passes for "plc39".
                                    if (KWEGIDDFP.this.mNeedMtt || KWEGIDDFP.this.mPre.needsMtt()) {
                                        if (EgidManager.checkPlan(KWEGIDDFP.this.mPre, "plc39", false)) {
                                            long preTime = KWEGIDDFP.this.mPre.getLastMttTime();
                                            // Start the assist service at most once a day
                                            if (System.currentTimeMillis() - preTime >= 86400000) {
                                                KWEGIDDFP.this.mPre.setMttAssist(false);
                                                Intent intent = new Intent("com.dfp.mttassist");
                                                // An explicit component makes the intent reach
                                                // DfpAssistService in this app's own package.
                                                intent.setComponent(new ComponentName(KWEGIDDFP.this.mParamContext.getPackageName(), DfpAssistService.class.getCanonicalName()));
                                                KWEGIDDFP.this.mParamContext.startService(intent);
                                                KWEGIDDFP.this.mPre.setLastMttTime(System.currentTimeMillis());
                                            } else {
                                                DfpLog.logInfo("in s d");
                                            }
                                        } else {
                                            DfpLog.logInfo("mtt off");
                                        }
                                    } else {
                                        DfpLog.logInfo("dd mtt");
                                    }
                                } catch (Throwable t) {
                                }
                            } else {
                                DfpLog.logInfo("DFP closed");
                            }
                            if (DfpUtils.isNetworkConnected(KWEGIDDFP.this.mParamContext)) {
                                EnvInitializer.initRisk(KWEGIDDFP.this.mParamContext, appId, true);
                            }
                        } catch (Throwable throwable) {
                            DfpLog.logError(throwable);
                        }
                    }
                });
                DfpLog.logInfo("dfp init end");
            }
        } catch (Throwable throwable) {
            DfpLog.logError(throwable);
            // mCb is released so a waiting callback reports this error instead of timing out.
            this.mErroCode = ERROR_TYPE_ACCESS_EXPTION;
            this.mErrMessage = DfpUtils.toStackString(throwable);
            this.mCb.countDown();
        }
    }

    /**
     * Lets other components record an error that the next getEGid call reports and then clears.
     */
    public void setNeMessageInternal(int code, String error) {
        this.mErroCode = code;
        this.mErrMessage = error;
    }

    /**
     * Empty values are ignored so an id already found is never cleared.
     */
    public void setIdInternal(String egid) {
        if (!TextUtils.isEmpty(egid)) {
            this.mEgid = egid;
        }
    }

    /**
     * Background OAID lookup; no latch is involved, so nothing waits for it.
     */
    public void initOAID(Context context) {
        initOAIDImpl(context, false);
    }

    /**
     * Stops retry paths after a result or a final failure: unregisters the network receiver if one
     * was registered, calls scheduleRetry with 0 and true, unregisters the lifecycle watcher and
     * resets DfpConfig.
     */
    public void releaseRetryWays() {
        try {
            if (!(this.mParamContext == null || this.myReceiver == null)) {
                this.mParamContext.unregisterReceiver(this.myReceiver);
            }
            EgidManager.scheduleRetry(this.mParamContext, 0, true);
            LifecycleWatcher.unregister();
            DfpConfig.getInstance().reset();
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
    }

    /**
     * Returns whether a result has been delivered, by this call or an earlier one; with no
     * callback or an empty egid nothing is sent and the current flag is returned.
     */
    public boolean callDfpCallBack(String egid) {
        try {
            if (!(this.mCallBack == null || TextUtils.isEmpty(egid))) {
                // Deliver the result to the callback only once
                if (this.mIsBack.compareAndSet(false, true)) {
                    DfpLog.logInfo("ca by me");
                    try {
                        // Exceptions from the callback are swallowed so the retry teardown still
                        // runs.
                        this.mCallBack.onSuccess(egid);
                    } catch (Throwable ignored) {
                    }
                    releaseRetryWays();
                    // The event is reported only when the secret or app changed during init.
                    if (this.mDidChanged) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("0", "10");
                            jsonObject.put("net", Boolean.toString(DfpUtils.isNetworkAvailable(this.mParamContext)));
                            jsonObject.put("1", DfpConfig.getInstance().getSessionId());
                            jsonObject.put("2", Integer.toString(9));
                            jsonObject.put("out", egid);
                            EgidManager.reportEvent(this.mParamContext, "900100", jsonObject.toString());
                        } catch (Throwable ignored) {
                        }
                    }
                } else {
                    DfpLog.logInfo("back give up");
                }
            }
        } catch (Throwable t) {
            DfpLog.logError(t);
        }
        return this.mIsBack.get();
    }

    /**
     * Stores the callback, then on a TaskExecutor thread waits up to 120 seconds on mCb; if init
     * was never called the latch is never released, so after 120 seconds the task finds mIsInited
     * false and reports ERROR_TYPE_INIT.
     */
    private void getEGidByCallback(final Context context, final String appId, ResponseDfpCallback cb) {
        try {
            this.mCallBack = cb;
            TaskExecutor.getInstance().submit(new Task() {
                @Override
                public void run() {
                    try {
                        boolean isTimeOut = !KWEGIDDFP.this.mCb.await(120L, TimeUnit.SECONDS);
                        if (!KWEGIDDFP.mIsInited.get()) {
                            if (KWEGIDDFP.this.mCallBack != null) {
                                KWEGIDDFP.this.mCallBack.onFailed(ERROR_TYPE_INIT, "Please call init first!");
                            }
                        } else if (KWEGIDDFP.PROCESSALLOW == 0) {
                            if (KWEGIDDFP.this.mCallBack != null) {
                                KWEGIDDFP.this.mCallBack.onFailed(ERROR_TYPE_PROCESS, "Limited in main process!");
                            }
                        } else {
                            DfpLog.logInfo("getEGidByCallback");
                            // isTimeOut is true when the latch was still closed at 120 seconds;
                            // getEGid uses it only when no id and no recorded error exist.
                            KWEGIDDFP.this.getEGid(context, appId, KWEGIDDFP.this.mCallBack, isTimeOut);
                        }
                    } catch (Throwable t) {
                        DfpLog.logError(t);
                    }
                }
            });
        } catch (Throwable t) {
            // Failure to submit the task is reported straight to the callback passed in.
            String msg = DfpUtils.toStackString(t);
            if (cb != null) {
                cb.onFailed(ERROR_TYPE_ACCESS_EXPTION, msg);
            }
        }
    }

    /**
     * Tries sources in order: the cached pair, the stored id map, then, after optional OAID
     * waiting and network and enabled checks, EgidManager.fetchEgid; returns true only when the
     * fetch was started.
     */
    private boolean getEGidImpl(String appId, boolean isAppChanged, boolean waitOaid) {
        String eid;
        try {
            RETRY_CHECK = "";
            STT_FLAG.append("3").append(",");
            if (this.mStats != null) {
                this.mStats.fetchStartTime = System.currentTimeMillis();
            }
            // The cached id is used only when the app has not changed.
            if (!isAppChanged) {
                Pair pair = EgidStore.getInstance(this.mParamContext).getCachedPair();
                if (!(pair == null || pair.second == null)) {
                    // The pair's second part holds the id under "cache_e"; its first part is a
                    // Boolean and String pair where true keeps the string as RETRY_CHECK and goes
                    // on, and false returns at once without a fetch.
                    String cached = (String) ((ConcurrentHashMap) pair.second).get("cache_e");
                    if (!TextUtils.isEmpty(cached)) {
                        this.mEgid = cached;
                        this.mCb.countDown();
                        if (pair.first != null) {
                            if (((Boolean) ((Pair) pair.first).first).booleanValue()) {
                                RETRY_CHECK = (String) ((Pair) pair.first).second;
                            } else {
                                DfpLog.logInfo("dp in");
                                return false;
                            }
                        } else {
                            RETRY_CHECK = "6";
                        }
                    }
                }
            } else {
                RETRY_CHECK = "9";
            }
            STT_FLAG.append("4").append(",");
            if (TextUtils.isEmpty(this.mEgid)) {
                try {
                    // Fallback: the EnvStorage entry is read first; the file is read only when
                    // that entry is empty and either scoped storage applies or both storage
                    // permissions are granted.
                    String storeEgidMap = EnvStorage.read(this.mParamContext, "k_w_o_d_com_kw");
                    String eg = "";
                    if (TextUtils.isEmpty(storeEgidMap)) {
                        if (EgidManager.isScopedStorage()) {
                            eg = EgidStore.getInstance(this.mParamContext).getEgidFromFile();
                        } else if (DfpUtils.hasPermissions(this.mParamContext, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                            eg = EgidStore.getInstance(this.mParamContext).getEgidFromFile();
                        }
                    }
                    if (!TextUtils.isEmpty(storeEgidMap) || !TextUtils.isEmpty(eg)) {
                        LinkedHashMap<String, String> map = EgidStore.getInstance(this.mParamContext).parseEgidMap(storeEgidMap);
                        // The map parsed from the EnvStorage entry wins; the file map is used only
                        // when the first is empty, and the id is looked up by appId, so an empty
                        // appId never matches.
                        if (map == null || map.size() == 0) {
                            map = EgidStore.getInstance(this.mParamContext).parseEgidMap(eg);
                        }
                        if (!(map == null || map.size() <= 0 || TextUtils.isEmpty(appId) || !map.containsKey(appId) || (eid = map.get(appId)) == null || TextUtils.isEmpty(eid))) {
                            this.mEgid = eid;
                            this.mCb.countDown();
                            DfpLog.logInfo("ttcb");
                        }
                    }
                } catch (Throwable t) {
                    DfpLog.logError(t);
                }
            }
            STT_FLAG.append("5").append(",");
            if (this.mPre == null) {
                this.mPre = new DfpPreferences(this.mParamContext);
            }
            // A found id clears the app-changed flag both on disk and locally, so fetchEgid is
            // told the app did not change.
            if (!TextUtils.isEmpty(this.mEgid)) {
                if (isAppChanged) {
                    new AppChangeChecker(this.mParamContext).setChanged(false);
                    isAppChanged = false;
                }
            } else {
                EgidManager.scheduleRetry(this.mParamContext, RETRY_TIMES, false);
                RETRY_TIMES++;
            }
            // await returns false after 2 seconds without an error, so the fetch goes on without
            // an OAID if none arrived.
            if (waitOaid && (TextUtils.isEmpty(mOAID) || mOAID.startsWith("KWE"))) {
                this.mCdOAID = new CountDownLatch(1);
                initOAIDImpl(this.mParamContext, true);
                this.mCdOAID.await(2, TimeUnit.SECONDS);
            }
            DfpLog.logInfo("check net!");
            boolean isConnected = DfpUtils.isNetworkConnected(this.mParamContext);
            // With no network, getEGidImpl records ERROR_TYPE_NETWORK and returns false without
            // fetching; the connectivity receiver is registered at most once and only while no id
            // is known.
            if (!isConnected) {
                this.mErroCode = ERROR_TYPE_NETWORK;
                this.mErrMessage = "No net";
                // Wait for connectivity to retry later
                if (TextUtils.isEmpty(this.mEgid) && this.myReceiver == null) {
                    this.myReceiver = new NetworkReceiver();
                    this.myReceiver.listen();
                    IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
                    this.mParamContext.registerReceiver(this.myReceiver, filter);
                }
                if (this.mDidChanged) {
                    EgidManager.recordStep(this.mParamContext, 2);
                }
                return false;
            }
            STT_FLAG.append("6").append(",");
            // Disabled preferences stop the fetch and record ERROR_TYPE_STRIKE.
            if (!this.mPre.isEnabled()) {
                this.mErroCode = ERROR_TYPE_STRIKE;
                this.mErrMessage = "ko_le";
                return false;
            }
            if (!TextUtils.isEmpty(this.mEgid) && isConnected) {
                DataUploader.getInstance().flush();
            }
            if (this.mDidChanged) {
                EgidManager.recordStep(this.mParamContext, 3);
            }
            // Relies on init having set mStats before this method runs.
            this.mStats.fetchCost = System.currentTimeMillis() - this.mStats.fetchStartTime;
            STT_FLAG.append("7").append(",");
            // The fetch receives mCb and the stats, so waiters can be released from inside
            // EgidManager.
            EgidManager.fetchEgid(this.mParamContext, isAppChanged, this.mStats, this.mCb, 1, this.mDidChanged);
            STT_FLAG.append("15").append(",");
            return true;
        } catch (Throwable throwable) {
            this.mErroCode = ERROR_TYPE_ACCESS_EXPTION;
            this.mErrMessage = DfpUtils.toStackString(throwable);
            DfpLog.logError(throwable);
            return false;
        }
    }

    /**
     * Returns the in-memory id, else whatever EgidManager.readEgidFromDisk gives for the app id
     * and disk flag; nothing here touches the network.
     */
    public String getEGidLocal(final Context context, String appId, boolean disk) {
        return !TextUtils.isEmpty(this.mEgid) ? this.mEgid : EgidManager.readEgidFromDisk(context, appId, disk);
    }

    /**
     * Resolves the id from memory, then EgidStore, then the stored id map; with none, failure is
     * reported in precedence order: a recorded error code, then timeout, then unknown. The finally
     * block clears the error state, so a recorded error reaches only one call.
     */
    private void getEGid(final Context context, String appId, ResponseDfpCallback cb, boolean isTimeOut) {
        try {
            if (!TextUtils.isEmpty(this.mEgid)) {
                callDfpCallBack(this.mEgid);
                return;
            }
            this.mEgid = EgidStore.getInstance(context).getEgid();
            if (TextUtils.isEmpty(this.mEgid)) {
                String storeEgidMap = EnvStorage.read(context, "k_w_o_d_com_kw");
                String eg = "";
                if (TextUtils.isEmpty(storeEgidMap)) {
                    if (EgidManager.isScopedStorage()) {
                        eg = EgidStore.getInstance(context).getEgidFromFile();
                    } else if (DfpUtils.hasPermissions(context, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                        eg = EgidStore.getInstance(context).getEgidFromFile();
                    }
                }
                if (!TextUtils.isEmpty(storeEgidMap) || !TextUtils.isEmpty(eg)) {
                    LinkedHashMap<String, String> map = EgidStore.getInstance(context).parseEgidMap(storeEgidMap);
                    if (map == null || map.size() == 0) {
                        map = EgidStore.getInstance(context).parseEgidMap(eg);
                    }
                    // A key mapped to null or "" leaves mEgid empty, and the check below then
                    // treats the id as missing.
                    if (map != null && map.size() > 0 && !TextUtils.isEmpty(appId) && map.containsKey(appId)) {
                        this.mEgid = map.get(appId);
                    }
                }
            }
            if (!TextUtils.isEmpty(this.mEgid)) {
                callDfpCallBack(this.mEgid);
                return;
            }
            // After a secret or app change, the Application is obtained by reflection on
            // android.app.ActivityThread and given to LifecycleWatcher; a reflection failure is
            // only logged.
            if (this.mDidChanged) {
                try {
                    Class threadClass = Class.forName("android.app.ActivityThread");
                    Object activityThread = threadClass.getDeclaredMethod("currentActivityThread").invoke(null);
                    Application app = (Application) threadClass.getDeclaredMethod("currentApplication").invoke(activityThread);
                    DfpLog.logInfo("rere app listen");
                    LifecycleWatcher.register(app);
                } catch (Throwable th) {
                    DfpLog.logError(th);
                }
            }
            if (this.mErroCode != 0) {
                if (cb != null) {
                    try {
                        cb.onFailed(this.mErroCode, this.mErrMessage);
                    } catch (Throwable ignored) {
                    }
                }
                // Only ERROR_TYPE_REQUEST_FAIL_RES also stops retries; other errors keep the
                // receiver and scheduled retries in place.
                if (this.mErroCode == ERROR_TYPE_REQUEST_FAIL_RES) {
                    DfpLog.logInfo("FAIL_RELS");
                    releaseRetryWays();
                }
                return;
            }
            if (isTimeOut) {
                if (cb != null) {
                    try {
                        // The message carries the step trail, for example "Just OverTime
                        // 1,2,3,4,5,6,7,15," when a fetch was started but no id arrived in time.
                        cb.onFailed(ERROR_TYPE_TIMEOUT, "Just OverTime " + STT_FLAG.toString());
                    } catch (Throwable ignored) {
                    }
                }
                return;
            }
            if (cb != null) {
                try {
                    cb.onFailed(ERROR_TYPE_UNKNOW, "unknow " + STT_FLAG.toString());
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            // Unlike the other failure paths, an exception from onFailed here is not caught.
            if (cb != null) {
                cb.onFailed(ERROR_TYPE_ACCESS_EXPTION, DfpUtils.toStackString(t));
            }
        } finally {
            this.mErrMessage = "";
            this.mErroCode = 0;
        }
    }

    /**
     * Switches DfpLog debug output on or off.
     */
    public void setLog(boolean isLog) {
        DfpLog.setDebug(isLog);
    }
}
