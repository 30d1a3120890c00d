package com.kwai.allin.ad.base;

import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.Param;

import java.util.Map;

/**
 * One ad channel: initialised with its app id, it loads ads of the types it serves and hands a
 * {@link com.kwai.allin.ad.ADHandler} to the request's listener.
 */
public interface IAD {

    String getSDKChannel();

    boolean isInit();

    void initParam(Param param);

    /** True when an ad of this slot and type is loaded and not shown yet. */
    boolean hasCacheSuccess(String slotId, int adType);

    void loadRewardVideo(int callFrom, String slotId, Map<String, Object> extra, OnADRewardListener listener);

    /** Loads the ad the cell asks for (its type: 0 banner, 1 interaction, 2 video, 3 reward, 4 splash). */
    void loadAD(ADCell cell);
}
