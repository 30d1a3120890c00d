/*
 * Base for command requests. Subclasses supply the command name and their own validation, and
 * chain to toBundle and fromBundle to add their fields beside the shared transaction and openId.
 */
package com.kwai.opensdk.social.model.base;

import android.os.Bundle;

import com.kwai.opensdk.social.utils.Utils;

public abstract class BaseReq {

    public String openId;
    public String transaction;

    public abstract String getCommand();

    public abstract boolean checkArgs();

    public void toBundle(Bundle bundle) {
        bundle.putString("kwai_bundle_key_command", getCommand());
        bundle.putString("kwai_bundle_key_transaction", transaction);
        bundle.putString("kwai_bundle_key_open_id", openId);

    }

    /**
     * The command key is not read back, because each subclass's getCommand supplies it. A null
     * bundle leaves both fields null.
     */
    public void fromBundle(Bundle bundle) {
        transaction = Utils.getStringExtra(bundle, "kwai_bundle_key_transaction");
        openId = Utils.getStringExtra(bundle, "kwai_bundle_key_open_id");
    }

}
