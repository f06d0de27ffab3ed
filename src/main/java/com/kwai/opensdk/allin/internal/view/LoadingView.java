/*
 * Shows a loading overlay: a dark rounded 60dp square with a white arc redrawn every 30 ms,
 * centred in a full-screen FrameLayout added to an activity's decor view. init wraps each instance
 * in that container. show attaches it on the UI thread, and dismiss removes both the view and the
 * container. A tap on the overlay closes it when canceledOnTouchOutside is set, or once 20 seconds
 * have passed since construction.
 */
package com.kwai.opensdk.allin.internal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

public class LoadingView extends View {

    private Paint strokePaint;
    private Paint backgroundPaint;

    private RectF backgroundRect;
    private RectF arcRect;

    private int progressColor = Color.WHITE;
    private int backgroundColor = Color.parseColor("#88000000");
    private float strokeWidth;
    /**
     * Drives both the arc start and its sweep; onDraw steps it by 10 each frame and resets it once
     * it passes 720.
     */
    private float angle = 0f;
    private int width;
    private int height;
    /**
     * Full-screen overlay that owns this view; it, not the view, is what gets added to and removed
     * from the decor view.
     */
    private FrameLayout container;

    private long startTime;
    private boolean canceledOnTouchOutside;

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        strokeWidth = dipToPx(context, 3);
        strokePaint = new Paint();
        backgroundPaint = new Paint();
        backgroundPaint.setColor(backgroundColor);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DataUtil.dip2px(context, 60),
                DataUtil.dip2px(context, 60));
        params.gravity = Gravity.CENTER;
        container.addView(this, params);
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = this.getWidth();
        height = this.getHeight();
        backgroundRect = new RectF(0, 0, width, height);
        // Insets the arc by four stroke widths per side; at density 2 a 120px square with a 6px
        // stroke gets an arc box from 24 to 96, 72px across.
        arcRect = new RectF(strokeWidth * 4, strokeWidth * 4, width - strokeWidth * 4, height - strokeWidth * 4);
        strokePaint.setColor(progressColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(backgroundRect, 10, 10, backgroundPaint);
        canvas.save();
        canvas.rotate(angle / 360, width / 2, height / 2);
        // The sweep is 360 - angle, so it shrinks to zero at 360 and goes negative beyond, drawing
        // counter-clockwise.
        canvas.drawArc(arcRect, angle, 360 - angle, false, strokePaint);
        canvas.restore();
        // Frames see angle 0, 10, ... 730; at 730 the reset to 0 and the step below make the next
        // frame 10.
        if (angle > 720) {
            angle = 0;
        }
        angle += 10f;
        postInvalidateDelayed(30);
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    private int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3dp at density 2.75 gives 8.25 + 0.5, truncated to 8.
        return (int) (dip * density + 0.5f);
    }

    public static LoadingView show(final Activity activity, final boolean canceledOnTouchOutside) {
        final LoadingView view = new LoadingView(activity);
        // The view is built on the calling thread, but attaching happens inside this runnable, so
        // the returned view may not be on screen yet.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                view.setCanceledOnTouchOutside(canceledOnTouchOutside);
                ViewGroup group = (ViewGroup) activity.getWindow().getDecorView();
                view.attachToGroup(group);
            }
        });
        return view;
    }

    private void attachToGroup(ViewGroup group) {
        if (group != null) {
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canceledOnTouchOutside || System.currentTimeMillis() - startTime > 20000) {
                        dismiss();
                    }
                }
            });
            group.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                container.removeView(LoadingView.this);
                // The parent is null when the container was never attached, for example when the
                // decor view was null; then the container is only hidden.
                if (container.getParent() != null) {
                    ((ViewGroup) container.getParent()).removeView(container);
                } else {
                    Flog.d("LoadView", "getParent is null ");
                    container.setVisibility(GONE);
                }
            }
        });
    }
}
