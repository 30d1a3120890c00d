/*
 * Runs a bind screen that links the current game token to an account, either through an
 * AuthRequest for app authorization or through phone login by SMS code or one-click login. The
 * static start methods put the login type ordinal and an optional scope into an Intent, build the
 * view and show it through DialogManager. The constructor reads that Intent first and then wires
 * the layout, which switchLoginMode sets to one of three panels: app login, quick login or
 * phone-number entry. onActivityResult handles request code 1000, the code also passed to both
 * login managers: it parses a code off the main thread and hands the bind response to
 * onBindResult, which reports to listeners and closes the view. finish reports a cancel when no
 * result was recorded and releases the managers.
 */
package com.kwai.opensdk.bind;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.IBindListener;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiConfig;
import com.kwai.opensdk.bind.auth.AuthRequest;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.CertificationHelper;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.AntiAddictionListener;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.dialog.AlertHelper;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.util.AccountStore;
import com.kwai.opensdk.common.util.KeyboardUtil;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.common.util.ThreadUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.UserSelectLoginMode;
import com.kwai.opensdk.login.auth.response.LoginIntentParser;
import com.kwai.opensdk.phonelogin.OneClickLoginManager;
import com.kwai.opensdk.phonelogin.PhoneLoginManager;
import com.kwai.opensdk.phonelogin.LoginViewVisibilityListener;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.phonelogin.pwfree.base.PhoneInfoCallback;
import com.kwai.opensdk.view.ActivityView;
import com.kwai.opensdk.view.DialogManager;

import java.io.Serializable;
import java.util.List;

/**
 * Registered through KwaiAPIFactory.setBindHandler in the constructor and cleared again in finish.
 * The TextWatcher side only toggles the next button on the phone panel.
 */
public class BindView extends ActivityView implements TextWatcher, BindCallback {

    /**
     * Guards the one-time work in showPhoneNumLayout: the phone-info lookup and prefilling the
     * last saved number.
     */
    private boolean firstLoad = true;
    //存放的是 KwaiLoginType 类型的 ordinal
    private int loginType = -1;
    /**
     * Comes from the EXTRA_PARAMS_SCOPE extra, or from KwaiConfig.getDefaultScope() when that
     * extra is absent. Every AuthRequest this view creates uses it.
     */
    private String scope;
    //非 APP 方式调起时为 true
    private boolean notAppLogin = false;

    /**
     * Tri-state: null means no bind result has arrived, and finish treats that as a user cancel.
     * true or false is set by onBindResult and showBindResult.
     */
    private Boolean bindSucceeded;
    /**
     * Set by startLoginWithScope after the constructor returns. It gets onSuccess on a successful
     * bind, and onCancel from finish whenever bindSucceeded is not true.
     */
    private AntiAddictionListener antiAddictionListener;

    private IKwaiAPI kwaiApi;
    private LoadingDialog loadingDialog;
    /**
     * Stays null until getPhoneInfo reports a type. Once it is set, the default choice in
     * switchLoginMode becomes the quick-login panel, and it picks the carrier name and agreement
     * used on that panel.
     */
    private PWFreeType pwFreeType = null;
    /**
     * Both managers get the activity in the constructor, receive every onActivityResult call and
     * are released in finish.
     */
    private OneClickLoginManager oneClickLoginManager = new OneClickLoginManager();
    private PhoneLoginManager phoneLoginManager = new PhoneLoginManager();
    /**
     * Root view inflated once in the constructor and returned by getView. The view lookups in
     * initViews search inside it.
     */
    private final View bindView;
    private LinearLayout phoneQuickLoginArea;

    private TextView phoneNumText;
    private TextView phoneQuickLoginBtn;

    private ImageView closeBtn;
    private LinearLayout phoneArea;
    private EditText phoneNumInput;
    private TextView phoneNumNextBtn;

    private LinearLayout kwaiLoginArea;
    private TextView kwaiLoginBtn;

    private TextView kwaiUserProtoTip;

    private LinearLayout bottomArea;
    private LinearLayout loginTypeArea;
    private ImageView phoneIv;
    private ImageView kwaiIv;

    private LinearLayout phoneNumBottomArea;
    private TextView phoneNumBottomTv;
    private LinearLayout kwaiBottomArea;

