/*
 * Runs the shared part of phone login: it holds the host activity, a main-looper handler, and the
 * request code and listener of the current login. A subclass calls setRequestListener and
 * showLoading, then passes a server response to handleResponse. On the main thread, handleResponse
 * either opens the authorization web page with a cookie built from the response, shows an account
 * picker when the phone has several accounts, or logs the error. Work that touches the UI goes
 * through post, which stops running anything once release has cleared the handler. When
 * onActivityResult sees the matching request code, it closes the loading dialog and ends the login
 * through the listener.
 */
package com.kwai.opensdk.phonelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.UrlBuilder;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.login.auth.view.AuthH5PageView;
import com.kwai.opensdk.view.ActivityView;
import com.kwai.opensdk.view.DialogManager;
import com.kwai.opensdk.view.MultiUserSelectView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasePhoneLoginManager {

    /**
     * Host activity used for dialogs, views, token requests and the cookie's device id; release
     * sets it to null.
     */
    protected Activity activity;
    /**
     * Request code of the current login; onActivityResult ignores results that carry any other
     * code.
     */
    protected int requestCode;
    /**
     * Bound to the main looper, so posted work runs on the UI thread in the order it was posted;
     * null after release.
     */
    private Handler handler;
    private LoginViewVisibilityListener listener;
    private LoadingDialog loadingDialog;

    /**
     * The handler uses Looper.getMainLooper, so the manager can be constructed on any thread.
     */
    public BasePhoneLoginManager() {
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * After this runs, post, showLoading and hideLoading do nothing, because the handler is null
     * and pending runnables have been removed.
     */
    public void release() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        activity = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        loadingDialog = null;
        listener = null;
    }

    /**
     * Call this before a login starts; it replaces the previous listener, so only the latest login
     * receives onLoginEnd.
     */
    protected void setRequestListener(int requestCode, LoginViewVisibilityListener listener) {
        this.listener = listener;
        this.requestCode = requestCode;
    }

    /**
     * Hiding the loading dialog is itself posted, so it takes effect after any showLoading that
     * was already queued.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return;
        }
        hideLoading();
        if (listener != null) {
            listener.onLoginEnd();
        }
    }

    /**
     * Runs the runnable on the main thread; after release it is dropped silently.
     */
    protected void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * The dialog is created on the main thread, and the reference is kept so that hideLoading and
     * release can dismiss it.
     */
    protected void showLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                loadingDialog = LoadingDialog.show(activity, false);
            }
        });
    }

    /**
     * Callable from worker threads; because the handler is sequential, it runs after any earlier
     * posted showLoading.
     */
    protected void hideLoading() {
        post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * Only logs the code and message on the main thread; the user sees nothing.
     */
    protected void showErrorTip(final int errorCode, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                Log.e("BasePhoneLoginManager", " showErrorTip " + errorCode + "  " + msg);
            }
        });
    }

    /**
     * Parses the response on the main thread. With result 1 the auth page opens and the loading
     * dialog stays until onActivityResult. With 100110031 the loading is hidden and the account
     * picker opens. Any other result is logged with error_msg, and JSON that will not parse is
     * logged with code 0 and the exception message.
     */
    protected void handleResponse(final int requestCode, final String scope, final String response) {
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // 登录成功
                    if (jsonObject.optInt("result") == 1) {
                        openAuthPage(requestCode, scope, jsonObject);
                    } else if (jsonObject.optInt("result") == 100110031) {// 多账号情况
                        hideLoading();
                        handleMultiUser(requestCode, scope, jsonObject);
                    } else {
                        hideLoading();
                        showErrorTip(jsonObject.optInt("result"), jsonObject.optString("error_msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideLoading();
                    showErrorTip(0, "" + e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the picker list from the userInfos entries and shows it. Choosing an account starts a
     * worker-thread exchange of multiUserToken plus the chosen userId. A reply with result 1 opens
     * the auth page; an empty, failing or unparsable reply logs the error and ends the login.
     */
    protected void handleMultiUser(final int requestCode, final String scope, final JSONObject jsonObject) {
        if (listener != null) {
            listener.onLoginStart();
        }
        List<MultiUserSelectView.MultiUserInfo> list = new ArrayList<>();
        try {
            final String countryCode = jsonObject.optString("countryCode");
            final String multiUserToken = jsonObject.optString("multiUserToken");
            final String phone = jsonObject.optString("phone");
            // getJSONArray throws when userInfos is missing, unlike the optString calls, and that
            // sends control to the catch below.
            JSONArray userInfos = jsonObject.getJSONArray("userInfos");
            for (int i = 0; i < userInfos.length(); i++) {
                JSONObject userJson = userInfos.getJSONObject(i);
                if (userJson != null) {
                    MultiUserSelectView.MultiUserInfo userInfo = new MultiUserSelectView.MultiUserInfo(userJson.optString("name"), userJson.optString("headUrl"), userJson.optString("userId"));
                    list.add(userInfo);
                }
            }
            MultiUserSelectView multiUserSelectView = new MultiUserSelectView(activity, new MultiUserSelectView.UserSelectListener() {
                @Override
                public void onSelected(final MultiUserSelectView.MultiUserInfo multiUserInfo) {
                    // A null selection counts as a cancel and ends the login.
                    if (multiUserInfo != null) {
                        showLoading();
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Blocking network call, which is why it runs on the AsyncTask
                                // executor.
                                String response = GameTokenManager.getTokenByTargetId(activity, countryCode, phone, multiUserToken, multiUserInfo.userId);
                                // Hidden before the response is checked, so the dialog closes on
                                // every outcome.
                                hideLoading();
                                if (TextUtils.isEmpty(response)) {
                                    showErrorTip(-10002, "");
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (listener != null) {
                                                listener.onLoginEnd();
                                            }
                                        }
                                    });
                                } else {
                                    try {
                                        final JSONObject resp = new JSONObject(response);
                                        // 换取失败时报告服务端的错误并结束登录，不打开授权页
                                        if (resp.optInt("result") != 1) {
                                            showErrorTip(resp.optInt("result"), resp.optString("error_msg"));
                                            post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) {
                                                        listener.onLoginEnd();
                                                    }
                                                }
                                            });
                                            return;
                                        }
                                        // openAuthPage builds views, so it is posted back to the
                                        // main thread.
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                openAuthPage(requestCode, scope, resp);
                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("BasePhoneLoginManager", "" + e.getMessage());
                                        showErrorTip(0, "" + e.getMessage());
                                        post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (listener != null) {
                                                    listener.onLoginEnd();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    } else {
                        if (listener != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because release may clear the listener before
                                    // this runnable runs.
                                    if (listener != null) {
                                        listener.onLoginEnd();
                                    }
                                }
                            });
                        }
                    }
                }
            }, list);
            // Reuses the existing DialogManager, or initializes one with this activity.
            DialogManager dialogManager = DialogManager.getInstance();
            if (dialogManager == null) {
                dialogManager = DialogManager.init(activity);
            }
            dialogManager.show(multiUserSelectView);
        } catch (Exception e) {
            Log.e("BasePhoneLoginManager", "" + e.getMessage());
            showErrorTip(0, "" + e.getMessage());
            // Called directly because handleMultiUser runs inside handleResponse's posted runnable
            // on the main thread.
            if (listener != null) {
                listener.onLoginEnd();
            }
        }
    }

    /**
     * Builds the auth URL from the app id, response type "code", a fixed state value and the
     * scope. The URL, request code, cookie and page flag go into intent extras for AuthH5PageView,
     * which is tagged with the same request code that onActivityResult checks.
     */
    protected void openAuthPage(int requestCode, String scope, JSONObject jsonObject) {
        if (listener != null) {
            listener.onLoginStart();
        }
        String authUrl = UrlBuilder.buildAuthUrl(KwaiAPIFactory.getAppId(), "code", "1234", scope, KwaiAPIFactory.getContext());
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("extra_url", authUrl);
        bundle.putInt("extra_request_code", requestCode);
        bundle.putString("extra_cookie", buildCookie(jsonObject));
        bundle.putBoolean("extra_is_authorization_h5_page", true);
        intent.putExtras(bundle);
        ActivityView authH5PageView = new AuthH5PageView(activity, intent);
        authH5PageView.setRequest(requestCode);
        DialogManager dialogManager = DialogManager.getInstance();
        if (dialogManager == null) {
            dialogManager = DialogManager.init(activity);
        }
        dialogManager.show(authH5PageView);
    }

    /**
     * Absent fields become empty values because optString returns "". Example: a session token
     * abc, user 42 and device id d1 give three pairs joined by semicolons with no spaces, ending
     * in ";userId=42;did=d1".
     */
    private String buildCookie(JSONObject jsonObject) {
        StringBuilder builder = new StringBuilder();
        String st = jsonObject.optString("kuaishou.oauth_st");
        String userId = jsonObject.optString("userId");
        builder.append("kuaishou.oauth_st=" + st)
                .append(";")
                .append("userId=" + userId)
                .append(";")
                .append("did=" + GlobalConfig.getDeviceId(activity));
        return builder.toString();
    }
}
