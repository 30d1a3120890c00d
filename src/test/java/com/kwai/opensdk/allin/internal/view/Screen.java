package com.kwai.opensdk.allin.internal.view;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.Callable;

/** What the tests look for on screen: shown dialogs and views by their text, with a bounded wait. */
public final class Screen {

    private Screen() {
    }

    /** Runs the main looper until the condition gives a non-null value (at most 10 s). */
    public static <T> T waitFor(String what, Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            T value = condition.call();
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("not seen within 10 s: " + what);
    }

    /** The newest dialog on screen showing the text, or null. */
    public static Dialog dialogWith(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    public static Dialog waitForDialog(final String text) throws Exception {
        return waitFor("dialog with " + text, new Callable<Dialog>() {
            @Override
            public Dialog call() {
                return dialogWith(text);
            }
        });
    }

    /** The first text view under root whose text contains the given text, or null. */
    public static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
