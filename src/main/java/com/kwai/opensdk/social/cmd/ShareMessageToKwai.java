/*
 * Defines the share-message command pair. Req carries a media message and an optional contact
 * openId through a Bundle, and Resp carries only the base response fields. Both return the same
 * command string, which the base classes write under the command key, so a request and its
 * response share that value.
 */
package com.kwai.opensdk.social.cmd;

import android.os.Bundle;

import com.kwai.opensdk.social.model.base.BaseReq;
import com.kwai.opensdk.social.model.base.BaseResp;
import com.kwai.opensdk.social.model.media.KwaiMediaMessage;

public class ShareMessageToKwai {

    private static final String COMMAND_SHARE_MESSAGE = "share_message";

    public static class Req extends BaseReq {

        /**
         * 分享消息结构体，必传。
         */
        public KwaiMediaMessage message;

        /**
         * 联系人 openId。
         */
        public String targetOpendId;

        public Req() {

        }

        public Req(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public String getCommand() {
            return COMMAND_SHARE_MESSAGE;
        }

        @Override
        public boolean checkArgs() {
            // Only the message is required, and its own checkArgs decides whether it is complete.
            // A null targetOpendId still passes.
            return message != null && message.checkArgs();
        }

        @Override
        public void toBundle(Bundle bundle) {
            // The message is serialised first into its own bundle, and then the base fields are
            // written into that same bundle. If a key overlaps, the base value wins before
            // everything is copied into the caller's bundle.
            Bundle msgBundle = KwaiMediaMessage.Builder.toBundle(message);
            super.toBundle(msgBundle);
            bundle.putAll(msgBundle);

            bundle.putString("kwai_bundle_key_target_open_id", targetOpendId);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            message = KwaiMediaMessage.Builder.fromBundle(bundle);
            targetOpendId = bundle.getString("kwai_bundle_key_target_open_id");
        }

    }

    public static class Resp extends BaseResp {
        public Resp() {

        }

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public String getCommand() {
            return COMMAND_SHARE_MESSAGE;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

    }
}
