/*
 * Runs the SDK login screen inside an activity and drives each login path it offers: app
 * authorization, guest, phone number with an SMS code, carrier one-tap, and the QQ and WEIXIN
 * platforms. The launching intent picks the route: a login type accepted by isSdkLoginType makes
 * the view transparent and starts that path at once, while any other type builds the interactive
 * screen in initViews, where showLoginMode and updateLoginViews choose which panel and icons
 * appear. Network work runs on AsyncTask background threads. Results come back through
 * onLoginResponse or onActivityResult and reach the host app through notifyGameLogin or the client
 * listener callbacks. finish unregisters the handler and reports the offered login types; unless a
 * login succeeded, it may notify a cancel and it releases both login managers.
 */
package com.kwai.opensdk.login;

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
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiConfig;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.Analytics;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.dialog.AlertHelper;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.util.AccountStore;
import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.KeyboardUtil;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.common.util.SystemUtil;
import com.kwai.opensdk.login.task.GuestLoginTask;
import com.kwai.opensdk.login.task.KwaiAppLoginTask;
import com.kwai.opensdk.login.auth.response.LoginIntentParser;
import com.kwai.opensdk.phonelogin.LoginViewVisibilityListener;
import com.kwai.opensdk.phonelogin.OneClickLoginManager;
import com.kwai.opensdk.phonelogin.PhoneLoginManager;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.phonelogin.pwfree.base.PhoneInfoCallback;
import com.kwai.opensdk.platform.ILoginResponse;
import com.kwai.opensdk.platform.PlatformLoginRequest;
import com.kwai.opensdk.platform.PlatformManager;
import com.kwai.opensdk.view.ActivityView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the TextWatcher for the phone field and the KwaiLoginHandler registered with
 * KwaiAPIFactory, so login tasks hand their results back through onLoginResponse.
 */
public class KwaiLoginView extends ActivityView implements TextWatcher, KwaiLoginHandler {
    private final View rootView;
    /**
     * Set once a failure has been passed to listeners through notifyLoginFail, so that finish does
     * not also send a cancel.
     */
    private boolean responseHandled = false;
    /**
     * True after any path delivers a token. finish then skips the cancel notification, the release
     * of both managers and the keyboard cleanup.
     */
    private boolean loginSucceeded = false;
    /**
     * Set under request code 3001 when a guest login logs off first or a code login succeeds.
     * Close and back then return RESULT_OK with no data instead of RESULT_CANCELED, and finish
     * sends no cancel.
     */
    private boolean logoffRequested;
    private IKwaiAPI kwaiApi;
    /**
     * Whether guest login is offered. It comes from the intent extra or the factory default, and
     * it is forced to false for request code 3002 and for the H5 type.
     */
    private boolean touristAllowed;
    /**
     * Debounce flag for the app login buttons. isRepeatClick sets it and clears it 500 ms later.
     */
    private boolean clickLocked = false;
    /**
     * Ordinal of a KwaiLoginType read from the intent, or -1 when the extra is absent. Only -1
     * makes updateLoginViews offer the alternative login icons.
     */
    private int loginType = -1;
    /**
     * True until showPhoneLogin has run once. It gates the carrier number lookup and the prefill
     * of the saved account.
     */
    private boolean firstShow = true;
    /**
     * Carrier reported by a successful quick-login number lookup, and null until then. A non-null
     * value enables the quick-login panel and the carrier agreement link.
     */
    private PWFreeType operator = null;
    /**
     * Set only for the H5 type. It makes isKwaiAppAvailable return false, so app login is not
     * offered.
     */
    private boolean h5Mode = false;
    private OneClickLoginManager quickLoginManager = new OneClickLoginManager();
    private PhoneLoginManager phoneLoginManager = new PhoneLoginManager();

    /**
     * Codes of the login types shown. reportLoginTypes joins them with commas into a single
     * analytics event.
     */
    private List<String> loginTypeList = new ArrayList<>();
    /**
     * Makes reportLoginTypes log the popup-show event at most once for each view instance.
     */
    private boolean loginTypeReported = false;

    private ImageView closeButton;

    private LinearLayout phoneQuickLoginArea;
    private TextView phoneNumView;
    private TextView phoneQuickLoginButton;
    private LinearLayout phoneArea;
    private EditText phoneNumInput;
    private TextView phoneNumNextButton;
    private LinearLayout kwaiLoginArea;
    private TextView kwaiLoginButton;
    private TextView kwaiUserProtoTip;
    private LinearLayout bottomArea;
    private LinearLayout loginTypeArea;
    private ImageView touristIcon;
    private ImageView phoneIcon;
    private ImageView kwaiIcon;
    private ImageView qqIcon;
    private ImageView wxIcon;
    private LinearLayout phoneNumBottomArea;
    private TextView phoneNumBottomText;
    private LinearLayout touristArea;
    private TextView touristText;
    private LinearLayout kwaiBottomArea;
    private TextView kwaiBottomText;

    /**
     * Reference to the last dialog from showLoadingDialog. A second show replaces it, so only the
     * newest dialog is reachable for dismissal.
     */
    private LoadingDialog loadingDialog;

