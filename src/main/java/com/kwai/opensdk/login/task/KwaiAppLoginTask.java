/*
 * Sends an authorization request to the companion app: an ACTION_VIEW Intent on the scheme
 * KwaiAppChecker selects, carrying the app id, scope, state, extra data, command and calling
 * package as extras. The two public constructors both feed the private one, which fixes every
 * field. When the request cannot be sent, because the activity is null, the app fails validation,
 * no scheme is selected or no activity handles the Intent, one -1005 error goes to the login
 * handler for "kwai.login" and to the live callback for any other command.
 */
package com.kwai.opensdk.login.task;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.appcheck.KwaiAppChecker;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResult;
import com.kwai.opensdk.login.auth.response.AuthResponse;

/**
 * Asks the companion app for an authorization code. The app answers by starting the host's
 * KwaiHandlerActivity with the command given here ("kwai.login", or "kwai.live"/"kwai.watchlive").
 */
public class KwaiAppLoginTask {
    public static final String KEY_APP_ID = "kwai_request_app_id";
    public static final String KEY_SCOPE = "kwai_request_scope";
    public static final String KEY_STATE = "kwai_request_state";
    public static final String KEY_EXTRA_DATA = "kwai_request_extra_data";
    public static final String KEY_CALLING_PACKAGE = "kwai_request_calling_package";

    private final String appId;
    private final String scope;
    private final String state;
    private final String extraData;
    private final String command;

    public KwaiAppLoginTask(String appId, String scope, String state, KwaiLoginType type) {
        // The login form sends a scope, no extra data, and always uses the "kwai.login" command.
        this(appId, scope, state, type, null, "kwai.login");
    }

    /**
     * @param extraData returned unchanged in the answer (AuthResponse.getExtraData())
     * @param command   the command of the answer
     */
    public KwaiAppLoginTask(String appId, String extraData, String state, KwaiLoginType type, String command) {
        // The second argument is extra data, not a scope; this form always sends a null scope.
        this(appId, null, state, type, extraData, command);
    }

    private KwaiAppLoginTask(String appId, String scope, String state, KwaiLoginType type, String extraData, String command) {
        this.appId = appId;
        this.scope = scope;
        this.state = state;
        this.extraData = extraData;
        this.command = command;
    }

    public void login(Activity activity) {
        // The checks short-circuit from left to right, so getAuthScheme is only read after
        // selectAuthScheme has returned true.
        if (activity != null && KwaiAPIFactory.validateApp() && KwaiAppChecker.selectAuthScheme(activity)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KwaiAppChecker.getAuthScheme()));
            intent.putExtra(AuthResponse.KEY_COMMAND, command);
            intent.putExtra(KEY_APP_ID, appId);
            intent.putExtra(KEY_SCOPE, scope);
            intent.putExtra(KEY_STATE, state);
            intent.putExtra(KEY_EXTRA_DATA, extraData);
            intent.putExtra(KEY_CALLING_PACKAGE, activity.getPackageName());
            try {
                activity.startActivity(intent);
                // Once the activity starts, the answer comes later through KwaiHandlerActivity, so
                // no callback fires here.
                return;
            } catch (ActivityNotFoundException e) {
                com.kwai.opensdk.common.util.Log.e("KwaiAppLoginTask", "" + e.getMessage());
            }
        }
        // Reached both when a precondition fails and when startActivity throws
        // ActivityNotFoundException.
        notifyError(-1005, "kwai app is not installed or too old");
    }

    private void notifyError(int code, String msg) {
        // The literal comes first, so a null command is handled and goes to the live branch.
        if ("kwai.login".equals(command)) {
            // When no login handler is registered, the error is dropped.
            if (KwaiAPIFactory.getLoginHandler() != null) {
                LoginResult result = new LoginResult();
                result.setResultCode(code);
                result.setErrorMsg(msg);
                KwaiAPIFactory.getLoginHandler().onLoginResponse(result);
            }
        } else if (KwaiAPIFactory.getLiveCallback() != null) {
            LiveInfo info = new LiveInfo();
            info.setResultCode(code);
            info.setErrorMsg(msg);
            KwaiAPIFactory.getLiveCallback().onLiveResult(info);
        }
    }
}
