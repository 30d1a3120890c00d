/*
 * Builds a non-cancelable alert with one positive button and shows it over an activity. It returns
 * the dialog, or null when the activity is absent or finishing. show simply calls showAlert.
 */
package com.kwai.opensdk.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * A one-button alert over an activity.
 */
public class AlertHelper {

    public static AlertDialog showAlert(Activity activity, String title, String msg, String button,
                                        final View.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(button, null)
                .create();
        // The button only exists once the dialog is shown, because getButton returns null before
        // then. That is why its click listener is set in onShow and not on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replacing the button's listener also replaces its automatic dismissal,
                        // so the dialog is closed here first and the caller's listener runs after
                        // that.
                        dialog.dismiss();
                        if (listener != null) {
                            listener.onClick(v);
                        }
                    }
                });
            }
        });
        dialog.show();
        return dialog;
    }

    public static AlertDialog show(Activity activity, String title, String msg, String button,
                                   View.OnClickListener listener) {
        return showAlert(activity, title, msg, button, listener);
    }
}
