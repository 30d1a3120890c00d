/*
 * Runs a real-name verification page: the user enters a name and an ID number, the page checks
 * them locally, then sends them off the main thread to CertificationManager.verifyCertificate and
 * turns the JSON reply into a success callback, a toast or an error dialog. The constructor reads
 * the app ID, game ID and token from the intent, inflates the layout, wires the views and, when
 * GlobalConfig enables it, fetches up to four reward entries to show under the form. Background
 * work hops back to the main thread through runOnUi, and one shared loading dialog is opened and
 * closed around each request. Closing the page reports failure; a verified submit reports success
 * and reports status again.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.Analytics;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.dialog.AlertHelper;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.ImageLoader;
import com.kwai.opensdk.common.util.KeyboardUtil;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Page shown by the certification flow; getView hands its inflated root to CertificationPage, and
 * releaseFrames tears it down and logs whether verification succeeded.
 */
public class UserCertificationView extends CertificationPage {
    private View rootView;
    private EditText nameInput;
    private EditText idInput;
    private ImageView closeButton;
    private TextView submitButton;
    private TextView messageView;
    private LoadingDialog loader;
    private String gameToken;
    /**
     * Set only after the server returns result 1; releaseFrames reads it to log 1 (verified) or 2
     * (left without verifying).
     */
    private boolean certified;
    private String appId, gameId;
    private View divider;
    private LinearLayout giftNameContainer, giftContainer;
    private View giftHint;
    /**
     * Captured once from the activity's configuration; chooses the collapsible message layout and
     * stops the keyboard from opening on its own.
     */
    private boolean landscape;

    public UserCertificationView(Activity activity, Intent intent) {
        super(activity, intent);
        // queryRewards passes the gameId and gameToken fields as arguments while they are still
        // null, so the intent has to be read before that call.
        landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Must run before queryRewards, which reads appId, gameId and gameToken from these
        // extras; any missing extra is left null.
        handleNewIntent(intent);
        rootView = LayoutInflater.from(activity)
                .inflate(ResourceManager.findLayoutByName(activity, "view_user_certification"), null);
        initViews();
        queryRewards(
                CertificationHelper.getAppContext(),
                gameId,
                gameToken);
    }

