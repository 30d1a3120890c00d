/*
 * Writes share and profile requests and responses into Bundles and reads them back through the
 * Bundle constructors, checking that every set field survives and that each request stores its
 * command name under kwai_bundle_key_command. The second test checks that checkArgs refuses a
 * share without a message or without a page URL and a profile request without a target, and that a
 * response read from an empty Bundle has error code 1.
 */
package com.kwai.opensdk.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.kwai.opensdk.social.cmd.ShareMessageToKwai;
import com.kwai.opensdk.social.cmd.ShowProfile;
import com.kwai.opensdk.social.model.media.KwaiMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialBundleTest {

    /** Share and profile requests and responses come back from their Bundles as they were sent. */
    @Test
    public void requestsAndResponsesRoundTrip() {
        ShareMessageToKwai.Req share = new ShareMessageToKwai.Req();
        share.message = new KwaiMediaMessage();
        share.message.webpageUrl = "https://game.example/share";
        share.message.title = "标题";
        // assertArrayEquals compares contents, so the thumbnail check holds whether or not the
        // same array object comes back.
        share.message.thumbData = new byte[]{1, 2, 3};
        share.targetOpendId = "open_1";
        share.transaction = "t1";
        share.openId = "me";
        Bundle bundle = new Bundle();
        share.toBundle(bundle);
        // Each request type writes its own command name, "share_message" here and "show_profile"
        // for the profile request.
        assertEquals("share_message", bundle.getString("kwai_bundle_key_command"));
        ShareMessageToKwai.Req back = new ShareMessageToKwai.Req(bundle);
        // The read-back request passes checkArgs, which needs the message and its page URL to have
        // been restored.
        assertTrue(back.checkArgs());
        assertEquals("https://game.example/share", back.message.webpageUrl);
        assertEquals("标题", back.message.title);
        assertArrayEquals(new byte[]{1, 2, 3}, back.message.thumbData);
        assertEquals("open_1", back.targetOpendId);
        assertEquals("t1", back.transaction);
        assertEquals("me", back.openId);

        ShowProfile.Req profile = new ShowProfile.Req();
        profile.targetOpendId = "open_2";
        bundle = new Bundle();
        profile.toBundle(bundle);
        assertEquals("show_profile", bundle.getString("kwai_bundle_key_command"));
        assertEquals("open_2", new ShowProfile.Req(bundle).targetOpendId);

        ShowProfile.Resp resp = new ShowProfile.Resp();
        // Code 0 is set explicitly; an empty Bundle would read back as 1, as the second test
        // shows.
        resp.errorCode = 0;
        resp.errorMsg = "ok";
        resp.transaction = "t2";
        bundle = new Bundle();
        resp.toBundle(bundle);
        ShowProfile.Resp respBack = new ShowProfile.Resp(bundle);
        assertEquals(0, respBack.errorCode);
        assertEquals("ok", respBack.errorMsg);
        assertEquals("t2", respBack.transaction);
    }

    /** A share without a page, or a profile without a user, is refused; a response without a code reads as failed. */
    @Test
    public void incompleteRequestsAreRefused() {
        ShareMessageToKwai.Req share = new ShareMessageToKwai.Req();
        assertFalse(share.checkArgs());
        Bundle bundle = new Bundle();
        share.toBundle(bundle);
        // A request sent with no message writes none, and reading it back gives a null message.
        assertNull(new ShareMessageToKwai.Req(bundle).message);
        share.message = new KwaiMediaMessage();
        share.message.title = "no page";
        // A title without webpageUrl is still refused.
        assertFalse(share.checkArgs());
        assertFalse(new ShowProfile.Req().checkArgs());
        // With no code in the Bundle the response reads as 1, so an empty Bundle does not read as
        // the 0 a successful response carries.
        assertEquals(1, new ShareMessageToKwai.Resp(new Bundle()).errorCode);
    }
}
