package com.kwai.opensdk.allin.client.listener;

/**
 * Results of real-name registration and of the anti-addiction query (its JSON).
 */
public interface AllInRealNameListener {
    void onSuccess();

    void onQueryResult(String json);

    void onError(int code, String msg);
}
