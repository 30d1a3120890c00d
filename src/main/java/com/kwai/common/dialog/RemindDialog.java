/*
 * Reminder dialog with a title, a scrollable description and two buttons, built from resources
 * looked up by name. The constructor inflates the layout and finds every view once. Each setter
 * returns the dialog so calls can be chained before show. Either button runs its optional listener
 * and then dismisses the dialog.
 */
package com.kwai.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class RemindDialog extends Dialog {

    private TextView mTitleTV;
    private ScrollView mScrollView;
    private TextView mDescTV;
    private TextView mNegativeTV;
    private TextView mPositiveTV;

    public RemindDialog(Context context) {
        // Style and layout are resolved by resource name through ResUtil, so those names must
        // exist in the host resources.
        super(context, ResUtil.getStyle(context, "kwai_dialog"));
        setContentView(ResUtil.getLayout(context, "kwai_remind_dialog_layout"));
        initView();
    }

    private void initView() {
        mTitleTV = findViewById(ResUtil.getId(getContext(), "tv_title"));
        mScrollView = findViewById(ResUtil.getId(getContext(), "sv_scroll"));
        mDescTV = findViewById(ResUtil.getId(getContext(), "tv_desc"));
        mNegativeTV = findViewById(ResUtil.getId(getContext(), "tv_negative"));
        mPositiveTV = findViewById(ResUtil.getId(getContext(), "tv_positive"));
    }

    /**
     * After this call, neither the back key nor a touch outside the dialog dismisses it.
     */
    public RemindDialog dialogNotCancelable() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        return this;
    }

    /**
     * Uses the system display metrics rather than the dialog context, and the cast truncates: at
     * density 1.5, 279 dp gives 418.5 and returns 418 px.
     */
    public int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, Resources.getSystem().getDisplayMetrics());
    }

    public RemindDialog setDescText(String text) {
        // Null or empty text leaves the layout's own text in place; the other text setters follow
        // the same rule.
        if (mDescTV != null && !TextUtils.isEmpty(text)) {
            mDescTV.setText(text);
        }
        return this;
    }

    public RemindDialog setNegativeListener(final View.OnClickListener listener) {
        // Each call replaces the earlier click handler; with a null listener the click only
        // dismisses.
        mNegativeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
        return this;
    }

    public RemindDialog setNegativeText(String text) {
        if (mNegativeTV != null && !TextUtils.isEmpty(text)) {
            mNegativeTV.setText(text);
        }
        return this;
    }

    /**
     * Works like the negative listener: the caller's listener runs first, then the dialog
     * dismisses.
     */
    public RemindDialog setPositiveListener(final View.OnClickListener listener) {
        mPositiveTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onClick(view);
                }
                dismiss();
            }
        });
        return this;
    }

    public RemindDialog setPositiveText(String text) {
        if (mPositiveTV != null && !TextUtils.isEmpty(text)) {
            mPositiveTV.setText(text);
        }
        return this;
    }

    /**
     * Hides the negative button and widens the positive one to 279 dp by changing its existing
     * layout params.
     */
    public RemindDialog setSingleButton() {
        if (mNegativeTV != null) {
            mNegativeTV.setVisibility(View.GONE);
        }
        if (mPositiveTV != null) {
            ViewGroup.LayoutParams params = mPositiveTV.getLayoutParams();
            if (params != null) {
                params.width = dp2px(279);
            }
        }

        return this;
    }

    public RemindDialog setTextScrollable(boolean scrollable) {
        if (mScrollView != null && mScrollView.getLayoutParams() != null) {
            if (scrollable) {
                DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
                // The shorter screen side, measured with the context's metrics.
                int shorterSide = Math.min(metrics.widthPixels, metrics.heightPixels);
                int heightDp;
                // A shorter side above 327 dp gives a 154 dp box, otherwise 100 dp.
                if (shorterSide > dp2px(327)) {
                    heightDp = 154;
                } else {
                    heightDp = 100;
                }
                mScrollView.getLayoutParams().height = dp2px(heightDp);
            } else {
                mScrollView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

        }
        return this;
    }

    public RemindDialog setTitleText(String text) {
        if (mTitleTV != null && !TextUtils.isEmpty(text)) {
            mTitleTV.setText(text);
        }
        return this;
    }
}
