/*
 * Shows a small tip bubble above the image once the view is laid out and visible, and stops
 * showing it after it has been on screen for three seconds. A layout-change listener, registered
 * only while the view is attached, drives showTouristTip, which schedules, cancels or moves the
 * popup. Showing is delayed 200 ms, and the bubble is placed from the view's location in its
 * window. Detaching cancels pending work and closes any popup.
 */
package com.kwai.opensdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.kwai.opensdk.common.util.DensityUtils;
import com.kwai.opensdk.common.util.ResourceManager;

/**
 * describe: 游客标识
 */
public class GuestImageView extends ImageView {

    /**
     * Non-null only while a tip is showing or about to be placed; every dismiss path resets it to
     * null, so the next show starts fresh.
     */
    PopupWindow mPopupWindow = null;

    /**
     * Set only when the timed dismiss closes a shown popup. After that, layout changes never
     * schedule a new tip for this instance.
     */
    boolean mHasAutoDismiss = false;

    public GuestImageView(Context context) {
        super(context);
    }

    public GuestImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuestImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    OnLayoutChangeListener mOnLayoutChangeListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only a move of the left or top edge counts as a location change; a size change alone
            // leaves a shown tip where it is.
            boolean changed = left != oldLeft || top != oldTop;
            showTouristTip(changed);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnLayoutChangeListener(mOnLayoutChangeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnLayoutChangeListener(mOnLayoutChangeListener);
        // The tip shows again on the next layout once the view is attached again.
        removeCallbacks(mShowTipRunnable);
        removeCallbacks(mDismissRunnable);
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    private void showTouristTip(boolean isLocationChanged) {
        // Once the tip has been auto-dismissed, any layout change just posts a dismiss, which does
        // nothing when no popup exists.
        if (mHasAutoDismiss) {
            post(mDismissRunnable);
            return;
        }
        // Three cases. No popup and visible schedules a show. Not visible closes the popup and
        // cancels a pending show. Moved while showing closes the popup and schedules it again, so
        // it follows the view.
        if (mPopupWindow == null && getVisibility() == View.VISIBLE) {
            showPopupWindow();
        } else if (getVisibility() != View.VISIBLE) {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
                removeCallbacks(mShowTipRunnable);
            }
        } else if (isLocationChanged && getVisibility() == View.VISIBLE) {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
                removeCallbacks(mShowTipRunnable);
            }
            showPopupWindow();
        }
    }

    Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
                mHasAutoDismiss = true;
            }
        }
    };

    /**
     * Measures the tip unconstrained to get its natural size, at least 52 by 20 dp, then centres
     * it over this view 3 dp above its top. For a view at x 100 with width 40 and a tip 60 wide, x
     * is 100 - (30 - 20) = 90, so the tip spans 90 to 150 around the view's centre at 120. It then
     * restarts the three-second dismiss timer.
     */
    Runnable mShowTipRunnable = new Runnable() {
        @Override
        public void run() {
            ImageView view = new ImageView(getContext());
            view.setMinimumWidth(DensityUtils.dp2px(getContext(), 52));
            view.setMinimumHeight(DensityUtils.dp2px(getContext(), 20));
            view.setImageResource(ResourceManager.findDrawableByName(getContext(), "kwai_guest_tips"));
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            view.measure(0, 0);
            int tipViewWidth = view.getMeasuredWidth();   //气泡的宽度
            int tipViewHeight = view.getMeasuredHeight();  //气泡的高度
            int[] location = new int[2];
            getLocationInWindow(location);
            mPopupWindow.setFocusable(false);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
                    location[0] - (tipViewWidth / 2 - getMeasuredWidth() / 2),
                    location[1] - tipViewHeight - DensityUtils.dp2px(getContext(), 3));
            removeCallbacks(mDismissRunnable);
            postDelayed(mDismissRunnable, 3000);
        }
    };

    private void showPopupWindow() {//延迟200毫秒进行
        // A show still pending is replaced, so several layout changes within 200 ms create one
        // popup.
        removeCallbacks(mShowTipRunnable);
        postDelayed(mShowTipRunnable, 200);
    }
}
