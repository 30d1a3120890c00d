/*
 * Starts a login when send is called. For REFRESH it runs a blocking token refresh on AsyncTask's
 * pool and reports back by launching the host's handler activity. For any other type, or no type,
 * it puts the options into an intent and shows a KwaiLoginView through the shared DialogManager on
 * the UI thread. The setters should be called before send, because the fields are read later from
 * a posted runnable or another thread. notifyFailure posts one failure to every registered login
 * listener.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.appcheck.GameTokenManager;
import com.kwai.opensdk.common.KwaiRequest;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.AccountStore;
import com.kwai.opensdk.view.DialogManager;

/**
 * A login: the login page (chooser, or direct for a type), or a token refresh for REFRESH.
 */
public class LoginRequest extends KwaiRequest {
    private KwaiLoginType loginType;
    private boolean switchAccount;
    private boolean requestNewAuthorize;

    public LoginRequest() {
    }

    public void setLoginType(KwaiLoginType loginType) {
        this.loginType = loginType;
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public void setRequestNewAuthorize(boolean requestNewAuthorize) {
        this.requestNewAuthorize = requestNewAuthorize;
    }

    @Override
    public boolean requiresAppCheck() {
        // Only APP asks for the app check. A null type skips it, like every other type.
        return loginType == KwaiLoginType.APP;
    }

    @Override
    public void notifyFailure() {
        // One main-looper handler posts one callback per listener, so each listener hears of the
        // failure on the main thread, in list order.
        Handler handler = new Handler(Looper.getMainLooper());
        for (final ILoginListener listener : KwaiAPIFactory.getClientLoginListenerList()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFail(-1005, "kwai app is not installed or too old");
                }
            });
        }
    }

    @Override
    public boolean send(final Activity activity) {
        // The refresh does network I/O, so it runs off the calling thread. send returns true
        // before the refresh has finished.
        if (loginType == KwaiLoginType.REFRESH) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    refresh(activity);
                }
            });
            return true;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // switchAccount wins over requestNewAuthorize when both are set. With neither set,
                // no EXTRA_CODE is added.
                if (switchAccount) {
                    intent.putExtra("EXTRA_CODE", 3001);
                } else if (requestNewAuthorize) {
                    intent.putExtra("EXTRA_CODE", 3002);
                }
                intent.putExtra("IS_TOURIST_ALLOW", KwaiAPIFactory.isTouristAllow());
                if (loginType != null) {
                    // With no type set, the extra is left out. Otherwise the enum ordinal is sent,
                    // so reordering KwaiLoginType changes what the view receives.
                    intent.putExtra("EXTRA_CODE_LOGIN_V2_TYPE", loginType.ordinal());
                }
                KwaiLoginView loginView = new KwaiLoginView(activity, intent);
                DialogManager dialogManager = DialogManager.getInstance();
                // When no DialogManager instance exists yet, one is created with this activity.
                if (dialogManager == null) {
                    dialogManager = DialogManager.init(activity);
                }
                dialogManager.show(loginView);
            }
        });
        return true;
    }

    /**
     * Exchanges the stored refresh token for a new game token; the result reaches the SDK through
     * KwaiHandlerActivity as "kwai.localtoken.refresh".
     */
    private void refresh(Activity activity) {
        GameToken token = KwaiAPIFactory.getGameToken();
        LoginResult result = null;
        // Without a current token there is no game id to refresh, so the result carries -1003 and
        // no game token.
        if (token != null) {
            // The refresh token is read under the fixed channel this login uses. A missing token
            // comes back as an empty string and is sent that way.
            String refreshToken = AccountStore.getRefreshToken(KwaiAPIFactory.getContext(), token.getGameId(), "kwai");
            result = GameTokenManager.refreshGameToken(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                    token.getGameId(), refreshToken, token.isTourist(), token.isStandAlone());
            // A null from the exchange becomes -10002, so the handler activity always receives a
            // result.
            if (result == null) {
                result = new LoginResult();
                result.setResultCode(-10002);
            }
        } else {
            result = new LoginResult();
            result.setResultCode(-1003);
        }
        // A refreshed token is marked as not a new user and takes the scope of the token it
        // replaces.
        if (result.getGameToken() != null) {
            result.getGameToken().setNewUser(false);
            result.getGameToken().setScope(token.getScope());
        }
        // The command tells the handler activity that this intent carries a refresh result.
        result.setCommand("kwai.localtoken.refresh");
        Intent intent = new Intent();
        // The target is the host app's own <package>.kwai.KwaiHandlerActivity, so package a.b
        // starts a.b.kwai.KwaiHandlerActivity. The host must declare that activity, or
        // startActivity throws.
        intent.setClassName(activity.getPackageName(), activity.getPackageName() + ".kwai.KwaiHandlerActivity");
        result.fillIntent(intent);
        activity.startActivity(intent);
    }
}
