/*
 * Wraps the kwai SDK for full-screen video (type 2) and reward video (type 3), keyed by slot ids
 * that must parse as long numbers. A load first looks in its ConcurrentHashMap for a loaded holder
 * and answers from it. Otherwise begin(cell) must let it through, the slot id becomes a KsScene,
 * and the SDK request goes out. Both SDK answers call end(type, slotId) to get the request cell
 * they reply to, and use that cell's listener and call source. On success the holder is stored and
 * marked loaded before the reply, and a show handler removes it again.
 */
package com.kwai.allin.ad.impl.kwai;

import android.app.Activity;
import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFullScreenVideoAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.SdkConfig;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.OnADVideoListener;
import com.kwai.allin.ad.base.BaseAD;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The kwai channel: full-screen video and reward video ads through its SDK (numeric slot ids).
 * Loaded ads wait in their holders until shown.
 */
public class KwaiAD extends BaseAD {

    /**
     * Holders go into these maps only once their load has succeeded, so a load still in progress
     * leaves no entry.
     */
    private final Map<String, HolderVideo> mVideos = new ConcurrentHashMap<>();
    private final Map<String, HolderRewardVideo> mRewards = new ConcurrentHashMap<>();

    @Override
    public String getSDKChannel() {
        return ADConstant.KWAI;
    }

    @Override
    protected boolean onInit(Context context, String appId) {
        return KsAdSDK.init(context, new SdkConfig.Builder().appId(appId).build());
    }

    @Override
    public boolean hasCacheSuccess(String slotId, int adType) {
        // Every type other than 2 and 3 gives false.
        if (adType == 2) {
            return mVideos.containsKey(slotId) && mVideos.get(slotId).isLoadSuccess();
        }
        return adType == 3 && mRewards.containsKey(slotId) && mRewards.get(slotId).isLoadSuccess();
    }

    /** The scene of a slot id, or null (and the request told) when the id isn't a number. */
    private KsScene scene(ADCell cell) {
        try {
            // For example, "1234" gives a scene for slot 1234, while "abc", or a number beyond the
            // long range, throws and is handled below.
            return new KsScene.Builder(Long.parseLong(cell.slotId)).build();
        } catch (NumberFormatException e) {
            // The load was already begun, so this path ends it through end, reports a load error,
            // and returns null so the caller stops.
            result(end(cell.type, cell.slotId), ADCode.LOAD_ERROR, "bad slot id " + cell.slotId, null);
            return null;
        }
    }

