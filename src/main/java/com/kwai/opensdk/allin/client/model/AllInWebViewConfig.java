/*
 * Public fields the game fills before opening a web view; only windowStyle has a default,
 * FullScreen, so the flags start false, shareValue starts at 0 with no options set, and the rest
 * start null.
 */
package com.kwai.opensdk.allin.client.model;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;

/**
 * How the game wants its web view shown. Size and corner apply to a floating window only.
 */
public class AllInWebViewConfig {

    public AllInWebViewWindowStyle windowStyle = AllInWebViewWindowStyle.FullScreen;
    public boolean hideProgressBar;
    public boolean hideToolBar;
    /**
     * The share options offered, as AllInWebViewShareOption values or-ed together.
     */
    public int shareValue;
    /**
     * Left null unless set; AllInWebViewOrientation.Default is the value that keeps the activity's
     * orientation.
     */
    public AllInWebViewOrientation orientation;
    public FloatingWindowSize floatingWindowSize;
    public FloatWindowPoint floatWindowTopLeftCornerPoint;

    public FloatingWindowSize getFloatingWindowSize() {
        return floatingWindowSize;
    }

    public FloatWindowPoint getFloatWindowTopLeftCornerPoint() {
        return floatWindowTopLeftCornerPoint;
    }

    /**
     * Size of the floating window in pixels.
     */
    public static class FloatingWindowSize {
        public int width;
        public int height;
    }

    /**
     * Top-left corner of the floating window, in percent of the screen's width and height.
     */
    public static class FloatWindowPoint {
        /**
         * E.g. 25 and 10 put the corner a quarter of the way across and a tenth of the way down
         * the screen.
         */
        public int xAxisComparison;
        public int yAxisComparision;
    }
}
