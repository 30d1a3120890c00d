package com.kwai.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.auth.view.AuthH5PageView;
import com.kwai.opensdk.view.ActivityView;
import com.kwai.opensdk.view.DialogManager;
import com.my.sytem.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.CoreEndpoints;
import standin.LoginEndpoints;
import standin.StandInServer;

/**
 * Plays the device and the user around the login pages in tests: starts the activities the code
 * starts (the handler activity, the companion app, web pages), is the phone's SMS inbox and the
 * browser of the H5 authorization page, and taps the pages' views.
 */
public final class KwaiDevice {
    public static final String APP_ID = "ks_game_demo_10001";
    /** Activities started by the code and launched here. */
    public static final List<Activity> launched = new CopyOnWriteArrayList<>();
    private static final List<ActivityController<? extends Activity>> running = new CopyOnWriteArrayList<>();
    /** The game's activity. */
    public static ActivityController<MainActivity> main;

    private KwaiDevice() {
    }

    /** The game: MainActivity, and the SDK's init answered. */
    public static ActivityController<MainActivity> startApp() throws Exception {
        StandInServer.startForTests();
        // The game's options offer one-click login through the first operator.
        CoreEndpoints.options.put(APP_ID, new JSONObject().put("communication_operator", new JSONObject()
                .put("1", new JSONObject().put("app_id", "300011").put("app_key", "k1").put("passport_app_id", "p1"))));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // A connected Wi-Fi with its type name (the SDK sends the name as its network-type header).
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ActivityController<MainActivity> controller = main = Robolectric.buildActivity(MainActivity.class).setup();
        final String[] init = {null};
        AllInSDKClient.init(true, new AllInInitListener() {
            @Override
            public void onSuccess(String channel) {
                init[0] = channel;
            }

            @Override
            public void onError(int code, String msg) {
                init[0] = code + " " + msg;
            }
        }, "game", new int[]{1});
        assertEquals("ks", waitFor("init", () -> init[0]));
        return controller;
    }

    /** The companion app is on the device (what the SDK checks for it). */
    public static void installCompanionApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.smile.gifmaker";
        info.versionCode = 2;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A SIM of the operator with this number. */
    public static void insertSim(String operator, String number) throws Exception {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number(number);
    }