    @Override
    protected void loadVideo(ADCell cell) {
        final String slotId = cell.slotId;
        OnADVideoListener listener = cell.listener instanceof OnADVideoListener ? (OnADVideoListener) cell.listener : null;
        HolderVideo cached = mVideos.get(slotId);
        // A loaded holder is handed to the new request with that request's listener and call
        // source swapped in.
        if (cached != null && cached.isLoadSuccess()) {
            cached.updateListener(cell.callFrom, listener);
            result(cell, ADCode.SUCCESS, "success", videoHandler(cached));
            return;
        }
        KsScene scene;
        // begin runs before scene, so a slot id that fails to parse still gets its end call inside
        // scene.
        if (!begin(cell) || (scene = scene(cell)) == null) {
            return;
        }
        KsAdSDK.getLoadManager().loadFullScreenVideoAd(scene, new KsLoadManager.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                // The SDK's code and message are joined as "code:msg" to form the error text.
                result(end(2, slotId), ADCode.LOAD_ERROR, code + ":" + msg, null);
            }

            @Override
            public void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> ads) {
                ADCell request = end(2, slotId);
                // Only the first ad of the list is used.
                final HolderVideo holder = new HolderVideo(slotId, ads.get(0),
                        request.listener instanceof OnADVideoListener ? (OnADVideoListener) request.listener : null);
                holder.setCallFrom(request.callFrom);
                // The holder's scene comes from the request's listener, or is empty when there is
                // no listener.
                holder.setScene(request.listener != null ? request.listener.getScene() : "");
                holder.getAD().setFullScreenVideoAdInteractionListener(new KsFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onVideoPlayStart() {
                        tell(holder.getOnADListener(), 2, holder.getCallFrom(), getSDKChannel(), slotId, "show");
                    }

                    @Override
                    public void onVideoPlayEnd() {
                        if (holder.getOnADListener() != null) {
                            holder.getOnADListener().onAdDidCompletion(slotId, 2, holder.getCallFrom(), getSDKChannel(), 0, "success");
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                        // A skip is reported as a completion with SHOW_ERROR and "skipped".
                        if (holder.getOnADListener() != null) {
                            holder.getOnADListener().onAdDidCompletion(slotId, 2, holder.getCallFrom(), getSDKChannel(),
                                    ADCode.SHOW_ERROR, "skipped");
                        }
                    }

                    @Override
                    public void onPageDismiss() {
                        tell(holder.getOnADListener(), 2, holder.getCallFrom(), getSDKChannel(), slotId, "close");
                    }
                });
                // The holder is stored and marked loaded before result, so a show started from
                // within the listener's onAdDidLoad finds it.
                holder.setLoadSuccess(true);
                mVideos.put(slotId, holder);
                result(request, ADCode.SUCCESS, "success", videoHandler(holder));
            }
        });
    }

    private ShowHandler videoHandler(final HolderVideo holder) {
        return new ShowHandler() {
            @Override
            public boolean show(Activity activity) {
                // A null from remove means this ad was already shown and the show returns false.
                // The null-activity check comes afterwards, when the holder has already left the
                // map.
                if (mVideos.remove(holder.getSlotId()) == null || activity == null) {
                    return false;
                }
                holder.getAD().showFullScreenVideoAd(activity);
                return true;
            }
        };
    }

    @Override
    protected void loadReward(ADCell cell) {
        final String slotId = cell.slotId;
        OnADRewardListener listener = cell.listener instanceof OnADRewardListener ? (OnADRewardListener) cell.listener : null;
        HolderRewardVideo cached = mRewards.get(slotId);
        if (cached != null && cached.isLoadSuccess()) {
            cached.updateListener(cell.callFrom, listener);
            result(cell, ADCode.SUCCESS, "success", rewardHandler(cached));
            return;
        }
        KsScene scene;
        if (!begin(cell) || (scene = scene(cell)) == null) {
            return;
        }
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                result(end(3, slotId), ADCode.LOAD_ERROR, code + ":" + msg, null);
            }

            @Override
            public void onRewardVideoAdLoad(List<KsRewardVideoAd> ads) {
                ADCell request = end(3, slotId);
                final HolderRewardVideo holder = new HolderRewardVideo(slotId, ads.get(0),
                        request.listener instanceof OnADRewardListener ? (OnADRewardListener) request.listener : null);
                holder.setCallFrom(request.callFrom);
                // skip_video must be exactly the String "true". A String "true" sets the flag,
                // while "TRUE" or a Boolean true leaves it false.
                holder.setSkipThird(request.params != null && "true".equals(request.params.get("skip_video")));
                holder.getAD().setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onVideoPlayStart() {
                        tell(holder.getOnADListener(), 3, holder.getCallFrom(), getSDKChannel(), slotId, "show");
                    }

                    @Override
                    public void onVideoPlayEnd() {
                        if (holder.getOnADListener() != null) {
                            holder.getOnADListener().onAdDidCompletion(slotId, 3, holder.getCallFrom(), getSDKChannel(), 0, "success");
                        }
                    }

                    @Override
                    public void onRewardVerify() {
                        // The reward comes from onRewardVerify; onVideoPlayEnd only reports
                        // completion.
                        if (holder.getOnADListener() != null) {
                            holder.getOnADListener().onAdDidReward(holder.getCallFrom(), getSDKChannel(), slotId, 0, "success");
                        }
                    }

                    @Override
                    public void onPageDismiss() {
                        tell(holder.getOnADListener(), 3, holder.getCallFrom(), getSDKChannel(), slotId, "close");
                    }
                });
                holder.setLoadSuccess(true);
                mRewards.put(slotId, holder);
                result(request, ADCode.SUCCESS, "success", rewardHandler(holder));
            }
        });
    }

    private ShowHandler rewardHandler(final HolderRewardVideo holder) {
        return new ShowHandler() {
            @Override
            public boolean show(Activity activity) {
                // As with videos, the first show removes the holder, and any later show through a
                // handler for it returns false.
                if (mRewards.remove(holder.getSlotId()) == null || activity == null) {
                    return false;
                }
                holder.getAD().showRewardVideoAd(activity);
                return true;
            }
        };
    }
}
