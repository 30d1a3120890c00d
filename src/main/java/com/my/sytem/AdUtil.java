/*
 * Builds the ad SDK's fallback configuration and hands it to ADApi. It creates two slot lists: a
 * reward-video slot "sytem710" with type 3 and two network params, and a "banner" slot with type 0
 * and one bottom-anchored param. MainActivity.initAdParam calls it before registering positions
 * under the same names and types.
 */
package com.my.sytem;

import android.view.Gravity;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.Position;
import com.kwai.allin.ad.config.model.DefaultADSlotIds;
import com.kwai.allin.ad.config.model.DefaultADStrategy;

import java.util.ArrayList;
import java.util.List;

public class AdUtil {
    public static void setDefaultAd() {
        List<DefaultADSlotIds> defaultADStrategies = new ArrayList<>();
        //视频广告
        List<Param> videoParams = new ArrayList<>();
        Param btParam = new Param("YOUR_BYTEDANCE_APP_ID","","bytedance");
        btParam.setRewardVideoId("YOUR_BYTEDANCE_REWARD_VIDEO_ID");
        videoParams.add(btParam);
        Param gdtParam = new Param("YOUR_GDT_APP_ID","","gdt");
        gdtParam.setRewardVideoId("YOUR_GDT_REWARD_VIDEO_ID");
        videoParams.add(gdtParam);
        // The name and type 3 match the reward position that MainActivity registers.
        DefaultADSlotIds defaultVideoADSlotIds = new DefaultADSlotIds("sytem710",3,videoParams);
        defaultADStrategies.add(defaultVideoADSlotIds);
        //banner广告
        ArrayList<Param> bannerParams = new ArrayList<Param>();
        Param btBannerParam = new Param("YOUR_BYTEDANCE_APP_ID","","bytedance");
        btBannerParam.setBannerId("YOUR_BYTEDANCE_BANNER_ID");
        // OR-ing BOTTOM with CENTER keeps the bottom vertical anchor and centers the banner
        // horizontally.
        btBannerParam.setBannerPosition(new Position(Gravity.BOTTOM|Gravity.CENTER));
        bannerParams.add(btBannerParam);
        // The banner params are also passed to addParams; the video params go only into the
        // default slot list.
        ADApi.getApi().addParams(bannerParams);
        DefaultADSlotIds defaultBannerADSlotIds = new DefaultADSlotIds("banner",0,bannerParams);
        defaultADStrategies.add(defaultBannerADSlotIds);
        ADApi.getApi().setDefaultADConfig(new DefaultADStrategy(), defaultADStrategies);
    }

}
