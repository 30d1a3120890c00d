/*
 * Wraps the gdt SDK for banner (type 0), interaction (1), reward video (3) and splash, keyed by
 * slot id. Each load keeps one holder per slot in the map for its type, both while the ad loads
 * and after it has loaded. A second load for the same slot only swaps in the new listener and call
 * source: it answers at once if the holder is loaded, and otherwise leaves the answer to the
 * running load. The load methods are synchronized, and SDK callbacks and show handlers lock
 * GdtAD.this for their removals, so map use shares one lock. A holder leaves its map when its load
 * fails or its ad is shown, so the next load fetches a new ad.
 */
package com.kwai.allin.ad.impl.gdt;

import android.app.Activity;
import android.content.Context;

import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.base.BaseAD;
import com.kwai.allin.ad.config.DefaultADConfigManager;
import com.kwai.allin.ad.loadstrategy.ADLoadStrategy;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;

/**
 * The gdt channel: banner, interaction, reward video and splash ads through its SDK. Loaded ads
 * wait in their holders until shown.
 */
public class GdtAD extends BaseAD {

    private final HashMap<String, HolderBanner> mBanners = new HashMap<>();
    private final HashMap<String, HolderInteraction> mInteractions = new HashMap<>();
    private final HashMap<String, HolderRewardVideo> mRewards = new HashMap<>();

    @Override
    public String getSDKChannel() {
        return ADConstant.GDT;
    }

    @Override
    protected boolean onInit(Context context, String appId) {
        // The result comes from isInit after init, so onInit fails whenever the SDK did not come
        // up.
        GDTAdSdk.init(context, appId);
        return GDTAdSdk.isInit();
    }

    @Override
    public synchronized boolean hasCacheSuccess(String slotId, int adType) {
        // Only loaded holders count; a slot that is still loading, or a type with no map here such
        // as 2, gives false.
        switch (adType) {
            case 0:
                return mBanners.containsKey(slotId) && mBanners.get(slotId).isLoadSuccess();
            case 1:
                return mInteractions.containsKey(slotId) && mInteractions.get(slotId).isLoadSuccess();
            case 3:
                return mRewards.containsKey(slotId) && mRewards.get(slotId).isLoadSuccess();
            default:
                return false;
        }
    }

