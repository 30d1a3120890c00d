package com.kwai.opensdk.pay;

/**
 * A withdrawal of the logged-in user, or (without an amount) the look at its records.
 */
public class CashParams {
    public final String gameId;
    public final String gameToken;
    public final String orderId;
    public final int amount;

    public CashParams(String gameId, String gameToken, String orderId) {
        this(gameId, gameToken, orderId, 0);
    }

    public CashParams(String gameId, String gameToken, String orderId, int amount) {
        this.gameId = gameId;
        this.gameToken = gameToken;
        this.orderId = orderId;
        this.amount = amount;
    }
}
