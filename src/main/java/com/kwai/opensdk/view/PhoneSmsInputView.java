/*
 * A dimmed page with a close mark, a prompt naming the phone, a numeric code field and a resend
 * button, shown as an ActivityView. processIntent reads the phone and the seconds left, starts a
 * one-second countdown that keeps resend disabled until it reaches zero, and opens the keyboard.
 * Once the field holds six characters the code goes to listener.onInputEnd. On success the page
 * hides the keyboard, closes and calls onVerifySuccess; on failure it shows a toast and empties
 * the field. Back or the close mark stops the countdown, finishes the page and calls onUserCancel.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.util.KeyboardUtil;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.phonelogin.callback.SmsVerifyCallback;

/**
 * The SMS code page (extras extra_phone_num, extra_last_time = seconds left before a new code may
 * be asked for). A full code goes to the listener for verifying; the page closes when it is
 * accepted and stays, emptied, when it is refused.
 */
public class PhoneSmsInputView extends ActivityView {
    /**
     * Exactly this length triggers verification. A seventh character does not; deleting back down
     * to six triggers it again.
     */
    private static final int CODE_LENGTH = 6;

    public interface UserInputSmsCodeListener {
        void onUserCancel();

        void onInputEnd(String mobile, String smsCode, SmsVerifyCallback callback);

        void onResendCode(String phoneNum, SendCodeCallback callback);

        void onVerifySuccess();
    }

    private final FrameLayout rootView;
    private final EditText codeInput;
    private final TextView resendButton;
    private final UserInputSmsCodeListener listener;
    /**
     * Bound to the main looper, so countdown ticks update views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String phone;
    /**
     * Seconds until a resend is allowed. Zero or less enables the button.
     */
    private int secondsLeft;

    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            // Decrements, then redraws. Starting from 60, the button shows 59 after one second,
            // becomes enabled on reaching 0, and from then on no further tick is posted.
            secondsLeft--;
            updateResend();
            if (secondsLeft > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public PhoneSmsInputView(Activity activity, Intent intent, UserInputSmsCodeListener listener) {
        super(activity, intent);
        this.listener = listener;
        rootView = new FrameLayout(activity);
        rootView.setBackgroundColor(Color.parseColor("#80000000"));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(40, 40, 40, 40);

        TextView close = new TextView(activity);
        close.setText("X");
        close.setTextColor(Color.DKGRAY);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        panel.addView(close);
        TextView title = new TextView(activity);
        // Both tags are looked up again with findViewWithTag, for example in processIntent.
        title.setTag("sms_code_tip");
        title.setTextColor(Color.BLACK);
        title.setTextSize(16);
        panel.addView(title);
        codeInput = new EditText(activity);
        codeInput.setTag("sms_code_input");
        codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeInput.setTextColor(Color.BLACK);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires on any edit that leaves exactly six characters, including pasting six at
                // once. Clearing the field after a failure drops it to 0 and does not verify.
                if (s.length() == CODE_LENGTH) {
                    verify(s.toString());
                }
            }
        });
        panel.addView(codeInput);
        resendButton = new TextView(activity);
        resendButton.setTextColor(Color.parseColor("#FF5000"));
        resendButton.setPadding(0, 30, 0, 0);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resend();
            }
        });
        panel.addView(resendButton);
        rootView.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Called here, after every view exists, because processIntent looks up the prompt by tag
        // and redraws the resend button.
        processIntent(intent);
    }

    @Override
    public void processIntent(Intent intent) {
        phone = intent.getStringExtra("extra_phone_num");
        // A missing extra means 60 seconds. A value of 0 or less enables resend at once and posts
        // no tick.
        secondsLeft = intent.getIntExtra("extra_last_time", 60);
        TextView title = rootView.findViewWithTag("sms_code_tip");
        title.setText(String.format(ResourceManager.getString(getActivity(), "kwai_opensdk_sms_code_sent_to"), phone));
        // processIntent may run again for a new intent; startCountdown first drops any pending
        // tick, so two countdowns never overlap.
        startCountdown();
        KeyboardUtil.showKeyboard(getActivity(), codeInput);
    }

    @Override
    public View getView() {
        return rootView;
    }

    private void startCountdown() {
        // Removing first keeps a single tick chain, even when a resend success restarts the count
        // while a tick is still pending.
        handler.removeCallbacks(countdown);
        updateResend();
        if (secondsLeft > 0) {
            handler.postDelayed(countdown, 1000);
        }
    }

    private void updateResend() {
        if (secondsLeft > 0) {
            resendButton.setEnabled(false);
            resendButton.setText(String.format(ResourceManager.getString(getActivity(), "kwai_opensdk_sms_resend_wait"), secondsLeft));
        } else {
            resendButton.setEnabled(true);
            resendButton.setText(ResourceManager.getString(getActivity(), "kwai_opensdk_sms_resend"));
        }
    }

    private void resend() {
        // Ignored while the countdown runs. This also covers a click that lands in the same moment
        // as the last tick.
        if (secondsLeft > 0 || listener == null) {
            return;
        }
        listener.onResendCode(phone, new SendCodeCallback() {
            @Override
            public void onSendSuccess() {
                // A code that was sent restarts the wait at 60 seconds. These send callbacks
                // update views on whatever thread the listener calls them from, unlike the verify
                // callbacks below, which post to the UI thread.
                secondsLeft = 60;
                startCountdown();
            }

            @Override
            public void onSendFailure(int code, String msg) {
                // A null or empty message falls back to the generic send-error text.
                ToastManager.showToast(getActivity(), TextUtils.isEmpty(msg)
                        ? ResourceManager.getString(getActivity(), "kwai_opensdk_kwai_sms_send_error") : msg);
            }
        });
    }

    private void verify(String code) {
        if (listener == null) {
            return;
        }
        listener.onInputEnd(phone, code, new SmsVerifyCallback() {
            @Override
            public void onSuccess() {
                // The listener may answer on any thread, so the view work is posted to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtil.hideKeyboard(getActivity(), codeInput);
                        // The page's removal is already posted by the time onVerifySuccess runs.
                        // Success goes through close, not onBackPressed, so it is never reported
                        // as a cancel.
                        close();
                        listener.onVerifySuccess();
                    }
                });
            }

            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastManager.showToast(getActivity(), ResourceManager.getString(getActivity(), "kwai_opensdk_sms_code_error"));
                        // Emptying the field lets the user type a new code; a length of 0 does not
                        // trigger verify.
                        codeInput.setText("");
                    }
                });
            }
        });
    }

    private void close() {
        // Stops the countdown, so no tick touches the views after the page is gone.
        handler.removeCallbacks(countdown);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Reached through the back key and through the close mark. The keyboard is hidden before
        // the page closes, and the cancel is reported after it.
        KeyboardUtil.hideKeyboard(getActivity(), codeInput);
        close();
        if (listener != null) {
            listener.onUserCancel();
        }
    }
}
