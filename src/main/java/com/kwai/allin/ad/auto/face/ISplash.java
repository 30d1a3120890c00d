package com.kwai.allin.ad.auto.face;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Where a splash ad is shown: the splash activity, or a view the app registers.
 */
public interface ISplash {

    void showSplash();

    Activity getActivity();

    void refreshView(View view);

    ViewGroup getContentView();

    void finish();
}
