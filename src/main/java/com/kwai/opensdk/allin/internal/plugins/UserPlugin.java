/*
 * A process-wide singleton that fronts a pluggable user/account implementation. It looks the
 * implementation up once, then forwards account operations to it: login, logoff, token refresh,
 * account switch, bind, floating widget, role reporting, and real-name and anti-addiction checks.
 * Most of these methods first ask isSupport and hand the plugin call to ThreadUtil.executeUI. When
 * a capability is missing they report error 1004 to a stored listener, or to the global SDK
 * listener if none is stored. Login may first request the storage permission and park a retry,
 * which handlePermissionResult runs when the permission dialog answers. Login results arrive
 * through saveLoginState and clearLoginState, and the getters and queryUserInfo read that state.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserInfoListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PassportInfo;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.DefaultPluginImpl;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.manager.UserInfoManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.util.Arrays;

/**
 * Implements both the plugin lifecycle (init/isSupport) and the V2 user calls, so the same object
 * is both the facade and a delegate of the resolved plugin.
 */
public class UserPlugin implements IPlugins, IUserV2 {

    /**
     * Null until init finds a registered IUser or accepts the default implementation; every
     * forwarding method reads it.
     */
    protected IUser user;
    /**
     * Set after the first registry lookup even when that lookup returns null, so the registry is
     * queried at most once per process.
     */
    private boolean initialized;
    private String roleLevel;
    /**
     * Overwritten by login, requestLogoff and refreshToken; the other methods reuse whichever
     * listener was stored last for their error reports.
     */
    private AllInUserListener userListener;
    private AllInRealNameListener realNameListener;
    private static UserPlugin instance = new UserPlugin();
    /**
     * Starts as NONE_LOGIN and becomes LOGINING inside the login runnables; any other transition
     * happens only through setLoginStatus.
     */
    private LoginStatusType loginStatus = LoginStatusType.NONE_LOGIN;
    private User userInfo = new User();
    private PassportInfo passportInfo = new PassportInfo();
    private LoginState loginState = new LoginState();
    /**
     * Filled by saveLoginState; sdkToken and sdkUserId stay null until the first save, and
     * clearLoginState sets them to "" rather than null.
     */
    private static final class LoginState{
        String sdkToken;
        String sdkUserId;
        boolean newUser;
    }
    @Override
    public void init() {
        if (!initialized) {
            user = PluginsManager.getInstance().getPluginInstance(IUser.class);
            initialized = true;
        }
        // The default implementation is used only when DefaultPluginImpl reports hasNoProperties;
        // otherwise user stays null and isSupport answers false for every name.
        if (user == null) {
            if(DefaultPluginImpl.getInstance().hasNoProperties()){
                user = DefaultPluginImpl.getInstance();
            }
        }
        Flog.d("user", "userInit:" + user);
    }

    public boolean isNewUser() {
        return loginState.newUser;
    }

    @Override
    public boolean isSupport(String name) {
        // Lazily runs init so capability checks work even if the plugin manager never called it.
        if (!initialized) {
            init();
        }
        boolean support = false;
        if (null == user) {
            Flog.v("User", " isSupport :" + name + " false ,user is null");
        } else {
            // An empty name is treated as supported whenever a plugin exists, without consulting
            // the plugin.
            if ("".equals(name)) {
                support = true;
            } else {
                support = "".equals(name) || user.isMethodSupport(name);
            }
        }
        return support;
    }

