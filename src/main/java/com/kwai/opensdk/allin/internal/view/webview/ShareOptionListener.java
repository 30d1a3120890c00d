package com.kwai.opensdk.allin.internal.view.webview;

import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;

/**
 * The user picked a share target in the web view's share dialog.
 */
public interface ShareOptionListener {

    void onShareOptionSelected(AllInWebViewShareOption option);
}
