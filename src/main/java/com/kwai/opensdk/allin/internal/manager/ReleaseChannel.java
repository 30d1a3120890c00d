/*
 * Resolves the release channel once per process and caches it in a static field. A configured
 * publish_app_market value takes priority over the channel stored in preferences, and ks is the
 * fallback.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.Properties;

public class ReleaseChannel {
    private static String channel = "";
    private static boolean publishAppMarketConfigLoaded = false;

    /**
     * Looks up publish_app_market in the global properties first, then in
     * allin_developer_config.properties. Once that file has been found it is not read again; a
     * missing file leaves the flag false, so the lookup is tried again later.
     */
    private static String readPublishAppMarket() {
        String publishAppMarket = GlobalData.getPropertieByKey("publish_app_market", "");
        if (TextUtils.isEmpty(publishAppMarket)) {
            if (!publishAppMarketConfigLoaded) {
                Properties properties = AllInSdkUtil.getProperties(GlobalData.getContext(), "allin_developer_config.properties");
                if (properties != null) { //若找开发者配置文件失败" ,则下次SDK初始化时，需重新尝试
                    publishAppMarketConfigLoaded = true;
                    if (properties.containsKey("publish_app_market")) {
                        publishAppMarket = properties.getProperty("publish_app_market");
                    }
                }
            }
        }
        return publishAppMarket;
    }

    public static String getReleaseChannel() {
        if (TextUtils.isEmpty(channel)) {
            String cacheChannel = DataUtil.getSPValue("pref_release_channel");
            String manChannel = readPublishAppMarket();
            // A configured value of DEFAULT, in any letter case, counts as unset: if the stored
            // channel is also empty, the result is ks.
            if (!TextUtils.isEmpty(manChannel) && !"DEFAULT".equalsIgnoreCase(manChannel)) {
                channel = manChannel;
                if (!cacheChannel.equalsIgnoreCase(manChannel)) {
                    //重新发包的情景,覆盖
                    DataUtil.saveSPValue("pref_release_channel", channel);
                }
            } else {
                channel = cacheChannel;
            }
        }
        if (TextUtils.isEmpty(channel)) {
            channel = "ks";
        }
        return channel;
    }
}
