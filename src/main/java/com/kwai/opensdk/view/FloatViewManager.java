/*
 * Keeps one float ball per activity in a WeakHashMap. getFloatView creates a ball on first
 * request, and the ball is added to the activity's decor view on its first show. The start corner
 * and the red-dot flag are shared static state. setRedIconStatus pushes the flag to every existing
 * ball, while a new corner only affects balls attached after it is set. dismiss detaches all balls
 * and forgets them, so the next getFloatView builds a fresh one.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kwai.opensdk.FloatViewInitLocation;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.util.DensityUtil;
import com.kwai.opensdk.common.util.ResourceManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The float ball over the game's activities: shown while a user is logged in, opening the user
 * center when tapped, with a red dot for news. One ball per activity, in its decor view.
 */
public class FloatViewManager {
    /** The page currently shown over the activity; the ball stays away while it is on screen. */
    public static ActivityView activityView;

    /**
     * Weak keys let a destroyed activity and its ball be collected without an explicit remove.
     * Every access to this map is inside a synchronized static method.
     */
    private static final Map<Activity, FloatView> sViews = new WeakHashMap<>();
    /**
     * Read when a ball is first attached. setInitLocation(null) keeps the current value.
     */
    private static FloatViewInitLocation sLocation = FloatViewInitLocation.LEFT_TOP;
    private static boolean sRedIcon;

    /**
     * The same activity gets the same ball back until dismiss clears the map.
     */
    public static synchronized FloatView getFloatView(Activity activity) {
        FloatView view = sViews.get(activity);
        if (view == null) {
            view = new FloatView(activity);
            sViews.put(activity, view);
        }
        return view;
    }

    /**
     * Hides only a ball that already exists and never creates one. The ball stays in the decor
     * view, so a later show just makes it visible again.
     */
    public static synchronized void hide(Activity activity) {
        FloatView view = sViews.get(activity);
        if (view != null) {
            view.hide();
        }
    }

    /** Removes every ball (logout). */
    public static synchronized void dismiss() {
        // Each ball is detached from its parent before the map is cleared. A later getFloatView
        // for the same activity builds a new ball rather than reusing the old one.
        for (FloatView view : sViews.values()) {
            view.remove();
        }
        sViews.clear();
    }

    public static void setInitLocation(FloatViewInitLocation location) {
        if (location != null) {
            sLocation = location;
        }
    }

    public static synchronized void setRedIconStatus(boolean hasRedPoint) {
        // Stored before the loop, so balls created later also read it in their constructor.
        sRedIcon = hasRedPoint;
        for (FloatView view : sViews.values()) {
            view.updateRedIcon();
        }
    }

    /**
     * One activity's ball.
     */
    public static class FloatView {
        private final Activity activity;
        private final FrameLayout ball;
        private final View redDot;

        FloatView(final Activity activity) {
            this.activity = activity;
            // The ball's diameter: 48 dp converted to pixels for this activity's density.
            int size = DensityUtil.dpToPx(activity, 48);
            ball = new FrameLayout(activity);
            ball.setTag("kwai_float_view");
            TextView icon = new TextView(activity);
            icon.setText(ResourceManager.getString(activity, "kwai_opensdk_float_ball"));
            icon.setTextColor(Color.WHITE);
            icon.setGravity(Gravity.CENTER);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor("#FF5000"));
            icon.setBackground(circle);
            ball.addView(icon, new FrameLayout.LayoutParams(size, size));
            redDot = new View(activity);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.RED);
            redDot.setBackground(dot);
            int dotSize = DensityUtil.dpToPx(activity, 10);
            // A 10 dp dot pinned to the ball's top end corner. It is drawn above the icon because
            // it is added after it.
            ball.addView(redDot, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.END | Gravity.TOP));
            ball.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap opens the user center for this ball's own activity.
                    KwaiAPIFactory.createKwaiAPI().showUserCenter(activity);
                }
            });
            // Applies the current red-dot flag as soon as the ball is built.
            updateRedIcon();
        }

        public void show() {
            // Attached only on the first show; later calls only change visibility. Gravity comes
            // from sLocation at that moment, so a location where both isLeft and isTop are true
            // gives LEFT|TOP. A later setInitLocation does not move a ball that is already
            // attached.
            if (ball.getParent() == null) {
                int gravity = (sLocation.isLeft() ? Gravity.LEFT : Gravity.RIGHT)
                        | (sLocation.isTop() ? Gravity.TOP : Gravity.BOTTOM);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
                int margin = DensityUtil.dpToPx(activity, 8);
                // The same margins go on every side, so whichever corner is chosen, the ball sits
                // 8 dp in from the side and 80 dp in vertically.
                params.setMargins(margin, DensityUtil.dpToPx(activity, 80), margin, DensityUtil.dpToPx(activity, 80));
                ((ViewGroup) activity.getWindow().getDecorView()).addView(ball, params);
            }
            ball.setVisibility(View.VISIBLE);
        }

        public void hide() {
            ball.setVisibility(View.GONE);
        }

        public boolean isShowing() {
            // False for a ball that was never shown, was removed or is hidden. It does not look at
            // the window itself.
            return ball.getParent() != null && ball.getVisibility() == View.VISIBLE;
        }

        void updateRedIcon() {
            redDot.setVisibility(sRedIcon ? View.VISIBLE : View.GONE);
        }

        void remove() {
            // Does nothing for a ball that was never attached or was already removed.
            if (ball.getParent() != null) {
                ((ViewGroup) ball.getParent()).removeView(ball);
            }
        }
    }
}
