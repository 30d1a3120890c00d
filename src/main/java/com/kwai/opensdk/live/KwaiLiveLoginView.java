/*
 * Shows a login screen that gets live-streaming or watch-live permission for a game, with three
 * modes: login through the app checked by isKwaiAppAvailable, one-click login by the device's
 * phone number, and phone number plus SMS code. switchLoginMode picks a mode, and each show method
 * toggles the layout areas and rebuilds the agreement tip with clickable protocol spans. Phone
 * logins return through onActivityResult, where an auth code is exchanged via GameTokenManager on
 * a background thread, and every outcome ends in onLiveResult, the callback this view also
 * registers with KwaiAPIFactory. The isAnchor flag read from the intent selects app ID, scope,
 * strings and which client listener list is told of success or failure.
 */
package com.kwai.opensdk.live;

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

import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiConfig;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.dialog.AlertHelper;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.util.AccountStore;
import com.kwai.opensdk.common.util.KeyboardUtil;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResult;
import com.kwai.opensdk.login.UserSelectLoginMode;
import com.kwai.opensdk.login.task.KwaiAppLoginTask;
import com.kwai.opensdk.login.auth.response.LoginIntentParser;
import com.kwai.opensdk.phonelogin.LoginViewVisibilityListener;
import com.kwai.opensdk.phonelogin.OneClickLoginManager;
import com.kwai.opensdk.phonelogin.PhoneLoginManager;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.phonelogin.pwfree.base.PhoneInfoCallback;
import com.kwai.opensdk.view.ActivityView;

import java.util.List;

import org.json.JSONObject;

/**
 * Lives from the constructor until finish; it is both the live-result handler registered with
 * KwaiAPIFactory and the text watcher on the phone number input, so both registrations are undone
 * in detachedActivity and finish.
 */
