package com.kwai.opensdk.certification.antiaddiction;

import com.kwai.opensdk.common.data.AddictionInfo;

/**
 * Told each anti-addiction state the manager takes in.
 */
public interface AntiAddictCallback {

    void onAddictInfo(AddictionInfo addictionInfo);
}
