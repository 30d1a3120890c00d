/*
 * Base for command responses. It carries an error code and message plus the transaction and
 * openId, and subclasses supply the command name and validation.
 */
package com.kwai.opensdk.social.model.base;

import android.os.Bundle;

import com.kwai.opensdk.social.utils.Utils;

public abstract class BaseResp {

    public int errorCode;
    public String errorMsg;
    public String transaction;
    public String openId;

    public abstract String getCommand();

    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putString("kwai_bundle_key_command", getCommand());
        bundle.putInt("kwai_bundle_key_error_code", errorCode);
        bundle.putString("kwai_bundle_key_error_msg", errorMsg);
        bundle.putString("kwai_bundle_key_transaction", transaction);
        bundle.putString("kwai_bundle_key_open_id", openId);
    }

    public void fromBundle(Bundle bundle) {
        // A null bundle, a missing key or a wrong-typed value all yield errorCode 1 rather than
        // the int field's default of 0. An absent code therefore never reads as 0.
        errorCode = Utils.getIntExtra(bundle, "kwai_bundle_key_error_code", 1);
        errorMsg = Utils.getStringExtra(bundle, "kwai_bundle_key_error_msg");
        transaction = Utils.getStringExtra(bundle, "kwai_bundle_key_transaction");
        openId = Utils.getStringExtra(bundle, "kwai_bundle_key_open_id");
    }

}