public class KwaiLiveLoginView extends ActivityView
        implements TextWatcher, LiveResultCallback {

    /**
     * Inflated once in the constructor and returned by getView; its visibility is toggled to hide
     * the screen while a login flow or an alert is in front.
     */
    private final View rootView;

    private ImageView closeBtn;

    private LinearLayout phoneQuickLoginArea;
    private TextView phoneNumText;
    private TextView phoneQuickLoginBtn;

    private LinearLayout phoneArea;
    private EditText phoneNumInput;
    private TextView phoneNumNextBtn;

    private LinearLayout kwaiLoginArea;
    private TextView kwaiLoginBtn;

    private LinearLayout bottomArea;
    private TextView kwaiUserProtoTip;

    private LinearLayout loginTypeArea;
    private ImageView phoneIv;
    private ImageView kwaiIv;

    private LinearLayout phoneNumBottomArea;
    private TextView phoneNumBottomTv;

    private LinearLayout kwaiBottomArea;
    private TextView kwaiBottomTv;


    /**
     * Used only to decide whether the app-login mode is available, by checking both that the app
     * is installed and that it supports the API.
     */
    private IKwaiAPI kwaiApi;

    /**
     * Both game values come from the intent. They are packed into the JSON extra of the app login
     * and passed to GameTokenManager.getLiveAuth when an auth code comes back.
     */
    private String gameId;
    private String gameToken;
    /**
     * True selects the live (anchor) flow and false the watch-live flow; it switches the app ID,
     * the scope, the dialog strings and the listener list notified in notifyLiveSuccess and
     * notifyLiveFail.
     */
    private boolean isAnchor = true;
    /**
     * Guards the one-time work in showPhoneNumLogin, which requests phone info and pre-fills the
     * saved number. Later switches back to phone mode skip it.
     */
    private boolean needPhoneNumFetch = true;

    /**
     * Stays null until onLiveResult receives a result code of 1; finish relies on this to decide
     * whether to report a failure.
     */
    private LiveInfo liveInfo;

    private LoadingDialog progressDialog;

    /**
     * Null until the phone-info callback supplies an operator type. A non-null value makes
     * switchLoginMode(null) choose quick login and fills the operator name into the quick-login
     * tip.
     */
    private PWFreeType pwFreeType = null;
    /**
     * Both helpers must have their activity set before initViews, and both are released in finish.
     */
    private OneClickLoginManager pwFreeLoginHelper = new OneClickLoginManager();
    private PhoneLoginManager phoneLoginHelper = new PhoneLoginManager();

    /**
     * Order matters: the handler is registered and the intent read first, and both helpers are
     * initialised before initViews, because initViews picks a mode at once and the phone mode
     * calls pwFreeLoginHelper.getPhoneInfo.
     */
    public KwaiLiveLoginView(Activity activity, Intent intent) {
        super(activity, intent);

        // Registers this view as the live handler; detachedActivity clears it again so results
        // stop reaching a detached screen.
        KwaiAPIFactory.setLiveHandler(this);
        // Runs before initViews so isAnchor, gameId and gameToken are already set when the first
        // mode is chosen and the listeners are built.
        processIntent(intent);

        rootView = LayoutInflater.from(activity)
                .inflate(ResourceManager.findLayoutByName(getActivity(), "view_kwai_bind"), null);

        pwFreeLoginHelper.setActivity(activity);
        phoneLoginHelper.setActivity(activity);

        initViews();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void processIntent(Intent intent) {
        // The anchor flag defaults to true when the extra is absent, so a missing flag takes the
        // live rather than the watch-live path.
        gameId = intent.getStringExtra("extra_game_id");
        gameToken = intent.getStringExtra("extra_game_token");
        isAnchor = intent.getBooleanExtra("extra_is_anchor", true);
    }


    /**
     * Looks up every view by resource name, creates kwaiApi, picks the first login mode, and only
     * then attaches click listeners and the text watcher.
     */
    private void initViews() {
        closeBtn = (ImageView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "close_btn"));
        phoneQuickLoginArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_area"));
        phoneNumText = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num"));
        phoneQuickLoginBtn = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_btn"));
        phoneArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_area"));
        phoneNumInput = (EditText) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_input_edt"));
        phoneNumNextBtn = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_next_btn"));
        kwaiLoginArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_area"));
        kwaiLoginBtn = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_btn"));
        kwaiUserProtoTip = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_user_proto_tip"));
        bottomArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "bottom_area"));
        loginTypeArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "login_type_area"));
        phoneIv = (ImageView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_iv"));
        kwaiIv = (ImageView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_iv"));
        phoneNumBottomArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_area"));
        phoneNumBottomTv = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_tv"));
        kwaiBottomArea = (LinearLayout) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_area"));
        kwaiBottomTv = (TextView) rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_tv"));

        // Must be created before switchLoginMode below, since mode choice calls
        // isKwaiAppAvailable.
        kwaiApi = KwaiAPIFactory.createKwaiAPI();

        String byKwai = ResourceManager.getString(getActivity(), "kwai_opensdk_live_by_kwai");
        String byPhone = ResourceManager.getString(getActivity(), "kwai_opensdk_live_by_phone");
        if (kwaiLoginBtn != null) {
            kwaiLoginBtn.setText(byKwai);
        }
        if (kwaiBottomTv != null) {
            kwaiBottomTv.setText(byKwai);
        }
        if (phoneNumBottomTv != null) {
            phoneNumBottomTv.setText(byPhone);
        }

        // Passing null lets switchLoginMode choose by priority. At this point pwFreeType is still
        // null, so the first mode is either app login or phone-number login, and the latter may
        // later switch to quick login once phone info arrives.
        switchLoginMode(null);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One listener is shared by the login button, the login-type icon and the bottom text, so
        // all three start the same app login.
        View.OnClickListener kwaiLoginListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // JSONObject.put can throw, which is why the whole block is wrapped and any
                    // exception is only logged.
                    JSONObject extra = new JSONObject();
                    extra.put("extra_game_id", gameId);
                    extra.put("extra_game_token", gameToken);
                    // Example: with isAnchor false the task gets the watch-live app ID and the
                    // scope kwai.watchlive; with true, the live app ID and kwai.live.
                    String appId = isAnchor ? KwaiConfig.getLiveAppId() : KwaiConfig.getWatchLiveAppId();
                    String scope = isAnchor ? "kwai.live" : "kwai.watchlive";
                    requestLogin(new KwaiAppLoginTask(appId, extra.toString(), KwaiConfig.loginParam, KwaiLoginType.APP, scope));
                } catch (Exception e) {
                    Log.e("kwaiLive", e.getMessage());
                }
            }
        };
        kwaiLoginBtn.setOnClickListener(kwaiLoginListener);
        kwaiIv.setOnClickListener(kwaiLoginListener);
        kwaiBottomTv.setOnClickListener(kwaiLoginListener);

        // Added after switchLoginMode(null) ran, so a saved number pre-filled during construction
        // did not trigger afterTextChanged; showPhoneNumLogin sets the button state itself for
        // that reason.
        phoneNumInput.addTextChangedListener(this);
        phoneNumNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The number is saved before any login attempt, so showPhoneNumLogin can pre-fill
                // it the next time this screen opens even if the login fails.
                final String phoneNum = phoneNumInput.getText().toString();
                AccountStore.save(getActivity(), "kwai", phoneNum);
                // Despite its name, loginScope holds the live or watch-live app ID, chosen the
                // same way as in the app-login listener.
                final String loginScope = isAnchor ? KwaiConfig.getLiveAppId() : KwaiConfig.getWatchLiveAppId();
                // If the helper reports a code already sent for this exact number, login starts at
                // once with request code 1000, the code that onActivityResult checks.
                if (phoneLoginHelper.isCodeSent(phoneNum)) {
                    // The visibility listener hides the whole screen while the login flow runs and
                    // shows it again when it ends.
                    phoneLoginHelper.login(1000, phoneNum, loginScope, new LoginViewVisibilityListener() {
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
                    // the verification code has to be sent before logging in
                    phoneLoginHelper.sendCode(phoneNum, new SendCodeCallback() {
                        @Override
                        public void onSendSuccess() {
                            phoneLoginHelper.login(1000, phoneNum, loginScope, new LoginViewVisibilityListener() {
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
                        public void onSendFailure(int code, String msg) {
                            // An empty message from the helper falls back to a generic SMS error
                            // string, so the user always sees some toast.
                            if (TextUtils.isEmpty(msg)) {
                                ToastManager.showToast(getActivity(), ResourceManager.getString(getActivity(), "kwai_opensdk_kwai_sms_send_error"));
                            } else {
                                ToastManager.showToast(getActivity(), msg);
                            }
                        }
                    });
                }
            }
        });

        // The phone icon and the bottom phone text both switch to the typed phone-number mode.
        phoneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });
        phoneNumBottomTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
            }
        });

        // Quick login uses the same request code 1000 as the phone login, so its result reaches
        // the same branch in onActivityResult.
        phoneQuickLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String loginScope = isAnchor ? KwaiConfig.getLiveAppId() : KwaiConfig.getWatchLiveAppId();

                pwFreeLoginHelper.login(1000, loginScope, new LoginViewVisibilityListener() {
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
     * Opens the user agreement page in the in-SDK web view with a localized title.
     */
    private void showUserProtocol() {
        String title = ResourceManager.getString(getActivity(), "kwai_opensdk_user_proto");
        openWebPage(title, "https://policy.example/game/gmpolicy");
    }

    /**
     * Only the CMCC and CUCC operator types open a page; with any other type or a null pwFreeType
     * a click on the operator span does nothing.
     */
    private void showOperatorProtocol() {
        if (pwFreeType != null) {
            switch (pwFreeType) {
                case CMCC:
                    String title = "https://wap.cmpassport.com/resources/html/contract.html";
                    String url = "https://wap.cmpassport.com/resources/html/contract.html";
                    openWebPage(title, url);
                    break;
                case CUCC:
                    title = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                    url = "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true";
                    openWebPage(title, url);
                    break;
            }
        }
    }

    /**
     * The extras keys are the ones read by KwaiWebViewActivity, and the title bar is requested to
     * be shown.
     */
    private void openWebPage(String title, String url) {
        Intent intent = new Intent(getActivity(), KwaiWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("extra_title", title);
        bundle.putString("extra_url", url);
        bundle.putBoolean("extra_need_show_title", true);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }


    /**
     * App-login mode: shows only the app-login area and offers phone-number login as the
     * alternative at the bottom.
     */
    private void showKwaiLogin() {
        kwaiLoginArea.setVisibility(View.VISIBLE);
        phoneQuickLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);

        String tipMsg = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString spannableString = new SpannableString(tipMsg);
        // The last pair of book-title brackets marks the agreement name. Example: if they sit at
        // indexes 5 and 10, the span covers 5 through 10 and end + 1 is passed because setSpan's
        // end is exclusive.
        int start = tipMsg.lastIndexOf("《");
        int end = tipMsg.lastIndexOf("》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showUserProtocol();
            }

            // Left empty so the ClickableSpan does not apply the default link colour and
            // underline; the ForegroundColorSpan below alone sets the look.
            @Override
            public void updateDrawState(TextPaint ds) {

            }
        }, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        // LinkMovementMethod is required for clicks on a ClickableSpan inside a TextView to be
        // delivered.
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        bottomArea.setVisibility(View.VISIBLE);
        loginTypeArea.setVisibility(View.GONE);
        kwaiBottomArea.setVisibility(View.GONE);
        phoneNumBottomArea.setVisibility(View.VISIBLE);

        // Also cancels a keyboard show still pending from phone mode.
        hideKeyboard();
    }


    /**
     * Quick-login mode shows the detected number with a one-tap button; its tip holds two links,
     * the user agreement and the operator agreement.
     */
    private void showQuickLogin() {
        phoneQuickLoginArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneArea.setVisibility(View.GONE);

        String tipMsg = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_quick_login_tip");
        // The tip string is a format string whose placeholder takes the operator's name; for any
        // type other than CMCC or CUCC it is used unformatted.
        if (pwFreeType != null) {
            switch (pwFreeType) {
                case CMCC:
                    tipMsg = String.format(tipMsg, ResourceManager.getString(getActivity(), "kwai_opensdk_cmcc"));
                    break;
                case CUCC:
                    tipMsg = String.format(tipMsg, ResourceManager.getString(getActivity(), "kwai_opensdk_cucc"));
                    break;
            }
        }
        SpannableString spannableString = new SpannableString(tipMsg);
        // The first bracket pair is linked to the user agreement.
        int startApp = tipMsg.indexOf("《");
        int endApp = tipMsg.indexOf("》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showUserProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {

            }
        }, startApp, endApp + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), startApp, endApp + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The last bracket pair is linked to the operator agreement, so the tip is expected to
        // name the user agreement first.
        int startOpr = tipMsg.lastIndexOf("《");
        int endOpr = tipMsg.lastIndexOf("》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showOperatorProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {

            }
        }, startOpr, endOpr + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), startOpr, endOpr + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        kwaiUserProtoTip.setText(spannableString);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        bottomArea.setVisibility(View.VISIBLE);
        // With the app available both icons are offered; otherwise only the phone-number text is
        // shown at the bottom.
        if (isKwaiAppAvailable()) {
            loginTypeArea.setVisibility(View.VISIBLE);
            kwaiIv.setVisibility(View.VISIBLE);
            phoneIv.setVisibility(View.VISIBLE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
        } else {
            bottomArea.setVisibility(View.VISIBLE);
            loginTypeArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.VISIBLE);
            kwaiBottomArea.setVisibility(View.GONE);
        }

        hideKeyboard();
    }


    /**
     * Phone-number mode: shows the input and next button, and on first entry starts the phone-info
     * lookup that can promote the screen to quick login.
     */
    private void showPhoneNumLogin() {
        if (needPhoneNumFetch) {
            // The callback may arrive off the UI thread, so its result is applied through
            // runOnUiThread.
            pwFreeLoginHelper.getPhoneInfo(new PhoneInfoCallback() {
                @Override
                public void onPhoneInfo(final PWFreeType pwFreeType, final String phoneNum) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // pwFreeType is set before switching so showQuickLogin formats the tip
                            // with this operator and links the right operator page.
                            KwaiLiveLoginView.this.pwFreeType = pwFreeType;
                            switchLoginMode(UserSelectLoginMode.QUICK_LOGIN);
                            phoneNumText.setText(phoneNum);
                        }
                    });
                }

                @Override
                public void onPhoneInfoError(PWFreeType pwFreeType, int code, int subCode, String msg) {
                    Log.e("KwaiLiveView", " getPhoneNum error type:" + pwFreeType + " code:" + subCode + " msg:" + msg);
                }
            });

            // Pre-fills the number saved by the next button and moves the cursor to its end.
            String savedPhoneNum = AccountStore.load(getActivity(), "kwai");
            if (!TextUtils.isEmpty(savedPhoneNum)) {
                phoneNumInput.setText(savedPhoneNum);
                phoneNumInput.setSelection(savedPhoneNum.length());
            }
        }
        // Cleared even when the lookup failed, so phone info is requested at most once per screen.
        needPhoneNumFetch = false;

        phoneArea.setVisibility(View.VISIBLE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneQuickLoginArea.setVisibility(View.GONE);

        String tipMsg = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString spannableString = new SpannableString(tipMsg);
        int start = tipMsg.lastIndexOf("《");
        int end = tipMsg.lastIndexOf("》");
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showUserProtocol();
            }

            @Override
            public void updateDrawState(TextPaint ds) {

            }
        }, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        kwaiUserProtoTip.setText(spannableString);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        bottomArea.setVisibility(View.VISIBLE);
        // Sets the next button by hand because the pre-fill may have happened before the text
        // watcher was attached.
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextBtn.setClickable(true);
            phoneNumNextBtn.setEnabled(true);
        } else {
            phoneNumNextBtn.setClickable(false);
            phoneNumNextBtn.setEnabled(false);
        }

        // With the app available the bottom offers only the switch back to app login; otherwise
        // the whole bottom area is hidden.
        if (isKwaiAppAvailable()) {
            loginTypeArea.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.VISIBLE);
        } else {
            bottomArea.setVisibility(View.GONE);
        }

        // Delays the keyboard so it appears after the layout switch; hideKeyboard cancels it if
        // another mode is chosen first.
        postShowKeyboard();
    }

    /**
     * Runs showKeyboardRunnable after 200 ms; hideKeyboard removes it if it is still pending.
     */
    private void postShowKeyboard() {
        KwaiLiveLoginView.this.getView().postDelayed(showKeyboardRunnable, 200l);
    }

    /**
     * Held in a field so the same instance can be both posted and removed.
     */
    private Runnable showKeyboardRunnable = new Runnable() {
        @Override
        public void run() {
            KeyboardUtil.showSoftInput(getActivity(), phoneNumInput);
        }
    };

    /**
     * Called from every mode that has no input field, and before sending the phone number.
     */
    private void hideKeyboard() {
        getView().removeCallbacks(showKeyboardRunnable);
        KeyboardUtil.hideSoftInput(getActivity(), phoneNumInput);
    }


    /**
     * A null mode picks by priority: app login when available, then quick login when an operator
     * type is known, else phone-number login. Any other value selects that mode directly.
     */
    private void switchLoginMode(UserSelectLoginMode loginMode) {
        if (loginMode == null) {
            if (isKwaiAppAvailable()) {
                showKwaiLogin();
            } else if (pwFreeType != null) {
                showQuickLogin();
            } else {
                showPhoneNumLogin();
            }
        } else if (loginMode == UserSelectLoginMode.KWAI_LOGIN) {
            showKwaiLogin();
        } else if (loginMode == UserSelectLoginMode.PHONE_NUM_LOGIN) {
            showPhoneNumLogin();
        } else if (loginMode == UserSelectLoginMode.QUICK_LOGIN) {
            showQuickLogin();
        }
    }


    /**
     * Both checks must pass; an installed app that lacks API support counts as unavailable.
     */
    private boolean isKwaiAppAvailable() {
        return kwaiApi.isKwaiAppInstalled() && kwaiApi.isKwaiAppSupportAPI();
    }


    /**
     * task.login runs on AsyncTask's shared serial background executor, not on the UI thread.
     */
    private void requestLogin(final KwaiAppLoginTask task) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                task.login(getActivity());
            }
        });
    }

    /**
     * Left empty; this screen acts only on onLiveResult.
     */
    @Override
    public void onLoginResponse(LoginResult loginResult) {
    }

    /**
     * Can be called from a background thread, such as the runnable in onActivityResult, so all UI
     * work is moved to the main thread.
     */
    @Override
    public void onLiveResult(final LiveInfo info) {
        // Results that arrive after the view was detached are ignored, and no listener is notified
        // from here.
        if (mIsAttach) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Safe to call when no loading dialog was shown, since dismissLoading checks
                    // for null.
                    dismissLoading();
                    if (info != null) {
                        // A result code of 1 counts as success. liveInfo is stored before finish
                        // so that finish does not also report a failure.
                        if (info.getResultCode() == 1) {
                            liveInfo = info;
                            notifyLiveSuccess(info);
                            finish();
                        } else if (!TextUtils.isEmpty(info.getErrorMsg())) {
                            String title = isAnchor ? ResourceManager.getString(getActivity(), "kwai_opensdk_live_grant_fail")
                                    : ResourceManager.getString(getActivity(), "kwai_opensdk_watch_live_grant_fail");

                            showGrantFailDialog(title, info.getErrorMsg());
                        } else {
                            String errorMsg = GameTokenManager.getErrorMessage(info.getResultCode(), info.getErrorMsg());
                            String title;
                            // If no message can be found either way, no dialog appears and the
                            // screen simply stays open.
                            if (!TextUtils.isEmpty(errorMsg)) {
                                title = isAnchor ? ResourceManager.getString(getActivity(), "kwai_opensdk_live_grant_fail")
                                        : ResourceManager.getString(getActivity(), "kwai_opensdk_watch_live_grant_fail");

                                showGrantFailDialog(title, errorMsg);
                            }
                        }
                    } else {
                        // A null result is treated as a network problem.
                        String title = isAnchor ? ResourceManager.getString(getActivity(), "kwai_opensdk_live_grant_fail")
                                : ResourceManager.getString(getActivity(), "kwai_opensdk_watch_live_grant_fail");

                        showGrantFailDialog(title, ResourceManager.getString(getActivity(), "kwai_opensdk_check_network"));
                    }
                }
            });
        }
    }

    /**
     * Hides the login screen while the alert is up and shows it again when the confirm button is
     * clicked.
     */
    private void showGrantFailDialog(String title, String content) {
        getView().setVisibility(View.GONE);
        AlertHelper.showAlert(getActivity(), title, content, ResourceManager.getString(getActivity(), "kwai_opensdk_sure"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getView().setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The message argument is not used; the dialog is created as not cancelable.
     */
    private void showLoading(String msg) {
        progressDialog = LoadingDialog.show(getActivity(), false);
    }

    private void dismissLoading() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Both helpers see every result first; after that only request code 1000 with non-null data
     * starts the auth-code exchange.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        phoneLoginHelper.onActivityResult(requestCode, resultCode, data);
        pwFreeLoginHelper.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000 && data != null) {
            String msg = isAnchor ? ResourceManager.getString(getActivity(), "kwai_opensdk_live_granting")
                    : ResourceManager.getString(getActivity(), "kwai_opensdk_watch_live_granting");
            showLoading(msg);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The parsing and the token request run on AsyncTask's background executor
                    // since getLiveAuth is a blocking call made here off the UI thread.
                    LoginIntentParser parser = new LoginIntentParser(data);
                    LiveInfo liveInfo;
                    // With a code, the live permission is requested for this game. Without one, an
                    // empty LiveInfo carries the parser's error message so onLiveResult shows it.
                    if (!TextUtils.isEmpty(parser.getCode())) {
                        liveInfo = GameTokenManager.getLiveAuth(getActivity(),
                                KwaiAPIFactory.getAppId(), gameId, gameToken, parser.getCode(), isAnchor);
                    } else {
                        liveInfo = new LiveInfo();
                        liveInfo.setErrorMsg(parser.getErrorMessage());
                    }
                    // Every path, success or not, ends in onLiveResult, which dismisses the
                    // loading dialog shown above.
                    KwaiLiveLoginView.this.onLiveResult(liveInfo);
                }
            });
        }
    }

    /**
     * Does not call the superclass, so the back key takes no action on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Unregisters this view as the live handler so the factory no longer holds it.
     */
    @Override
    public void detachedActivity() {
        super.detachedActivity();
        KwaiAPIFactory.setLiveHandler(null);
    }

    /**
     * Also runs after a success from onLiveResult, in which case liveInfo is set and no failure is
     * sent.
     */
    @Override
    public void finish() {
        super.finish();
        // Any exit without a stored success, such as the close button, is reported to the client
        // listeners as a cancel.
        if (liveInfo == null) {
            notifyLiveFail();
        }
        // The helpers are released and the text watcher removed here.
        pwFreeLoginHelper.release();
        phoneLoginHelper.release();
        phoneNumInput.removeTextChangedListener(this);
    }

    /**
     * Picks the live or watch-live listener list by isAnchor and posts one failure call per
     * listener to the main thread; a null or empty list means no one is told.
     */
    private void notifyLiveFail() {
        if (isAnchor) {
            final List<ILiveListener> liveListeners = KwaiAPIFactory.getClientLiveListenerList();
            if (liveListeners != null && liveListeners.size() > 0) {
                // Posting through a main-looper Handler keeps the callbacks on the main thread
                // whichever thread reaches this point.
                final Handler handler = new Handler(Looper.getMainLooper());
                for (final ILiveListener listener : liveListeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(1008, "request live permission cancel by user");
                        }
                    });
                }
            }
        } else {
            final List<IWatchLiveListener> watchLiveListeners = KwaiAPIFactory.getClientWatchListenerList();
            if (watchLiveListeners != null && watchLiveListeners.size() > 0) {
                final Handler handler = new Handler(Looper.getMainLooper());
                for (final IWatchLiveListener listener : watchLiveListeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(1011, "request watch live permission cancel by user");
                        }
                    });
                }
            }
        }
    }

    /**
     * Mirrors notifyLiveFail: each listener in the list chosen by isAnchor gets onSuccess with the
     * same LiveInfo, posted to the main thread.
     */
    public void notifyLiveSuccess(final LiveInfo info) {
        if (isAnchor) {
            final List<ILiveListener> liveListeners = KwaiAPIFactory.getClientLiveListenerList();
            if (liveListeners != null && liveListeners.size() > 0) {
                final Handler handler = new Handler(Looper.getMainLooper());
                for (final ILiveListener listener : liveListeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(info);
                        }
                    });
                }
            }
        } else {
            final List<IWatchLiveListener> watchLiveListeners = KwaiAPIFactory.getClientWatchListenerList();
            if (watchLiveListeners != null && watchLiveListeners.size() > 0) {
                final Handler handler = new Handler(Looper.getMainLooper());
                for (final IWatchLiveListener listener : watchLiveListeners) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(info);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Enables the next button only while the input holds at least one character; no other format
     * check is done here.
     */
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
