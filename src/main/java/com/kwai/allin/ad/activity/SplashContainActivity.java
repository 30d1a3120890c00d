/*
 * Hosts the splash ad in a full-screen activity. onCreate builds a white FrameLayout and, when the
 * app has an allin_ad_splash drawable, fills it with that image as a placeholder. It then hands
 * the activity to the BaseHolderSplash instance, or finishes at once when there is none.
 * Afterwards the ISplash methods expose the container, and refreshView replaces its content.
 * Resume, pause and permission results are passed on to the holder whenever one is present at that
 * moment.
 */
package com.kwai.allin.ad.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kwai.allin.ad.auto.face.ISplash;
import com.kwai.allin.ad.base.ResUtil;
import com.kwai.allin.ad.holder.BaseHolderSplash;

/**
 * Full-screen activity the splash ad is shown in; the current splash holder drives it.
 */
public class SplashContainActivity extends Activity implements ISplash {

    /**
     * Root view of the activity, set in onCreate; refreshView and getContentView both work on it,
     * so they depend on onCreate having run.
     */
    private FrameLayout mContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContainer = new FrameLayout(this);
        mContainer.setBackgroundColor(Color.WHITE);
        // The lookup gives 0 when the app ships no drawable of that name; the container then stays
        // plain white until a view is given.
        int splash = ResUtil.getDrawable(this, "allin_ad_splash");
        if (splash != 0) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageResource(splash);
            mContainer.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        setContentView(mContainer);
        // With no holder there is nothing to show, so the activity closes rather than staying on
        // the placeholder.
        BaseHolderSplash holder = BaseHolderSplash.getInstance();
        if (holder != null) {
            holder.attachActivity(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BaseHolderSplash.getInstance() != null) {
            BaseHolderSplash.getInstance().onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (BaseHolderSplash.getInstance() != null) {
            BaseHolderSplash.getInstance().onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (BaseHolderSplash.getInstance() != null) {
            BaseHolderSplash.getInstance().onRequestPermissionsResult();
        }
    }

    /**
     * super.onBackPressed is not called, so the back key leaves the activity open.
     */
    @Override
    public void onBackPressed() {
        // the splash ends by itself
    }

    @Override
    public void showSplash() {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void refreshView(View view) {
        // Removing first drops the placeholder image or an earlier view, so the container holds
        // only the one view given, stretched to fill it.
        mContainer.removeAllViews();
        mContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ViewGroup getContentView() {
        return mContainer;
    }
}
