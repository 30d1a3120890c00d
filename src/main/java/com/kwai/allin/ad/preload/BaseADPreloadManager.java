/*
 * Shared preload logic for one ad type. A subclass supplies getADType and preloadAD. This base
 * keeps the channel scan order and, for each channel, the ad params whose slot ids should be kept
 * loaded. Callers register params with addPreloadParam and may replace the order with initPreload,
 * and both changes are posted to the main handler. getNeedPreloadADs walks the order, asks
 * ADLoadStrategy and each channel IAD whether a slot is refused, loading or cached, and returns
 * the channel IADs that still have a slot to load. After a load callback, subclasses call
 * checkNeedRetryPreload, which re-checks five seconds later and calls preloadAD again at most
 * twice before the counter resets.
 */
package com.kwai.allin.ad.preload;

import android.text.TextUtils;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.loadstrategy.ADLoadStrategy;
import com.kwai.allin.ad.newapi.ADApiV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseADPreloadManager {

    private static final String TAG = "BaseADPreloadManager";

    //retry preload interval
    private static final int CHECK_RETRY_PRELOAD_INTERVAL = 5000;
    //try preload retry max times
    private static final int TRY_PRELOAD_AGAIN_TIMES = 2;

    /**
     * start preload
     *
     * @param from param from
     */
    public abstract void preloadAD(String from);

    /**
     * init finish callback
     */
    public abstract void onInitSuccess();

    /**
     * network change callBack
     */
    public abstract void onNetWorkConnect();

    /**
     * app foreground callBack
     */
    public abstract void onForeground();

    /**
     * ad show complete callBack
     */
    public abstract void onADShowComplete();

    /**
     * ad show callBack
     */
    public abstract void onADShow();

    /**
     * ad load error callBack
     */
    public abstract void onADLoadError();

    /**
     * ad type
     *
     * @return type
     * reward ad:3
     * interaction ad:1
     */
    public abstract int getADType();

    /**
     * Retries made since the last check that found nothing to load; it is read and written only
     * inside mRetryPreloadRunnable.
     */
    private int mTryPreloadTimes = 0;
    /**
     * Channel names in scan order. The constructor sets a default of three, and initPreload
     * replaces the whole list.
     */
    protected List<String> mPreChannelOrder = new ArrayList<>();
    //CustomPreloadParams from preLoad setting:<channel_name,ad_param>
    protected Map<String, List<Param>> mCustomPreloadParams = new HashMap<>();

    /**
     * Channels missing from ADApi's channel map, or with no stored params, are skipped during
     * scans, so an entry here alone triggers no load.
     */
    public BaseADPreloadManager() {
        //Default preload channel order
        mPreChannelOrder.add("bytedance");
        mPreChannelOrder.add("gdt");
        mPreChannelOrder.add("kwai");
    }

    /**
     * @param channels channels order
     */
    public void initPreload(final List<String> channels) {
        // The swap runs later on the main handler, so a getPreChannelOrder call right after
        // initPreload may still see the old order. A null or empty list keeps the current order
        // rather than clearing it.
        ADApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (channels != null && channels.size() > 0) {
                    mPreChannelOrder.clear();
                    mPreChannelOrder.addAll(channels);
                }
            }
        });
    }

    /**
     * get preChannelOrder
     *
     * @return List<String>
     */
    public List<String> getPreChannelOrder() {
        // Returns the live list, not a copy. getNeedPreloadADs copies it before looping, while the
        // two cache-count methods loop over it directly.
        return mPreChannelOrder;
    }

    /**
     * @param paramList ADParams
     */
    public void addPreloadParam(final List<Param> paramList) {
        // Null or empty input posts nothing. A param is stored only if its channel is non-empty,
        // its slot id is non-empty and hasContainerParam finds no stored param with the same id.
        // Params added earlier in the same loop are already in the map, so if one call carries
        // type-specific ids 'A1' then 'a1', the second is dropped.
        if (paramList != null && paramList.size() > 0) {
            ADApi.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    for (Param param : paramList) {
                        //判断slotID是否已经存在，不做重复预加载
                        if (!TextUtils.isEmpty(param.getChannel()) && !hasContainerParam(param)) {
                            String slotId = getSlotId(param);
                            if (!TextUtils.isEmpty(slotId)) {
                                List<Param> adParams;
                                // Creates the channel's list on first use; for an existing
                                // channel, put re-stores the same list reference.
                                if (!mCustomPreloadParams.containsKey(param.getChannel())) {
                                    adParams = new ArrayList<>();
                                } else {
                                    adParams = mCustomPreloadParams.get(param.getChannel());
                                }
                                adParams.add(param);
                                mCustomPreloadParams.put(param.getChannel(), adParams);
                                log("addPreloadParam 渠道:" + param.getChannel() + " " + getSlotId(param), "");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * @param param param
     * @return check contains the same param
     */
    private boolean hasContainerParam(Param param) {
        // Chooses the id getter from getADType (0 banner, 1 interaction, 2 video, 3 reward video)
        // and compares ignoring case. A null id on the new param never matches, and any other type
        // value matches nothing, so such params count as new.
        boolean hasParam = false;
        if (param != null && mCustomPreloadParams.containsKey(param.getChannel())) {
            List<Param> params = mCustomPreloadParams.get(param.getChannel());
            if (params != null && params.size() > 0) {
                for (Param temp : params) {
                    boolean isSame = false;
                    switch (getADType()) {
                        case 0:
                            if (param.getBannerId() != null && param.getBannerId().equalsIgnoreCase(temp.getBannerId())) {
                                isSame = true;
                            }
                            break;
                        case 1:
                            if (param.getInteractId() != null && param.getInteractId().equalsIgnoreCase(temp.getInteractId())) {
                                isSame = true;
                            }
                            break;
                        case 2:
                            if (param.getVideoId() != null && param.getVideoId().equalsIgnoreCase(temp.getVideoId())) {
                                isSame = true;
                            }
                            break;
                        case 3:
                            if (param.getRewardVideoId() != null && param.getRewardVideoId().equalsIgnoreCase(temp.getRewardVideoId())) {
                                isSame = true;
                            }
                            break;
                    }
                    if (isSame) {
                        hasParam = true;
                        break;
                    }
                }
            }
        }
        return hasParam;
    }


    /**
     * @return count of ads that are loading or loaded
     */
    public int getCacheVideoSize() {
        // Counts the slots in channels of mPreChannelOrder whose IAD is loading or already cached.
        // For example, bytedance with two params, one loading and one cached, plus gdt with one
        // idle param, gives 2. Any Throwable is logged and the count reached so far is returned.
        int size = 0;
        try {
            Map<String, IAD> tempChannelImpl = ADApi.getApi().getAllChannelImpl();
            if (tempChannelImpl != null && tempChannelImpl.size() > 0) {
                // HashMap copy, so the loop reads a snapshot instead of the live channel map.
                Map<String, IAD> channelImpl = new HashMap<>(tempChannelImpl);
                for (String channel : getPreChannelOrder()) {
                    if (channelImpl.containsKey(channel) && channelImpl.get(channel) != null) {
                        IAD ad = channelImpl.get(channel);
                        List<Param> adParams = getADParams(channel);
                        if (adParams != null) {
                            for (Param param : adParams) {
                                String slotId = getSlotId(param);
                                if (!TextUtils.isEmpty(slotId)) {
                                    if (isLoadingOrLoadingSuccess(ad, slotId)) {
                                        size++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return size;
    }

    /**
     * @return cache success video ad count
     */
    public int getCacheSuccessVideoSize() {
        // Same walk as getCacheVideoSize, but it counts only slots with a successful cache, a
        // subset of what that method counts for the same state.
        int size = 0;
        try {
            Map<String, IAD> tempChannelImpl = ADApi.getApi().getAllChannelImpl();
            if (tempChannelImpl != null && tempChannelImpl.size() > 0) {
                Map<String, IAD> channelImpl = new HashMap<>(tempChannelImpl);
                for (String channel : getPreChannelOrder()) {
                    if (channelImpl.containsKey(channel) && channelImpl.get(channel) != null) {
                        IAD ad = channelImpl.get(channel);
                        List<Param> adParams = getADParams(channel);
                        if (adParams != null) {
                            for (Param param : adParams) {
                                String slotId = getSlotId(param);
                                if (!TextUtils.isEmpty(slotId)) {
                                    if (ad.hasCacheSuccess(slotId, getADType())) {
                                        size++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Failures here go to the stack trace output rather than through Log.
            e.printStackTrace();
        }
        return size;
    }

    /**
     * True once any channel holds at least one param; it says nothing about a particular channel.
     */
    protected boolean hasADParams() {
        return !mCustomPreloadParams.isEmpty();
    }

    /**
     * @return ad params
     */
    protected List<Param> getADParams(String channel) {
        // Returns null when there is no channel name or no params at all, and an empty list when
        // params exist only for other channels. Otherwise it returns a new list, so adding to the
        // result leaves the stored params unchanged.
        if (TextUtils.isEmpty(channel) || !hasADParams()) {
            return null;
        }
        List<Param> adParams = new ArrayList<>();
        if (!mCustomPreloadParams.isEmpty() && mCustomPreloadParams.get(channel) != null) {
            final List<Param> customParams = mCustomPreloadParams.get(channel);
            if (customParams != null) {
                for (Param param : customParams) {
                    adParams.add(param);
                }
            }
        }
        return adParams;
    }

    /**
     * @return need preLoad IAD List
     */
    protected List<IAD> getNeedPreloadADs(String from) {
        List<IAD> adArray;
        if (!hasADParams()) {
            log("preload cancel,params is empty", from);
            adArray = new ArrayList<>();
        } else if (ADApi.getApi().getAllChannelImpl() == null || ADApi.getApi().getAllChannelImpl().isEmpty()) {
            log("preload cancel, channel impl is empty", from);
            adArray = new ArrayList<>();
        } else {
            // Copies the order and the channel map, so this pass uses them as they were at its
            // start.
            List<String> channels = new ArrayList<>(mPreChannelOrder);
            log("渠道列表为:" + channels, from);
            Map<String, IAD> channelImpl = new HashMap<String, IAD>(ADApi.getApi().getAllChannelImpl());
            adArray = new ArrayList<>();
            // The set collapses a channel with several unloaded slots into one IAD. Because it is
            // a HashSet, the returned list may not follow mPreChannelOrder.
            Set<IAD> needPreloadAdsSet = new HashSet<>();
            for (String channel : channels) {
                IAD ad = channelImpl.get(channel);
                if (ad != null) {
                    List<Param> adParams = getADParams(channel);
                    if (adParams != null && adParams.size() > 0) {
                        log("渠道中已经有的参数数量:" + adParams.size(), from);
                        for (Param param : adParams) {
                            String slotId = getSlotId(param);
                            if (!TextUtils.isEmpty(slotId)) {
                                // A slot refused by ADLoadStrategy is skipped. Only slots that are
                                // allowed and neither loading nor cached mark their channel.
                                // Example: kwai with slot X loading and slot Y idle and allowed
                                // puts the kwai IAD into the result once.
                                if (!adCanPreloading(ad, slotId)) {
                                    log("渠道 " + ad.getSDKChannel() + " 广告id：" + slotId + " 已经在preload中 ", from);
                                    continue;
                                }
                                if (!isLoadingOrLoadingSuccess(ad, slotId)) {
                                    log("渠道 " + ad.getSDKChannel() + " 广告id：" + slotId + " 需要被加载 ", from);
                                    needPreloadAdsSet.add(ad);
                                }
                            }
                        }
                    } else {
                        log(" 渠道 " + ad.getSDKChannel() + " 预加失败,无广告id", from);
                        continue;
                    }
                }
            }
            adArray.addAll(needPreloadAdsSet);
        }
        return adArray;
    }


    /**
     * define preload ad slotId
     *
     * @param param ad param
     * @return slotID
     */
    private String getSlotId(Param param) {
        // An empty result makes each caller in this class skip that param.
        return param == null ? "" : param.getSlotId(getADType());
    }

    /**
     * @param msg  msg
     * @param from param from
     */
    protected void log(String msg, String from) {
        // Each message carries the ad type and the caller's from tag, so logs from the different
        // managers can be told apart.
        Log.v(TAG, " adType:" + getADType() + " msg " + msg + " from:" + from);
    }

    /**
     * check need retry preLoad
     */
    protected void checkNeedRetryPreload() {
        // Removing the pending check before posting works as a debounce: several load callbacks
        // within five seconds lead to one check, five seconds after the last.
        ADApi.getMainHandler().removeCallbacks(mRetryPreloadRunnable);
        ADApi.getMainHandler().postDelayed(mRetryPreloadRunnable, CHECK_RETRY_PRELOAD_INTERVAL);
    }

    protected Runnable mRetryPreloadRunnable = new Runnable() {
        @Override
        public void run() {
            String from = "retry preload";
            // Example: after a failed load, the check still finds a slot to load, so preloadAD
            // runs and the count becomes 1. A second such check makes it 2, and a third only logs.
            // The count returns to 0 only on a check that finds nothing to load.
            List<IAD> adArray = getNeedPreloadADs(from);
            if (adArray.size() > 0 && mTryPreloadTimes < TRY_PRELOAD_AGAIN_TIMES) {
                //开始preload
                log(" 库存不足,开始preload重试 ", from);
                preloadAD(from);
                mTryPreloadTimes++;
            } else if (adArray == null || adArray.size() == 0) {
                mTryPreloadTimes = 0;
                log(" 库存足,不需要preload ", from);
            } else {
                log(" 库存不足,但是重试次数为: " + mTryPreloadTimes + "  超过2 取消preload", from);
            }
        }
    };

    protected void loadADByIAD(IAD iad, ADCell cell) {
        // The cell built by the subclass is handed to ADApiV2, which performs the load.
        ADApiV2.getInstance().loadADByIAD(iad, cell);
    }

    /**
     * 检测当前可否加载广告
     *
     * @return 可否加载
     */
    public boolean adCanPreloading(IAD iad, String slotId) {
        // A null IAD or an empty slot is reported as not loadable; otherwise ADLoadStrategy
        // decides for this manager's ad type.
        if (iad == null || TextUtils.isEmpty(slotId)) {
            return false;
        }
        return ADLoadStrategy.getInstance().canLoadAD(iad, 3, slotId, getADType());
    }

    /**
     * @param ad     ad
     * @param slotId slotId
     * @return ad is loadingSuccess or loading
     */
    public boolean isLoadingOrLoadingSuccess(IAD ad, String slotId) {
        // True if ADLoadStrategy reports a load in progress or the IAD holds a cached ad for this
        // slot and type. The cache is consulted only when no load is in progress.
        return ADLoadStrategy.getInstance().isLoadingIAD(ad, slotId, getADType()) || ad.hasCacheSuccess(slotId, getADType());
    }
}
