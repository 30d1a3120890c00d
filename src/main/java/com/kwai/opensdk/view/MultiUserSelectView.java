/*
 * Builds a dimmed full-screen page holding a white panel with one tappable row per account and a
 * cancel row, and runs as an ActivityView on DialogManager. Tapping an account, tapping cancel and
 * pressing back all go through select. select finishes the page once and then reports the account
 * to the listener, or null for cancel and back.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.util.ResourceManager;

import java.util.List;

/**
 * Lets the user pick one of the accounts bound to a phone number. Closing picks none (null).
 */
public class MultiUserSelectView extends ActivityView {

    /**
     * One account offered.
     */
    public static class MultiUserInfo {
        /**
         * Only name is shown on screen; headUrl and userId are carried along for the listener.
         */
        public String name;
        public String headUrl;
        public String userId;

        public MultiUserInfo(String name, String headUrl, String userId) {
            this.name = name;
            this.headUrl = headUrl;
            this.userId = userId;
        }
    }

    public interface UserSelectListener {
        void onSelected(MultiUserInfo multiUserInfo);
    }

    /**
     * A half-transparent black backdrop (#80000000) filling the page, with the panel centred in
     * it.
     */
    private final FrameLayout rootView;
    private final UserSelectListener listener;
    /**
     * Lets select run once, so the listener hears at most one result even if a row tap and a back
     * press both arrive.
     */
    private boolean selected;

    public MultiUserSelectView(Activity activity, UserSelectListener listener, List<MultiUserInfo> users) {
        super(activity, new Intent());
        this.listener = listener;
        rootView = new FrameLayout(activity);
        rootView.setBackgroundColor(Color.parseColor("#80000000"));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        // Padding is in raw pixels, not dp.
        panel.setPadding(40, 40, 40, 40);
        TextView title = new TextView(activity);
        title.setText(ResourceManager.getString(activity, "kwai_opensdk_select_account"));
        title.setTextColor(Color.BLACK);
        title.setTextSize(17);
        panel.addView(title);
        // A null list throws here. An empty list shows only the title and the cancel row.
        for (final MultiUserInfo user : users) {
            TextView item = new TextView(activity);
            item.setText(user.name);
            item.setTextColor(Color.DKGRAY);
            item.setTextSize(16);
            item.setPadding(0, 30, 0, 30);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each row's listener captures its own user through the final loop variable.
                    select(user);
                }
            });
            panel.addView(item);
        }
        TextView cancel = new TextView(activity);
        cancel.setText(ResourceManager.getString(activity, "kwai_opensdk_cancel"));
        cancel.setTextColor(Color.GRAY);
        cancel.setPadding(0, 30, 0, 0);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is handled exactly like back, so it reports null.
                onBackPressed();
            }
        });
        panel.addView(cancel);
        rootView.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void select(MultiUserInfo user) {
        if (selected) {
            return;
        }
        selected = true;
        // finish posts its removal to the UI thread, so the page is still in the stack when
        // onSelected runs.
        finish();
        if (listener != null) {
            listener.onSelected(user);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onBackPressed() {
        // Replaces ActivityView's plain finish, so closing also tells the listener, with null.
        select(null);
    }
}
