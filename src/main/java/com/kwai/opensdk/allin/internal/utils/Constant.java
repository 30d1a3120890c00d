/*
 * Holds the SDK's shared switches and storage/property key names, and builds server endpoint URLs
 * on demand from four base hosts. The public static test flags are read on each getter call, so
 * changing one at runtime redirects later requests. isUserTest picks the user and app hosts,
 * isPayTest the payment hosts, isFilter the sensitive-word host and isPushTest the push host, and
 * several flags together pick the monitor endpoint. Each getter joins a host, a fixed prefix and a
 * path. Request-code ids come from one shared atomic counter.
 */
package com.kwai.opensdk.allin.internal.utils;

import com.kwai.opensdk.allin.internal.GlobalData;

import java.util.concurrent.atomic.AtomicInteger;

public class Constant {

    public static boolean ChannelDebug = false;
    /**
     * DEBUG copies ChannelDebug only once, when the class initialises, so later assignments to
     * ChannelDebug leave DEBUG unchanged.
     */
    public static boolean DEBUG = ChannelDebug;
    /**
     * Each switch defaults to false, which makes the getters below return the production hosts.
     */
    public static boolean isMonitor = false;
    public static boolean isUserTest = false;
    public static boolean isPayTest = false;
    public static boolean isPushTest = false;
    public static boolean isFilter = false;
    public static boolean isLiveTest = false;

    /**
     * The counter is shared by all callers. getAndIncrement hands out 1000, 1001, 1002 and so on
     * with no duplicates across threads, and it wraps to a negative value after Integer.MAX_VALUE.
     */
    private static AtomicInteger sRequestCodeId = new AtomicInteger(1000);
    public static int getUniqueRequestCodeId() {
        return sRequestCodeId.getAndIncrement();
    }

    /**
     * Both payment hosts end in a slash, so their getters append "api/..." directly. The two open
     * hosts have no trailing slash, so paths added to them start with "/".
     */
    private final static String hostPayTest = "https://allin.test.gifshow.com/";
    private final static String hostPay = "https://allin.kuaishoupay.com/";
    private final static String hostTest = "https://open.test.gifshow.com";
    private final static String hostOnLine = "https://open.kuaishou.com";

    public static final String VERSION = "1.11.15";
    public final static String ALLIN_SDK_VERSION = "allin_sdk_version";
    public final static String CHANNEL_SDK_VERSION = "channel_sdk_version";

    //globalId
    public final static String GLOBAL_ID = "gid";
    public final static String KEY_APP_ID = "kwai_app_id";
    public final static String KWAI_IMEI = "imei";
    public final static String KWAI_OAID = "oaid";
    public final static String KWAI_ANDROID_ID = "kwai_device_id";
    public final static String KEY_CHECK_OPEN = "kwai_check_open";
    public final static String WX_APP_ID = "wx_app_id";
    public final static String KEY_PRIVATE_KEY = "private_key";

    public static final String KEY_LOCAL_GLOBAL_ID = "allin_sdk_gid";
    public static final String KEY_LOCAL_OAID = "allin_sdk_oaid";

    //游戏账户id
    public final static String GAME_ACCOUNT_ID = "game_account_id";
    public final static String GAME_EXTENSION = "game_extension";


    public final static String ChannelConfig = "allin_developer_config.properties";
    public final static String Plugins = "allin_plugin_config.xml";
    public final static String PUBLISH_APP_MARKET = "distribution-channels";

    public static String getMonitorUrl() {
        // If any one of isMonitor, isUserTest, isPayTest, isPushTest or isFilter is true, the test
        // monitor endpoint is chosen; isLiveTest has no effect here.
        return  isMonitor||isUserTest||isPayTest||isPushTest||isFilter ? "http://10.60.255.16:8015/rest/gamecloud/gw/monitor" :
                "https://gamecloud.game.kuaishou.com/rest/gamecloud/gw/monitor";
    }


    /**
     * app的 统一host 前缀
     */
    private static String getAppHost() {
        // The result ends in a slash, so the app getters append bare paths. For example, with
        // isUserTest false, getActiveUrl yields the online open host followed by "/app/ad/active".
        return (isUserTest ? hostTest : hostOnLine) + "/app/";
    }

    /**
     * 用户的 统一host 前缀
     */
    public static String getUserHost() {
        return (isUserTest ? hostTest : hostOnLine) + "/game/";
    }

    private static String getAutoRenewalUrl() {
        // This is the shared base for getAgreementConfig and getAgreementApply; with isPayTest
        // false, the apply URL is the payment host plus "api/agreement/apply". getAgreementQuery
        // builds its own path instead of using this base.
        return (isPayTest ? hostPayTest : hostPay) + "api/agreement";
    }

