/*
 * Wraps the bytedance (pangolin) SDK through one TTAdNative made in onInit, for banner (type 0),
 * interaction (1), full-screen video (2), reward video (3) and splash. Loads follow one pattern.
 * They answer from a loaded holder in the slot's ConcurrentHashMap; otherwise begin(cell) must
 * admit the request, the slot id becomes an AdSlot, and the SDK's answer calls end(type, slotId)
 * to get the request to reply to. Banner and interaction ads are rendered after they load, and are
 * stored and reported only once rendering succeeds. Videos are stored and reported as soon as they
 * load. Show handlers take the holder out of its map, so the next load fetches a new ad.
 */
package com.kwai.allin.ad.impl.pangolin;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.OnADVideoListener;
import com.kwai.allin.ad.base.BaseAD;
import com.kwai.allin.ad.config.DefaultADConfigManager;
import com.kwai.allin.ad.loadstrategy.ADLoadStrategy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bytedance (pangolin) channel: banner, interaction, full-screen video, reward video and
 * splash ads through its SDK. Loaded ads wait in their holders until shown.
 */
public class PangolinAD extends BaseAD {

    /**
     * One value serves both as the holder's time-out and as the SDK's splash load timeout.
     */
    private static final int SPLASH_TIMEOUT = 3000;
    /**
     * Set only by onInit. Every load calls it without a null check, so init must have succeeded
     * before any load.
     */
    private TTAdNative mAdNative;
    private final Map<String, HolderBanner> mBanners = new ConcurrentHashMap<>();
    private final Map<String, HolderInteraction> mInteractions = new ConcurrentHashMap<>();
    private final Map<String, HolderVideo> mVideos = new ConcurrentHashMap<>();
    private final Map<String, HolderRewardVideo> mRewards = new ConcurrentHashMap<>();

    @Override
    public String getSDKChannel() {
        // The channel name comes from HolderSplash.CHANNEL, so it matches the name the splash code
        // uses.
        return HolderSplash.CHANNEL;
    }

    @Override
    protected boolean onInit(Context context, String appId) {
        TTAdManager manager = TTAdSdk.init(context, new TTAdConfig.Builder().appId(appId).build());
        // A null manager leaves mAdNative null, and init then reports failure.
        mAdNative = manager != null ? manager.createAdNative(context) : null;
        return mAdNative != null;
    }

    @Override
    public boolean hasCacheSuccess(String slotId, int adType) {
        // Only loaded holders count; any other type, splash included, gives false.
        switch (adType) {
            case 0:
                return mBanners.containsKey(slotId) && mBanners.get(slotId).isLoadSuccess();
            case 1:
                return mInteractions.containsKey(slotId) && mInteractions.get(slotId).isLoadSuccess();
            case 2:
                return mVideos.containsKey(slotId) && mVideos.get(slotId).isLoadSuccess();
            case 3:
                return mRewards.containsKey(slotId) && mRewards.get(slotId).isLoadSuccess();
            default:
                return false;
        }
    }

    private static AdSlot slot(String slotId) {
        // The slot id is passed unchanged as the SDK code id, and no other AdSlot setting is made.
        return new AdSlot.Builder().setCodeId(slotId).build();
    }

