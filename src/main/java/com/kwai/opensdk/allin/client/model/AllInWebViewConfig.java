package com.kwai.opensdk.allin.client.model;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;

/**
 * How a web view is shown: full screen or in a floating window (with its size and top-left
 * corner), toolbar and progress bar shown or hidden, the share options offered (a mask of
 * {@code AllInWebViewShareOption} values) and the orientation asked for.
 */
public class AllInWebViewConfig {
    public AllInWebViewWindowStyle windowStyle = AllInWebViewWindowStyle.FullScreen;
    public boolean hideProgressBar;
    public boolean hideToolBar;
    public int shareValue;
    public AllInWebViewOrientation orientation;

    private FloatingWindowSize floatingWindowSize;
    private FloatWindowPoint floatWindowTopLeftCornerPoint;

    /**
     * Size of the floating window in pixels; null for the default (a centred square).
     */
    public FloatingWindowSize getFloatingWindowSize() {
        return floatingWindowSize;
    }

    public void setFloatingWindowSize(FloatingWindowSize floatingWindowSize) {
        this.floatingWindowSize = floatingWindowSize;
    }

    /**
     * Top-left corner of the floating window, in percent of the screen's width and height; null
     * to centre the window.
     */
    public FloatWindowPoint getFloatWindowTopLeftCornerPoint() {
        return floatWindowTopLeftCornerPoint;
    }

    public void setFloatWindowTopLeftCornerPoint(FloatWindowPoint floatWindowTopLeftCornerPoint) {
        this.floatWindowTopLeftCornerPoint = floatWindowTopLeftCornerPoint;
    }

    public static class FloatingWindowSize {
        public int width;
        public int height;

        public FloatingWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class FloatWindowPoint {
        /** Percent (0-100) of the screen width. */
        public int xAxisComparison;
        /** Percent (0-100) of the screen height. */
        public int yAxisComparision;

        public FloatWindowPoint(int xAxisComparison, int yAxisComparision) {
            this.xAxisComparison = xAxisComparison;
            this.yAxisComparision = yAxisComparision;
        }
    }
}