    private TextView kwaiBottomTv;

    /**
     * Posted with a delay by postShowKeyboard and removed by hideKeyboard. A pending show
     * therefore cannot fire after the user has moved to a panel with no input.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            KeyboardUtil.show(getActivity(), phoneNumInput);
        }
    };

    /**
     * Uses a non-full-screen dialog, no listener and an empty scope. processIntent then falls back
     * to the default scope.
     */
    public static void startLogin(Activity activity, KwaiLoginType loginType) {
        startLoginWithListener(activity, loginType, false, null);
    }


    public static void startLoginWithListener(Activity activity, KwaiLoginType loginType, boolean displayFullScreen, AntiAddictionListener onListener) {
        startLoginWithScope(activity, loginType, displayFullScreen, "", onListener);
    }

    public static void startLoginWithScope(Activity activity, KwaiLoginType loginType, boolean displayFullScreen, String scope, AntiAddictionListener onListener) {
        Intent intent = new Intent();
        // Stores the ordinal as an Integer. A null type stores a null extra, so getIntExtra in
        // processIntent yields -1, and the view shows its normal panels with notAppLogin left
        // false.
        intent.putExtra("EXTRA_CODE_LOGIN_V2_TYPE", loginType != null ? (Serializable) Integer.valueOf(loginType.ordinal()) : (Serializable) loginType);
        // An empty scope is not stored at all. For example, the empty string from
        // startLoginWithListener leaves the extra missing, so processIntent uses
        // KwaiConfig.getDefaultScope().
        if (!TextUtils.isEmpty(scope)) {
            intent.putExtra("EXTRA_PARAMS_SCOPE", scope);
        }
        BindView bindView = new BindView(activity, intent);
        bindView.antiAddictionListener = onListener;
        DialogManager dialogManager = DialogManager.getInstance();
        // An existing DialogManager is reused, so displayFullScreen only matters when no instance
        // exists yet.
        if (dialogManager == null) {
            dialogManager = DialogManager.create(activity, displayFullScreen);
        }
        dialogManager.show(bindView);
    }

    public BindView(Activity activity, Intent intent) {
        super(activity, intent);
        // The view is inflated without a parent; DialogManager decides where it is placed.
        bindView = LayoutInflater.from(activity).inflate(ResourceManager.findLayoutByName(getActivity(), "view_kwai_bind"), null);
        KwaiAPIFactory.setBindHandler(this);
        oneClickLoginManager.setActivity(activity);
        phoneLoginManager.setActivity(activity);
        // processIntent must run before initViews, because initViews reads loginType and the APP
        // check that processIntent sets up.
        processIntent(intent);
        initViews();
    }

    @Override
    public View getView() {
        return bindView;
    }

    @Override
    public void processIntent(Intent intent) {
        // canUseKwaiApp queries this instance for whether the app is installed and supports the
        // API.
        kwaiApi = KwaiAPIFactory.createKwaiAPI();
        loginType = intent.getIntExtra("EXTRA_CODE_LOGIN_V2_TYPE", -1);
        scope = intent.getStringExtra("EXTRA_PARAMS_SCOPE");
        if (scope == null)
            scope = KwaiConfig.getDefaultScope();
        // For -1 nothing happens here, and notAppLogin stays false.
        if (loginType > -1) {
            // For the APP type the view is made fully transparent and authorization starts at
            // once. initViews then returns early, so no panel is ever wired.
            if (loginType == KwaiLoginType.APP.ordinal()) {
                getView().setAlpha(0);
                AuthRequest kwaiRequest = new AuthRequest(scope);
                kwaiRequest.execute(this);
            } else {
                // Any other explicit type makes canUseKwaiApp return false, which hides every
                // app-login option.
                notAppLogin = true;
            }
        }
    }

