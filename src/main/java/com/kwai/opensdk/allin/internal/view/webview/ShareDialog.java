/*
 * Picks the share targets out of a bit mask once, when the dialog is built, and on show lists them
 * under a title in the activity's dialog. A tapped row closes the dialog and hands the matching
 * option to the listener. show returns the same instance whether or not anything was shown.
 */
package com.kwai.opensdk.allin.internal.view.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the share targets of a web view's share mask; picking one hands it to the listener.
 */
public class ShareDialog {

    private final Activity activity;
    private final List<AllInWebViewShareOption> options;
    private final ShareOptionListener listener;

    public ShareDialog(Activity activity, int shareMask, ShareOptionListener listener) {
        this.activity = activity;
        // The options are fixed here, so the mask cannot change for this dialog later.
        this.options = getShareOptions(shareMask);
        this.listener = listener;
    }

    /**
     * The options whose bit is set in the mask, in declaration order. For example 0b101 gives the
     * first and third option.
     */
    public static List<AllInWebViewShareOption> getShareOptions(int mask) {
        List<AllInWebViewShareOption> result = new ArrayList<>();
        for (AllInWebViewShareOption option : AllInWebViewShareOption.values()) {
            if ((mask & option.getValue()) != 0) {
                result.add(option);
            }
        }
        return result;
    }

    public ShareDialog show() {
        // With no matching option, or no usable activity, nothing is shown and the listener is
        // never called.
        if (options.isEmpty() || activity == null || activity.isFinishing()) {
            return this;
        }
        CharSequence[] labels = new CharSequence[options.size()];
        for (int i = 0; i < options.size(); i++) {
            // The label comes from a string resource named after the option, for example an option
            // named EMAIL looks for allin_share_email.
            int id = ResUtil.getString(activity, "allin_share_" + options.get(i).name().toLowerCase());
            // A resource id of 0 means no such string exists, so the raw option name is shown
            // instead.
            labels[i] = id != 0 ? activity.getString(id) : options.get(i).name();
        }
        new AlertDialog.Builder(activity)
                .setTitle(ResUtil.getString(activity, "allin_webview_share_title"))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null) {
                            // which indexes options directly, because the labels array was built
                            // in the same order.
                            listener.onShareOptionSelected(options.get(which));
                        }
                    }
                })
                .show();
        return this;
    }
}
