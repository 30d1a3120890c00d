/*
 * Shows a hint dialog pinned near the top of the screen with no dimming behind it, whose
 * description text is set after construction. The constructor applies the theme, positions the
 * window, inflates the layout by resource name and then looks up the text views. setDescText
 * returns the dialog so it can be chained straight after construction.
 */
package com.kwai.common.permission;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class PermissionHintDialog extends Dialog {

    private TextView titleTV;

    private TextView descTV;

    public PermissionHintDialog(Context context) {
        // init dialog with its theme
        super(context, ResUtil.getStyle(context, "kwai_dialog"));
        // set gravity
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.TOP);

        // no dimming behind the dialog
        dialogWindow.setDimAmount(0.0f);

        // set margin
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With TOP gravity, y pushes the window down from the top edge: 24dp at density 3.0 gives
        // 72px, and the int cast truncates any fraction.
        lp.y = dp2px(24);
        // set content
        setContentView(ResUtil.getLayout(context, "kwai_permission_hint_layout"));
        // Must follow setContentView, because findViewById searches the inflated layout; called
        // earlier, both fields would stay null.
        initView();
    }

    private void initView() {
        titleTV = findViewById(ResUtil.getId(getContext(), "tv_title"));
        descTV = findViewById(ResUtil.getId(getContext(), "tv_desc"));
    }

    public int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                Resources.getSystem().getDisplayMetrics());
    }

    public PermissionHintDialog setDescText(String desc) {
        // Null or empty text leaves whatever the layout already shows, and a layout without
        // tv_desc is skipped instead of throwing.
        if (descTV != null  && !TextUtils.isEmpty(desc)) {
            descTV.setText(desc);
        }
        return this;
    }
}