    /** Runs the main looper (launching what the code starts) until the value is non-null. */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            launchStarted();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("not seen within 15 s: " + what);
    }

    private static void launchStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
            if (name == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                ActivityInfo activity = info == null ? null : info.activityInfo;
                name = activity == null ? null : activity.name;
            }
            if (name != null && !name.equals(MainActivity.class.getName())) {
                if (running.isEmpty()) {
                    main.pause();
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
                running.add(controller);
                launched.add(controller.get());
            }
        }
        // A finished activity goes away and the game's activity comes back to the front.
        for (ActivityController<? extends Activity> controller : running) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause();
                if (running.isEmpty()) {
                    main.resume();
                }
                controller.stop().destroy();
            }
        }
    }

    /** The page on top of the SDK's page stack, once it is of the type. */
    public static <T extends ActivityView> T page(final Class<T> type) throws Exception {
        return waitFor(type.getSimpleName(), () -> {
            DialogManager manager = DialogManager.getInstance();
            ActivityView top = manager == null ? null : manager.getTop();
            return type.isInstance(top) ? type.cast(top) : null;
        });
    }

    public static View view(ActivityView page, String id) {
        return page.getView().findViewById(ResourceManager.findIdByName(page.getActivity(), id));
    }

    public static void tap(ActivityView page, String id) {
        View view = view(page, id);
        assertEquals(id + " shown", View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    public static void type(View input, String text) {
        ((EditText) input).setText(text);
    }

    /** The SMS code the server sent to the phone. */
    public static String sms(String phone) throws Exception {
        return waitFor("sms to " + phone, () -> LoginEndpoints.smsCodes.get(phone));
    }

    /** Types a phone number on the page, asks for the code and types the code it got. */
    public static void phoneLogin(ActivityView page, String phone, String wrongCodeFirst) throws Exception {
        type(view(page, "phone_num_input_edt"), phone);
        tap(page, "phone_num_next_btn");
        ActivityView smsPage = page(com.kwai.opensdk.view.PhoneSmsInputView.class);
        EditText code = smsPage.getView().findViewWithTag("sms_code_input");
        String sent = sms(phone);
        if (wrongCodeFirst != null) {
            type(code, wrongCodeFirst);
            waitFor("code refused", () -> code.getText().length() == 0);
        }
        type(code, sent);
        authorize();
    }

    /** The browser on the H5 authorization page: loads it with its cookie, follows to the code. */
    public static void authorize() throws Exception {
        AuthH5PageView page = page(AuthH5PageView.class);
        WebView webView = page.getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        Request request = new Request.Builder().url(url).header("Cookie", String.valueOf(CookieManager.getInstance().getCookie(url))).build();
        String html;
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            html = response.body().string();
        }
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        href.find();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, href.group(1));
    }

    /** The text of the page's view. */
    public static String text(ActivityView page, String id) {
        return ((TextView) view(page, id)).getText().toString();
    }

    /** The user heard the success of the server's account; the SDK answers its id and token. */
    public static LoginEndpoints.Account assertLoggedIn(User user, Callable<LoginEndpoints.Account> issued) throws Exception {
        String event = user.next();
        LoginEndpoints.Account account = issued.call();
        assertNotNull(event, account);
        assertEquals("success " + account.gameId, event);
        assertEquals(account.gameId, AllInSDKClient.getGameId());
        assertEquals(account.gameToken, AllInSDKClient.getGameToken());
        return account;
    }

    /** The live account of the phone's user. */
    public static LoginEndpoints.Account accountOfPhone(String phone) {
        for (LoginEndpoints.Account account : LoginEndpoints.accounts.values()) {
            LoginEndpoints.User owner = account.userId == null ? null : LoginEndpoints.users.get(account.userId);
            if (owner != null && phone.equals(owner.phone) && !account.loggedOut) {
                return account;
            }
        }
        return null;
    }

    /** The account the server made last. */
    public static LoginEndpoints.Account newestAccount() {
        LoginEndpoints.Account newest = null;
        for (LoginEndpoints.Account account : LoginEndpoints.accounts.values()) {
            if (newest == null || Long.parseLong(account.gameId) > Long.parseLong(newest.gameId)) {
                newest = account;
            }
        }
        return newest;
    }

    public static void logoff(User user) throws Exception {
        AllInSdkClient.getInstance().logoff(user);
        assertEquals("logout", user.next());
    }

    /** Logs in as a guest without the chooser. */
    public static LoginEndpoints.Account guest(User user) throws Exception {
        AllInSdkClient.getInstance().loginWithType(user, UserType.Login.VISITOR);
        return assertLoggedIn(user, KwaiDevice::newestAccount);
    }

    /** Records what the AllIn user listener hears. */
    public static final class User implements AllInUserListener {
        public final List<String> events = new CopyOnWriteArrayList<>();
        public volatile AccountModel account;

        @Override
        public void onSuccess(AccountModel model) {
            account = model;
            events.add("success " + model.getSdkUserId());
        }

        @Override
        public void onLogout() {
            events.add("logout");
        }

        @Override
        public void onSwitchAccount(AccountModel model) {
            account = model;
            events.add("switch " + model.getSdkUserId());
        }

        @Override
        public void onError(int code, String msg) {
            events.add("error " + code);
        }

        /** Waits for the next event and returns it. */
        public String next() throws Exception {
            final int seen = taken;
            String event = waitFor("user event", () -> events.size() > seen ? events.get(seen) : null);
            taken++;
            return event;
        }

        private int taken;
    }
}
