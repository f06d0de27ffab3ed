/*
 * Image view whose alpha shows its state: 0.3 while disabled, 0.5 while a finger is down, and 1
 * when enabled and released or cancelled.
 */
package com.kwai.opensdk.allin.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class WebViewImage extends ImageView {

    public WebViewImage(Context context) {
        super(context);
    }

    public WebViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewImage(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Returning false leaves a disabled view out of the gesture, so it neither dims on press
        // nor fires clicks.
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
        // The base class still handles the event, so clicks and long presses keep working.
        return super.onTouchEvent(event);
    }
}