    public static String getPayApi() {
        return (isPayTest ? hostPayTest : hostPay) + "api/";
    }

    public static String getSensitiveUrl() {
        // This is switched by isFilter rather than isUserTest, so the sensitive-word check can use
        // the test host while user calls stay online.
        return  (isFilter ? hostTest : hostOnLine) + "/game/sensitive/filter/client";
    }




    public static String getABUrl() {
        // URLs that end in "?" expect the caller to append a query string directly.
        return getUserHost() + "abtest/client_conf/all?";
    }

    public static String getAdDift() {
        return getAppHost() + "ad/drift";
    }

    public static String getActiveUrl() {
        return getAppHost() + "ad/active";
    }

    public static String getPayReport() {
        return getAppHost() + "ad/action/pay";
    }

    public static String getAppVersionUrl() { return getAppHost() + "channel/version?"; }

    public static String getUserInfo() {
        return getUserHost() + "user_info";
    }

    public static String getLoginUrl() {
        return getUserHost() + "login?";
    }

    public static String getBindUrl() {
        return getUserHost() + "bind?";
    }

    public static String getKsPhoto() {
        return getUserHost() + "ksphoto";
    }

    public static String getKsPhotos() {
        return getUserHost() + "ksphotos";
    }

    public static String getIDIPUrl() {
        return getUserHost() + "gift-pack/idip/record";
    }

    public static String getCDKeyUrl() {
        return getUserHost() + "gift-pack/cdkey/exchange";
    }

    public static String getEncrypt() {
        return getUserHost() + "data/encrypt";
    }

    public static String getAgreementConfig() {
        return getAutoRenewalUrl() + "/config";
    }

    public static String getAgreementApply() {
        return getAutoRenewalUrl() + "/apply";
    }

    public static String getAgreementQuery() {
        return (isPayTest ? hostPayTest : hostPay) + "api/subscribe/query";
    }

    public static String getKPayUrl() {
        return (isPayTest ? hostPayTest : hostPay) + "api/kpay";
    }

    public static String getOrderUrl() {
        return (isPayTest ? hostPayTest : hostPay) + "api/order?";
    }

    public static String getOrderQueryUrl() {
        return (isPayTest ? hostPayTest : hostPay) + "api/order/query";
    }

    public static String getUserStatusUrl() {
        return getUserHost() + "user-status?";
    }

    public static String getPushUrl(String act) {    //时机 register到达  未到达   点击
        // act is meant to be one of PUSH_REGISTER, PUSH_ARRIVE or PUSH_CLICK below. For example,
        // PUSH_CLICK gives "/game/push/ack_click" on the host chosen by isPushTest.
        return (isPushTest ? hostTest : hostOnLine) + "/game/push/"+act;
    }

    public static String getKsUserCenterUrl() {
        // The property is read on every call. If the key is absent, getProperty returns null and
        // the URL ends in "hasChange=null".
        return getUserHost() + "web/app/user/center?hasChange=" + GlobalData.getProperties().getProperty("kwai_tourist_allow");
    }

    public static String getHasNewReplayUrl() {
        return getUserHost() + "feedback/has-new?";
    }

    public static String getUserFeedBackUrl() {
        // These are complete URLs rather than a host prefix, but they are still chosen by
        // isUserTest.
        return isUserTest ? "http://node-sogame-dev3.test.gifshow.com/feedback/center" : "https://sogame.kuaishou.com/feedback/center";
    }


    public static final int PUSH_ID_MAX = 20;
    public static final String PUSH_REGISTER = "register";
    public static final String PUSH_ARRIVE = "ack_arrive";
    public static final String PUSH_CLICK = "ack_click";

    public static String getOptionConfigUrl() {
        return getUserHost() + "options?";
    }

    public static String getLogSaveUrl() {
        return getUserHost() + "log?";
    }

    public static String getUploadUrl() {
        return getUserHost() + "upload?";
    }

    public static String getPassportInfoUrl() {
        return getUserHost() + "passport/token";
    }


    public static String getDeviceReport() {
        return getUserHost() + "report";
    }

    public static String getFriend() {
        return getUserHost() + "relation/friends";
    }

    public static String getFollow() {
        return getUserHost() + "relation/following";
    }

    public static String getOpenUrl() {
        return getUserHost() + "relation/openid";
    }

    public static String getVoipUrl() {
        return getUserHost() + "chat-room/";
    }

    //获取用户的IP
    public static final String HOST_GET_USER_IP = "https://center-api.game.kuaishou.com/rest/w/game/center/pay/ip";

}
