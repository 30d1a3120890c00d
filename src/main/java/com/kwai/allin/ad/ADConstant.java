package com.kwai.allin.ad;

/**
 * Numeric channel ids of the config servers and the channel names of the implementations.
 */
public class ADConstant {
    public static final String KWAI = "kwai";
    public static final String BYTEDANCE = "bytedance";
    public static final String GDT = "gdt";
    public static final String GUARANTEED = "guaranteed";

    private static final String[] CHANNELS = {"", KWAI, BYTEDANCE, GDT};

    /** Channel name of an id; "" when the id is unknown. */
    public static String parseChannel(int channelId) {
        return channelId > 0 && channelId < CHANNELS.length ? CHANNELS[channelId] : "";
    }

    /** Id of a channel name; 0 when the name is unknown. */
    public static int mapToChannelId(String channel) {
        for (int i = 1; i < CHANNELS.length; i++) {
            if (CHANNELS[i].equalsIgnoreCase(channel)) {
                return i;
            }
        }
        return 0;
    }
}
