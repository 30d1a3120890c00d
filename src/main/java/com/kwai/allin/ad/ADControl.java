/*
 * Fills an ADCell from the load arguments; params stays null, so callers that need extra params
 * set it themselves.
 */
package com.kwai.allin.ad;

/**
 * Builds load requests.
 */
public class ADControl {

    public static ADCell createCell(String slotId, int adType, int callFrom, String channel, OnADListener listener) {
        ADCell cell = new ADCell();
        cell.slotId = slotId;
        cell.type = adType;
        cell.callFrom = callFrom;
        cell.channel = channel;
        cell.listener = listener;
        return cell;
    }
}