    /**
     * Inflates the layout before processIntent because processIntent may set alpha on getView().
     * initViews runs last because it reads loginType and touristAllowed, which processIntent sets.
     */
    public KwaiLoginView(Activity activity, Intent intent) {
        super(activity, intent);
        rootView = LayoutInflater.from(activity)
                .inflate(ResourceManager.findLayoutByName(getActivity(), "view_kwai_login"), null);

        processIntent(intent);
        quickLoginManager.setActivity(activity);
        phoneLoginManager.setActivity(activity);
        // Registers this view to receive login results; finish sets the handler back to null.
        KwaiAPIFactory.setLoginHandler(this);
        initViews();
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void processIntent(Intent intent) {
        // A fresh API instance is created for each processed intent; isKwaiAppAvailable asks it
        // whether the app supports the API.
        kwaiApi = KwaiAPIFactory.createKwaiAPI();
        mRequestCode = intent.getIntExtra("EXTRA_CODE", 0);

        touristAllowed = intent.getBooleanExtra("IS_TOURIST_ALLOW", KwaiAPIFactory.isTouristAllow());
        // Request code 3002 never offers guest login, whatever the intent extra says.
        if (mRequestCode == 3002) {
            touristAllowed = false;
        }

        loginType = intent.getIntExtra("EXTRA_CODE_LOGIN_V2_TYPE", -1);

        // H5 is not one of the isSdkLoginType values, so it lands here and still gets the
        // interactive screen, but without guest or app login.
        if (!isSdkLoginType()) {
            if (loginType == KwaiLoginType.H5.ordinal()) {
                touristAllowed = false;
                h5Mode = true;
            }
        } else {
            // Alpha 0 keeps the view laid out but invisible while the chosen login runs in the
            // background or in another activity.
            if (loginType == KwaiLoginType.APP.ordinal()) {
                getView().setAlpha(0);
                loginWithKwaiApp(new KwaiAppLoginTask(KwaiConfig.getLoginAppId(), KwaiConfig.loginScope, KwaiConfig.loginState, KwaiLoginType.APP));
            } else if (loginType == KwaiLoginType.VISITOR.ordinal()) {
                getView().setAlpha(0);
                showLoadingDialog(ResourceManager.getString(getActivity(),"kwai_opensdk_logining"));
                loginWithGuestTask(new GuestLoginTask(KwaiLoginType.VISITOR));
            } else if (loginType == KwaiLoginType.STAND_ALONE.ordinal()) {
                getView().setAlpha(0);
                loginWithGuestTask(new GuestLoginTask(KwaiLoginType.STAND_ALONE));
            } else if (loginType == KwaiLoginType.QQ.ordinal()) {
                getView().setAlpha(0);
                showLoadingDialog(ResourceManager.getString(getActivity(),"kwai_opensdk_logining"));
                loginWithPlatform(KwaiLoginType.QQ);
            } else if (loginType == KwaiLoginType.WEIXIN.ordinal()) {
                showLoadingDialog(ResourceManager.getString(getActivity(),"kwai_opensdk_logining"));
                getView().setAlpha(0);
                loginWithPlatform(KwaiLoginType.WEIXIN);
            }
        }
    }

    /**
     * True for the five types that start without user input. For these initViews finds no widgets,
     * so every widget field stays null.
     */
    public boolean isSdkLoginType() {
        return loginType == KwaiLoginType.APP.ordinal()
                || loginType == KwaiLoginType.WEIXIN.ordinal()
                || loginType == KwaiLoginType.QQ.ordinal()
                || loginType == KwaiLoginType.STAND_ALONE.ordinal()
                || loginType == KwaiLoginType.VISITOR.ordinal();
    }

    /**
     * True only when the intent asked for login through the app.
     */
    public boolean isAppLoginType() {
        return loginType == KwaiLoginType.APP.ordinal();
    }

    /**
     * Runs only for interactive types. It finds every widget and wires listeners for close, guest,
     * app, platform, phone and quick login. It then lets showLoginMode(null) pick the first panel
     * and logs the view-show event.
     */
    private void initViews() {
        if (!isSdkLoginType()) {
            closeButton = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "close_btn"));

            phoneQuickLoginArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_area"));
            phoneNumView = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num"));
            phoneQuickLoginButton = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_quick_login_btn"));
            phoneArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_area"));
            phoneNumInput = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_input_edt"));
            phoneNumNextButton = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_next_btn"));
            kwaiLoginArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_area"));
            kwaiLoginButton = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_login_btn"));
            kwaiUserProtoTip = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_user_proto_tip"));
            bottomArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "bottom_area"));
            loginTypeArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "login_type_area"));
            touristIcon = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "tourist_iv"));
            phoneIcon = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_iv"));
            kwaiIcon = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_iv"));
            qqIcon = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "qq_iv"));
            wxIcon = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "wx_iv"));
            touristArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "tourist_area"));
            touristText = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "tourist_tv"));
            phoneNumBottomArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_area"));
            phoneNumBottomText = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "phone_num_bottom_tv"));
            kwaiBottomArea = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_area"));
            kwaiBottomText = rootView.findViewById(ResourceManager.findIdByName(getActivity(), "kwai_bottom_tv"));

            // Sets the result by request code. Under 3001 it returns OK with no data if a logoff
            // already happened, and CANCELED otherwise. Under 3002 it returns CANCELED. Other
            // codes leave the result untouched, and finish then decides whether listeners receive
            // a cancel.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRequestCode == 3001) {
                        if (logoffRequested) {
                            setResult(Activity.RESULT_OK, null);
                        } else {
                            setResult(Activity.RESULT_CANCELED);
                        }
                    } else if (mRequestCode == 3002) {
                        setResult(Activity.RESULT_CANCELED);
                    }

                    Analytics.logEvent("allin_sdk_login_popup_cancel_click", new HashMap<String, String>());

                    finish();
                }
            });

            // Shared by the guest icon and the guest text; their tags "1" and "2" become the
            // analytics position. It passes a null type to GuestLoginTask, while processIntent
            // passes VISITOR or STAND_ALONE.
            View.OnClickListener guestClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> attr = new HashMap<>();
                    if (v.getTag() != null) {
                        attr.put("position", v.getTag().toString());
                    }
                    Analytics.logEvent("allin_sdk_guest_login_click", attr);
                    showLoadingDialog(ResourceManager.getString(getActivity(),"kwai_opensdk_logining"));
                    loginWithGuestTask(new GuestLoginTask(null));
                }
            };
            touristIcon.setTag("1");
            touristText.setTag("2");
            touristIcon.setOnClickListener(guestClickListener);
            touristText.setOnClickListener(guestClickListener);

            // Shared by the app login button, icon and bottom text, tagged "1" to "3" for
            // analytics. isRepeatClick drops a second tap within 500 ms so that two authorization
            // tasks are not started.
            View.OnClickListener kwaiClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isRepeatClick(v)) {
                        Map<String, String> attr = new HashMap<>();
                        if (v.getTag() != null) {
                            attr.put("position", "" + v.getTag());
                        }
                        Analytics.logEvent("allin_sdk_kwai_quick_login_click", attr);

                        loginWithKwaiApp(
                                new KwaiAppLoginTask(KwaiConfig.getLoginAppId(), KwaiConfig.loginScope, KwaiConfig.loginState, KwaiLoginType.APP));
                    }
                }
            };

            View.OnClickListener platformClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the KwaiLoginType set below, so this cast relies on the
                    // listener being attached only to the QQ and WEIXIN icons.
                    KwaiLoginType type = (KwaiLoginType) v.getTag();
                    Map<String, String> attr = new HashMap<>();
                    String event = "";
                    if (type == KwaiLoginType.QQ) {
                        event = "allin_sdk_QQ_login_click";
                    } else if (type == KwaiLoginType.WEIXIN) {
                        event = "allin_sdk_wechat_login_click";
                    }
                    Analytics.logEvent(event, attr);

                    loginWithPlatform(type);
                }
            };

            // An unsupported platform's icon is hidden and gets no listener or tag.
            // updateLoginViews repeats the same support check each time it runs.
            if (PlatformManager.getInstance().isSupport(KwaiLoginType.QQ, KwaiAPIFactory.getContext())) {
                qqIcon.setOnClickListener(platformClickListener);
                qqIcon.setTag(KwaiLoginType.QQ);
                qqIcon.setVisibility(View.VISIBLE);
                Log.d("third", "qq support");
            } else {
                Log.d("third", "qq is not support");
                qqIcon.setVisibility(View.GONE);
            }

            if (PlatformManager.getInstance().isSupport(KwaiLoginType.WEIXIN, KwaiAPIFactory.getContext())) {
                wxIcon.setOnClickListener(platformClickListener);
                wxIcon.setTag(KwaiLoginType.WEIXIN);
                wxIcon.setVisibility(View.VISIBLE);
                Log.d("third", "wx support");
            } else {
                Log.d("third", "wx is not support");
                wxIcon.setVisibility(View.GONE);
            }

            // These tags are the position values that kwaiClickListener logs.
            kwaiLoginButton.setTag("1");
            kwaiIcon.setTag("2");
            kwaiBottomText.setTag("3");

            kwaiLoginButton.setOnClickListener(kwaiClickListener);
            kwaiIcon.setOnClickListener(kwaiClickListener);
            kwaiBottomText.setOnClickListener(kwaiClickListener);

            // 手机登录逻辑
            phoneNumInput.addTextChangedListener(this);
            // Saves the typed number as the stored account. If phoneLoginManager reports a code
            // already sent to this number, it logs in directly; otherwise it sends a code first
            // and logs in only on success. Both paths use request code 1000, whose result
            // onActivityResult parses.
            phoneNumNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Also cancels any pending delayed keyboard show, so the keyboard does not
                    // reappear during login.
                    hideKeyboard();

                    final String phoneNum = phoneNumInput.getText().toString();
                    Map<String, String> attributes = new HashMap<>();
                    // Logs whether a code was sent before this click, using the same test that
                    // picks the branch below.
                    attributes.put("sendHistory", phoneLoginManager.isCodeSent(phoneNum) ? "1" : "0");
                    Analytics.logEvent("allin_sdk_mobile_number_login_next_step_click", attributes);
                    // Stored before login so that showPhoneLogin can prefill the field on the
                    // first show of a later login screen.
                    AccountStore.saveAccount(getActivity(), "kwai", phoneNum);

                    final String loginAppId = KwaiConfig.getLoginAppId();
                    if (phoneLoginManager.isCodeSent(phoneNum)) {
                        // The listener hides this view while the manager's login runs and shows it
                        // again when the login ends.
                        phoneLoginManager.login(1000, phoneNum, loginAppId, new LoginViewVisibilityListener() {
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
                        phoneLoginManager.sendCode(phoneNum, new SendCodeCallback() {
                            @Override
                            public void onSendSuccess() {
                                Map<String, String> attributes = new HashMap<>();
                                attributes.put("result", "1");
                                Analytics.logEvent("allin_sdk_mobile_number_send_code_result", attributes);

                                phoneLoginManager.login(1000, phoneNum, loginAppId, new LoginViewVisibilityListener() {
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
                            public void onSendFailure(int errorCode, String errorMsg) {
                                Map<String, String> attributes = new HashMap<>();
                                attributes.put("result", "" + errorCode);
                                attributes.put("errorMsg", errorMsg);
                                Analytics.logEvent("allin_sdk_mobile_number_send_code_result", attributes);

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

            // The phone icon and the phone bottom text both open the number panel, logging
            // positions "1" and "2".
            phoneIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("position", "1");
                    Analytics.logEvent("allin_sdk_mobile_number_login_click", attributes);

                    showLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
                }
            });

            phoneNumBottomText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> attributes = new HashMap<>();
                    attributes.put("position", "2");
                    Analytics.logEvent("allin_sdk_mobile_number_login_click", attributes);

                    showLoginMode(UserSelectLoginMode.PHONE_NUM_LOGIN);
                }
            });

            // Logs the carrier value when the lookup found one, then starts carrier one-tap login.
            // It uses request code 1000, so its result reaches onActivityResult the same way as
            // the phone path.
            phoneQuickLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> attributes = new HashMap<>();
                    if (operator != null) {
                        attributes.put("operator", String.valueOf(operator.getValue()));
                    }
                    Analytics.logEvent("allin_sdk_mobile_number_quick_login_click", attributes);

                    quickLoginManager.login(1000, KwaiConfig.getLoginAppId(), new LoginViewVisibilityListener() {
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

            // A null mode lets showLoginMode record the offered types and choose the default
            // panel.
            showLoginMode(null);
            Analytics.logEvent("allin_sdk_login_view_show_v2", new HashMap<String, String>());
        }
    }

    /**
     * Opens the user agreement page in KwaiWebViewActivity, titled with a localized string.
     */
    private void openUserProtocol() {
        openWebPage(ResourceManager.getString(getActivity(), "kwai_opensdk_user_proto"), "https://policy.example/game/policy");
    }

    /**
     * Only CMCC and CUCC have agreement pages; any other carrier, or a null operator, opens
     * nothing. The URL also serves as the page title.
     */
    private void openOperatorProtocol() {
        if (operator != null) {
            switch (operator) {
                case CMCC:
                    openWebPage("https://wap.cmpassport.com/resources/html/contract.html", "https://wap.cmpassport.com/resources/html/contract.html");
                    break;
                case CUCC:
                    openWebPage("https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true",
                            "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Starts the web view activity from the host activity with a title, a URL and a flag that
     * shows the title bar.
     */
    private void openWebPage(String title, String url) {
        Intent intent = new Intent(getActivity(), KwaiWebViewActivity.class);
        Bundle extras = new Bundle();
        extras.putString("extra_title", title);
        extras.putString("extra_url", url);
        extras.putBoolean("extra_need_show_title", true);
        intent.putExtras(extras);
        getActivity().startActivity(intent);
    }

    /**
     * Shows the app login panel. The last 《…》 pair in the tip becomes a colored, clickable link to
     * the user agreement. The empty updateDrawState suppresses the default ClickableSpan underline
     * and link color, so only the ForegroundColorSpan sets the look. updateLoginViews hides all
     * three panels, so this panel is made visible only after that call.
     */
    private void showKwaiLogin() {
        String phoneNumTip = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString userProtoSpan = new SpannableString(phoneNumTip);
        int start = phoneNumTip.lastIndexOf("《");
        int end = phoneNumTip.lastIndexOf("》");
        ClickableSpan userProtoClickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
            }

            @Override
            public void onClick(View widget) {
                openUserProtocol();
            }
        };
        // end + 1 makes the span include the closing bracket. The INCLUSIVE_INCLUSIVE flag lets
        // text inserted at either edge join the span.
        userProtoSpan.setSpan(userProtoClickableSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        userProtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        kwaiUserProtoTip.setText(userProtoSpan);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        updateLoginViews(UserSelectLoginMode.KWAI_LOGIN);
        kwaiLoginArea.setVisibility(View.VISIBLE);

        hideKeyboard();
    }

    /**
     * Spreads the visible icons evenly across the row. It subtracts each visible icon's width from
     * the row width, splits the remainder into visibleCount + 1 gaps and gives each icon one gap
     * as its left margin. Before the first measure all widths read 0, so it falls back to 327 dp
     * for the row and 40 dp for each icon. Example with three unmeasured icons: 327 - 3×40 = 207
     * dp left over, 207 / 4 ≈ 51 dp each. If no icon is visible it hides the row, and it returns
     * the visible count.
     */
    private int layoutTypeIcons(int iconSize) {
        int childCount = loginTypeArea.getChildCount();
        int width = loginTypeArea.getMeasuredWidth();
        if (width == 0) {
            // make the default width to layout when first layout for loginTypeArea.getMeasuredWidth() will be 0
            width = DensityUtil.dpToPx(getActivity(), 327);
        }
        ArrayList<View> visibleIcons = new ArrayList<>(childCount);

        for (int i = 0; i < childCount; i++) {
            View child = loginTypeArea.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                int childSize = child.getMeasuredWidth();
                if (childSize == 0) {
                    childSize = DensityUtil.dpToPx(getActivity(), 40);
                }
                width -= childSize;
                visibleIcons.add(child);
            }
        }
        int marginLeft;
        if (visibleIcons.size() > 0) {
            // Integer division in pixels; the remainder is left at the right end of the row.
            marginLeft = width / (visibleIcons.size() + 1);
            for (View icon : visibleIcons) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) icon.getLayoutParams();
                layoutParams.leftMargin = marginLeft;
                icon.setLayoutParams(layoutParams);
            }
        } else {
            loginTypeArea.setVisibility(View.GONE);
        }
        return visibleIcons.size();
    }

    /**
     * Inserts the carrier name into the tip's format placeholder for CMCC or CUCC; any other
     * carrier leaves the template as it is. The first 《…》 pair links to the user agreement and the
     * last pair links to the carrier agreement. With only one pair, both spans would cover the
     * same text.
     */
    private void showQuickLogin() {
        String tipContent = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_quick_login_tip");
        if (operator != null) {
            switch (operator) {
                case CMCC:
                    tipContent = String.format(tipContent, ResourceManager.getString(getActivity(), "kwai_opensdk_cmcc"));
                    break;
                case CUCC:
                    tipContent = String.format(tipContent, ResourceManager.getString(getActivity(), "kwai_opensdk_cucc"));
                    break;
                default:
                    break;
            }
        }

        SpannableString userProtoSpan = new SpannableString(tipContent);
        int start = tipContent.indexOf("《");
        int end = tipContent.indexOf("》");
        ClickableSpan userProtoClickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
            }

            @Override
            public void onClick(View widget) {
                openUserProtocol();
            }
        };
        userProtoSpan.setSpan(userProtoClickableSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        userProtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        start = tipContent.lastIndexOf("《");
        end = tipContent.lastIndexOf("》");
        ClickableSpan operatorProtoClickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
            }

            @Override
            public void onClick(View widget) {
                openOperatorProtocol();
            }
        };
        userProtoSpan.setSpan(operatorProtoClickableSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        userProtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        kwaiUserProtoTip.setText(userProtoSpan);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        // A null mode hides no extra icon, so the phone icon stays available for switching to
        // number entry.
        updateLoginViews(null);
        phoneQuickLoginArea.setVisibility(View.VISIBLE);

        hideKeyboard();
    }

    private boolean isPlatformSupported(KwaiLoginType type) {
        return PlatformManager.getInstance().isSupport(type, KwaiAPIFactory.getContext());
    }

    /**
     * Shows the number-entry panel. On its first call, if the device reports a carrier, it asks
     * quickLoginManager for the phone number: success switches to the quick-login panel, and
     * failure only logs and reports. The saved account is prefilled once, Next is enabled only for
     * non-empty input, and the keyboard opens after a short delay.
     */
    private void showPhoneLogin() {

        // This local shadows the operator field. It only decides whether a lookup is worth trying;
        // the field itself is set from the lookup result.
        PWFreeType operator = SystemUtil.getChineseOperator(getActivity());
        if (firstShow && operator != null) {
            quickLoginManager.getPhoneInfo(new PhoneInfoCallback() {
                @Override
                public void onPhoneInfo(final PWFreeType phoneInfoOperator, final String number) {
                    // Applies a successful lookup on the UI thread: it stores the carrier,
                    // switches to the quick-login panel, shows the number, and adds code "7"
                    // before the one-time type report.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            KwaiLoginView.this.operator = phoneInfoOperator;
                            showLoginMode(UserSelectLoginMode.QUICK_LOGIN);
                            phoneNumView.setText(number);

                            loginTypeList.add("7");
                            reportLoginTypes();

                            Map<String, String> attr = new HashMap<>();
                            attr.put("result", "1");
                            if (phoneInfoOperator != null) {
                                attr.put("operator", "" + phoneInfoOperator.getValue());
                            }
                            Analytics.logEvent("allin_sdk_mobile_quick_login_get_number_result", attr);
                        }
                    });
                }

                @Override
                public void onPhoneInfoError(PWFreeType operator, int type, int errorCode, final String msg) {
                    Log.e("KwaiLoginView", " getPhoneNum error type:" + operator + " code:" + errorCode + " msg:" + msg);

                    // Reports the types gathered so far. Once the report has run, later calls log
                    // nothing more.
                    reportLoginTypes();

                    Map<String, String> attr = new HashMap<>();
                    attr.put("result", "" + errorCode);
                    attr.put("errorMsg", msg);
                    if (operator != null) {
                        attr.put("operator", "" + operator.getValue());
                    }
                    // A type of 0 or 1 goes to its own event; any other value logs no event.
                    if (type == 0) {
                        Analytics.logEvent("allin_sdk_mobile_quick_login_get_number_result", attr);
                    } else if (type == 1) {
                        Analytics.logEvent("allin_sdk_mobile_quick_login_operator_result", attr);
                    }
                }
            });
        }
        // 已保存的手机号与运营商无关，首次显示时都要回填
        if (firstShow) {
            String account = AccountStore.getAccount(getActivity(), "kwai");
            if (!TextUtils.isEmpty(account)) {
                phoneNumInput.setText(account);
                phoneNumInput.setSelection(account.length());
            }
        }
        // Cleared after the first run, so returning to this panel neither repeats the lookup nor
        // overwrites text the user has edited.
        firstShow = false;

        String phoneNumTip = ResourceManager.getString(getActivity(), "kwai_opensdk_phone_num_tip");
        SpannableString userProtoSpan = new SpannableString(phoneNumTip);
        int start = phoneNumTip.lastIndexOf("《");
        int end = phoneNumTip.lastIndexOf("》");
        ClickableSpan userProtoClickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
            }

            @Override
            public void onClick(View widget) {
                openUserProtocol();
            }
        };
        userProtoSpan.setSpan(userProtoClickableSpan, start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        userProtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5000")), start, end + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        kwaiUserProtoTip.setText(userProtoSpan);
        kwaiUserProtoTip.setMovementMethod(LinkMovementMethod.getInstance());

        // Applies the afterTextChanged rule directly, so the button state is correct even when the
        // field text did not change on this call.
        if (phoneNumInput.getText().length() > 0) {
            phoneNumNextButton.setClickable(true);
            phoneNumNextButton.setEnabled(true);
        } else {
            phoneNumNextButton.setClickable(false);
            phoneNumNextButton.setEnabled(false);
        }

        updateLoginViews(UserSelectLoginMode.PHONE_NUM_LOGIN);
        phoneArea.setVisibility(View.VISIBLE);

        Analytics.logEvent("allin_sdk_login_phone_number_input_show", new HashMap<String, String>());

        // Shows the keyboard after 200 ms through the view's queue. hideKeyboard removes the
        // pending task, so switching panels quickly cancels it.
        scheduleShowKeyboard();
    }

    /**
     * Resets every icon and panel to a base state. When loginType is -1 it shows the app, QQ,
     * WEIXIN and guest icons as available and counts them together with a known carrier. With more
     * than one type, the bottom text links hide in favor of the icon row; with one or none and no
     * platform login, the row itself hides. It then hides the icon for the current mode, re-spaces
     * the icons, and shows the bottom area only if one of its parts is visible. Callers make their
     * own panel visible afterwards.
     */
    private void updateLoginViews(UserSelectLoginMode mode) {
        qqIcon.setVisibility(View.GONE);
        wxIcon.setVisibility(View.GONE);
        kwaiIcon.setVisibility(View.GONE);
        touristIcon.setVisibility(View.GONE);
        phoneIcon.setVisibility(View.VISIBLE);

        phoneArea.setVisibility(View.GONE);
        kwaiLoginArea.setVisibility(View.GONE);
        phoneQuickLoginArea.setVisibility(View.GONE);

        bottomArea.setVisibility(View.VISIBLE);
        loginTypeArea.setVisibility(View.VISIBLE);
        phoneNumBottomArea.setVisibility(View.VISIBLE);

        int typeCount = 0;
        // true when neither QQ nor WeChat login is offered
        boolean noPlatformLogin = true;
        // Any set loginType, such as H5, offers no alternatives and also hides the phone icon.
        if (loginType == -1) {
            if (isKwaiAppAvailable()) {
                kwaiIcon.setVisibility(View.VISIBLE);
                kwaiBottomArea.setVisibility(View.VISIBLE);
                loginTypeArea.setVisibility(View.VISIBLE);
                typeCount += 1;
            }
            if (isPlatformSupported(KwaiLoginType.QQ)) {
                typeCount += 1;
                noPlatformLogin = false;
                qqIcon.setVisibility(View.VISIBLE);
                loginTypeArea.setVisibility(View.VISIBLE);
            }
            if (isPlatformSupported(KwaiLoginType.WEIXIN)) {
                typeCount += 1;
                noPlatformLogin = false;
                wxIcon.setVisibility(View.VISIBLE);
                loginTypeArea.setVisibility(View.VISIBLE);
            }
            if (touristAllowed) {
                typeCount += 1;
                touristIcon.setVisibility(View.VISIBLE);
                touristArea.setVisibility(View.VISIBLE);
                loginTypeArea.setVisibility(View.VISIBLE);
            }
            // A known carrier counts toward the total even though it adds no icon.
            if (operator != null) {
                typeCount += 1;
            }
        } else {
            noPlatformLogin = true;
            phoneIcon.setVisibility(View.GONE);
        }

        // Example in phone mode: if only app login is available, typeCount is 1 and no platform is
        // offered, so the icon row hides and the app bottom text remains as the only way to
        // switch.
        if (typeCount > 1) {
            phoneNumBottomArea.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
            touristArea.setVisibility(View.GONE);
        } else {
            if (noPlatformLogin) {
                loginTypeArea.setVisibility(View.GONE);
            }
        }

        // The panel being shown hides its own switch. QUICK_LOGIN hides the phone switches as
        // PHONE_NUM_LOGIN does.
        if (mode == UserSelectLoginMode.KWAI_LOGIN) {
            kwaiIcon.setVisibility(View.GONE);
            kwaiBottomArea.setVisibility(View.GONE);
        } else if (mode == UserSelectLoginMode.PHONE_NUM_LOGIN) {
            phoneIcon.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
        } else if (mode == UserSelectLoginMode.QUICK_LOGIN) {
            phoneIcon.setVisibility(View.GONE);
            phoneNumBottomArea.setVisibility(View.GONE);
        }

        // Recomputes the margins for the icons that remain visible.
        layoutTypeIcons(64);

        if (phoneNumBottomArea.getVisibility() == View.VISIBLE
                || kwaiBottomArea.getVisibility() == View.VISIBLE
                || loginTypeArea.getVisibility() == View.VISIBLE || touristArea.getVisibility() == View.VISIBLE) {
            bottomArea.setVisibility(View.VISIBLE);
        } else {
            bottomArea.setVisibility(View.GONE);
        }
    }

    private void scheduleShowKeyboard() {
        getView().postDelayed(showKeyboardTask, 200);
    }

    /**
     * Kept in a field so that hideKeyboard can remove this exact instance from the view's queue.
     */
    private Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            KeyboardUtil.showKeyboard(getActivity(), phoneNumInput);
        }
    };

    /**
     * Removes a pending delayed show first; without that, the keyboard could open right after
     * being hidden.
     */
    private void hideKeyboard() {
        getView().removeCallbacks(showKeyboardTask);
        KeyboardUtil.hideKeyboard(getActivity(), phoneNumInput);
    }

    /**
     * A null mode marks the initial call. It records the offered type codes ("1" app, "2" guest,
     * "3" phone in every case, "7" carrier, "6" QQ, "5" WEIXIN), then opens app login if
     * available, else quick login when a carrier is known, else number entry. A non-null mode
     * opens that panel directly.
     */
    private void showLoginMode(UserSelectLoginMode mode) {
        if (mode == null) {
            if (isKwaiAppAvailable()) {
                loginTypeList.add("1");
            }
            if (touristAllowed) {
                loginTypeList.add("2");
            }
            loginTypeList.add("3");
            if (operator != null) {
                loginTypeList.add("7");
            }
            if (isPlatformSupported(KwaiLoginType.QQ)) {
                loginTypeList.add("6");
            }
            if (isPlatformSupported(KwaiLoginType.WEIXIN)) {
                loginTypeList.add("5");
            }

            if (isKwaiAppAvailable()) {
                showKwaiLogin();
            } else if (operator != null) {
                showQuickLogin();
            } else {
                showPhoneLogin();
            }
        } else {
            if (mode == UserSelectLoginMode.KWAI_LOGIN) {
                showKwaiLogin();
            } else if (mode == UserSelectLoginMode.PHONE_NUM_LOGIN) {
                showPhoneLogin();
            } else if (mode == UserSelectLoginMode.QUICK_LOGIN) {
                showQuickLogin();
            }
        }
    }

    /**
     * The first tap returns false and locks for 500 ms; any tap while locked returns true. The
     * unlock is posted to the tapped view, so it runs on the UI thread like the tap. Example: taps
     * at 0 and 300 ms start one login, and a tap at 600 ms is accepted again.
     */
    private boolean isRepeatClick(View view) {
        if (clickLocked) {
            Log.d("testlogin", "repeat click");
            return true;
        }
        clickLocked = true;
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("testlogin", "reset click");
                clickLocked = false;
            }
        }, 500);

        return false;
    }

    /**
     * All three conditions must hold: not H5 mode, the app passes the factory's validation, and
     * kwaiApi reports API support.
     */
    private boolean isKwaiAppAvailable() {
        return !h5Mode && KwaiAPIFactory.validateApp() && kwaiApi.isKwaiAppSupportAPI();
    }

    /**
     * Runs on a background thread. Request codes 3001 and 3002 always start a fresh authorization.
     * Otherwise, if a game token is stored, it first tries to refresh it with the saved refresh
     * token. On success it updates the stored token, notifies the game and finishes without
     * opening the app. A missing or failed refresh falls through to task.login.
     */
    private void loginWithKwaiApp(final KwaiAppLoginTask task) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (mRequestCode == 3001 || mRequestCode == 3002) {
                    task.login(getActivity());
                } else {
                    // check if there is a exist gameToken for token login
                    GameToken gameToken = KwaiAPIFactory.getGameToken();
                    if (gameToken != null) {
                        // use refreshToken to get gameToken
                        String refreshToken = AccountStore.getRefreshToken(KwaiAPIFactory.getContext(), gameToken.getGameId(), "kwai");
                        GameToken newGameToken = GameTokenManager.refreshGameTokenValue(
                                KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), gameToken.getGameId(), refreshToken, gameToken.isTourist(), gameToken.isStandAlone());
                        if (newGameToken != null) {
                            // Copies the refreshed values into the existing token object, so its
                            // game id and its tourist and stand-alone flags carry over.
                            gameToken.setTokenSign(newGameToken.getTokenSign());
                            gameToken.setGameToken(newGameToken.getGameToken());
                            gameToken.setLoginByRefreshToken(newGameToken.isLoginByRefreshToken());
                            gameToken.setNewUser(newGameToken.isNewUser());
                            // Set before notifying so that finish, posted right after, treats this
                            // as a success and sends no cancel.
                            loginSucceeded = true;
                            notifyGameLogin(getActivity(), gameToken, mRequestCode == 3001);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                            return;
                        }
                    }

                    task.login(getActivity());
                }
            }
        });
    }

    @Override
    public void onLoginResponse(final LoginResult loginResult) {
        if (mIsAttach) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loginResult != null) {
                        if (loginResult.getErrorCode() == 1) {
                            loginSucceeded = true;
                            // For 3002, the token is marked as a refresh-token login before it is
                            // passed on.
                            if (mRequestCode == 3002) {
                                loginResult.getGameToken().setLoginByRefreshToken(true);
                            }
                            notifyGameLogin(getActivity(), loginResult.getGameToken(), mRequestCode == 3001);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Only 3001 sends a result intent back; other codes finish
                                    // with whatever result was set earlier.
                                    if (mRequestCode == 3001) {
                                        Intent resultIntent = new Intent();
                                        loginResult.fillIntent(resultIntent);
                                        setResult(Activity.RESULT_OK, resultIntent);
                                    }
                                    finish();
                                }
                            });
                            // Returning here skips the dismissal below; notifyGameLogin dismisses
                            // the dialog on its own UI post.
                            return;
                        } else if (TextUtils.isEmpty(loginResult.getErrorMsg())){
                            String errMsg = GameTokenManager.getErrorMessage(loginResult.getErrorCode(), loginResult.getErrorMsg());
                            // Marks the failure as reported so that finish does not also send a
                            // cancel.
                            responseHandled = true;
                            notifyLoginFail(loginResult.getErrorCode(), errMsg);
                            finish();
                        } else {
                            responseHandled = true;
                            notifyLoginFail(loginResult.getErrorCode(), loginResult.getErrorMsg());
                            finish();
                        }
                    } else {
                        // A null result is treated as a network problem. STAND_ALONE shows
                        // nothing, and other types show a dialog only in debug mode.
                        if (loginType != KwaiLoginType.STAND_ALONE.ordinal()) {
                            showDebugDialog(ResourceManager.getString(getActivity(), "kwai_opensdk_login_fail"),
                                    ResourceManager.getString(getActivity(), "kwai_opensdk_check_network"));
                        }
                    }

                    // Reached for failures and null results; the success branch has already
                    // returned.
                    dismissLoadingDialog();
                }
            });
        } else {
            Log.e("testLogin:", "重复收到登录结果：" + (loginResult != null && loginResult.isSuccess()));
        }
    }

    /**
     * Runs on a background thread. Under 3001 it first logs off and sets logoffRequested, so close
     * and back return OK. Then, as in loginWithKwaiApp, a stored token is refreshed and reused if
     * possible; otherwise the guest task logs in and reports through this view.
     */
    private void loginWithGuestTask(final GuestLoginTask task) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (mRequestCode == 3001) {
                    logoffRequested = true;
                    kwaiApi.logoff();
                }

                GameToken gameToken = KwaiAPIFactory.getGameToken();
                if (gameToken != null) {
                    // use refreshToken to get gameToken
                    String refreshToken = AccountStore.getRefreshToken(
                            KwaiAPIFactory.getContext(), gameToken.getGameId(), "kwai");
                    GameToken newGameToken = GameTokenManager.refreshGameTokenValue(
                            KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), gameToken.getGameId(), refreshToken, gameToken.isTourist(), gameToken.isStandAlone());
                    if (newGameToken != null) {
                        loginSucceeded = true;
                        gameToken.setTokenSign(newGameToken.getTokenSign());
                        gameToken.setGameToken(newGameToken.getGameToken());
                        gameToken.setLoginByRefreshToken(newGameToken.isLoginByRefreshToken());
                        gameToken.setNewUser(newGameToken.isNewUser());
                        notifyGameLogin(getActivity(), gameToken, mRequestCode == 3001);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        return;
                    }
                }

                // Passes this view, which handles results, where the app path passes the activity.
                task.login(KwaiLoginView.this);
            }
        });
    }

    /**
     * Hands the request to PlatformManager. Every outcome dismisses the dialog and finishes, but
     * only success sets loginSucceeded, so on failure or cancel finish applies its normal cancel
     * rules.
     */
    private void loginWithPlatform(KwaiLoginType type) {
        PlatformLoginRequest request = new PlatformLoginRequest(type);
        request.setActivity(getActivity());
        PlatformManager.getInstance().execute(request, new ILoginResponse() {
            @Override
            public void onSuccess(Bundle data) {
                loginSucceeded = true;
                dismissLoadingDialog();
                finish();
            }

            @Override
            public void onFailed(int code, String msg) {
                loginSucceeded = false;
                dismissLoadingDialog();
                finish();
            }

            @Override
            public void onCancel() {
                loginSucceeded = false;
                dismissLoadingDialog();
                finish();
            }
        });
    }

    /**
     * Delivers a successful token to the host app by starting its KwaiHandlerActivity with a
     * LoginResult (code 1, command set) filled into the intent. It does nothing if the activity is
     * null or finishing. The work runs on the UI thread, which also dismisses the loading dialog.
     */
    public void notifyGameLogin(final Activity activity, final GameToken gameToken, final boolean switchAccount) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginResult result = new LoginResult();
                result.setErrorCode(1);
                result.setGameToken(gameToken);
                result.setSwitchAccount(switchAccount);
                result.setCommand("kwai.localtoken.login");
                Intent gameDataIntent = new Intent();
                // The class name comes from the activity's own package. Example: package
                // com.game.demo gives com.game.demo.kwai.KwaiHandlerActivity, which the host app
                // has to declare for startActivity to find it.
                gameDataIntent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
                result.fillIntent(gameDataIntent);
                activity.startActivity(gameDataIntent);
                dismissLoadingDialog();
            }
        });
    }

    /**
     * Shown only when KwaiAPIFactory.iSDebug() is true; in other builds a null login result shows
     * nothing.
     */
    private void showDebugDialog(String title, String msg) {
        if (KwaiAPIFactory.iSDebug()) {
            AlertHelper.showAlert(getActivity(), title, msg,
                    ResourceManager.getString(getActivity(), "kwai_opensdk_sure"), null);
        }
    }

    /**
     * Keeps the reference so that dismissLoadingDialog can close it later.
     */
    private void showLoadingDialog(String msg) {
        loadingDialog = LoadingDialog.show(getActivity(), false);
    }

    /**
     * The null check covers paths that never showed a dialog, such as direct app login.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        phoneLoginManager.onActivityResult(requestCode, resultCode, data);
        quickLoginManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000 && data != null) {
            showLoadingDialog(ResourceManager.getString(getActivity(), "kwai_opensdk_logining"));
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    LoginIntentParser parser = new LoginIntentParser(data);
                    LoginResult result;
                    if (!TextUtils.isEmpty(parser.getCode())) {
                        result = GameTokenManager.loginByCode(getActivity(), KwaiAPIFactory.getAppId(), parser.getCode());
                        // Under 3001, a successful code login counts as the logoff step. When the
                        // stored token belongs to a different game id, the old account is logged
                        // out.
                        if (result.isSuccess() && mRequestCode == 3001) {
                            logoffRequested = true;
                            if (KwaiAPIFactory.getGameToken() != null && !KwaiAPIFactory.getGameToken().getGameId().equals(result.getGameToken().getGameId())) {
                                AccountLogout accountLogout = new AccountLogout();
                                accountLogout.logout(null);
                            }
                        }
                    } else {
                        result = new LoginResult();
                        result.setErrorCode(parser.getErrorCode());
                    }
                    onLoginResponse(result);
                }
            });
        } else if (requestCode == 1000 && resultCode == Activity.RESULT_CANCELED && loginType == KwaiLoginType.H5.ordinal()) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mRequestCode == 3001) {
            if (logoffRequested) {
                setResult(Activity.RESULT_OK, null);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();

        KwaiAPIFactory.setLoginHandler(null);
        reportLoginTypes();

        if (!loginSucceeded) {
            if (mRequestCode != 3001 && !responseHandled) {
                notifyLoginCancel();
            } else if (mRequestCode == 3001 && !logoffRequested && !responseHandled) {
                notifyLoginCancel();
            } else if (mRequestCode == 3002 && !responseHandled) {
                notifyLoginCancel();
            }
            quickLoginManager.release();
            phoneLoginManager.release();
            // phoneNumInput is null for SDK login types, which build no widgets in initViews.
            if (phoneNumInput != null) {
                phoneNumInput.removeTextChangedListener(KwaiLoginView.this);
            }
            hideKeyboard();
        }
    }

    /**
     * Posts onFail(1002, …) to each registered client listener through a main-looper handler; a
     * null or empty list sends nothing.
     */
    private void notifyLoginCancel() {
        // Tell the client login listeners that the user cancelled
        List<ILoginListener> clientLoginListenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (clientLoginListenerList != null && clientLoginListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : clientLoginListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(1002, "login cancel by user");
                    }
                });
            }
        }
    }

    /**
     * Same delivery as notifyLoginCancel but with the given code and message, which each posted
     * runnable captures.
     */
    private void notifyLoginFail(final int code, final String msg) {
        // Tell the client login listeners that the login failed
        List<ILoginListener> clientLoginListenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (clientLoginListenerList != null && clientLoginListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener listener : clientLoginListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(code, msg);
                    }
                });
            }
        }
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
            phoneNumNextButton.setClickable(true);
            phoneNumNextButton.setEnabled(true);
        } else {
            phoneNumNextButton.setClickable(false);
            phoneNumNextButton.setEnabled(false);
        }
    }

    /**
     * Joins the collected codes with commas and logs them once. It then clears the list and sets
     * the flag, so later calls from finish or the number lookup do nothing. Example: ["1","3","6"]
     * builds "1,3,6,", and deleteCharAt removes the trailing comma, which is why the size check
     * above must pass first.
     */
    private void reportLoginTypes() {
        if (loginTypeList != null && loginTypeList.size() > 0 && !loginTypeReported) {
            Map<String, String> attr = new HashMap<>();
            StringBuilder sb = new StringBuilder();
            for (String type : loginTypeList) {
                sb.append(type).append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            attr.put("loginType", sb.toString());
            Analytics.logEvent("allin_sdk_login_popup_show", attr);

            loginTypeList.clear();
            loginTypeReported = true;
        }
    }
}
