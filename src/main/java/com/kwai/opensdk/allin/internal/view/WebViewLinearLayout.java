/*
 * LinearLayout with the same alpha feedback as the image view beside it: 0.3 when disabled, 0.5
 * while pressed, and 1 after release or cancel. ShareDialog uses it as the clickable cell around
 * each share icon and label.
 */
package com.kwai.opensdk.allin.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class WebViewLinearLayout extends LinearLayout {

    public WebViewLinearLayout(Context context) {
        super(context);
    }

    public WebViewLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setAlpha(1f);
        } else {
            setAlpha(0.3f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled layout reports the touch as unhandled and skips the base handler, so its
        // click listener never runs.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                setAlpha(1f);
                break;

            case MotionEvent.ACTION_DOWN:
                setAlpha(0.5f);
                break;

            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                break;

            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