    @Override
    protected void loadBanner(ADCell cell) {
        final String slotId = cell.slotId;
        final HolderBanner cached = mBanners.get(slotId);
        // Only a loaded holder is reused. Without one, begin decides whether a new request goes
        // out.
        if (cached != null && cached.isLoadSuccess()) {
            cached.updateListener(cell.callFrom, cell.listener);
            result(cell, ADCode.SUCCESS, "success", bannerHandler(cached));
            return;
        }
        if (!begin(cell)) {
            return;
        }
        mAdNative.loadBannerExpressAd(slot(slotId), new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String msg) {
                result(end(0, slotId), ADCode.LOAD_ERROR, code + ":" + msg, null);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // end is called as soon as the ad loads, before rendering. The request it returns
                // is kept for the reply from onRenderSuccess.
                final ADCell request = end(0, slotId);
                // Only the first ad of the list is used, placed at the banner position the config
                // manager gives for this channel.
                final HolderBanner holder = new HolderBanner(slotId, ads.get(0),
                        DefaultADConfigManager.getInstance().getBannerPosition(getSDKChannel()), request.listener);
                holder.setCallFrom(request.callFrom);
                holder.getBanner().setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        tell(holder.getOnADListener(), 0, holder.getCallFrom(), getSDKChannel(), slotId, "click");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        tell(holder.getOnADListener(), 0, holder.getCallFrom(), getSDKChannel(), slotId, "show");
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // Render success, not the load, marks the banner loaded. It is stored
                        // before result so a show from within the reply finds it.
                        holder.setLoadSuccess(true);
                        mBanners.put(slotId, holder);
                        result(request, ADCode.SUCCESS, "success", bannerHandler(holder));
                    }
                });
                // The listener is set before render so the render result reaches it.
                holder.getBanner().render();
            }
        });
    }

    private BannerHandler bannerHandler(final HolderBanner holder) {
        // The express view is taken when the handler is built. Showing removes the holder without
        // checking whether it was still there, so this show always goes on to BannerHandler.
        return new BannerHandler(holder.getBanner().getExpressAdView(), holder.getPosition()) {
            @Override
            public boolean show(Activity activity) {
                mBanners.remove(holder.getSlotId());
                return super.show(activity);
            }
        };
    }

    @Override
    protected void loadInteraction(ADCell cell) {
        final String slotId = cell.slotId;
        HolderInteraction cached = mInteractions.get(slotId);
        if (cached != null && cached.isLoadSuccess()) {
            cached.updateListener(cell.callFrom, cell.listener);
            result(cell, ADCode.SUCCESS, "success", interactionHandler(cached));
            return;
        }
        if (!begin(cell)) {
            return;
        }
        mAdNative.loadInteractionExpressAd(slot(slotId), new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String msg) {
                result(end(1, slotId), ADCode.LOAD_ERROR, code + ":" + msg, null);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // As with banners, the request is taken now and the reply waits for
                // onRenderSuccess.
                final ADCell request = end(1, slotId);
                final HolderInteraction holder = new HolderInteraction(slotId, ads.get(0), request.listener);
                holder.setCallFrom(request.callFrom);
                holder.getAD().setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                    @Override
                    public void onAdDismiss() {
                        tell(holder.getOnADListener(), 1, holder.getCallFrom(), getSDKChannel(), slotId, "close");
                    }

                    @Override
                    public void onAdClicked(View view, int type) {
                        tell(holder.getOnADListener(), 1, holder.getCallFrom(), getSDKChannel(), slotId, "click");
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        tell(holder.getOnADListener(), 1, holder.getCallFrom(), getSDKChannel(), slotId, "show");
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // Stored and marked loaded only after rendering, and before result, so a
                        // show from within the reply can take it from the map.
                        holder.setLoadSuccess(true);
                        mInteractions.put(slotId, holder);
                        result(request, ADCode.SUCCESS, "success", interactionHandler(holder));
                    }
                });
                holder.getAD().render();
            }
        });
    }

    private ShowHandler interactionHandler(final HolderInteraction holder) {
        return new ShowHandler() {
            @Override
            public boolean show(Activity activity) {
                // remove returns null once this ad has been shown, and the show then fails with
                // false. A null activity also fails, after the holder has left the map.
                if (mInteractions.remove(holder.getSlotId()) == null || activity == null) {
                    return false;
                }
                holder.getAD().showInteractionExpressAd(activity);
                return true;
            }
        };
    }

    @Override
    protected void loadVideo(ADCell cell) {
        final String slotId = cell.slotId;
        HolderVideo cached = mVideos.get(slotId);
        if (cached != null && cached.isLoadSuccess()) {
            // A listener that is not an OnADVideoListener is passed on as null.
            cached.updateListener(cell.callFrom, cell.listener instanceof OnADVideoListener ? (OnADVideoListener) cell.listener : null);
            result(cell, ADCode.SUCCESS, "success", videoHandler(cached));
            return;
        }
        if (!begin(cell)) {
            return;
        }
        mAdNative.loadFullScreenVideoAd(slot(slotId), new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                result(end(2, slotId), ADCode.LOAD_ERROR, code + ":" + msg, null);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                ADCell request = end(2, slotId);
                // The SDK hands over a single ad here, so there is no list to pick from as with
                // the express ads.
                final HolderVideo holder = new HolderVideo(slotId, ad,
                        request.listener instanceof OnADVideoListener ? (OnADVideoListener) request.listener : null);
                holder.setCallFrom(request.callFrom);
                ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        tell(holder.getOnADListener(), 2, holder.getCallFrom(), getSDKChannel(), slotId, "show");
                    }

                    @Override
                    public void onAdClose() {
                        tell(holder.getOnADListener(), 2, holder.getCallFrom(), getSDKChannel(), slotId, "close");
                    }

                    @Override
                    public void onVideoComplete() {
                        completion(0, "success");
                    }

                    @Override
                    public void onSkippedVideo() {
                        completion(ADCode.SHOW_ERROR, "skipped");
                    }

                    // Completion and skip share one report: code 0 with "success", or SHOW_ERROR
                    // with "skipped". With no listener nothing is sent.
                    private void completion(int code, String msg) {
                        if (holder.getOnADListener() != null) {
                            holder.getOnADListener().onAdDidCompletion(slotId, 2, holder.getCallFrom(), getSDKChannel(), code, msg);
                        }
                    }
                });
                // Stored and marked before result, so a show from within the reply finds the
                // holder.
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
                // The first show removes the holder; any later show through a handler for it
                // returns false.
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
        HolderRewardVideo cached = mRewards.get(slotId);
        if (cached != null && cached.isLoadSuccess()) {
            // A listener that is not an OnADRewardListener is passed on as null.
            cached.updateListener(cell.callFrom, cell.listener instanceof OnADRewardListener ? (OnADRewardListener) cell.listener : null);
            result(cell, ADCode.SUCCESS, "success", rewardHandler(cached));
            return;
        }
        if (!begin(cell)) {
            return;
        }
        mAdNative.loadRewardVideoAd(slot(slotId), new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {
                result(end(3, slotId), ADCode.LOAD_ERROR, code + ":" + msg, null);
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                ADCell request = end(3, slotId);
                final HolderRewardVideo holder = new HolderRewardVideo(slotId, ad,
                        request.listener instanceof OnADRewardListener ? (OnADRewardListener) request.listener : null);
                holder.setCallFrom(request.callFrom);
                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        tell(holder.getOnADListener(), 3, holder.getCallFrom(), getSDKChannel(), slotId, "show");
                    }

                    @Override
                    public void onAdClose() {
                        tell(holder.getOnADListener(), 3, holder.getCallFrom(), getSDKChannel(), slotId, "close");
                    }

                    @Override
                    public void onVideoComplete() {
                        if (holder.getOnADListener() != null) {
                            holder.getOnADListener().onAdDidCompletion(slotId, 3, holder.getCallFrom(), getSDKChannel(), 0, "success");
                        }
                    }

                    @Override
                    public void onRewardVerify(boolean verify, int amount, String name) {
                        if (holder.getOnADListener() != null) {
                            holder.getOnADListener().onAdDidReward(holder.getCallFrom(), getSDKChannel(), slotId,
                                    verify ? 0 : ADCode.SHOW_ERROR, name);
                        }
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
                // As with videos, a reward ad shows at most once through these handlers, and a
                // null activity fails after its removal.
                if (mRewards.remove(holder.getSlotId()) == null || activity == null) {
                    return false;
                }
                holder.getAD().showRewardVideoAd(activity);
                return true;
            }
        };
    }

    @Override
    protected void loadSplash(ADCell cell) {
        // Splash ads skip begin and end: the slot leaves the loading list at once, and the
        // holder's listener receives the SDK's answer.
        ADLoadStrategy.getInstance().removeLoadingSlotId(this, cell.slotId, cell.type);
        HolderSplash holder = new HolderSplash(cell);
        // The holder gets the same timeout as the SDK call below, so both work to one limit.
        holder.setTimeOut(SPLASH_TIMEOUT);
        mAdNative.loadSplashAd(slot(cell.slotId), holder.listener, SPLASH_TIMEOUT);
    }
}