    @Override
    protected synchronized void loadBanner(ADCell cell) {
        final String slotId = cell.slotId;
        HolderBanner held = mBanners.get(slotId);
        // A holder found here is either loaded or still loading. While it loads, its pending
        // callback will answer the listener set by updateListener, so no second SDK request is
        // made.
        if (held != null) {
            held.updateListener(cell.callFrom, cell.listener);
            if (held.isLoadSuccess()) {
                result(cell, ADCode.SUCCESS, "success", bannerHandler(held));
            }
            return;
        }
        // Banner and interaction ads need an activity; without one the load fails at once and
        // nothing is stored.
        Activity activity = activity();
        if (activity == null) {
            result(cell, ADCode.LOAD_ERROR, "no activity", null);
            return;
        }
        // A one-slot array lets the SDK listener reach the holder, which can only be built after
        // the view that takes that listener.
        final HolderBanner[] holder = new HolderBanner[1];
        UnifiedBannerView view = new UnifiedBannerView(activity, mAppId, slotId, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError error) {
                synchronized (GdtAD.this) {
                    // A failed load drops the holder so a later load starts over. The lock is
                    // taken because this callback runs outside the synchronized load method.
                    mBanners.remove(slotId);
                }
                loadResult(holder[0].getOnADListener(), 0, holder[0].getCallFrom(), slotId, ADCode.LOAD_ERROR,
                        error.getErrorCode() + ":" + error.getErrorMsg(), null);
            }

            @Override
            public void onADReceive() {
                holder[0].setLoadSuccess(true);
                loadResult(holder[0].getOnADListener(), 0, holder[0].getCallFrom(), slotId, ADCode.SUCCESS, "success",
                        bannerHandler(holder[0]));
            }

            @Override
            public void onADExposure() {
                tell(holder[0].getOnADListener(), 0, holder[0].getCallFrom(), getSDKChannel(), slotId, "show");
            }

            @Override
            public void onADClicked() {
                tell(holder[0].getOnADListener(), 0, holder[0].getCallFrom(), getSDKChannel(), slotId, "click");
            }
        });
        holder[0] = new HolderBanner(slotId, view, DefaultADConfigManager.getInstance().getBannerPosition(getSDKChannel()),
                cell.listener, cell.callFrom);
        holder[0].setParams(cell.params);
        holder[0].addActivity(activity);
        // The holder is stored before loadAD, so a repeat load during the request finds it and
        // does not start another.
        mBanners.put(slotId, holder[0]);
        view.loadAD();
    }

    /**
     * Showing takes the holder out of the map first, so a later load for the slot fetches a new
     * banner instead of reusing the one shown.
     */
    private BannerHandler bannerHandler(final HolderBanner holder) {
        return new BannerHandler(holder.getBanner(), holder.getPosition()) {
            @Override
            public boolean show(Activity activity) {
                synchronized (GdtAD.this) {
                    mBanners.remove(holder.getSlotId());
                }
                return super.show(activity);
            }
        };
    }

    private void loadResult(OnADListener listener, int type, int callFrom, String slotId, int code, String msg,
                            ADHandler handler) {
        // The slot is taken off the load strategy's loading list first, even when there is no
        // listener to tell.
        ADLoadStrategy.getInstance().removeLoadingSlotId(this, slotId, type);
        if (listener != null) {
            listener.onAdDidLoad(type, callFrom, getSDKChannel(), slotId, code, msg, handler);
        }
    }

    @Override
    protected synchronized void loadInteraction(ADCell cell) {
        final String slotId = cell.slotId;
        HolderInteraction held = mInteractions.get(slotId);
        if (held != null) {
            held.updateListener(cell.callFrom, cell.listener);
            if (held.isLoadSuccess()) {
                result(cell, ADCode.SUCCESS, "success", interactionHandler(held));
            }
            return;
        }
        Activity activity = activity();
        if (activity == null) {
            result(cell, ADCode.LOAD_ERROR, "no activity", null);
            return;
        }
        final HolderInteraction holder = new HolderInteraction(slotId, cell.listener, cell.callFrom);
        holder.setAD(new UnifiedInterstitialAD(activity, mAppId, slotId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                holder.setLoadSuccess(true);
                loadResult(holder.getOnADListener(), 1, holder.getCallFrom(), slotId, ADCode.SUCCESS, "success",
                        interactionHandler(holder));
            }

            @Override
            public void onNoAD(AdError error) {
                synchronized (GdtAD.this) {
                    mInteractions.remove(slotId);
                }
                loadResult(holder.getOnADListener(), 1, holder.getCallFrom(), slotId, ADCode.LOAD_ERROR,
                        error.getErrorCode() + ":" + error.getErrorMsg(), null);
            }

            @Override
            public void onADExposure() {
                tell(holder.getOnADListener(), 1, holder.getCallFrom(), getSDKChannel(), slotId, "show");
            }

            @Override
            public void onADClicked() {
                tell(holder.getOnADListener(), 1, holder.getCallFrom(), getSDKChannel(), slotId, "click");
            }

            @Override
            public void onADClosed() {
                tell(holder.getOnADListener(), 1, holder.getCallFrom(), getSDKChannel(), slotId, "close");
            }
        }));
        // As with banners, storing before loadAD makes repeat loads during the request reuse this
        // holder.
        mInteractions.put(slotId, holder);
        holder.getAD().loadAD();
    }

    private ShowHandler interactionHandler(final HolderInteraction holder) {
        return new ShowHandler() {
            @Override
            public boolean show(Activity activity) {
                synchronized (GdtAD.this) {
                    // A missing holder means the ad was already shown or its load failed, and the
                    // show returns false. A null activity also returns false, but only after the
                    // holder has already left the map.
                    if (mInteractions.remove(holder.getSlotId()) == null || activity == null) {
                        return false;
                    }
                }
                holder.getAD().show(activity);
                return true;
            }
        };
    }

    @Override
    protected synchronized void loadReward(ADCell cell) {
        final String slotId = cell.slotId;
        // A listener that is not an OnADRewardListener is passed on as null.
        OnADRewardListener listener = cell.listener instanceof OnADRewardListener ? (OnADRewardListener) cell.listener : null;
        HolderRewardVideo held = mRewards.get(slotId);
        if (held != null) {
            // Reward holders keep their listener in the proxy, so the update goes through it.
            held.getProxy().updateOnADRewardListener(slotId, cell.callFrom, listener);
            if (held.isLoadSuccess()) {
                result(cell, ADCode.SUCCESS, "cache success", rewardHandler(slotId));
            }
            return;
        }
        // The proxy is given the map and this slot's show handler, so it can answer with that
        // handler and reach the map itself.
        RewardVideoAdProxy proxy = new RewardVideoAdProxy(ADApi.getApi().getContext(), this, mAppId, slotId,
                listener, 3, cell.callFrom, rewardHandler(slotId), mRewards);
        mRewards.put(slotId, new HolderRewardVideo(slotId, proxy));
        proxy.loadAD();
    }

    private ShowHandler rewardHandler(final String slotId) {
        return new ShowHandler() {
            @Override
            public boolean show(Activity activity) {
                HolderRewardVideo holder;
                synchronized (GdtAD.this) {
                    // The holder is removed while holding the lock, and the SDK show then runs
                    // outside it.
                    holder = mRewards.remove(slotId);
                }
                if (holder == null || activity == null) {
                    return false;
                }
                holder.getProxy().showAD(activity);
                return true;
            }
        };
    }

    @Override
    protected void loadSplash(ADCell cell) {
        // Splash ads are not held in any map: the slot leaves the loading list at once and
        // HolderSplash takes over through splashStart.
        ADLoadStrategy.getInstance().removeLoadingSlotId(this, cell.slotId, cell.type);
        new HolderSplash(cell, mAppId).splashStart();
    }
}
