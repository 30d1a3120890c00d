package standin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad networks behind the ad SDK stand-ins ({@code com.qq.e}, {@code
 * com.bytedance.sdk.openadsdk}, {@code com.kwad.sdk}): it answers their load requests on the main
 * thread after a short latency (an ad for every slot, unless the slot is listed as unfilled or
 * unanswered) and draws the plain view ads they show.
 */
public final class AdNetwork {

    /** Slots that get no ad (error 40000). */
    public static final Set<String> noFill = Collections.synchronizedSet(new HashSet<String>());
    /** Slots whose requests are never answered. */
    public static final Set<String> noAnswer = Collections.synchronizedSet(new HashSet<String>());
    /** Every load request, as "sdk:slot". */
    public static final List<String> loads = new CopyOnWriteArrayList<>();
    /** How long a load takes, in ms. */
    public static long latencyMs = 300;
    /** How long a video plays, in ms. */
    public static long videoMs = 5000;

    public interface Answer {
        void onFill();

        void onError(int code, String msg);
    }

    /** What a shown full-screen ad reports. */
    public interface FullScreen {
        void onShow();

        void onComplete();

        void onClose(boolean completed);
    }


    private AdNetwork() {
    }

    private static Handler sMain;

    private static synchronized Handler main() {
        if (sMain == null) {
            sMain = new Handler(Looper.getMainLooper());
        }
        return sMain;
    }

    public static void load(String sdk, final String slotId, final Answer answer) {
        loads.add(sdk + ":" + slotId);
        if (noAnswer.contains(slotId)) {
            return;
        }
        main().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (noFill.contains(slotId) || slotId == null || slotId.isEmpty()) {
                    answer.onError(40000, "no ad for slot " + slotId);
                } else {
                    answer.onFill();
                }
            }
        }, latencyMs);
    }

    public static void post(Runnable runnable, long delayMs) {
        main().postDelayed(runnable, delayMs);
    }

    /** A plain ad view: a coloured box with its label. */
    public static TextView adView(Context context, String label) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
        return view;
    }

    /** A button of an ad view. */
    public static TextView button(Context context, String text, int gravity, View.OnClickListener click) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.DKGRAY);
        button.setPadding(24, 12, 24, 12);
        button.setOnClickListener(click);
        button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    /**
     * Shows a full-screen ad over the activity with a close button ("关闭"); a video (videoMs > 0)
     * completes after that time.
     */
    public static void showFullScreen(Activity activity, String label, long video, final FullScreen listener) {
        final FrameLayout layer = new FrameLayout(activity);
        layer.setClickable(true);
        layer.addView(adView(activity, label), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final boolean[] completed = {video <= 0};
        final Runnable complete = new Runnable() {
            @Override
            public void run() {
                completed[0] = true;
                listener.onComplete();
            }
        };
        layer.addView(button(activity, "关闭", Gravity.TOP | Gravity.END, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                main().removeCallbacks(complete);
                if (layer.getParent() != null) {
                    ((ViewGroup) layer.getParent()).removeView(layer);
                }
                listener.onClose(completed[0]);
            }
        }));
        activity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        main().post(new Runnable() {
            @Override
            public void run() {
                listener.onShow();
            }
        });
        if (video > 0) {
            main().postDelayed(complete, video);
        }
    }
}
