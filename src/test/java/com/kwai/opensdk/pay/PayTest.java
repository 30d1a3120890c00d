/*
 * Tests payment and cash withdrawal against the billing endpoints, after a phone login shared with
 * the certification tests. Heard records pay and cash callbacks as strings and hands them out in
 * order. nextOrder polls the server's order table so the test can set an order's status before the
 * SDK checks it. model fills every PayModel field with fixed values, varying only the product id.
 * PayManagerTest reuses Heard and nextOrder.
 */
package com.kwai.opensdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.kwai.opensdk.KwaiDevice;
import com.kwai.opensdk.allin.client.listener.AllInCashListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.certification.CertificationTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoginEndpoints;
import standin.PayEndpoints;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** What a pay, cash or standalone pay listener hears. */
    public static final class Heard implements AllInPayListener, AllInCashListener {
        public final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Index of the next event to hand out; events stay in the list, so the whole history
         * remains for inspection.
         */
        private int taken;

        @Override
        public void finish(PayResultModel model) {
            events.add("finish");
        }

        @Override
        public void onError(int code, String msg) {
            events.add("error " + code);
        }

        @Override
        public void onCashSuccess(String result) {
            events.add("cash " + result);
        }

        @Override
        public void onCashCancel(String result) {
            events.add("cancel " + result);
        }

        @Override
        public void onCashFailure(int code, String msg) {
            events.add("cash error " + code);
        }

        public String next() throws Exception {
            // The index is claimed before waiting, so successive calls return successive events
            // even if each has to wait for its event to arrive.
            final int seen = taken++;
            return KwaiDevice.waitFor("event", () -> events.size() > seen ? events.get(seen) : null);
        }
    }

    /** The next order the billing server creates, waited for without opening the pages it starts. */
    public static PayEndpoints.Order nextOrder(int before) throws Exception {
        // Polls every 20 ms for up to 15 seconds, idling the main looper each time so queued
        // main-thread work runs and can send the order request.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            // before is the order count seen earlier; any growth means at least one new order.
            if (PayEndpoints.orders.size() > before) {
                PayEndpoints.Order newest = null;
                for (PayEndpoints.Order order : PayEndpoints.orders.values()) {
                    // Trade numbers are one leading character then digits; comparing the numeric
                    // parts picks the newest, so "T12" beats "T9", which plain text order would
                    // rank lower.
                    if (newest == null || Long.parseLong(order.tradeNo.substring(1)) > Long.parseLong(newest.tradeNo.substring(1))) {
                        newest = order;
                    }
                }
                return newest;
            }
        }
        // No new order within the window fails the test.
        throw new AssertionError("no order");
    }

    private static PayModel model(String productId) {
        PayModel model = new PayModel();
        model.setAppID(KwaiDevice.APP_ID);
        model.setChannel("ks");
        model.setRoleId("r1");
        model.setRoleName("role");
        model.setRoleLevel("1");
        model.setServerId("s1");
        model.setServerName("server");
        model.setProductId(productId);
        model.setProductName("金币");
        model.setProductDesc("60 金币");
        model.setUserIp("127.0.0.1");
        model.setExtension("{}");
        model.setPrice(600);
        model.setCoinName("CNY");
        model.setPayNotifyUrl("https://game.example/notify");
        model.setSign("signed-by-game-server");
        return model;
    }

    /** Server order → gateway page: unpaid by default fails, paid (set by this test) finishes; a missing product is refused. */
    @Test
    public void payCashAndCashList() throws Exception {
        LoginEndpoints.Account account = CertificationTest.login("13800000031");
        Heard heard = new Heard();
        AllInSdkClient client = AllInSdkClient.getInstance();
        // An empty product id is refused before any order exists, which is why the next order is
        // looked for after a count of 0.
        client.pay(model(""), heard);
        assertEquals("error 3004", heard.next());

        client.pay(model("p1"), heard);
        // Orders start unpaid, and one left that way ends the pay with error -1.
        assertEquals("error -1", heard.next());
        PayEndpoints.Order unpaid = nextOrder(0);
        assertEquals(PayEndpoints.UNPAID, unpaid.status);
        assertEquals(account.gameId, unpaid.gameId);

        client.pay(model("p2"), heard);
        // Setting the second order paid is what lets this pay finish.
        nextOrder(1).status = PayEndpoints.PAID;
        assertEquals("finish", heard.next());

        // Cash: a withdrawal goes out once; the list shows it and closing it is a cancel.
        Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        client.cash(activity, "w1", 100, heard);
        assertEquals("cash w1", heard.next());
        // A second withdrawal with the same id w1 is refused.
        client.cash(activity, "w1", 100, heard);
        assertEquals("cash error 100400002", heard.next());
        client.showCashList(activity, "w1");
        AlertDialog list = KwaiDevice.waitFor("cash list", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        });
        // The list shows the withdrawal id and amount separated by two spaces.
        assertTrue(shadowOf(list).getMessage().toString().contains("w1  100"));
        // Dismissing the list is reported to the listener as a cancel carrying the withdrawal id.
        list.dismiss();
        assertEquals("cancel w1", heard.next());
    }
}
