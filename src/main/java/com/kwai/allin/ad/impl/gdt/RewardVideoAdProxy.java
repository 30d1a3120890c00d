/*
 * Wraps the SDK's RewardVideoAD so that its callbacks reach whichever listener is currently
 * registered for the slot. The constructor hands an anonymous RewardVideoADListener to the SDK,
 * then stores the (callFrom, listener) pair in a static map keyed by slot id. Each callback looks
 * the pair up when it fires, so updateOnADRewardListener can redirect later events. A cached video
 * marks the matching HolderRewardVideo loaded, while an error drops it from the holder map. Both
 * outcomes clear the slot from ADLoadStrategy's loading set, and closing the ad removes the slot's
 * pair.
 */
package com.kwai.allin.ad.impl.gdt;

import android.content.Context;
import android.util.Pair;

import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.Statistics;
import com.kwai.allin.ad.base.AppUtil;
import com.kwai.allin.ad.base.IAD;
import com.kwai.allin.ad.base.Log;
import com.kwai.allin.ad.loadstrategy.ADLoadStrategy;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class RewardVideoAdProxy extends RewardVideoAD {
    // 按广告位保存调用来源和回调
    private static Map<String, Pair<Integer, OnADRewardListener>> listeners = new HashMap<>(1);
    private String slotId;

    public RewardVideoAdProxy(Context context, final IAD iad, final String appID, final String slotId,
                              final OnADRewardListener listener,
                              final int type, final int callFrom,
                              final ADHandler handler,
                              final HashMap<String, HolderRewardVideo> map) {
        super(context, appID, slotId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                // Only logs; load success is reported from onVideoCached once the video is cached,
                // not here.
                Log.d("gdt", "rewardVideoAD:onADLoad");
            }

            // 视频缓存完成后回调
            @Override
            public void onVideoCached() {
                Log.d("gdt", "rewardVideoAD:onVideoCached");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(slotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener slotListener = listenerPair.second;
                    final int slotCallFrom = listenerPair.first;
                    // Reports success with code 0 and the handler given to the constructor, then
                    // sends both statistics reports with the listener's seq, position, start time
                    // and scene.
                    listenerPair.second.onAdDidLoad(type, slotCallFrom, "gdt", slotId,
                            0, "cache success", handler);
                    // AllIn统计
                    Statistics.reportResultFromChannelToAllin("gdt",
                            slotId, type, slotCallFrom,
                            slotListener == null ? "" : slotListener.getSeq(),
                            slotListener == null ? "" : slotListener.getPosition(),
                            slotListener == null ? 0L : slotListener.getStartTimestamp(),
                            slotListener == null ? "" : slotListener.getScene());
                    Statistics.reportResultFromAllinToGame("gdt",
                            slotId, type, slotCallFrom, false,
                            slotListener == null ? "" : slotListener.getSeq(),
                            slotListener == null ? "" : slotListener.getPosition(),
                            slotListener == null ? 0L : slotListener.getStartTimestamp(),
                            slotListener == null ? "" : slotListener.getScene());
                    // map is the holder map captured by the constructor, so the flag is set only
                    // if the slot's holder is still in it.
                    if (map.get(slotId) != null) {
                        map.get(slotId).setLoadSuccess(true);
                    }
                }
                // Runs even when no listener is registered, so the slot leaves the loading set
                // once its video is cached.
                ADLoadStrategy.getInstance().removeLoadingSlotId(iad, slotId, 3);
            }

            @Override
            public void onADShow() {
                Log.d("gdt", "rewardVideoAD:onADShow");
            }

            @Override
            public void onADExpose() {
                Log.d("gdt", "rewardVideoAD:onADExpose");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(slotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener slotListener = listenerPair.second;
                    slotListener.onAdDidShow(type, listenerPair.first, "gdt",
                            slotId);
                }
            }

            @Override
            public void onReward() {
                Log.d("gdt", "rewardVideoAD:onReward");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(slotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener slotListener = listenerPair.second;
                    slotListener.onAdDidReward(listenerPair.first, "gdt", slotId, 0, "success");
                }
            }

            @Override
            public void onADClick() {
                Log.d("gdt", "rewardVideoAD:onADClick");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(slotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener slotListener = listenerPair.second;
                    slotListener.onAdDidClick(type, listenerPair.first, "gdt", slotId);
                }
            }

            @Override
            public void onVideoComplete() {
                Log.d("gdt", "rewardVideoAD:onVideoComplete");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(slotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener slotListener = listenerPair.second;
                    slotListener.onAdDidCompletion(slotId, type, listenerPair.first, "gdt", 0, "success");
                }
            }

            @Override
            public void onADClose() {
                Log.d("gdt", "rewardVideoAD:onADClose");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(slotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener slotListener = listenerPair.second;
                    slotListener.onAdDidClose(type, listenerPair.first, "gdt", slotId);
                    // Removed only when a listener was found; afterwards getListener returns null
                    // for this slot until a new pair is stored.
                    listeners.remove(slotId);
                }
            }

            @Override
            public void onError(AdError adError) {
                if (adError != null) {
                    Log.d("gdt", "rewardVideoAD:onError:" + adError.getErrorMsg());
                }
                // A null error yields an empty message; otherwise the code and message are packed
                // into JSON by AppUtil.
                String msg = adError == null ? ""
                        : AppUtil.getErrorMsgAsJSON(adError.getErrorCode(), adError.getErrorMsg());
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(slotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener slotListener = listenerPair.second;
                    final int slotCallFrom = listenerPair.first;
                    slotListener.onAdDidLoad(type, listenerPair.first, "gdt", slotId,
                            ADCode.LOAD_ERROR, msg, null);
                    // AllIn统计
                    Statistics.reportFailureFromChannelToAllin("gdt",
                            slotId, type, slotCallFrom,
                            slotListener == null ? "" : slotListener.getSeq(),
                            slotListener == null ? "" : slotListener.getPosition(),
                            slotListener == null ? 0L : slotListener.getStartTimestamp(),
                            slotListener == null ? "" : slotListener.getScene());
                }
                // The holder is discarded and the loading slot cleared whether or not a listener
                // was found, so no holder for a failed load stays in the map.
                map.remove(slotId);
                ADLoadStrategy.getInstance().removeLoadingSlotId(iad, slotId,
                        3);
            }
        });
        // Java allows no statement before the super call, so the pair is stored only after the SDK
        // object is built; the callbacks read this map, not the listener argument directly.
        listeners.put(slotId, Pair.create(callFrom, listener));
        this.slotId = slotId;
    }

    /**
     * A null listener is ignored entirely, so callFrom is not updated either, unlike the holders'
     * updateListener. The given slotId is the key, not this proxy's own field.
     */
    public void updateOnADRewardListener(String slotId, final int callFrom, final OnADRewardListener listener) {
        if (listener != null) {
            listeners.put(slotId, Pair.create(callFrom, listener));
        }
    }

    /**
     * Returns null when no entry exists for this proxy's slot, for example after onADClose has
     * removed it.
     */
    public Pair<Integer, OnADRewardListener> getListener() {
        return listeners.get(slotId);
    }
}
