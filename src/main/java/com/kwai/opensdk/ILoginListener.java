package com.kwai.opensdk;

import com.kwai.opensdk.common.data.GameToken;

/**
 * Login results for the SDK's client.
 */
public interface ILoginListener {
    void onSuccess(GameToken gameToken);

    void onFail(int errorCode, String errorMsg);

    void onSwitchAccount(GameToken gameToken);
}
