package com.kwad.sdk.api;

import java.util.Collections;
import java.util.List;

import standin.AdNetwork;

/** Stand-in for the kwai ad SDK's loader: asks the stand-in ad network for each ad. */
public class KsLoadManager {

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> ads);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);

        void onFullScreenVideoAdLoad(List<KsFullScreenVideoAd> ads);
    }

    KsLoadManager() {
    }

    public void loadRewardVideoAd(final KsScene scene, final RewardVideoAdListener listener) {
        AdNetwork.load("kwai", String.valueOf(scene.getPosId()), new AdNetwork.Answer() {
            @Override
            public void onFill() {
                listener.onRewardVideoAdLoad(Collections.singletonList(new KsRewardVideoAd(scene.getPosId())));
            }

            @Override
            public void onError(int code, String msg) {
                listener.onError(code, msg);
            }
        });
    }

    public void loadFullScreenVideoAd(final KsScene scene, final FullScreenVideoAdListener listener) {
        AdNetwork.load("kwai", String.valueOf(scene.getPosId()), new AdNetwork.Answer() {
            @Override
            public void onFill() {
                listener.onFullScreenVideoAdLoad(Collections.singletonList(new KsFullScreenVideoAd(scene.getPosId())));
            }

            @Override
            public void onError(int code, String msg) {
                listener.onError(code, msg);
            }
        });
    }
}
