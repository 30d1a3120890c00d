/*
 * Overlay page that shows an anti-addiction tip with an OK button and an optional close button;
 * the message and whether it can be closed come from intent extras. The last intent is kept
 * statically. A lifecycle listener, registered on construction, recreates the tip on any activity
 * created while an overlay is still up, so the tip follows the user to new screens. Dismissing
 * clears every overlay, drops the listener and clears the pending intent, which stops this.
 */
package com.kwai.opensdk.allin.internal.overlay;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

/**
 * a simple window with close btn and ok btn only, content is customizable
 */
public class SimpleTipPage extends BaseOverlayPage {
    /**
     * Shared by all instances; the most recently constructed page overwrites it.
     */
    private static Intent pendingIntent;

    private static ActivityLifeCycleListener lifeCycleListener = new ActivityLifeCycleListenerImpl() {
        @Override
        public void onCreate(Activity activity) {
            // Acts only when the new activity has no overlay yet, some other overlay is still
            // registered and a tip is pending. Because of the first check, createFor always runs
            // below.
            if (PageOverlay.find(activity) == null && PageOverlay.hasOverlays() && pendingIntent != null) {
                BaseOverlayPage page = new SimpleTipPage(activity, pendingIntent);
                PageOverlay overlay = PageOverlay.find(activity);
                if (overlay == null) {
                    overlay = PageOverlay.createFor(activity);
                }
                overlay.push(page);
            }
        }
    };

    private TextView titleView;
    private TextView messageView;
    private TextView okButton;
    private ImageView closeButton;
    private TextView cancelButton;
    private boolean canClose;
    private String tipInfo;

    private View rootView;

    public SimpleTipPage(Activity activity, Intent intent) {
        super(activity, intent);
        // Fields are read from the intent before the layout is inflated and bound, because
        // bindViews uses tipInfo and canClose.
        pendingIntent = intent;
        updateFromIntent(intent);
        LayoutInflater inflater = LayoutInflater.from(activity);
        int layoutId = ResUtil.getLayout(activity, "allin_kwai_simple_tip");
        // Inflated without a parent; PageOverlay supplies the layout params when it adds the view.
        rootView = inflater.inflate(layoutId, null);
        bindViews();
        GlobalData.addActivityLifeCycleListener(lifeCycleListener);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateFromIntent(intent);
        // Rebinding refreshes the texts and close-button visibility and replaces the click
        // listeners with new ones.
        bindViews();
    }

    @Override
    public void updateFromIntent(Intent intent) {
        super.updateFromIntent(intent);
        if (intent != null) {
            tipInfo = intent.getStringExtra("extra_tip_info");
            // canClose defaults to false when the extra is missing; a null intent leaves both
            // fields unchanged.
            canClose = intent.getBooleanExtra("extra_can_close", false);
        }
    }

    @Override
    public View createView() {
        return rootView;
    }

    public void bindViews() {
        titleView = (TextView) rootView.findViewById(ResUtil.getId(getActivity(), "tv_dialog_title"));
        messageView = (TextView) rootView.findViewById(ResUtil.getId(getActivity(), "tv_dialog_message"));
        okButton = (TextView) rootView.findViewById(ResUtil.getId(getActivity(), "tv_dialog_ok"));
        cancelButton = (TextView) rootView.findViewById(ResUtil.getId(getActivity(), "tv_dialog_cancel"));
        closeButton = (ImageView) rootView.findViewById(ResUtil.getId(getActivity(), "close_btn"));

        titleView.setText(ResUtil.getString(getActivity(), "kwai_tip_addiction_title"));
        messageView.setText(tipInfo);

        okButton.setText(ResUtil.getString(getActivity(), "kwai_tip_normal_i_know"));
        if (canClose) {//是否可以取消
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAll();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a delegate, the OK button only dismisses.
                if (AntiAddictionHosting.getDelegate() != null)
                    AntiAddictionHosting.getDelegate().forceLogout();
                dismissAll();
            }
        });

        // The cancel button and center divider are optional in the layout and are hidden, leaving
        // OK as the only action; the other views are required and used without null checks.
        if (cancelButton != null) {
            cancelButton.setVisibility(View.GONE);
            View centerDivide = rootView.findViewById(ResUtil.getId(getActivity(), "divide_center"));
            if (centerDivide != null) {
                centerDivide.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void dismissAll() {
        super.dismissAll();
        // Unregistering the listener and clearing pendingIntent after closing ensures no later
        // activity recreates the tip.
        GlobalData.removeActivityLifeCycleListener(lifeCycleListener);
        pendingIntent = null;
    }
}
