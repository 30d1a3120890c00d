package com.kwai.opensdk.common.globalconfig;

import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;

import java.util.Collection;
import java.util.Map;

/**
 * Host-side hooks read only through GlobalConfig, which substitutes defaults when no listener is
 * registered.
 */
public interface GlobalConfigListener {
    /**
     * 获取全局 id
     */
    String getGlobalId();

    boolean isTestEnv();

    /**
     * A null or empty value makes GlobalConfig fall back to DeviceIdProvider.
     */
    String getDeviceId();

    /**
     * 返回统一的 kwai sdk包版本号
     */
    String getAllInSDKVersion();


    /**
     * 上报统计信息
     */
    void onStatistics(String eventName, Map<String, String> params);


    /**
     * 上报统计信息
     */
    void onStatistics(String eventName, Map<String, String> params, StaticsRelation statsRelation);

    /**
     * 返回实名信息
     *
     * @param isAdult 是否成年人
     */
    void onGetAdultResult(int isAdult);

    /**
     * @return 返回是否需要关注小游戏
     */
    boolean needFollowing();

    /**
     * 返回 js kwai sdk 的代理类
     */
    JSBridgeProxy getJsBridgeProxy();

    /**
     * 返回是否需要进入实名
     */
    boolean isEnableCertActivity();


    /**
     * 返回 http 代理类
     */
    HttpProxy getHttpProxy();

    /**
     * @return 返回免流运营商列表
     */
    PWFreeType[] getPWFreeOperators();


    /**
     * @return 获取免流参数
     */
    Map<PWFreeType, PWFreeParam> getPWFreeParams();

    /**
     * 返回允许使用临时 token 的 scope
     */
    Collection<String> getTempScope();


    /**
     * @return 微信支付有问题的操作系统版本黑名单，4.4.3、4.4.4 两个系统版本默认在黑名单中
     */
    Collection<String> getWechatPayBugOsVersion();

    /**
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 授权结果
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
