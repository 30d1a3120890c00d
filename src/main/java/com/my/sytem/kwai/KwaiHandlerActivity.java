package com.my.sytem.kwai;

import android.app.Activity;
import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;

/**
 * Receives the open SDK's results (login, refresh, bind, live) from its own pages and from the
 * companion app, hands them to the SDK and closes.
 */
public class KwaiHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KwaiAPIFactory.createKwaiAPI().handleResponse(getIntent(), this);
    }
}
