/*
 * Runs SMS-code login for +86 numbers. sendCode requests a code on a worker thread, records the
 * send time per phone on success, and reports back on the main thread. login shows the code input
 * view with the seconds left in a 60-second resend countdown. When input ends, the code is
 * verified off the main thread, and a success or multi-account response goes to handleResponse.
 * isCodeSent reads the same timestamps, and released stops sendCode from reporting after release.
 */
package com.kwai.opensdk.phonelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.phonelogin.callback.SmsVerifyCallback;
import com.kwai.opensdk.view.DialogManager;
import com.kwai.opensdk.view.PhoneSmsInputView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhoneLoginManager extends BasePhoneLoginManager {

    /**
     * Set before a verification starts on a worker thread and cleared when it finishes; while it
     * is set, new inputs are ignored.
     */
    private boolean verifying;
    /**
     * Maps each phone number to the time in milliseconds of its last successful send; it is
     * written only in sendCode's posted runnable.
     */
    private Map<String, Long> lastSendTimes;
    private boolean released;

    public PhoneLoginManager() {
        super();
        lastSendTimes = new HashMap<>();
    }

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
    }

    @Override
    public void release() {
        // The base state is cleared first, and then the flag that sendCode checks after its
        // request returns.
        super.release();
        released = true;
    }

    public void sendCode(final String phone, final SendCodeCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String response = GameTokenManager.requestMobileCode(activity, "+86", phone);
                // The request has already been made at this point. A null callback also skips the
                // timestamp, so such a send is not counted by login or isCodeSent.
                if (released || callback == null) {
                    return;
                }
                // An empty response reports -10002 on the main thread.
                if (TextUtils.isEmpty(response)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSendFailure(-10002, "");
                        }
                    });
                    return;
                }
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonObject.optInt("result") == 1) {
                                // Recorded only when result is 1, on the main thread, before the
                                // callback is told.
                                lastSendTimes.put(phone, System.currentTimeMillis());
                                callback.onSendSuccess();
                            } else {
                                callback.onSendFailure(jsonObject.optInt("result"), jsonObject.optString("error_msg"));
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e("PhoneCodeLoginManager", e.getMessage());
                    // A reply that will not parse reports code 0 with the exception message.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSendFailure(0, "" + e.getMessage());
                        }
                    });
                }
            }
        });
    }


    /**
     * Shows the code input view for phone; scope is passed on as the auth scope.
     */
    public void login(final int requestCode, final String phone, final String scope, final LoginViewVisibilityListener listener) {
        super.setRequestListener(requestCode, listener);
        // After setRequestListener, the base fields hold this request code and listener for
        // handleResponse and onActivityResult.
        this.requestCode = requestCode;
        if (listener != null) {
            listener.onLoginStart();
        }
        Intent intent = new Intent();
        // Seconds left in the countdown, with integer division truncating. Example: a send 15.9 s
        // ago gives 60 - 15 = 45, and a phone with no send gives 60. A send 75 s ago gives -15,
        // which is passed on as it is.
        Long sendTime = lastSendTimes.get(phone);
        if (sendTime == null) {
            intent.putExtra("extra_last_time", 60);
        } else {
            intent.putExtra("extra_last_time", 60 - (int) ((System.currentTimeMillis() - sendTime) / 1000));
        }
        intent.putExtra("extra_phone_num", phone);
        PhoneSmsInputView phoneSmsInputView = new PhoneSmsInputView(activity, intent, new PhoneSmsInputView.UserInputSmsCodeListener() {
            @Override
            public void onUserCancel() {
                // Cancelling ends the login and does not touch the loading dialog.
                if (listener != null) {
                    listener.onLoginEnd();
                }
            }

            @Override
            public void onInputEnd(final String mobile, final String smsCode, final SmsVerifyCallback callback) {
                if (!verifying) {
                    verifying = true;
                    showLoading();
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Blocking verification with the fixed +86 prefix, run off the main
                            // thread.
                            String response = GameTokenManager.getTokenByMobileCode(activity, "+86", mobile, smsCode);
                            // Hidden before the outcome is known, so every path closes the dialog.
                            hideLoading();
                            if (TextUtils.isEmpty(response)) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    int errorCode = jsonObject.optInt("result");
                                    // Result 1 or 100110031 goes to handleResponse, which opens
                                    // the auth page or the account picker. Other codes call
                                    // onFailure only, with no error tip.
                                    if (errorCode == 1 || errorCode == 100110031) {
                                        handleResponse(requestCode, scope, response);
                                        if (callback != null) {
                                            callback.onSuccess();
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onFailure();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("PhoneCodeLoginManager", "" + e.getMessage());
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            }
                            // Cleared after every outcome, including a caught parse failure, so
                            // the next input can verify again.
                            verifying = false;

                        }
                    });
                }
            }

            @Override
            public void onResendCode(String phoneNum, SendCodeCallback callback) {
                // Reuses sendCode, so a successful resend restarts the timestamp for that phone.
                sendCode(phoneNum, callback);
            }

            @Override
            public void onVerifySuccess() {

            }
        });
        // Reuses the existing DialogManager, or initializes one with this activity.
        DialogManager dialogManager = DialogManager.getInstance();
        if (dialogManager == null) {
            dialogManager = DialogManager.init(activity);
        }
        dialogManager.show(phoneSmsInputView);
    }

    /**
     * True only when the last successful send is at most 60000 ms old. Example: 59 s ago gives
     * true, 61 s ago gives false, and a phone never sent to gives false.
     */
    public boolean isCodeSent(String phonenum) {
        return lastSendTimes.get(phonenum) == null ? false : System.currentTimeMillis() - lastSendTimes.get(phonenum) <= 60000L;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
