/*
 * Defines the show-profile command pair. Req sends one target openId through a Bundle on top of
 * the base request fields, and Resp adds nothing to the base response. A request is valid only
 * when that openId is non-empty, and the response always validates.
 */
package com.kwai.opensdk.social.cmd;

import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.social.model.base.BaseReq;
import com.kwai.opensdk.social.model.base.BaseResp;

public class ShowProfile {

    private static final String COMMAND_SHOW_PROFILE = "show_profile";

    public static class Req extends BaseReq {

        /**
         * 用户的openId，必传。
         */
        public String targetOpendId;

        public Req() {

        }

        public Req(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public String getCommand() {
            return COMMAND_SHOW_PROFILE;
        }

        @Override
        public boolean checkArgs() {
            return !TextUtils.isEmpty(targetOpendId);
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            // Uses the same key as the share command's contact openId, so both requests store and
            // read it the same way.
            bundle.putString("kwai_bundle_key_target_open_id", targetOpendId);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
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
            return COMMAND_SHOW_PROFILE;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

    }
}
