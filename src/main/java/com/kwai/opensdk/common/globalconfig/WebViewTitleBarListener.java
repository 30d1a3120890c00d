package com.kwai.opensdk.common.globalconfig;

import android.view.View;

/**
 * The title bar of an SDK web page, as the JS bridge may change it.
 */
public interface WebViewTitleBarListener {

    void setRightBtnText(String text, View.OnClickListener clickListener);

    void setRightRedDotVisible(boolean visible);
}
