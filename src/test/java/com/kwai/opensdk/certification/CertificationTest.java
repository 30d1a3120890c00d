/*
 * Drives the SDK through real-name certification, the adult query, anti-addiction enforcement and
 * the certification page stack, against server endpoints whose tables the tests fill and read.
 * login is shared with the pay tests: it starts the app, logs in by phone through the chooser, and
 * looks the resulting account up by the key the user callback reports. RealName turns each
 * listener callback into a string so waits can poll its list. click and fill act on the
 * certification page's views, and click idles the main looper so the page's handling has run
 * before the next assertion.
 */
package com.kwai.opensdk.certification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.allin.internal.overlay.AntiAddictionHosting;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.KwaiLoginView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoginEndpoints;
import standin.PayEndpoints;
import standin.StandInServer;

/**
 * Runs under Robolectric, so views, toasts and dialogs are shadowed and main-thread work runs when
 * the helpers idle the main looper or wait.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificationTest {

    /** Starts the app and logs in by phone; the server's account. */
    public static LoginEndpoints.Account login(String phone) throws Exception {
        // Each call starts the app, so a caller gets a fresh login on top of whatever server state
        // earlier steps left.
        KwaiDevice.startApp();
        KwaiDevice.User user = new KwaiDevice.User();
        AllInSdkClient.getInstance().loginWithUi(user);
        KwaiDevice.phoneLogin(KwaiDevice.page(KwaiLoginView.class), phone, null);
        // The user's next event is "success " followed by the account key, so stripping that
        // prefix gives the key into the server's account table; the lookup relies on the event
        // starting with exactly that prefix.
        return LoginEndpoints.accounts.get(user.next().substring("success ".length()));
    }

    /**
     * Records each real-name callback as one string in a thread-safe list, so the test can poll
     * its size or last entry while callbacks may arrive on other threads.
     */
    static final class RealName implements AllInRealNameListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess() {
            events.add("success");
        }

        @Override
        public void onQueryResult(String json) {
            events.add("query " + json);
        }

        @Override
        public void onError(int code, String msg) {
            events.add("error " + code);
        }
    }

    /**
     * Reads the text by resource name, so toast checks follow the app's own strings instead of a
     * copied literal.
     */
    private static String string(String name) {
        return ResourceManager.getString(RuntimeEnvironment.getApplication(), name);
    }

    /**
     * Idling the main looper after the click runs whatever the click queued, so its toast or
     * request is in place for the next assertion.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets both fields by resource-id name; the submit button stays disabled until both hold text,
     * as the test's first checks show.
     */
    private static void fill(UserCertificationView page, String name, String id) {
        ((EditText) page.getView().findViewById(ResourceManager.findIdByName(page.getActivity(), "name_input_edt"))).setText(name);
        ((EditText) page.getView().findViewById(ResourceManager.findIdByName(page.getActivity(), "id_input_edt"))).setText(id);
    }

    /**
     * A login the server wants certified shows the page; name and ID go to the server only when
     * well-formed, it certifies the user and the login goes on. Then startRealNameVerify knows the
     * user is certified, the adult query answers what the server holds, and the anti-addiction
     * status is shown and enforced.
     */
    @Test
    public void realNameAdultQueryAndAntiAddiction() throws Exception {
        // Adding the app id to this set makes the server's login answer send the user to the
        // certification page before the login completes.
        LoginEndpoints.certificationRequired.add(KwaiDevice.APP_ID);
        KwaiDevice.startApp();
        KwaiDevice.User user = new KwaiDevice.User();
        AllInSdkClient.getInstance().loginWithUi(user);
        KwaiDevice.phoneLogin(KwaiDevice.page(KwaiLoginView.class), "13800000021", null);
        // Searches every attached frame for one whose top page is the certification page; the
        // lambda returns null until such a frame exists, so waitFor keeps polling.
        UserCertificationView page = KwaiDevice.waitFor("certification page", () -> {
            for (CertificationFrame frame : CertificationFrame.getFrames().values()) {
                if (frame.getTopPage() instanceof UserCertificationView) {
                    return (UserCertificationView) frame.getTopPage();
                }
            }
            return null;
        });
        View submit = page.getView().findViewById(ResourceManager.findIdByName(page.getActivity(), "phone_quick_login_btn"));
        assertFalse(submit.isEnabled());
        // performClick runs the listener even on a disabled button, so the empty-input toast comes
        // from the page's own check.
        click(submit);
        assertEquals(string("kwai_tip_certification_input_is_empty"), ShadowToast.getTextOfLatestToast());
        // A Latin name with a well-formed ID enables the button but is refused locally: the name
        // toast shows and no verify request reaches the server, which the null from last proves.
        fill(page, "Tom", "110101201501010011");
        assertTrue(submit.isEnabled());
        click(submit);
        assertEquals(string("kwai_error_input_name"), ShadowToast.getTextOfLatestToast());
        assertNull(StandInServer.startForTests().last("/game/certificate/verify"));

        // A Chinese name with the same ID passes both local checks; the server certifies the user
        // and the pending login then ends with a success event.
        fill(page, "张三", "110101201501010011");
        click(submit);
        LoginEndpoints.Account account = LoginEndpoints.accounts.get(user.next().substring("success ".length()));
        assertTrue(LoginEndpoints.users.get(account.userId).certificated);
        // The reward config: an entry that is not an object is skipped, the others are read.
        PayEndpoints.certRewards.put(KwaiDevice.APP_ID, new JSONArray().put("x").put(new JSONObject().put("name", "金币")));
        // The first activity is the object entry because the skipped string takes no slot in the
        // parsed list.
        assertEquals("金币", CertificationManager.queryActivityConfig(RuntimeEnvironment.getApplication(), KwaiDevice.APP_ID,
                "1", account.gameId, account.gameToken).getActivities().get(0).getName());

        RealName listener = new RealName();
        AllInSdkClient.getInstance().startRealNameVerify(listener);
        KwaiDevice.waitFor("certified", () -> listener.events.contains("success"));
        // Snapshotting the event count lets the next wait see only the query's own event rather
        // than the earlier success.
        int seen = listener.events.size();
        AllInSdkClient.getInstance().realNameVerify(listener);
        KwaiDevice.waitFor("query", () -> listener.events.size() > seen);
        // The server holds this user as certified, and the query reports that as status "1" in its
        // JSON.
        assertEquals("query {\"status\":\"1\"}", listener.events.get(listener.events.size() - 1));

        // Anti-addiction: a blocking status from the server reaches the game, shows its tip, and
        // the tip's button logs out.
        final List<String> heard = new CopyOnWriteArrayList<>();
        // Installing the delegate before the sync makes this recorder receive the status update
        // and any logout request; isGaming returns false.
        AntiAddictionHosting.setDelegate(new AllInAntiAddictDelegate() {
            @Override
            public void forceLogout() {
                heard.add("logout");
            }

            @Override
            public void didAddictInfoUpdate(AntiAddictInfo info) {
                heard.add("status " + info.getStatus());
            }

            @Override
            public boolean isGaming() {
                return false;
            }
        });
        // The status is keyed by the app id, and syncStatus fetches it at once instead of waiting
        // for the next heartbeat.
        PayEndpoints.addiction.put(KwaiDevice.APP_ID, new JSONObject().put("status", 2).put("canClose", false)
                .put("message", "今日游戏时间已用完"));
        AntiAddictionHosting.syncStatus();
        KwaiDevice.waitFor("status", () -> heard.contains("status 2"));
        // The tip counts only once it is showing; the latest AlertDialog may exist before it is
        // shown.
        AlertDialog tip = KwaiDevice.waitFor("tip", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
        assertEquals("今日游戏时间已用完", shadowOf(tip).getMessage().toString());
        // Logout waits for the tip's positive button: before the click the delegate has heard
        // none.
        assertFalse(heard.contains("logout"));
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KwaiDevice.waitFor("logout", () -> heard.contains("logout"));
    }

    /** A page pushed again while on the stack comes back to the top, its view drawn last. */
    @Test
    public void pushingAStackedPageAgainBringsItToTheTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare activity with no login is enough, since only the frame's stacking is checked.
        CertificationFrame frame = CertificationFrame.attach(activity);
        UserCertificationView first = new UserCertificationView(activity, new Intent());
        frame.pushPage(first);
        frame.pushPage(new UserCertificationView(activity, new Intent()));
        frame.pushPage(first);
        // The page's parent is the frame's layout, where the child drawn last is the last index.
        ViewGroup layout = (ViewGroup) first.getView().getParent();
        assertSame(first, frame.getTopPage());
        // Pushing first again makes it both the top page and the last child, so it is drawn over
        // the second page.
        assertSame(first.getView(), layout.getChildAt(layout.getChildCount() - 1));
        frame.release();
    }
}
