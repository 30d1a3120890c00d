package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;

/**
 * Typed login for a user plugin: login, switch and bind by login type, token refresh, game
 * consumption report and closing the float window.
 */
public interface IUserV2 {
    boolean login(AllInUserListener listener, UserType.Login loginType, boolean needCheckPermission);

    boolean refreshToken(AllInUserListener listener);

    void reportGameConsumption(double amount);

    void switchLogin(UserType.Login loginType);

    boolean bind();

    boolean bind(UserType.Login loginType);

    void closeFloat();

    boolean isSupportLoginWithoutUi(UserType.Login loginType);
}