    /**
     * Holds a deferred retry of login while the permission dialog is open; it is cleared when it
     * runs, so each request yields at most one retry.
     */
    private Runnable pendingPermissionTask = null;
    @Override
    public boolean login(final AllInUserListener listener, final UserType.Login loginType, final boolean needCheckPermission) {
        Flog.d("User","开始登录流程");
        // The listener is stored before the null check, so a null argument clears the stored
        // listener and then throws.
        userListener = listener;
        if (listener == null) {
            Flog.d("User","userListener is null");
            throw new java.security.InvalidParameterException("userListener is null");
        }
        boolean hasPermission =  PermissionUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Flog.d("login", "hasPermission:" + hasPermission + " need check:" + needCheckPermission);
        // The storage permission is requested only when it is missing, the caller asked for the
        // check, and the static counter is below 3. Example: calls 1 to 3 raise the counter to 1,
        // 2 and 3, and the third also logs an exception. From then on, every login skips the wait
        // and proceeds without the permission.
        if(!hasPermission && needCheckPermission && permissionRetryCount<3){
            Flog.d("login","wait Permission callBack");
            Activity topActivity = ActivityLifeCycleManager.getInstance().getLastActivity();
            // Without a tracked activity or on API levels below 23, the code falls through and
            // logs in without waiting for the permission.
            if(topActivity != null && Build.VERSION.SDK_INT >= 23){
                pendingPermissionTask = new Runnable() {
                    @Override
                    public void run() {
                        // The retry clears itself and passes needCheckPermission false, so it
                        // cannot request the permission again or loop.
                        pendingPermissionTask = null;
                        login(listener, loginType, false);
                    }
                };
                permissionRetryCount++;
                if(permissionRetryCount > 2){
                    Flog.logException(new IllegalStateException(" This method \"onRequestPermissionsResult\" is not implemented on the activity"));
                }
                PermissionUtil.requestPermissions(topActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
                // Returns false while waiting; the actual login happens later, when
                // handlePermissionResult runs the pending task.
                return false;
            }
        }
        // A null loginType skips the typed (V2) path and goes straight to the legacy login.
        if (loginType != null) {
            if (isSupport("login-v2") && user instanceof IUserV2) {
                Flog.d("login","v2 login");
                // Only a plugin that can log in without UI gets the call; otherwise nothing is
                // scheduled and false is returned. The scheduled call passes along the caller's
                // original needCheckPermission.
                boolean supportNoUi = ((IUserV2) user).isSupportLoginWithoutUi(loginType);
                if (supportNoUi){
                    ThreadUtil.executeUI(new Runnable() {
                        @Override
                        public void run() {
                            loginStatus = LoginStatusType.LOGINING;
                            ((IUserV2) user).login(listener, loginType,needCheckPermission);
                        }
                    });
                }
                return supportNoUi;
            } else if ("ks".equals(AllInSDKClient.getChannel())){
                Flog.d("User","call sdk login support:"+loginType);
                return false;
            }
        }
        // The legacy path returns true both when it schedules the login and when it reports 1004.
        // userListener is non-null here because of the earlier check.
        if (isSupport("login")) {
            Flog.d("User","call sdk login support");
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    // Status becomes LOGINING on the UI thread, just before the plugin is called.
                    loginStatus = LoginStatusType.LOGINING;
                    user.login();
                }
            });
            return true;
        } else {
            Flog.d("User","sdk not support");
            userListener.onError(1004, "This method does not support");
            return true;
        }
    }

    /**
     * Stores the listener even when it is null, which redirects later error reports from other
     * methods to the global listener.
     */
    public void requestLogoff(final AllInUserListener listener) {
        userListener = listener;
        if (isSupport("logoff")) {
            ThreadUtil.executeUI(new Runnable() {

                @Override
                public void run() {
                    user.logoff();
                }
            });
        } else {
            if (listener == null) {
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            } else {
                listener.onError(1004, "This method does not support");
            }
        }
    }


    @Override
    public boolean refreshToken(final AllInUserListener listener) {
        userListener = listener;
        // Unsupported refresh returns false without calling any listener, unlike most other
        // methods here.
        if (isSupport("REFRESH_TOKEN") && user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).refreshToken(listener);
                }
            });
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void reportGameConsumption(double amount) {
        // Skips the isSupport check (and therefore init); if user is null or not IUserV2, the
        // amount is silently dropped.
        if(user instanceof IUserV2){
            ((IUserV2)user).reportGameConsumption(amount);
        }
    }

    @Override
    public void switchLogin(final UserType.Login loginType) {
        // SWITCH_ACCOUNT is the capability name for the typed switch; switchLoginIfLoggedIn checks
        // "switchLogin" instead.
        if (isSupport("SWITCH_ACCOUNT") && user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2) user).switchLogin(loginType);
                }
            });
        }else{
            if(userListener !=null){
                userListener.onError(1004, "This method does not support");
            }else{
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }
    public void switchLoginIfLoggedIn() {
        if (isSupport("switchLogin")) {
            // A switch is attempted only while a user id that passes NoneUtil.isValidString is
            // saved; otherwise error 2011 is reported instead of 1004.
            if(NoneUtil.isValidString(getSdkUserId())){
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        user.switchLogin();
                    }
                });
            }else{
                if(userListener !=null){
                    userListener.onError(2011, "need login first");
                }else{
                    GlobalData.getAllInSdkListener().onError(2011, "need login first");
                }
            }

        }else{
            if(userListener !=null){
                userListener.onError(1004, "This method does not support");
            }else{
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }



    @Override
    public boolean bind() {
        // The untyped bind checks "bind" and returns false silently when unsupported, whereas the
        // typed overload checks "bind_v2" and also reports 1004.
        if (isSupport("bind")&& user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2)user).bind();
                }
            });
           return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean bind(final UserType.Login loginType) {
        if (isSupport("bind_v2")&& user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2)user).bind(loginType);
                }
            });
            return true;
        } else {
            if(userListener !=null){
                userListener.onError(1004, "This method does not support");
            }else{
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
            return false;
        }
    }

    /**
     * Replaces the whole userInfo reference with the caller's object; passportInfo and loginStatus
     * are left untouched.
     */
    public void saveLoginState(AccountModel accountModel,User userInfo){
        loginState.sdkToken = accountModel.getSdkToken();
        loginState.sdkUserId = accountModel.getSdkUserId();
        loginState.newUser = accountModel.isNewUser();
        this.userInfo = userInfo;
    }

    /**
     * Only the token and user id are reset; newUser, userInfo and loginStatus keep their old
     * values, and TaskDespatchManager is told about the logoff.
     */
    public void clearLoginState(){
        loginState.sdkToken = "";
        loginState.sdkUserId="";
        TaskDespatchManager.onLogoff();
    }

    /**
     * The activity is captured by the runnable and used when the UI call runs, not at the time of
     * this call.
     */
    public void showFloatWindow(final Activity activity) {
        if (isSupport("showFloat")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.showFloat(activity);
                }
            });

        } else {
            if(userListener!=null){
                userListener.onError(1004, "This method does not support");
            }else{
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    public void hideFloatWindow(final Activity activity) {
        if (isSupport("hideFloat")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.hideFloat(activity);
                }
            });

        } else {
            if(userListener !=null){
                userListener.onError(1004, "This method does not support");
            }else{
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }
    /**
     * 关闭浮标
     */
    @Override
    public void closeFloat() {
        // Unsupported closeFloat is silently ignored, with no error callback.
        if (isSupport("close_float")&& user instanceof IUserV2) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    ((IUserV2)user).closeFloat();
                }
            });
        }
    }

    @Override
    public boolean isSupportLoginWithoutUi(UserType.Login loginType){
        // Uses the same gate as the typed login branch, so callers can predict whether
        // login(listener, type, ...) will schedule anything.
        if(isSupport("login-v2") && user instanceof IUserV2){
            return ((IUserV2) user).isSupportLoginWithoutUi(loginType);
        }
        return false;
    }


    public void reportRoleData(final ReportModel reportModel) {
        if (isSupport("reportExtraData")) {
            // roleLevel is cached only when reporting is supported, and it is set before the
            // plugin call runs.
            roleLevel = reportModel.getRoleLevel();
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.reportExtraData(reportModel);
                }
            });
        } else {
            // This error always goes to the global listener, even when a user listener is stored.
            GlobalData.getAllInSdkListener().onError(1004, "This method 'reportExtraData' does not support");
        }
    }


    public void openAccountCenter(final Activity activity) {
        if (isSupport("showAccountCenter")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.showAccountCenter(activity);
                }
            });
        } else {
            if(userListener !=null){
                userListener.onError(1004, "This method does not support");
            }else{
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    public void registerRealName(AllInRealNameListener listener) {
        // realNameListener is shared with queryAntiAddictionStatus; whichever method was called
        // last owns the callbacks.
        realNameListener = listener;
        if (isSupport("realNameRegister")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.realNameRegister();
                }
            });
        } else {
            if(realNameListener != null){
                realNameListener.onError(1004, "This method does not support");
            }else{
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    public void queryAntiAddictionStatus(AllInRealNameListener listener) {
        realNameListener = listener;
        if (isSupport("queryAntiAddiction")) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    user.queryAntiAddiction();
                }
            });
        } else {
            if(realNameListener != null){
                realNameListener.onError(1004, "This method does not support");
            }else{
                GlobalData.getAllInSdkListener().onError(1004, "This method does not support");
            }
        }
    }

    /**
     * The only way to move the status out of LOGINING; the login callbacks are expected to call
     * it.
     */
    public void setLoginStatus(LoginStatusType loginStatus) {
        this.loginStatus = loginStatus;
    }

    public LoginStatusType getLoginStatus() {
        return loginStatus;
    }

    public String getSdkToken() {
        return loginState.sdkToken;
    }

    public String getSdkUserId() {
        return loginState.sdkUserId;
    }

    public User getUserInfo() {
        return userInfo;
    }

    public AllInUserListener getUserListener() {
        return userListener;
    }
    public AllInRealNameListener getRealNameListener() {
        return realNameListener;
    }
    public String getRoleLevel() {
        // Falls back to "0" when nothing was reported or the reported level was empty, e.g. null
        // gives "0" and "12" gives "12".
        return TextUtils.isEmpty(roleLevel) ? "0" : roleLevel;
    }

    public PassportInfo getPassportInfo() {
        return passportInfo;
    }
    public void setPassportInfo(PassportInfo info){
        passportInfo = info;
    }

    public static UserPlugin getInstance() {
        return instance;
    }
    public void queryUserInfo(final AllInUserInfoListener listener){
        if(listener!=null){
            // A null listener means no query is made at all. The query runs on AsyncTask's shared
            // background executor and reads loginState at run time, so a clearLoginState in
            // between is seen. onResult is delivered on that background thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    User user = UserInfoManager.queryUserInfo(loginState.sdkUserId,loginState.sdkToken);
                    if(listener !=null){
                        listener.onResult(user);
                    }
                }
            });
        }
    }

    /**
     * Only the request code is checked, not grantResults, so the pending login is retried whether
     * the permission was granted or denied. It runs synchronously on the caller's thread.
     */
    public void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Flog.d("User","onRequestPermissionsResult:"+requestCode+"/"+ Arrays.deepToString(permissions));
        if(requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()){
            if(pendingPermissionTask != null){
                pendingPermissionTask.run();
            }
        }
    }

    /**
     * Static, shared by every login call for the life of the process, and never reset in this
     * class, so the three-request limit is global.
     */
    private static int permissionRetryCount = 0;
}
