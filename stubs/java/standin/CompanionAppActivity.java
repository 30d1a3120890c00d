package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the companion app that answers authorization intents ({@code kwai://authorization},
 * {@code ksnebula://authorization}). It asks its server (the stand-in server named by the
 * {@code allin.server} setting) for a one-time code for its signed-in user and answers the calling
 * app at {@code <package>.kwai.KwaiHandlerActivity} with the request's command, the code and the
 * extra data, as the app does. Without the setting it answers with an error.
 */
public class CompanionAppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent request = getIntent();
        final String device = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String code = null;
                String error = "no server";
                String server = System.getProperty("allin.server");
                if (server != null) {
                    try {
                        FormBody form = new FormBody.Builder()
                                .add("app_id", String.valueOf(request.getStringExtra("kwai_request_app_id")))
                                .add("scope", String.valueOf(request.getStringExtra("kwai_request_scope")))
                                .add("did", device == null ? "companion" : device)
                                .build();
                        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                                .url(server + "/oauth2/app_authorize").post(form).build()).execute()) {
                            JSONObject json = new JSONObject(response.body().string());
                            code = json.optInt("result") == 1 ? json.optString("code") : null;
                            error = json.optString("error_msg");
                        }
                    } catch (Exception e) {
                        error = String.valueOf(e.getMessage());
                    }
                }
                final String authCode = code;
                final String errorMsg = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answer(request, authCode, errorMsg);
                    }
                });
            }
        }).start();
    }

    private void answer(Intent request, String code, String error) {
        String caller = request.getStringExtra("kwai_request_calling_package");
        Intent answer = new Intent();
        answer.setClassName(caller, caller + ".kwai.KwaiHandlerActivity");
        Bundle bundle = new Bundle();
        bundle.putString("kwai_command", request.getStringExtra("kwai_command"));
        bundle.putInt("kwai_response_error_code", code != null ? 1 : -1);
        bundle.putString("kwai_response_error_msg", code != null ? null : error);
        bundle.putString("kwai_response_code", code);
        bundle.putString("kwai_response_extra_data", request.getStringExtra("kwai_request_extra_data"));
        answer.putExtras(bundle);
        startActivity(answer);
        finish();
    }
}
