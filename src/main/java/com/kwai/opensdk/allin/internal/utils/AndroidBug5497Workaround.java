/*
 * Attaches a global-layout listener to the activity's first content child. On each layout pass it
 * compares the visible window height with the root view's height, sizes the child to match, and
 * reports keyboard changes. Only that listener holds the helper, so it lives as long as the view
 * tree does.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen activity adjustResize does not resize the content when the soft keyboard opens.
 * This fits the content's height to the visible area and tells the listener whether the keyboard
 * shows.
 */
public class AndroidBug5497Workaround {

    private final View childOfContent;
    private final KeyBoardVisibleListener listener;
    /**
     * Starts at 0, so the first layout pass always runs the check. A pass with an unchanged
     * visible height returns early.
     */
    private int usableHeightPrevious;
    private boolean keyboardVisible;

    public static void assistActivity(Activity activity, KeyBoardVisibleListener listener) {
        new AndroidBug5497Workaround(activity, listener);
    }

    private AndroidBug5497Workaround(Activity activity, KeyBoardVisibleListener listener) {
        this.listener = listener;
        // Must be called after setContentView, because the content frame needs a child by then.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        childOfContent = content.getChildAt(0);
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeChild();
            }
        });
    }

    private void resizeChild() {
        Rect visible = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        if (usableHeight == usableHeightPrevious) {
            return;
        }
        int fullHeight = childOfContent.getRootView().getHeight();
        // The keyboard is taken to show when it covers more than a quarter of the screen.
        boolean visibleNow = fullHeight - usableHeight > fullHeight / 4;
        ViewGroup.LayoutParams params = childOfContent.getLayoutParams();
        params.height = visibleNow ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        childOfContent.requestLayout();
        usableHeightPrevious = usableHeight;
        // keyboardVisible starts false, so the listener hears only real changes, and nothing at
        // all if the keyboard never opens.
        if (visibleNow != keyboardVisible) {
            keyboardVisible = visibleNow;
            if (listener != null) {
                listener.onChange(visibleNow);
            }
        }
    }

    public interface KeyBoardVisibleListener {
        void onChange(boolean isVisible);
    }
}