    private void initViews() {
        // For the APP type every view field stays null. Code that touches these views must not run
        // in that mode, which is why finish null-checks phoneNumInput.
        if (loginType == KwaiLoginType.APP.ordinal()) {
            return;
        }
        closeBtn = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "close_btn"));
        phoneQuickLoginArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_area"));
        phoneNumText = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num"));
        phoneQuickLoginBtn = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_btn"));
        phoneArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_area"));
        phoneNumInput = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_input_edt"));
        phoneNumNextBtn = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_next_btn"));

        kwaiLoginArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_area"));
        kwaiLoginBtn = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_btn"));

        kwaiUserProtoTip = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_user_proto_tip"));

        bottomArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "bottom_area"));
        loginTypeArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "login_type_area"));
        phoneIv = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_iv"));
        kwaiIv = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_iv"));
        phoneNumBottomArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_area"));
        phoneNumBottomTv = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_tv"));
        kwaiBottomArea = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_area"));
        kwaiBottomTv = bindView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_tv"));
        kwaiApi = KwaiAPIFactory.createKwaiAPI();

        String kwaiBindText = ResourceManager.getString(getActivity(), "kwai_opensdk_bind_by_kwai");
        String phoneBindText = ResourceManager.getString(getActivity(), "kwai_opensdk_bind_by_phone");
        // Only these three text views are null-checked. The rest are dereferenced directly below
        // and must exist in the layout.
        if (kwaiLoginBtn != null) {
            kwaiLoginBtn.setText(kwaiBindText);
        }
        if (kwaiBottomTv != null) {
            kwaiBottomTv.setText(kwaiBindText);
        }
        if (phoneNumBottomTv != null) {
            phoneNumBottomTv.setText(phoneBindText);
        }
        // Chooses the default panel before any listener is attached, including the text watcher
        // added further down.
        switchLoginMode(null);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // bindSucceeded is still null here, so finish reports a cancel to the bind
                // listeners and to antiAddictionListener.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        // The icon, the main button and the bottom text all share this handler, and each click
        // starts a fresh AuthRequest with the current scope.
        View.OnClickListener onKwaiLoginClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AuthRequest request = new AuthRequest(scope);
                request.execute(BindView.this);
            }
        };
        kwaiIv.setOnClickListener(onKwaiLoginClick);
        kwaiLoginBtn.setOnClickListener(onKwaiLoginClick);
        kwaiBottomTv.setOnClickListener(onKwaiLoginClick);
        // Attached only after the initial switchLoginMode. A number prefilled during that call
        // does not reach afterTextChanged, and showPhoneNumLayout sets the button state itself.
        phoneNumInput.addTextChangedListener(this);
        phoneNumNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // 下一步
                final String phone = phoneNumInput.getText().toString();
                // Saving the number under the "kwai" key lets showPhoneNumLayout prefill it the
                // next time the phone panel is first shown.
                AccountStore.save(getActivity(), "kwai", phone);
                final String packageId = KwaiConfig.getPackageId();
                // When a code was already sent to the number (isCodeSent), login starts at once. Otherwise an SMS
                // code is sent first, and login only starts from onSendSuccess.
                if (phoneLoginManager.isCodeSent(phone)) {
                    // The bind view is hidden while the login UI runs and shown again when that UI
                    // ends.
                    phoneLoginManager.login(1000, phone, packageId, new LoginViewVisibilityListener() {
                        @Override
                        public void onLoginStart() {
                            getView().setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoginEnd() {
                            getView().setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    phoneLoginManager.sendCode(phone, new SendCodeCallback() {
                        @Override
                        public void onSendSuccess() {
                            phoneLoginManager.login(1000, phone, packageId, new LoginViewVisibilityListener() {
                                @Override
                                public void onLoginStart() {
                                    getView().setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoginEnd() {
                                    getView().setVisibility(View.VISIBLE);
                                }
                            });
                        }

                        @Override
                        public void onSendFailure(int serverErrorCode, String errorMsg) {
                            // When the server gives no message, a generic SMS-failure string is
                            // shown instead.
                            if (TextUtils.isEmpty(errorMsg)) {
                                ToastManager.showToast(getActivity(), ResourceManager.getString(getActivity(), "kwai_opensdk_kwai_sms_send_error"));
                            } else {
                                ToastManager.showToast(getActivity(), errorMsg);
                            }
                        }
                    });
                }
            }
        });

        // The phone icon and the bottom phone text both open the phone-entry panel.
        phoneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });
        phoneNumBottomTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });

        phoneQuickLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One-click login uses the same request code as phone login, so its result takes
                // the same bind path in onActivityResult.
                oneClickLoginManager.login(1000, KwaiConfig.getPackageId(), new LoginViewVisibilityListener() {
                    @Override
                    public void onLoginStart() {
                        getView().setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoginEnd() {
                        getView().setVisibility(View.VISIBLE);
                    }
                });
            }
        });

    }

    /**
     * Opens the fixed user-agreement page titled from the kwai_opensdk_user_proto string.
     */
    private void showUserAgreement() {
        // 用户注册协议
        String title = ResourceManager.getString(getActivity(), "kwai_opensdk_user_proto");
        String url = "https://games.example/game/gmpolicy";
        openWebPage(title, url);
    }

    private void showCarrierAgreement() {
        // Without a known carrier type there is no agreement to show, so the click does nothing.
        if (pwFreeType == null) {
            return;
        }
        String title = "";
        String url = "";
        switch (pwFreeType) {
            case CMCC:
                title = "https://wap.cmpassport.com/resources/html/contract.html";
                url = "https://wap.cmpassport.com/resources/html/contract.html";
                break;
            case CUCC:
                title = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                url = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                break;
            // PWFreeType values other than the two handled cases open no page.
            default:
                return;
        }
        openWebPage(title, url);
    }

    /**
     * Packs the title, the URL and a show-title flag into extras and starts KwaiWebViewActivity
     * from the host activity.
     */
    private void openWebPage(String title, String url){
        Intent intent = new Intent(getActivity(), KwaiWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("extra_title", title);
        bundle.putString("extra_url", url);
        bundle.putBoolean("extra_need_show_title", true);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }
    /**
     * Shows the app-login panel; the bottom row offers only the switch to phone binding.
     */
    private void showKwaiLoginLayout() {
        kwaiLoginArea.setVisibility(View.VISIBLE);
        phoneQuickLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);
        String tip = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");

        SpannableString spannableString = new SpannableString(tip);
        // 当前用户协议
        int start = tip.lastIndexOf("《");
        int end = tip.lastIndexOf("》");

        // Overriding updateDrawState with an empty body drops the default link underline and link
        // color, so only the ForegroundColorSpan below colors the title.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                //重写父类updateDrawState
            }

            @Override
            public void onClick(View view) {
                showUserAgreement();
            }
        }, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")),
                start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        // LinkMovementMethod is needed for a ClickableSpan in a TextView to receive clicks.
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());
        // 底部登录登录提示
        bottomArea.setVisibility(View.VISIBLE);
        loginTypeArea.setVisibility(View.GONE);
        kwaiBottomArea.setVisibility(View.GONE);
        phoneNumBottomArea.setVisibility(View.VISIBLE);
        hideKeyboard();
    }

    /**
     * Shows the one-click panel. Its tip holds two bracketed titles: the first opens the user
     * agreement and the last opens the carrier agreement.
     */
    private void showQuickLoginLayout() {
        phoneQuickLoginArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);
        String tip = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_quick_login_tip");
        // The tip is only formatted with a carrier name for the two known types. For any other
        // type, or a null one, the raw format string is shown.
        if (pwFreeType != null) {
            switch (pwFreeType) {
                case CMCC:
                    tip = String.format(tip, ResourceManager.getString(getActivity(), "kwai_opensdk_cmcc"));
                    break;
                case CUCC:
                    tip = String.format(tip, ResourceManager.getString(getActivity(), "kwai_opensdk_cucc"));
                    break;
                default:
                    break;
            }
        }
        SpannableString spannableString = new SpannableString(tip);
        // 当前用户协议
        int start = tip.indexOf("《");
        int end = tip.indexOf("》");

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                //重写父类updateDrawState
            }

            @Override
            public void onClick(View view) {
                showUserAgreement();
            }
        }, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);


        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")),
                start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        int otherStart = tip.lastIndexOf("《");
        int otherEnd = tip.lastIndexOf("》");

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                //重写父类updateDrawState
            }

            @Override
            public void onClick(View view) {
                showCarrierAgreement();
            }
        }, otherStart, otherEnd + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")),
                otherStart, otherEnd + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());
        // 底部登录登录提示
        bottomArea.setVisibility(View.VISIBLE);
        // When the app can be used, the icon row offers both app and phone binding. Otherwise only
        // the bottom phone text is shown.
        if (canUseKwaiApp()) {
            //展示登录类型区域
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIv.setVisibility(View.VISIBLE);
            phoneIv.setVisibility(View.VISIBLE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
        } else {
            // 不显示底部登录行为选择区域
            bottomArea.setVisibility(View.VISIBLE);
            loginTypeArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.VISIBLE);
            kwaiBottomArea.setVisibility(View.GONE);
        }
        hideKeyboard();
    }


    /**
     * Shows the phone-entry panel. On its first call it also starts the local-number lookup, and a
     * successful lookup moves the screen to quick login.
     */
    private void showPhoneNumLayout() {
        if (firstLoad) {
            oneClickLoginManager.getPhoneInfo(new PhoneInfoCallback() {
                @Override
                public void onPhoneInfo(final PWFreeType type, final String phoneNum) {
                    // 获取到本机号码
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pwFreeType = type;
                            //自动切换到一键登录
                            switchLoginMode(UserSelectLoginMode.QUICK_LOGIN);
                            // The number is set after the switch; phoneNumText belongs to the
                            // quick-login panel that switch just made visible.
                            phoneNumText.setText(phoneNum);
                        }
                    });

                }

                @Override
                public void onPhoneInfoError(final PWFreeType type, int retCode, int errorCode, final String msg) {
                    // A failed lookup is only logged, and the phone-entry panel stays as it is.
                    Log.e("KwaiBindView", " getPhoneNum error type:" + type + " code:" + errorCode + " msg:" + msg);
                }
            });
            // Prefills the last number saved by the next button and puts the cursor after its last
            // digit.
            String account = AccountStore.load(getActivity(), "kwai");
            if (!TextUtils.isEmpty(account)) {
                phoneNumInput.setText(account);
                phoneNumInput.setSelection(account.length());
            }
        }
        firstLoad = false;
        phoneArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneQuickLoginArea.setVisibility(View.GONE);
        String tip = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString spannableString = new SpannableString(tip);
        // 当前用户协议
        int start = tip.lastIndexOf("《");
        int end = tip.lastIndexOf("》");

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                //重写父类updateDrawState
            }

            @Override
            public void onClick(View view) {
                showUserAgreement();
            }
        }, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")),
                start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        // 底部登录登录提示
        bottomArea.setVisibility(View.VISIBLE);
        // Repeats the afterTextChanged rule because the watcher is not attached during the first
        // call from initViews.
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextBtn.setClickable(true);
            phoneNumNextBtn.setEnabled(true);
        } else {
            phoneNumNextBtn.setClickable(false);
            phoneNumNextBtn.setEnabled(false);
        }
        // When the app can be used, the bottom row offers app binding. Otherwise the whole bottom
        // area is hidden, leaving phone entry as the only choice.
        if (canUseKwaiApp()) {
            loginTypeArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.VISIBLE);
        } else {
            bottomArea.setVisibility(View.GONE);
        }
        postShowKeyboard();
    }

    /**
     * 延时 200ms 弹出软键盘
     */
    private void postShowKeyboard() {
        // The delay is 200 ms; hideKeyboard cancels it if called before it elapses.
        getView().postDelayed(showKeyboardTask, 200);
    }

    private void hideKeyboard() {
        // Dropping any pending show first stops a delayed keyboard from appearing after this hide.
        getView().removeCallbacks(showKeyboardTask);
        KeyboardUtil.hide(getActivity(), phoneNumInput);
    }

    /**
     * With null, the order of preference is app login, then quick login once pwFreeType is known,
     * then phone entry. For example, with no usable app and no phone info the phone panel appears,
     * and a later onPhoneInfo moves it to quick login. A non-null mode is followed as given, and
     * an unknown mode changes nothing.
     */
    private void switchLoginMode(UserSelectLoginMode userSelectLoginMode) {
        if (userSelectLoginMode == null) {
            if (canUseKwaiApp()) {
                showKwaiLoginLayout();
            } else if (pwFreeType != null) {
                showQuickLoginLayout();
            } else {
                showPhoneNumLayout();
            }
        } else {
            if (userSelectLoginMode == UserSelectLoginMode.KWAI_LOGIN) {
                showKwaiLoginLayout();
            } else if (userSelectLoginMode == UserSelectLoginMode.PHONE_NUM_LOGIN) {
                showPhoneNumLayout();
            } else if (userSelectLoginMode == UserSelectLoginMode.QUICK_LOGIN) {
                showQuickLoginLayout();
            }
        }
    }

    /**
     * Always false when an explicit non-APP login type was given.
     */
    private boolean canUseKwaiApp() {
        return !notAppLogin && kwaiApi.isKwaiAppInstalled() && kwaiApi.isKwaiAppSupportAPI();
    }

    /**
     * Marks the game token as bound and republishes it, hands the response to the host handler
     * activity, shows a toast, sets RESULT_OK and finishes. Setting bindSucceeded first keeps
     * finish from reporting a cancel.
     */
    private void showBindResult(GameBindKwaiResponse bindKwaiResponse) {
        GameToken gameToken = KwaiAPIFactory.getGameToken();
        if (gameToken != null) {
            gameToken.bindSuccess();
            KwaiAPIFactory.onGetGameToken(gameToken);
        }
        bindSucceeded = true;
        launchHandlerActivity(getActivity(), bindKwaiResponse);
        ToastManager.showToast(getActivity(), ResourceManager.getString(getActivity(), "kwai_opensdk_bind_success"));
        setRequest(2001);
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onBindResult(final GameBindKwaiResponse response) {
        // Results that arrive while the view is not attached are dropped.
        if (mIsAttach) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (response != null) {
                        // Code 1 is the only success code; any other code goes to the failure
                        // branch.
                        if (response.getCode() == 1) {
                            bindSucceeded = true;
                            if (antiAddictionListener != null) {
                                antiAddictionListener.onSuccess();
                            }
                            showBindResult(response);
                            // On a certified response certification starts after the success has
                            // been shown. If it fails while isCertificationPending is set, the
                            // user is told, a hosting KwaiWebViewActivity is closed and the
                            // anti-addiction listener is asked to force a logout.
                            if (response.isCertified()) {
                                startCertification(new CertificationCallback() {

                                    @Override
                                    public void onCertificationSuccess() {
                                        CertificationHelper.syncAntiAddict();
                                    }

                                    @Override
                                    public void onCertificationFailure(int code, String msg) {
                                        ThreadUtil.executeUI(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (response.isCertificationPending()) {
                                                    ToastManager.showToast(KwaiAPIFactory.getContext(), ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_bind_account_not_certification"));
                                                    if (getActivity() instanceof KwaiWebViewActivity) {
                                                        getActivity().finish();
                                                    }
                                                    if (CertificationHelper.getAntiAddictListener() != null) {
                                                        CertificationHelper.getAntiAddictListener().onForceLogout();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            // Listeners get the same message the alert shows, built by
                            // GameTokenManager.getErrorMessage from the response code and message.
                            showBindFailure(ResourceManager.getString(getActivity(), "kwai_opensdk_bind_faild"),
                                    GameTokenManager.getErrorMessage(response.getCode(), response.getMessage()));
                            notifyBindFail(response.getCode(), GameTokenManager.getErrorMessage(response.getCode(), response.getMessage()));
                            bindSucceeded = false;
                        }
                    } else {
                        // A null response is reported as a network failure with code 1013.
                        notifyBindFail(1013, ResourceManager.getString(getActivity(), "kwai_opensdk_check_network"));
                        showBindFailure(ResourceManager.getString(getActivity(), "kwai_opensdk_bind_faild"), ResourceManager.getString(getActivity(), "kwai_opensdk_check_network"));
                        bindSucceeded = false;
                    }
                    // Every branch dismisses the loading dialog that onActivityResult opened.
                    dismissLoadingDialog();
                    // When the view was started with a login type it closes after any result. With
                    // -1 a failure leaves the view open for another try, and success has already
                    // finished through showBindResult.
                    if (loginType > -1) {
                        finish();
                    }
                }
            });
        }
    }


    /**
     * Does nothing if the activity is missing or finishing. Otherwise it starts the host app's
     * KwaiHandlerActivity, found by package name, with the response written into the intent under
     * the bind-success command.
     */
    public void launchHandlerActivity(final Activity activity, final GameBindKwaiResponse bindKwaiResponse) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                bindKwaiResponse.setCommand("kwai.bind.success");
                Intent launch = new Intent();
                launch.setClassName(activity.getPackageName(),
                        activity.getPackageName() + ".kwai.KwaiHandlerActivity");
                bindKwaiResponse.writeToIntent(launch);
                activity.startActivity(launch);
            }
        });
    }

    /**
     * The view stays hidden while the alert is shown and becomes visible again when the confirm
     * button is pressed.
     */
    private void showBindFailure(String title, String msg) {
        getView().setVisibility(View.GONE);
        AlertHelper.show(getActivity(), title, msg, ResourceManager.getString(getActivity(), "kwai_opensdk_sure"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getView().setVisibility(View.VISIBLE);
            }
        });
    }

    private void showLoadingDialog(String message) {
        // Keeps the dialog so dismissLoadingDialog can close it later.
        loadingDialog = LoadingDialog.show(getActivity(), false);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Both managers see every result before the bind handling below.
        super.onActivityResult(requestCode, resultCode, data);
        phoneLoginManager.onActivityResult(requestCode, resultCode, data);
        oneClickLoginManager.onActivityResult(requestCode, resultCode, data);
        // Any returned data counts as a login result. The code is parsed and bindAccount is called
        // on a background thread; onBindResult then moves back to the UI thread itself.
        if (requestCode == 1000 && data != null) {
            showLoadingDialog(ResourceManager.getString(getActivity(), "kwai_opensdk_binding"));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String code = new LoginIntentParser(data).getCode();
                    GameBindKwaiResponse response;
                    // Without a game token there is nothing to bind to, so a response with code
                    // -1003 is built locally and takes the failure path.
                    if (KwaiAPIFactory.getGameToken() != null) {
                        response = GameTokenManager.bindAccount(getActivity(),
                                KwaiAPIFactory.getAppId(), code,
                                KwaiAPIFactory.getGameToken().getGameId(),
                                KwaiAPIFactory.getGameToken().getGameToken());
                    } else {
                        response = new GameBindKwaiResponse();
                        response.setCode(-1003);
                    }
                    onBindResult(response);
                }
            });
        } else if (requestCode == 1000 && resultCode == Activity.RESULT_CANCELED) {
            if (loginType != KwaiLoginType.APP.ordinal()) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void detachedActivity() {
        super.detachedActivity();
    }

    @Override
    public void finish() {
        super.finish();
        Log.d("bind", "finish bind view:" + bindSucceeded);
        if (bindSucceeded == null) {
            notifyBindCancel();
        }
        KwaiAPIFactory.setBindHandler(null);
        oneClickLoginManager.release();
        phoneLoginManager.release();
        if (phoneNumInput != null) {
            phoneNumInput.removeTextChangedListener(this);
        }
        if (antiAddictionListener != null && (bindSucceeded == null || !bindSucceeded)) {
            antiAddictionListener.onCancel();
        }
    }

    /**
     * Each registered listener gets onFail with code 1014, posted to the main looper; a null or
     * empty list sends nothing.
     */
    private void notifyBindCancel() {
        List<IBindListener> clientBindListenerList = KwaiAPIFactory.getClientBindListenerList();
        if (clientBindListenerList != null && clientBindListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final IBindListener listener : clientBindListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1014, "bind cancel by user");
                    }
                });
            }
        }
    }

    /**
     * Same delivery as notifyBindCancel, but with the caller's code and message.
     */
    private void notifyBindFail(final int code, final String msg) {
        List<IBindListener> clientBindListenerList = KwaiAPIFactory.getClientBindListenerList();
        if (clientBindListenerList != null && clientBindListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final IBindListener listener : clientBindListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(code, msg);
                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread. Without a game token certification is not started and the callback is
     * never called.
     */
    private void startCertification(final CertificationCallback listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("KwaiBindView", " 所在的activity " + getActivity());
                if (KwaiAPIFactory.getGameToken() != null)
                    CertificationManager.startCertification(getActivity(), listener, KwaiAPIFactory.getAppId(),
                            KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken(), false);
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextBtn.setClickable(true);
            phoneNumNextBtn.setEnabled(true);
        } else {
            phoneNumNextBtn.setClickable(false);
            phoneNumNextBtn.setEnabled(false);
        }
    }
}
