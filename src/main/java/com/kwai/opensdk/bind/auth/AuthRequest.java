/*
 * Sends the bind authorization to the companion app as a view intent on its auth scheme. The
 * intent carries the command, the package id, the requested scope, the login state and the
 * caller's package. If there is no activity, the app fails validation, no scheme is selected, or
 * nothing handles the intent, the registered bind callback gets a -1005 response instead.
 */
package com.kwai.opensdk.bind.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.KwaiConfig;
import com.kwai.opensdk.appcheck.KwaiAppChecker;
import com.kwai.opensdk.bind.BindCallback;
import com.kwai.opensdk.bind.GameBindKwaiResponse;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.login.auth.response.AuthResponse;
import com.kwai.opensdk.login.task.KwaiAppLoginTask;
import com.kwai.opensdk.view.ActivityView;

/**
 * Asks the companion app to authorize a bind ("kwai.internal.game.bind"); the answer comes back
 * through KwaiHandlerActivity to the bind callback. Without the app the callback gets an error.
 */
public class AuthRequest {
    private final String scope;

    public AuthRequest(String scope) {
        this.scope = scope;
    }

    public void execute(ActivityView view) {
        Activity activity = view.getActivity();
        // The checks short-circuit in order, so getAuthScheme on the next line is read only after
        // selectAuthScheme has returned true.
        if (activity != null && KwaiAPIFactory.validateApp() && KwaiAppChecker.selectAuthScheme(activity)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(KwaiAppChecker.getAuthScheme()));
            intent.putExtra(AuthResponse.KEY_COMMAND, "kwai.internal.game.bind");
            intent.putExtra(KwaiAppLoginTask.KEY_APP_ID, KwaiConfig.getPackageId());
            intent.putExtra(KwaiAppLoginTask.KEY_SCOPE, scope);
            intent.putExtra(KwaiAppLoginTask.KEY_STATE, KwaiConfig.loginState);
            intent.putExtra(KwaiAppLoginTask.KEY_CALLING_PACKAGE, activity.getPackageName());
            try {
                activity.startActivity(intent);
                // Returning here skips the error path; the real answer arrives later through a
                // different route.
                return;
            } catch (ActivityNotFoundException e) {
                // A missing handler is only logged and then falls through to the same error
                // response as a missing app.
                Log.e("AuthRequest", "" + e.getMessage());
            }
        }
        final GameBindKwaiResponse response = new GameBindKwaiResponse();
        response.setResultCode(-1005);
        response.setErrorMsg("kwai app is not installed or too old");
        // With no callback registered, the error is dropped and the caller learns nothing.
        final BindCallback callback = KwaiAPIFactory.getBindCallback();
        if (callback != null) {
            // AsyncTask.execute runs the callback on a background thread after execute has
            // returned, never on the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onBindResult(response);
                }
            });
        }
    }
}
