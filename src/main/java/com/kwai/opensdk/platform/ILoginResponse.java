package com.kwai.opensdk.platform;

import android.os.Bundle;

/**
 * Outcome of a login through another platform (QQ, WeChat).
 */
public interface ILoginResponse {
    void onSuccess(Bundle data);

    void onFailed(int code, String msg);

    void onCancel();
}
