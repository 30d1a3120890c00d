/*
 * Pays through the standalone PayManager with a freshly generated RSA key, then rebuilds the
 * signature check from the order form the server received. Login reuses the certification test's
 * phone login, and outcomes are captured by PayTest's Heard through a PayListener that forwards
 * both callbacks. SIGNED lists the form fields the signature covers; the check keeps the non-empty
 * ones as key=value pairs, sorts them, joins them with "&" and verifies the result with
 * SHA512withRSA.
 */
package com.kwai.opensdk.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.util.Base64;

import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.certification.CertificationTest;
import com.kwai.opensdk.pay.PayTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.PayEndpoints;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    /**
     * Fields that are empty in the form are left out of the signed string, so this list is
     * filtered before use.
     */
    private static final List<String> SIGNED = Arrays.asList("app_id", "channel_id", "role_id", "role_name", "role_level",
            "server_id", "server_name", "product_id", "product_name", "product_desc", "money", "currency_type",
            "notify_url", "user_ip", "extension", "game_id");

    /** Missing pay info is refused; otherwise the order is signed with the game's key, paid, and verified paid. */
    @Test
    public void signsPaysAndVerifies() throws Exception {
        CertificationTest.login("13800000041");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The private key is handed over as Base64 of its encoded form, with no line wrapping.
        String privateKey = Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP);
        final PayTest.Heard heard = new PayTest.Heard();
        PayListener listener = new PayListener() {
            @Override
            public void finish(PayResultModel resultModel) {
                heard.finish(resultModel);
            }

            @Override
            public void onError(int code, String message) {
                heard.onError(code, message);
            }
        };
        // A null PayInfo ends in an error before the payment goes any further.
        PayManager.pay(privateKey, null, listener);
        assertEquals("error 3021", heard.next());

        PayInfo info = new PayInfo();
        info.setProductId("p9");
        info.setProductName("钻石");
        info.setPrice(1200);
        info.setCoinName("CNY");
        info.setProductDesc("120 钻石");
        info.setRoleId("r1");
        info.setRoleName("role");
        info.setRoleLevel("3");
        info.setServerId("s1");
        info.setServerName("server");
        info.setUserId("u1");
        // This extension value contains "&", the same character that joins the signed pairs; the
        // signature must still verify over the raw form value.
        info.putExtensions("channel_note", "a&b");
        // The order count before paying lets nextOrder pick out the order this pay creates.
        int before = PayEndpoints.orders.size();
        PayManager.pay(privateKey, info, listener);
        PayEndpoints.Order order = PayTest.nextOrder(before);
        order.status = PayEndpoints.PAID;
        assertEquals("finish", heard.next());

        // The form of the last order request holds every field the SDK sent, including sign.
        Map<String, String> form = StandInServer.startForTests().last("/api/order").form;
        List<String> pairs = new ArrayList<>();
        for (String key : SIGNED) {
            if (!TextUtils.isEmpty(form.get(key))) {
                pairs.add(key + "=" + form.get(key));
            }
        }
        // Every pair starts with its key, so sorting the strings orders them by key: "app_id=..."
        // comes before "channel_id=...", and "role_id" before "role_level".
        Collections.sort(pairs);
        Signature signature = Signature.getInstance("SHA512WithRSA");
        signature.initVerify(keys.getPublic());
        // The joined pairs are encoded as UTF-8, which matters for the Chinese product name and
        // description.
        signature.update(TextUtils.join("&", pairs).getBytes("utf-8"));
        assertTrue(signature.verify(Base64.decode(form.get("sign"), Base64.DEFAULT)));
        // The user id set on PayInfo is found inside the extension JSON as game_user_id.
        assertTrue(form.get("extension").contains("\"game_user_id\":\"u1\""));
        // user_ip is filled in although this PayInfo never set one.
        assertEquals("127.0.0.1", form.get("user_ip"));
        // The status query sent afterwards names the same trade number as the order that was
        // marked paid.
        assertTrue(StandInServer.startForTests().last("/api/order/query").form.get("allin_trade_no").equals(order.tradeNo));
    }
}
