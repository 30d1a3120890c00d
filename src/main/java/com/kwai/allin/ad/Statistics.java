/*
 * Turns ad lifecycle facts into named events with string maps and passes them to Log.report. Most
 * events share the fields base fills: channel, slot, type, call origin, seq, position, scene and,
 * when a start time is given, the elapsed duration; null strings become empty strings. One static
 * slot keeps the fields of the last reward stored, and reportRewardComplete reports them once and
 * clears them. Guaranteed-ad download and info events build their own small maps.
 */
package com.kwai.allin.ad;

import com.kwai.allin.ad.base.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the ad events and hands them to {@link Log#report}.
 */
public class Statistics {

    /**
     * Written by storeLastCacheRewardInfo, then read and cleared by reportRewardComplete.
     */
    private static Map<String, String> sLastRewardInfo;

    static void report(String action, Map<String, String> map) {
        Log.report(action, map);
    }

    private static Map<String, String> base(String channel, String slotId, int adType, int callFrom,
                                            String seq, String position, long start, String scene) {
        Map<String, String> map = new HashMap<>();
        map.put("ad_product", channel == null ? "" : channel);
        map.put("ad_slot", slotId == null ? "" : slotId);
        map.put("ad_type", String.valueOf(adType));
        map.put("ad_source", String.valueOf(callFrom));
        map.put("seq", seq == null ? "" : seq);
        map.put("position", position == null ? "" : position);
        map.put("scene", scene == null ? "" : scene);
        // A start of 0 or less adds no duration key; e.g. a start 1000 ms before now gives
        // duration "1000".
        if (start > 0) {
            map.put("duration", String.valueOf(System.currentTimeMillis() - start));
        }
        return map;
    }

    public static void reportGuaranteedAdApkDownloadSuccess(String appId, String md5, long start) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("md5", md5);
        // start is subtracted without the greater-than-zero check base makes, so the caller must
        // pass the download's start time in milliseconds.
        map.put("duration", String.valueOf(System.currentTimeMillis() - start));
        report("allin_sdk_ad_guaranteed_download_success", map);
    }

    public static void reportGuaranteedAdApkDownloadFailed(String appId, String md5, int code, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", appId);
        map.put("md5", md5);
        map.put("error_code", String.valueOf(code));
        map.put("error_msg", msg);
        report("allin_sdk_ad_guaranteed_download_failed", map);
    }

    public static void reportGuaranteedVideoGetInfo() {
        report("allin_sdk_ad_guaranteed_info", new HashMap<String, String>());
    }

    public static void reportGuaranteedVideoGetInfoFailed(int code, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("error_code", String.valueOf(code));
        map.put("error_msg", msg);
        report("allin_sdk_ad_guaranteed_info_failed", map);
    }

    public static void reportTimeout(String channel, String slotId, int adType, int callFrom, String seq,
                                     String position, long start, String scene) {
        Map<String, String> map = base(channel, slotId, adType, callFrom, seq, position, start, scene);
        // Code and message are fixed to TIMEOUT, so every timeout event carries 109 and "load time
        // out".
        map.put("error_code", String.valueOf(ADCode.TIMEOUT));
        map.put("error_msg", ADCode.code2msg(ADCode.TIMEOUT));
        report("allin_sdk_ad_timeout", map);
    }

    /** Keeps the last reward shown, for {@link ADApi#reportAdRewardComplete()}. */
    public static void storeLastCacheRewardInfo(String channel, int adType, String scene, String position,
                                                String slotId, String seq, long start) {
        // callFrom is stored as 0, and each call replaces the previous info, so only the latest
        // reward is reported on completion.
        sLastRewardInfo = base(channel, slotId, adType, 0, seq, position, start, scene);
    }

    static void reportRewardComplete() {
        // Read, then cleared, so a second completion without a new store in between sends an empty
        // map.
        Map<String, String> info = sLastRewardInfo;
        sLastRewardInfo = null;
        report("allin_sdk_ad_reward_complete", info != null ? info : new HashMap<String, String>());
    }

    static void reportButtonShow(int adType, String scene, String position) {
        // Button events have no channel, slot, seq or start, so they carry empty strings and no
        // duration.
        report("allin_sdk_ad_button_show", base("", "", adType, 0, "", position, 0, scene));
    }

    public static void reportRecordClickToLoadResultDuration(String channel, long duration, String seq, String position) {
        // Type -1 and start 0: these events have no ad type and carry the caller's measured
        // duration instead of one computed here.
        Map<String, String> map = base(channel, "", -1, 0, seq, position, 0, "");
        map.put("duration", String.valueOf(duration));
        report("allin_sdk_ad_click_to_load", map);
    }

    public static void reportRecordClickToShowDuration(String channel, long duration, String seq, String position) {
        Map<String, String> map = base(channel, "", -1, 0, seq, position, 0, "");
        map.put("duration", String.valueOf(duration));
        report("allin_sdk_ad_click_to_show", map);
    }

    public static void reportSwitchChannelWhenError(String fromChannel, String toChannel, int adType, String slotId,
                                                    int callFrom, String seq, String position, long start, String scene) {
        Map<String, String> map = base(fromChannel, slotId, adType, callFrom, seq, position, start, scene);
        // The channel switched from goes into ad_product and the one switched to into to_product.
        map.put("to_product", toChannel);
        report("allin_sdk_ad_switch_channel", map);
    }

    public static void reportResultFromChannelToAllin(String channel, String slotId, int adType, int callFrom,
                                                      String seq, String position, long start, String scene) {
        // Result and failure events carry the same fields and differ only by name.
        report("allin_sdk_ad_channel_result", base(channel, slotId, adType, callFrom, seq, position, start, scene));
    }

    public static void reportFailureFromChannelToAllin(String channel, String slotId, int adType, int callFrom,
                                                       String seq, String position, long start, String scene) {
        report("allin_sdk_ad_channel_failure", base(channel, slotId, adType, callFrom, seq, position, start, scene));
    }

    public static void reportResultFromAllinToGame(String channel, String slotId, int adType, int callFrom, boolean fromCache,
                                                   String seq, String position, long start, String scene) {
        Map<String, String> map = base(channel, slotId, adType, callFrom, seq, position, start, scene);
        // from_cache is "true" or "false".
        map.put("from_cache", String.valueOf(fromCache));
        report("allin_sdk_ad_result_to_game", map);
    }

    public static void reportStartPreload(String channel, String slotId, int adType, int callFrom, String seq,
                                          String position, long start, String scene) {
        // Same fields as the channel result events, under its own event name.
        report("allin_sdk_ad_start_preload", base(channel, slotId, adType, callFrom, seq, position, start, scene));
    }
}
