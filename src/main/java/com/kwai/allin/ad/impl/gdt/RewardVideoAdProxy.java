package com.kwai.allin.ad.impl.gdt;

import android.content.Context;
import android.util.Pair;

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

/**
 * Reward video ad whose SDK callbacks go to whatever listener is currently stored for its slot in
 * a static map. A later request can take over those callbacks through updateOnADRewardListener.
 */
public class RewardVideoAdProxy extends RewardVideoAD {
    // 按广告位保存调用来源和回调
    private static Map<String, Pair<Integer, OnADRewardListener>> listeners = new HashMap<>(1);
    private String slotId;

    public RewardVideoAdProxy(Context context, final IAD iad, final String appID, final String finalSlotId,
                              final OnADRewardListener listener,
                              final int type, final int callFrom,
                              final ADHandler handler,
                              final HashMap<String, HolderRewardVideo> map) {
        // An anonymous class created in the super call cannot use this, so it relies only on the
        // static map and the final constructor parameters.
        super(context, appID, finalSlotId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                Log.d("gdt", "rewardVideoAD:onADLoad");
            }

            // 视频缓存完成后回调
            @Override
            public void onVideoCached() {
                Log.d("gdt", "rewardVideoAD:onVideoCached");
                // Looked up at callback time rather than captured, so a listener swapped in later
                // receives this callback.
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(finalSlotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener finalListener = listenerPair.second;
                    final int finalCallFrom = listenerPair.first;
                    listenerPair.second.onAdDidLoad(type, finalCallFrom, "gdt", finalSlotId,
                            0, "cache success", handler);
                    // AllIn统计
                    Statistics.reportResultFromChannelToAllin("gdt",
                            finalSlotId, type, finalCallFrom,
                            finalListener == null ? "" : finalListener.getSeq(),
                            finalListener == null ? "" : finalListener.getPosition(),
                            finalListener == null ? 0L : finalListener.getStartTimestamp(),
                            finalListener == null ? "" : finalListener.getScene());
                    Statistics.reportResultFromAllinToGame("gdt",
                            finalSlotId, type, finalCallFrom, false,
                            finalListener == null ? "" : finalListener.getSeq(),
                            finalListener == null ? "" : finalListener.getPosition(),
                            finalListener == null ? 0L : finalListener.getStartTimestamp(),
                            finalListener == null ? "" : finalListener.getScene());
                    // The holder may already be gone, for example after onError removed it, so it
                    // is only marked loaded if present.
                    if (map.get(finalSlotId) != null) {
                        map.get(finalSlotId).setLoadSuccess(true);
                    }
                }
                // Runs even when no listener is registered, so the slot always leaves the loading
                // state once the video is cached.
                ADLoadStrategy.getInstance().removeLoadingSlotId(iad, finalSlotId, 3);
            }

            @Override
            public void onADShow() {
                Log.d("gdt", "rewardVideoAD:onADShow");
            }

            @Override
            public void onADExpose() {
                Log.d("gdt", "rewardVideoAD:onADExpose");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(finalSlotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener finalListener = listenerPair.second;
                    finalListener.onAdDidShow(type, listenerPair.first, "gdt",
                            finalSlotId);
                }
            }

            @Override
            public void onReward() {
                Log.d("gdt", "rewardVideoAD:onReward");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(finalSlotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener finalListener = listenerPair.second;
                    finalListener.onAdDidReward(listenerPair.first, "gdt", finalSlotId, 0, "success");
                }
            }

            @Override
            public void onADClick() {
                Log.d("gdt", "rewardVideoAD:onADClick");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(finalSlotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener finalListener = listenerPair.second;
                    finalListener.onAdDidClick(type, listenerPair.first, "gdt", finalSlotId);
                }
            }

            @Override
            public void onVideoComplete() {
                Log.d("gdt", "rewardVideoAD:onVideoComplete");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(finalSlotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener finalListener = listenerPair.second;
                    finalListener.onAdDidCompletion(finalSlotId, type, listenerPair.first, "gdt", 0, "success");
                }
            }

            @Override
            public void onADClose() {
                Log.d("gdt", "rewardVideoAD:onADClose");
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(finalSlotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener finalListener = listenerPair.second;
                    finalListener.onAdDidClose(type, listenerPair.first, "gdt", finalSlotId);
                    // The entry is removed only on close, and only if a listener was present.
                    // Later callbacks for this slot are then dropped until a new put.
                    listeners.remove(finalSlotId);
                }
            }

            @Override
            public void onError(AdError adError) {
                if (adError != null) {
                    Log.d("gdt", "rewardVideoAD:onError:" + adError.getErrorMsg());
                }
                // A null error yields an empty message. Otherwise the code and message are packed
                // as JSON.
                String msg = adError == null ? ""
                        : AppUtil.getErrorMsgAsJSON(adError.getErrorCode(), adError.getErrorMsg());
                Pair<Integer, OnADRewardListener> listenerPair = listeners.get(finalSlotId);
                if (listenerPair != null && listenerPair.second != null) {
                    final OnADRewardListener finalListener = listenerPair.second;
                    final int finalCallFrom = listenerPair.first;
                    // A failure is reported through onAdDidLoad with code 101, the same code the
                    // splash holder uses.
                    finalListener.onAdDidLoad(type, listenerPair.first, "gdt", finalSlotId,
                            101, msg, null);
                    // AllIn统计
                    Statistics.reportFailureFromChannelToAllin("gdt",
                            finalSlotId, type, finalCallFrom,
                            finalListener == null ? "" : finalListener.getSeq(),
                            finalListener == null ? "" : finalListener.getPosition(),
                            finalListener == null ? 0L : finalListener.getStartTimestamp(),
                            finalListener == null ? "" : finalListener.getScene());
                }
                // The holder is dropped whether or not a listener exists, but the listeners entry
                // stays.
                map.remove(finalSlotId);
                ADLoadStrategy.getInstance().removeLoadingSlotId(iad, finalSlotId,
                        3);
            }
        });
        // Overwrites any entry for this slot, so callbacks from an older proxy for the same slot
        // also reach this listener.
        listeners.put(finalSlotId, Pair.create(callFrom, listener));
        this.slotId = finalSlotId;
    }

    /**
     * Uses the slotId argument, not this proxy's slot. A null listener leaves the entry untouched,
     * including its callFrom, unlike the holders' updateListener.
     */
    public void updateOnADRewardListener(String slotId, final int callFrom, final OnADRewardListener listener) {
        if (listener != null) {
            listeners.put(slotId, Pair.create(callFrom, listener));
        }
    }

    public Pair<Integer, OnADRewardListener> getListener() {
        // Null if the entry was never stored or was removed in onADClose.
        return listeners.get(slotId);
    }
}