    /**
     * Looks up every view by resource name, so a layout missing one of these IDs gives null and
     * later calls fail; it runs once, from the constructor, after rootView is inflated.
     */
    public void initViews() {
        closeButton = (ImageView) ResourceManager
                .findViewByName(getActivity(), rootView, "close_btn");
        messageView = (TextView) ResourceManager
                .findViewByName(getActivity(), rootView, "message_tv");
        nameInput = (EditText) ResourceManager.findViewByName(getActivity(),
                rootView,
                "name_input_edt");
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The submit button is enabled only while both fields hold text; submitButton is
                // assigned further down, and this watcher runs only on later edits, when the field
                // is already set.
                submitButton.setEnabled(!(TextUtils.isEmpty(nameInput.getText().toString())
                        || TextUtils.isEmpty(idInput.getText().toString())));
            }
        });
        idInput = (EditText) ResourceManager
                .findViewByName(getActivity(), rootView, "id_input_edt");
        idInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same check as in the name watcher, so the two fields stay symmetric whichever
                // one is edited last.
                submitButton.setEnabled(!(TextUtils.isEmpty(nameInput.getText().toString())
                        || TextUtils.isEmpty(idInput.getText().toString())));
            }
        });
        TextView hintView = (TextView) ResourceManager
                .findViewByName(getActivity(), rootView, "message_tv");
        String content = hintView.getText().toString();
        SpannableString spannableString = new SpannableString(content);
        // Colors the fixed hint text from character 37 to one character before its end, which
        // relies on the layout's text being at least that long.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")),
                37,
                content.length() - 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintView.setText(spannableString);
        submitButton = (TextView) ResourceManager
                .findViewByName(getActivity(), rootView, "phone_quick_login_btn");
        // Starts disabled because both fields are empty until the watchers see input.
        submitButton.setEnabled(false);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and logs the exit (result 2, since certified is still false)
                // before the callbacks hear of the cancel.
                releaseFrames();
                notifyFailure();
                HashMap<String, String> map = new HashMap<>();
                Analytics.logEvent("allin_sdk_realname_cancel", map);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateInput never returns 1, so the ID-format toast in case 1 is not reached
                // from here; the ID length is checked only after the server replies.
                switch (validateInput()) {
                    case 1: {
                        ToastManager.showToast(
                                getActivity(),
                                ResourceManager.getString(
                                        getActivity(),
                                        "kwai_error_input_id"));
                        break;
                    }
                    case 3: {
                        ToastManager.showToast(
                                getActivity(),
                                ResourceManager.getString(
                                        getActivity(),
                                        "kwai_tip_certification_input_is_empty"));
                        break;
                    }
                    case 4: {
                        ToastManager.showToastInterval(
                                getActivity(),
                                ResourceManager.getString(
                                        getActivity(),
                                        "kwai_error_input_name"));
                        break;
                    }
                    case 0:
                    default: {
                        HashMap<String, String> map = new HashMap<>();
                        // GONE means no reward row was shown, because showRewards makes
                        // giftContainer visible only when at least one reward came back.
                        map.put("reward", giftContainer.getVisibility() == View.GONE ? "0" : "1");
                        Analytics.logEvent("allin_sdk_realname_submit_click", map);
                        startLoading();
                        // The network call runs on AsyncTask's shared serial executor; result
                        // handling returns to the main thread inside handleSubmitResult.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                String result = CertificationManager.verifyCertificate(getActivity(),
                                        appId,
                                        gameId,
                                        gameToken,
                                        nameInput.getText().toString().trim(),
                                        idInput.getText().toString().trim());
                                // Closing the dialog and handling the result are both posted
                                // through runOnUi, so the loading dialog is dismissed even when
                                // the reply is empty or malformed.
                                stopLoading();
                                handleSubmitResult(result);
                            }
                        });
                        break;
                    }
                }
            }
        });
        String message = ResourceManager.getString(getActivity(), "kwai_tip_certification_msg");
        SpannableString messageSpannableString = new SpannableString(message);
        // Colors the span starting at the first occurrence of this phrase in the localized message
        // and running to the end of the message.
        int startIndex = message.indexOf("信息提交后不可修改");
        messageSpannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")),
                startIndex,
                message.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        messageView.setText(messageSpannableString);
        nameInput.requestFocus();
        // The delay lets the view attach before the keyboard is requested; in landscape the
        // keyboard waits for the user to tap a field.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!landscape) {
                    KeyboardUtil.showKeyboard(getActivity(), nameInput);
                }
            }
        }, 200);
        HashMap<String, String> map = new HashMap<>();
        // Logs whether the reward feature is on, which is the same flag queryRewards checks before
        // it fetches.
        map.put("enable_cert_activity", GlobalConfig.isEnableCertActivity() ? "1" : "0");
        Analytics.logEvent("allin_sdk_realname_show", map);
        divider = ResourceManager.findViewByName(getActivity(),
                rootView,
                "view_user_certification_divider");
        giftContainer = (LinearLayout) ResourceManager.findViewByName(getActivity(),
                rootView,
                "view_user_certification_gift_container");
        giftNameContainer = (LinearLayout) ResourceManager.findViewByName(getActivity(),
                rootView,
                "view_user_certification_gift_name_container");
        if (landscape) {
            final ImageView expand = (ImageView) ResourceManager.findViewByName(getActivity(),
                    rootView,
                    "view_user_certification_land_expand_btn");
            if (expand != null) {
                expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // TextView.getMaxLines exists only from API 16, so older devices ignore
                        // the tap.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // Any max-lines value other than 1 means the text is fully shown; a
                            // tap then folds it to one line and shows the button, and otherwise
                            // unfolds it and hides the button.
                            boolean isCollapsed = messageView.getMaxLines() != 1;
                            messageView.setMaxLines(isCollapsed ? 1 : Integer.MAX_VALUE);
                            expand.setVisibility(isCollapsed ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
        }
        giftHint = ResourceManager.findViewByName(getActivity(),
                rootView,
                "view_user_certification_gift_hint");
    }

    @Override
    public void handleNewIntent(Intent intent) {
        super.handleNewIntent(intent);
        gameId = intent.getStringExtra("extra_game_id");
        appId = intent.getStringExtra("extra_appid");
        gameToken = intent.getStringExtra("extra_game_token");
    }

    /**
     * The null check keeps repeated calls from stacking dialogs; runOnUi lets the constructor and
     * worker threads call this too.
     */
    private void startLoading() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (loader == null) {
                    loader = LoadingDialog.show(getActivity(), false);
                }
            }
        });
    }

    /**
     * Clearing the reference lets the next startLoading open a fresh dialog.
     */
    private void stopLoading() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (loader != null) {
                    loader.dismiss();
                    loader = null;
                }
            }
        });
    }

    /**
     * Hides the form while the alert is up and shows it again only when the alert button is
     * pressed.
     */
    private void showErrorDialog(String title, String message, String button) {
        getView().setVisibility(View.GONE);
        AlertHelper.showAlert(getActivity(), title, message, button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Handles the raw verification reply on the main thread; an empty reply or an exception while
     * parsing is logged as result 101 and shown as the generic bind-failure dialog.
     */
    private void handleSubmitResult(final String result) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                String title = ResourceManager.getString(getActivity(), "kwai_tip_normal_title");
                String button = ResourceManager.getString(getActivity(),
                        "kwai_tip_normal_i_know");
                if (TextUtils.isEmpty(result)) {
                    showErrorDialog(title, errorMessage(-1000, ""), button);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("result", "101");
                    map.put("errorMsg", errorMessage(-1000, ""));
                    Analytics.logEvent("allin_sdk_realname_submit_result", map);
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // optInt gives 0 when "result" is missing, so a reply without that key is
                        // handled as a failure.
                        int ret = json.optInt("result");
                        if (1 == ret) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("result", ret + "");
                            Analytics.logEvent("allin_sdk_realname_submit_result", map);
                            // The order matters: certified must be true before releaseFrames so
                            // its exit event logs 1, and callbacks hear of success before the page
                            // is released.
                            notifySuccess();
                            certified = true;
                            releaseFrames();
                            // Asks for the user's certification status again in the background
                            // after a verified submit; nothing here reads what it returns.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    CertificationManager.queryUserCertification(
                                            CertificationHelper.getAppContext(),
                                            appId,
                                            gameId,
                                            gameToken);
                                }
                            });
                        } else {
                            String errorMsg = "";
                            int errCode = -1000;
                            try {
                                // Falls back to -1000 when "result" is missing; for example
                                // {"result":0,"error_msg":"x"} gives errCode 0 and errorMsg "x",
                                // while {} gives -1000 and is logged as 101.
                                errCode = json.optInt("result", -1000);
                                errorMsg = json.optString("error_msg");
                            } catch (Exception e) {
                                Log.e("UserCertificationView", " json parse error");
                            }
                            HashMap<String, String> map = new HashMap<>();
                            if (errCode == -1000) {
                                map.put("result", "101");
                            } else {
                                map.put("result", errCode + "");
                            }
                            // A rejected ID whose length is neither 15 nor 18, such as 16 digits,
                            // gets the ID-format toast and is logged as 102, overriding the server
                            // code; other lengths get the dialog.
                            if (idInput.getText().toString().length() != 15 && idInput
                                    .getText()
                                    .toString()
                                    .length() != 18) {
                                map.put("result", "102");
                                ToastManager.showToast(getActivity(),
                                        ResourceManager.getString(getActivity(),
                                                "kwai_error_input_id"));
                            } else {
                                // errorMessage swaps in the bind-failure text only for -1000; any
                                // other code shows the generic "verify failed" string, and the
                                // server's error_msg goes only to analytics.
                                showErrorDialog(title,
                                        errorMessage(errCode,
                                                ResourceManager.getString(getActivity(),
                                                        "kwai_error_verify_failed")),
                                        button);
                            }
                            map.put("errorMsg", errorMsg);
                            Analytics.logEvent("allin_sdk_realname_submit_result", map);
                        }
                    } catch (Exception e) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("result", "101");
                        map.put("errorMsg", errorMessage(-1000, ""));
                        Analytics.logEvent("allin_sdk_realname_submit_result", map);
                        showErrorDialog(title, errorMessage(-1000, ""), button);
                    }
                }
            }
        });
    }

    /**
     * Fills the reward strip on the main thread; a null or empty list leaves the strip hidden and,
     * in landscape, shows the whole message with its expand button hidden, since nothing competes
     * for space.
     */
    private void showRewards(final List<CertActivityResponse.CertActivity> certActivities) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (certActivities == null || certActivities.isEmpty()) {
                    if (landscape) {
                        final ImageView expand = (ImageView) ResourceManager.findViewByName(
                                getActivity(),
                                rootView,
                                "view_user_certification_land_expand_btn");
                        if (expand != null) {
                            messageView.setMaxLines(Integer.MAX_VALUE);
                            expand.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                Analytics.logSimpleEvent("allin_sdk_realname_show_reward");
                divider.setVisibility(View.VISIBLE);
                giftNameContainer.setVisibility(View.VISIBLE);
                giftContainer.setVisibility(View.VISIBLE);
                giftHint.setVisibility(View.VISIBLE);
                submitButton.setText(ResourceManager.getString(getActivity(),
                        "kwai_tip_certification_submit"));
                final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                // Converting 10 pixels with COMPLEX_UNIT_PX returns 10 unchanged, and setTextSize
                // treats that value as scaled pixels.
                float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10, displayMetrics);
                // 32 dp in pixels, used both as the icon's width and height and as the widest a
                // name label may get.
                int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        32,
                        displayMetrics);
                List<CertActivityResponse.CertActivity> activities;
                // Only the first four rewards are shown; subList is a view of the caller's list,
                // not a copy.
                if (certActivities.size() > 4) {
                    activities = certActivities.subList(0, 4);
                } else {
                    activities = certActivities;
                }
                try {
                    for (CertActivityResponse.CertActivity certActivity : activities) {
                        TextView giftName = new TextView(getActivity());
                        giftName.setTextSize(sp);
                        giftName.setTextColor(Color.parseColor("#666666"));
                        giftName.setText(certActivity.getName());
                        giftName.setGravity(Gravity.CENTER);
                        giftName.setMaxWidth(dp);
                        giftName.setMaxLines(1);
                        giftName.setEllipsize(TextUtils.TruncateAt.END);
                        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        nameParams.gravity = Gravity.CENTER_HORIZONTAL;
                        // Zero width with weight 1 splits the row equally among the entries,
                        // keeping each name above the matching icon in giftContainer.
                        nameParams.weight = 1.0f;
                        giftNameContainer.addView(giftName, nameParams);

                        final ImageView giftImg = new ImageView(getActivity());
                        giftImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // Shows a bundled placeholder right away; loadImage replaces it only if
                        // the remote bitmap loads.
                        giftImg.setImageResource(ResourceManager.findDrawableByName(getActivity(),
                                "kwai_certificaiton_gift_default_pic"));
                        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                                dp,
                                dp);
                        iconParams.weight = 1.0f;
                        iconParams.gravity = Gravity.CENTER_HORIZONTAL;
                        giftContainer.addView(giftImg, iconParams);
                        loadImage(certActivity.getIcon(), giftImg);
                    }
                } catch (Exception e) {
                    Log.e("UserCertificationView", android.util.Log.getStackTraceString(e));
                }

            }
        });
    }

    private void notifyFailure() {
        // Tells every registered callback that the user cancelled, with code -101; a null list is
        // skipped.
        List<CertificationCallback> callbacks = CertificationHelper.getCallbacks();
        if (callbacks != null) {
            for (CertificationCallback callback : callbacks) {
                callback.onCertificationFailure(-101,
                        " cancel by user");
            }
        }
    }

    /**
     * Called only from the result-1 branch of handleSubmitResult; a null callback list is skipped.
     */
    private void notifySuccess() {
        List<CertificationCallback> callbacks = CertificationHelper.getCallbacks();
        if (callbacks != null) {
            for (CertificationCallback callback : callbacks) {
                callback.onCertificationSuccess();
            }
        }
    }

    /**
     * Maps -1000, the code for "no usable reply", to the bind-failure string and returns any other
     * text unchanged.
     */
    private String errorMessage(int errCode, String originMessage) {
        if (errCode == -1000) {
            originMessage = ResourceManager.getString(getActivity(), "kwai_certification_bind_fail");
        }
        return originMessage;
    }

    @Override
    public void releaseFrames() {
        if (nameInput.isFocused()) {
            KeyboardUtil.hideKeyboard(getActivity(), nameInput);
        }
        if (idInput.isFocused()) {
            KeyboardUtil.hideKeyboard(getActivity(), idInput);
        }
        super.releaseFrames();
        HashMap<String, String> map = new HashMap<>();
        map.put("result", certified ? "1" : "2");
        Analytics.logEvent("allin_sdk_realname", map);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Runs only when the reward feature is on; appId comes from the field while gameId and token
     * come from the arguments, and the loading dialog covers the request.
     */
    private void queryRewards(final Context context, final String gameId, final String token) {
        if(GlobalConfig.isEnableCertActivity()){
            startLoading();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    CertActivityResponse response = CertificationManager.queryActivityConfig(context,
                            appId,
                            "1",
                            gameId,
                            token);
                    stopLoading();
                    // The response's activity list goes straight to showRewards, which handles
                    // null or empty itself.
                    showRewards(response.getActivities());
                }
            });
        }

    }

    /**
     * A null bitmap leaves the placeholder in place; the callback assumes it can touch the view
     * directly.
     */
    private void loadImage(String url, final ImageView view) {
        ImageLoader.loadBitmapAsync(url, new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                if (bitmap != null) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    // 0: input is valid, 3: a field is empty, 4: the name contains non-Chinese characters
    private int validateInput() {
        // The empty check runs first, so an empty name with any ID gives 3 rather than 4.
        int ret = 0;
        String name = this.nameInput.getText().toString();
        if (TextUtils.isEmpty(idInput.getText().toString()) || TextUtils.isEmpty(name)) {
            ret = 3;
        } else {
            char[] nameChars = name.toCharArray();
            // One character outside the accepted blocks is enough; for example "张三" passes while
            // "张San" or a name with a middle dot gives 4.
            for (char c : nameChars) {
                if (!isChineseChar(c)) {
                    ret = 4;
                    break;
                }
            }

        }
        return ret;
    }

    /**
     * Checks one UTF-16 char against three CJK blocks, so ideographs outside the Basic
     * Multilingual Plane, which arrive as surrogate pairs, are rejected like Latin letters.
     */
    private boolean isChineseChar(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
                ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
                ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) {
            return true;
        }
        return false;
    }

}
