package com.kwai.allin.ad.loadstrategy;

import com.kwai.allin.ad.base.IAD;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the slots being loaded, so a preload does not load a slot twice at once.
 */
public class ADLoadStrategy {

    private static final ADLoadStrategy INSTANCE = new ADLoadStrategy();
    private final Set<String> mLoading = Collections.synchronizedSet(new HashSet<String>());

    public static ADLoadStrategy getInstance() {
        return INSTANCE;
    }

    private static String key(IAD iad, String slotId, int adType) {
        return iad.getSDKChannel() + "_" + adType + "_" + slotId;
    }

    /** A preload (callFrom 3) may not load a slot already loading; other requests may. */
    public boolean canLoadAD(IAD iad, int callFrom, String slotId, int adType) {
        return callFrom != 3 || !isLoadingIAD(iad, slotId, adType);
    }

    public boolean isLoadingIAD(IAD iad, String slotId, int adType) {
        return mLoading.contains(key(iad, slotId, adType));
    }

    public void addLoadingSlotId(IAD iad, String slotId, int adType) {
        mLoading.add(key(iad, slotId, adType));
    }

    public void removeLoadingSlotId(IAD iad, String slotId, int adType) {
        mLoading.remove(key(iad, slotId, adType));
    }
}
