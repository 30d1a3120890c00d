/*
 * Acts as a singleton facade: it forwards a host app's application and activity lifecycle events,
 * and its login, pay, cash, exit and report requests, to the UserPlugin and PayPlugin singletons
 * and to plugins looked up through PluginsManager. Setup runs in three stages:
 * onAppAttachBaseContext stores the context and registers the activity tracker; onAppCreate starts
 * logging, the channel SDK and the plugins; init registers the result listener, starts the plugins
 * and reports success or failure through it. Many user-facing calls first run checkInit and write
 * a Check record. The channel and version strings are cached in static fields after the ISdk
 * plugin is first asked for them.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.kwai.allin.annotation.Check;
import com.kwai.allin.annotation.ForCheck;
import com.kwai.allin.annotation.NeedCheck;
import com.kwai.opensdk.allin.client.Push;
import com.kwai.opensdk.allin.client.Report;
import com.kwai.opensdk.allin.client.Share;
import com.kwai.opensdk.allin.client.enums.DownloadResourceType;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInCashListener;
import com.kwai.opensdk.allin.client.listener.AllInExitListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.attach.AttachHelper;
import com.kwai.opensdk.allin.internal.boot.BootHelper;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.IApplicationListener;
import com.kwai.opensdk.allin.internal.launch.LaunchTracker;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.ILog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.AppForegroundStatusManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorHelper;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugin;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.AzerothInitTask;
import com.kwai.opensdk.allin.internal.task.CdnDownloadTask;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@NeedCheck
public class AllInSdkClient {
    /**
     * Created lazily by getInstance, under the class lock.
     */
    private static AllInSdkClient instance;
    /**
     * Set by initThirdSdk during onAppCreate or lazily by getChannel. reportInitResult reads this
     * field directly: a null or empty value makes init report error 1002 instead of success.
     */
    private static String channel;
    /**
     * Cache for getVersion, filled on the first call that finds an ISdk plugin.
     */
    private static String version;

    /**
     * Bound to the main looper, so the what 100 message sent from onRequestPermissionsResult runs
     * ISdk.onInit on the UI thread. Any other what value is ignored. This path calls only onInit,
     * not the plugins' onInitWithActivity.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
                    if(sdk != null) {
                        sdk.onInit();
                        Flog.d("AllInSDKClient", "申请权限后初始化");
                    }
                    break;
            }
        }
    };

    /**
     * 是否在初始化前检查基础权限
     */
    private boolean shouldCheckPermissions() {
        // Always false, so init always takes the branch that calls ISdk.onInit and the plugins'
        // onInitWithActivity directly, without asking for permissions.
        return false;
    }

    /**
     * Uses the last activity seen by ActivityLifeCycleManager to host the request. Returns true
     * only when that activity exists and either the API level is below 23 or all five permissions
     * are held. Otherwise it requests only the missing ones under INIT_PERMISSION and returns
     * false; the answer later arrives in onRequestPermissionsResult. For example, if only the two
     * storage permissions are missing, a two-entry array is requested.
     */
    public static boolean checkRequiredPermissions() {
        Flog.d("permission", "check");
        boolean enough = true;
        Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (activity != null) {
            // Runtime permission checks apply only from API 23. Below that, enough stays true
            // without any check.
            if (Build.VERSION.SDK_INT >= 23) {
                String[] permissions = {"android.permission.INTERNET",
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.ACCESS_NETWORK_STATE",
                        "android.permission.ACCESS_WIFI_STATE"};

                List<String> noPermissionList = new ArrayList<>(permissions.length);
                for (String key : permissions) {
                    if (!PermissionUtil.checkPermission(key)) {
                        noPermissionList.add(key);
                    }
                }

                if (noPermissionList.size() > 0) {
                    Flog.d("perimission", "not have:" + noPermissionList.toString());
                    PermissionUtil.requestPermissions(activity,
                            noPermissionList.toArray(new String[noPermissionList.size()]),
                            PermissionUtil.PermissionType.INIT_PERMISSION);
                    enough = false;
                }
            }
        } else {
            // With no activity there is nothing to show a request dialog on, so the method returns
            // false and no request is made.
            Flog.d("permission", "activity is null");
            enough = false;
        }

        return enough;
    }

    /**
     * Synchronized so that concurrent first callers cannot create two clients.
     */
    public static synchronized AllInSdkClient getInstance() {
        if (instance == null) {
            instance = new AllInSdkClient();
        }

        return instance;
    }

    /**
     * 初始化
     *
     * @param enableDebugLog 开启debug日志
     */
    @ForCheck(current = "init",
                model = "初始化",
                function = "init",
                next = "init_success",
                expect = "init_success"
    )
    public void init(boolean enableDebugLog,AllInInitListener listener,String appName,
                     int requestTypes[]) {
        // Runs after onAppCreate. It defaults appName, sets the debug flag and calls
        // GlobalData.initMain before the listener null check, so a null listener throws only after
        // initMain has run. When a context is stored, it starts the user, pay and channel plugins
        // and lets reportInitResult call the listener; otherwise it reports error 1002 directly.
        Check.write("{\"next\":[\"init_success\"],\"expect\":[\"init_success\"],\"current\":\"init\",\"_method\":\"init\",\"function\":\"init\",\"model\":\"初始化\"}");
        // An empty or null appName falls back to ApplicationInfo.name. This dereferences the
        // stored context, so it needs onAppAttachBaseContext or onAppCreate to have run first.
        if (TextUtils.isEmpty(appName)) {
            appName = GlobalData.getContext().getApplicationInfo().name;
        }
        Constant.DEBUG = enableDebugLog;
        Flog.d("check-allin","call init");
        GlobalData.initMain(appName);

        // The listener is stored globally because reportInitResult and the error branch reach it
        // through GlobalData, not through this parameter.
        if (listener == null) {
            Flog.d("init", "init fail:allInSdkListener is null");
            throw new IllegalArgumentException("AllInSdkListener can not be null");
        } else {
            GlobalData.setAllInSdkListener(listener);
        }

        if (GlobalData.getContext() != null) {
            // UserPlugin and PayPlugin are initialised before ISdk.onInit and before every
            // IPlugin's onInitWithActivity.
            UserPlugin.getInstance().init();
            PayPlugin.getInstance().init();
            ISdk sdkPlugin = PluginsManager.getInstance().getPluginInstance(ISdk.class);
            if(shouldCheckPermissions()) {
                if (checkRequiredPermissions()) {//基础权限申请通过之后调用ISDK的onInit
                    if(sdkPlugin != null) {
                        sdkPlugin.onInit();
                    }
                    List<IPlugin> pluginInstances = PluginsManager.getInstance().getPluginList(IPlugin.class);
                    if(pluginInstances.size() > 0) {
                        for(IPlugin plugin : pluginInstances) {
                            plugin.onInitWithActivity();
                        }
                    }
                }
            } else {
                // Same sequence as the permission branch, run with no permission gate.
                if(sdkPlugin != null) {
                    sdkPlugin.onInit();
                }
                List<IPlugin> pluginInstances = PluginsManager.getInstance().getPluginList(IPlugin.class);
                if(pluginInstances.size() > 0) {
                    for(IPlugin plugin : pluginInstances) {
                        plugin.onInitWithActivity();
                    }
                }
            }

            // Can throw a RuntimeException on a manifest version mismatch. That exception leaves
            // init before TaskDespatchManager.onInitSuccess and the test-environment toast.
            reportInitResult(requestTypes);
        } else {
            Flog.d("init", "init fail:Application in null");
            // Uses the same code 1002 as the plugin and channel failures in reportInitResult, so a
            // listener cannot tell these cases apart by code alone.
            GlobalData.getAllInSdkListener().onError(1002, "Application in null");
        }

        // Reached after both the success path and the missing-context error path.
        TaskDespatchManager.onInitSuccess();

        Flog.d("init", "init end");

        // Shows a long toast when any of the three test flags is on, using the stored application
        // context.
        if (Constant.isPayTest || Constant.isPushTest || Constant.isUserTest) {
            Toast.makeText(GlobalData.getContext(), "当前处于测试环境，请在发布前改为正式!!!!!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 执行登出操作。
     *
     */
    @ForCheck(current = "logoff",

            model = "登出",
            function = "logoff",
            next = "call_channel_logoff",
            expect = "logoff_success"
    )
    public void logoff(AllInUserListener listener) {
        // checkInit throws IllegalStateException before UserPlugin is asked to log off when no
        // context is stored.
        Check.write("{\"next\":[\"call_channel_logoff\"],\"expect\":[\"logoff_success\"],\"current\":\"logoff\",\"_method\":\"logoff\",\"function\":\"logoff\",\"model\":\"登出\"}");
        checkInit();
        UserPlugin.getInstance().requestLogoff(listener);
    }

    /**
     * 刷新令牌
     *
     * @param userListener 接口刷新结果回调
     */
    public void refreshToken(AllInUserListener userListener) {
        // Unlike logoff, this does not run checkInit.
        UserPlugin.getInstance().refreshToken(userListener);
    }

    /**
     * 拉起意见反馈并返回拉起结果
     *
     */
    public boolean openUserFeedback(Activity activity) {
        // Returns false and opens nothing when the SDK user id is null or empty. Otherwise it
        // starts AllInWebViewActivity with the feedback URL under the "webview_url" extra and
        // returns true.
        boolean result;

        if (TextUtils.isEmpty(UserPlugin.getInstance().getSdkUserId())) {
            result = false;
        } else {
            Intent intent = new Intent(activity, AllInWebViewActivity.class);
            intent.putExtra("webview_url", Constant.getUserFeedBackUrl());
            activity.startActivity(intent);
            result = true;
        }

        return result;
    }

    /**
     * 关闭悬浮球
     *
     */
    public void closeFloat() {
        UserPlugin.getInstance().closeFloat();
    }

    /**
     * Dispatches by request code. INIT_PERMISSION posts message 100, and the storage code goes to
     * UserPlugin. After that, every registered lifecycle listener gets the result whatever the
     * code was.
     */
    public void onRequestPermissionsResult(final Activity activity, int requestCode, final String[] permissions, final int[] grantResults) {
        Flog.d("check-allin","call onRequestPermissionsResult");
        if(requestCode == PermissionUtil.PermissionType.INIT_PERMISSION.getRequestCode()) {
            // grantResults is not inspected, so ISdk.onInit runs through mainHandler even when
            // permissions were denied.
            mainHandler.sendEmptyMessage(100);
        }

        if (PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode() == requestCode) {
            UserPlugin.getInstance().handlePermissionResult(activity, requestCode, permissions, grantResults);
        }

        for (ActivityLifeCycleListener lifeCycleListener : GlobalData.getActivityLifeCycleListener()) {
            lifeCycleListener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public void onProxyTerminate() {
        // Forwards process termination to every registered application listener, in list order.
        for (IApplicationListener applicationListener : GlobalData.getApplications()) {
            applicationListener.onProxyTerminate();
        }
    }

    /**
     * Forwards to UserPlugin without checkInit, as do openAccountCenter and switchLogin.
     */
    public void switchLoginIfLoggedIn() {
        UserPlugin.getInstance().switchLoginIfLoggedIn();
    }

    public void openAccountCenter(Activity activity) {
        UserPlugin.getInstance().openAccountCenter(activity);
    }

    /**
     * Checks only that GlobalData holds a context, which onAppAttachBaseContext or onAppCreate
     * sets. It does not verify that init itself has run.
     */
    private void checkInit() {
        if (GlobalData.getContext() == null) {
            Flog.e("checkInit", "login cancel,  allin sdk not init");
            throw new IllegalStateException("login cancel,  allin sdk not init");
        }
        Flog.d("checkInit", "check success");
    }

    /**
     * 开始实名认证/验证操作
     *
     */
    public void startRealNameVerify(AllInRealNameListener listener) {
        // Registers a real-name listener with UserPlugin. realNameVerify below instead queries the
        // anti-addiction status.
        checkInit();
        UserPlugin.getInstance().registerRealName(listener);
    }

    /**
     * 切换登录接口
     *
     * @param type 登录类型
     */
    public void switchLogin(UserType.Login type) {
        UserPlugin.getInstance().switchLogin(type);
    }

    /**
     * Forwards the restart to each registered activity lifecycle listener.
     */
    public void onRestart(final Activity activity) {
        Flog.d("check-allin","call onRestart");
        for (ActivityLifeCycleListener lifeCycleListener : GlobalData.getActivityLifeCycleListener()) {
            lifeCycleListener.onRestart(activity);
        }
    }

    /**
     * Reads kwai_app_id from the GlobalData properties, defaulting to "". An empty value throws a
     * RuntimeException, which aborts onAppCreate before the channel SDK, the plugins and the
     * downloader are set up.
     */
    private void checkAppIdConfigured() {
        String appId = GlobalData.getPropertieByKey("kwai_app_id", "");
        if (TextUtils.isEmpty(appId)) {
            throw new RuntimeException("kwai_app_id is null,please set before Application -> onCreate() ");
        }
    }

    /**
     * Passes the application to the ISdk plugin and then caches its channel. Without an ISdk
     * plugin the channel keeps whatever getChannel cached earlier, possibly null, which init later
     * reports as "Channel SDK init fail".
     */
    private void initThirdSdk(Application application) {
        ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);

        if (sdk != null) {
            sdk.initSDK(application);
            channel = sdk.getChannel();
            Flog.d("init", "channel:" + channel);
        }

        Flog.d("init", "instantiateThirdSDK");
    }

    /**
     * Called near the end of onAppCreate, after the push and share setup, so plugins see an
     * application that already has those initialised.
     */
    private void notifyPluginsAppCreate(Application application) {
        List<IPlugin> plugins = PluginsManager.getInstance().getPluginList(IPlugin.class);
        if (plugins.size() > 0) {
            for (IPlugin plugin : plugins) {
                plugin.onAppCreate(application);
            }
        }
    }

    /**
     * Returns the cached channel when NoneUtil accepts it as a valid string. Otherwise it asks
     * ISdk again and caches the answer. With no ISdk plugin, the old value is returned unchanged.
     */
    public static String getChannel() {
        if (NoneUtil.isValidString(channel)) {
            return channel;
        }
        ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
        if (sdk != null) {
            channel = sdk.getChannel();
        }
        return channel;
    }

    private static final String TAG_NAME = "check-allin";

    @ForCheck(current = "appCreate",
            model = "初始化",
            function = "init",
            next = "init",
            expect = "init_success"
    )
    public void onAppCreate(Application application) {
        // The order matters: the context is stored before anything reads it, logging starts before
        // the app id check, and that check runs before the channel SDK and plugin setup, so a
        // missing app id stops all of them.
        Check.write("{\"next\":[\"init\"],\"expect\":[\"init_success\"],\"current\":\"appCreate\",\"_method\":\"onAppCreate\",\"function\":\"init\",\"model\":\"初始化\"}");
        LaunchTracker.getInstance().onAppCreate();
        Flog.d(TAG_NAME,"call onAppCreate");
        GlobalData.setContext(application);
        AzerothInitTask.init(application);
        // getChannel runs here before initThirdSdk, so the channel is first taken from ISdk before
        // its initSDK call. initThirdSdk then overwrites the cached field.
        Flog.initLog(application, AllInSdkClient.getChannel());
        MonitorHelper.init(application);
        checkAppIdConfigured();
        initThirdSdk(application);
        Flog.initCrash(application);
        for (IApplicationListener applicationListener : GlobalData.getApplications()) {
            applicationListener.onProxyCreate(application);
        }
        // A second lifecycle callback, added to the ActivityLifeCycleManager registered in
        // onAppAttachBaseContext.
        application.registerActivityLifecycleCallbacks(AppForegroundStatusManager.getInstance());

        if (Push.getImpl() != null) {
            Push.getImpl().initOnAppCreate(application);
        }

        Share share = Share.getInstance();

        if (share != null) {
            share.init();
        }

        notifyPluginsAppCreate(application);

        FileDownloader.setup(application);
        // Turns off the FileDownloader library's own logging right after setup.
        FileDownloadLog.NEED_LOG = false;
        TaskDespatchManager.onAppStart();
        TaskDespatchManager.registerNetworkStateReceiver(application);
    }

    public void onActivityStarted(Activity activity) {
        // Shows the float window when an activity starts; onActivityCreated hides it.
        UserPlugin.getInstance().showFloatWindow(activity);
    }

    /**
     * Collects each requested type whose support is missing: 1 is user, 2 is pay and 3 is an ILog
     * plugin, and any other number always counts as failed. For example, {1, 3, 7} with user
     * supported and no ILog builds "3 7 ", which is reported as "[3 7]" with code 1002. Only when
     * nothing failed and the channel is non-empty does onSuccess fire.
     */
    private void reportInitResult(int[] requestTypes) {
        StringBuilder builder = new StringBuilder();
        if(requestTypes != null && requestTypes.length > 0) {
            for (Integer type : requestTypes) {
                if (type == 1) {
                    if (!UserPlugin.getInstance().isSupport("")) {
                        builder.append(type).append(" ");
                    }
                } else if (type == 2) {
                    if (!PayPlugin.getInstance().isSupport("")) {
                        builder.append(type).append(" ");
                    }
                } else if (type == 3) {
                    ILog logImp = PluginsManager.getInstance().getPluginInstance(ILog.class);
                    if (logImp == null) {
                        builder.append(type).append(" ");
                    }
                } else {
                    builder.append(type).append(" ");
                }
            }
        }

        // Read before the branch, but only the channel-success branch uses it.
        String versionInManifest = AllInSdkUtil.getMetaDataByKey("ALLIN_VERSION_NAME");
        if (builder.length() > 0) {
            String result = "The following plugs initialization failed:[" + builder.toString().trim() + "]";
            GlobalData.getAllInSdkListener().onError(1002, result);
        } else if (!TextUtils.isEmpty(channel)) {
            // The check is skipped when the meta-data is absent. A mismatch throws out of init,
            // so onSuccess is never reached.
            if (!TextUtils.isEmpty(versionInManifest) && !versionInManifest.equals("1.11.15")) {
                throw new RuntimeException("The current SDK version is 1.11.15, but the Android Manifest version is " + versionInManifest + "." +
                        "\nPlease add the following data to AndroidManifest:\n" + "<meta-data android:name=\"ALLIN_VERSION_NAME\" android:value=\"1.11.15\"/>");
            }
            // The listener's success callback receives the channel string cached by initThirdSdk.
            GlobalData.getAllInSdkListener().onSuccess(channel);
        } else {
            GlobalData.getAllInSdkListener().onError(1002, "Channel SDK init fail");
        }
    }

    /**
     * Returns the cached version if non-empty. Otherwise it asks ISdk and caches whatever it
     * returns. With no plugin it returns "" and nothing is cached.
     */
    public static String getVersion() {
        String result = "";
        if (!TextUtils.isEmpty(version)) {
            result = version;
        } else {
            ISdk pluginInstance = PluginsManager.getInstance().getPluginInstance(ISdk.class);
            if (pluginInstance != null) {
                result = pluginInstance.getVersion();
                version = result;
            }
        }

        return result;
    }

    /**
     * 唤起登录服务
     */
    @ForCheck(current = "login",
            model = "登录",
            function = "login_with_ui",
            next = "call_channel_login",
            expect = "login_success"
    )
    public void loginWithUi(AllInUserListener listener) {
        // The login click is logged before checkInit, so it is counted even when checkInit throws.
        Check.write("{\"next\":[\"call_channel_login\"],\"expect\":[\"login_success\"],\"current\":\"login\",\"_method\":\"login\",\"function\":\"login_with_ui\",\"model\":\"登录\"}");
        Statics.logLoginClickWithUI();
        checkInit();
        UserPlugin.getInstance().login(listener, null, true);
    }

    /**
     * 登录接口
     */
    @ForCheck(current = "login",
            model = "登录",
            function = "login_with_type",
            next = "call_channel_login",
            expect = "login_success"
    )
    public boolean loginWithType(AllInUserListener listener, UserType.Login loginType) {
        // The UI flag is true for every type except STAND_ALONE. A null loginType gives
        // STAND_ALONE.equals(null), which is false, so the flag is true. The plugin's result is
        // returned unchanged.
        Check.write("{\"next\":[\"call_channel_login\"],\"expect\":[\"login_success\"],\"current\":\"login\",\"_method\":\"login\",\"function\":\"login_with_type\",\"model\":\"登录\"}");
        Statics.logLoginClickWithType(loginType);
        checkInit();
        return UserPlugin.getInstance().login(listener, loginType, !UserType.Login.STAND_ALONE.equals(loginType));
    }

    /**
     * 退出
     */
    @ForCheck(current = "logoff",
            model = "退出",
            function = "exitApp",
            next = "call_channel_exit",
            expect = {"exit_app","exit_cancel"})
    public boolean exitApp(final AllInExitListener exitListener) {
        // Lets the ISdk plugin handle exit first. If there is no plugin, or onExit returns false,
        // exitListener.onExit(4001) is posted through ThreadUtil.executeUIDelay with zero delay.
        // The return value tells the caller whether the channel handled the exit.
        Check.write("{\"next\":[\"call_channel_exit\"],\"expect\":[\"exit_app\",\"exit_cancel\"],\"current\":\"logoff\",\"_method\":\"exitApp\",\"function\":\"exitApp\",\"model\":\"退出\"}");
        checkInit();
        boolean handled = false;
        Flog.logCustom("APP_EXIT", null);
        ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);

        if (sdk != null) {
            handled = sdk.onExit(exitListener);
        }
        // A final copy is needed so the anonymous Runnable can capture the result.
        final boolean exitHandled = handled;
        ThreadUtil.executeUIDelay(new Runnable() {
            @Override
            public void run() {
                if (!exitHandled) {
                    exitListener.onExit(4001);
                }
            }
        }, 0);

        return handled;
    }

    /**
     * 数据上报接口
     *
     */
    @ForCheck(current = "reportExtraData",

            model = "数据上报",
            function = "userReport",
            expect = "reportExtraData"
    )
    public void reportExtraData(ReportModel reportModel) {
        // checkInit guards the forwarding of role data to UserPlugin.
        Check.write("{\"expect\":[\"reportExtraData\"],\"current\":\"reportExtraData\",\"_method\":\"reportExtraData\",\"function\":\"userReport\",\"model\":\"数据上报\"}");
        checkInit();
        UserPlugin.getInstance().reportRoleData(reportModel);
    }

    /**
     * 开始实名认证/验证操作
     */
    public void realNameVerify(AllInRealNameListener listener) {
        // Queries the anti-addiction status, with the same checkInit guard as the other user
        // calls.
        checkInit();
        UserPlugin.getInstance().queryAntiAddictionStatus(listener);
    }

    /**
     * Forwards application-level configuration changes to every registered application listener.
     */
    public void onAppConfigurationChanged(Configuration newConfig) {
        for (IApplicationListener applicationListener : GlobalData.getApplications()) {
            applicationListener.onProxyConfigurationChanged(newConfig);
        }
    }

    public void onActivityCreated(Activity activity) {
        UserPlugin.getInstance().hideFloatWindow(activity);
    }

    /**
     * Both overloads return UserPlugin's result directly and skip checkInit.
     */
    public boolean bindAccount() {
        return UserPlugin.getInstance().bind();
    }

    public boolean bindAccount(UserType.Login loginType) {
        return UserPlugin.getInstance().bind(loginType);
    }

    /**
     * 设置数据
     *
     * @param map : key：属性标识；value：属性内容
     */
    public void setProperties(Map<String, String> map) {
        // A null or empty map throws IllegalArgumentException. setProperties is one way to supply
        // kwai_app_id, which onAppCreate requires.
        if (map == null || map.size() <= 0) {
            throw new IllegalArgumentException(" params is null");
        }
        GlobalData.setProperties(map);
    }

    /**
     * 支付接口
     */
    @ForCheck(current = "call_pay",
            model = "支付",
            function = "pay",
            next = "call_channel_pay",
            expect = "pay_finish"
    )
    public void pay(PayModel payModel, AllInPayListener listener) {
        // Unlike the login calls, checkInit runs before the pay statistic is logged, so a call
        // with no context records nothing.
        Check.write("{\"next\":[\"call_channel_pay\"],\"expect\":[\"pay_finish\"],\"current\":\"call_pay\",\"_method\":\"pay\",\"function\":\"pay\",\"model\":\"支付\"}");
        checkInit();
        Statics.logPayFuncCall(payModel);
        PayPlugin.getInstance().pay(payModel, listener);
    }

    /**
     * 显示提现列表
     */
    @ForCheck(current = "show_cask",
            model = "提现",
            function = "show_cash_list",
            next = "call_channel_cash_show",
            expect = {"cash_success","cash_cancel"}
    )
    public void showCashList(Activity context, String params) {
        // Passes the activity and the raw params string straight to PayPlugin after checkInit.
        Check.write("{\"next\":[\"call_channel_cash_show\"],\"expect\":[\"cash_success\",\"cash_cancel\"],\"current\":\"show_cask\",\"_method\":\"showCashList\",\"function\":\"show_cash_list\",\"model\":\"提现\"}");
        checkInit();
        PayPlugin.getInstance().showCashList(context, params);
    }

    /**
     * 提现接口
     */
    @ForCheck(current = "call_cash",
            model = "提现",
            function = "cash",
            next = "call_channel_cash",
            expect = {"cash_success","cash_cancel"}
    )
    public void cash(Activity context, String params, int cashType, AllInCashListener listener) {
        // Same pattern as showCashList, adding the cash type and a result listener.
        Check.write("{\"next\":[\"call_channel_cash\"],\"expect\":[\"cash_success\",\"cash_cancel\"],\"current\":\"call_cash\",\"_method\":\"cash\",\"function\":\"cash\",\"model\":\"提现\"}");
        checkInit();
        PayPlugin.getInstance().cash(context, params, cashType, listener);
    }

    /**
     * 下载任务状态上报接口
     */
    public static void reportDownload(
            String url,
            String path,
            String fileName,
            String fileHash,
            DownloadStatusType type,
            String appPackageName,
            long appVersionCode,
            DownloadResourceType resourceType,
            long downloadedSize,
            long allSize,
            long downloadSpanMills,
            int downTries,
            String downResult,
            String remark,
            String md5) {
        // The host comes from android.net.Uri. String.valueOf turns a null url into the text
        // "null", so Uri.parse never receives null.
        CdnDownloadTask.reportCdnDownload(path,
                url,android.net.Uri.parse(String.valueOf(url)).getHost(),"",type,downResult,downloadSpanMills,resourceType,
                downloadedSize,allSize,allSize,downTries,"",remark,"");
    }

    public void reportGameConsumption(double amount) {
        // Forwards the amount to UserPlugin without checkInit.
        UserPlugin.getInstance().reportGameConsumption(amount);
    }

    /**
     * Forwards the new intent to each registered activity lifecycle listener.
     */
    public void onNewIntent(final Activity activity, final Intent intent) {
        Flog.d("check-allin","call onNewIntent");
        for (ActivityLifeCycleListener lifeCycleListener : GlobalData.getActivityLifeCycleListener()) {
            lifeCycleListener.onNewIntent(activity, intent);
        }
    }


    /**
     * onConfigurationChanged 在横竖屏切换时，会回调
     */
    public void onConfigurationChanged(final Activity activity, final Configuration newConfig) {
        // Forwards to each registered listener in list order.
        Flog.d("check-allin","call onConfigurationChanged");
        for (ActivityLifeCycleListener lifeCycleListener : GlobalData.getActivityLifeCycleListener()) {
            lifeCycleListener.onConfigurationChanged(activity, newConfig);
        }
    }

    public void onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        // Every registered listener receives each result; no request code is filtered here.
        Flog.d("check-allin","call onActivityResult");
        for (ActivityLifeCycleListener lifeCycleListener : GlobalData.getActivityLifeCycleListener()) {
            lifeCycleListener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * First setup stage, run before onAppCreate. It stores the application as the context and
     * creates a main-thread handler, then prepares logging, Report and boot helpers. Only after
     * that does it notify the application listeners.
     */
    public void onAppAttachBaseContext(Application application, Context base) {
        LaunchTracker.getInstance().onAttachBaseContext();
        AttachHelper.onAttach(application);
        GlobalData.setContext(application);
        GlobalData.setMainThreadHanlder(new Handler(Looper.getMainLooper()));
        Flog.init(application, base);
        // Routes every Check.write record into Flog debug output under the check-allin tag.
        Check.setLog(new Check.ILog() {
            @Override
            public void writeCheckLog(String s) {
                Flog.d("check-allin",s);
            }
        });

        Report.init(base);
        GlobalData.clean();
        BootHelper.init();
        // Registers the tracker whose getLastActivity checkRequiredPermissions later reads.
        application.registerActivityLifecycleCallbacks(ActivityLifeCycleManager.getInstance());
        for (IApplicationListener applicationListener : GlobalData.getApplications()) {
            applicationListener.onProxyAttachBaseContext(base);
        }
        Flog.d("check-allin","call onAppAttachBaseContext");
    }

    public AntiAddictInfo getAntiAddictInfo() {
        return null;
    }
}
