/*
 * A floating badge window that sits on each activity and lets the user drag it, dock it, throw it
 * away or tap it. A static map keeps one window per Activity. All windows share one static
 * FloatViewConfig that remembers side, position, size state, faded state and whether the badge was
 * trashed, so a newly created window starts where the last one was left. The touch interceptor
 * drives everything. A press restores full opacity. A move held past 100 ms drags the badge and
 * shows a FloatTrashView. A release docks the badge to the nearer side edge, destroys every window
 * if it was dropped on the trash, or opens the user-centre web page on a plain tap. Five seconds
 * after creation and after each release, a main-thread message runs snapToEdge, which fades the
 * badge and shrinks it to half size against its edge.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.PopupWindow;

import com.kwai.opensdk.FloatViewInitLocation;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.certification.CertificationFrameView;
import com.kwai.opensdk.allin.internal.overlay.OverlayManager;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.WebUrlBuilder;
import com.kwai.opensdk.common.util.DensityUtils;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.common.util.SystemUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK的悬浮窗
 */
public class FloatViewWindow extends PopupWindow {

    /**
     * The delay in milliseconds before the handler message runs snapToEdge, which fades and
     * shrinks the badge.
     */
    private final static long INITIAL_FADE_DELAY = 5000;
    //按住圆圈可移动的敏感阈值
    private final static long MOVABLE_REGARD_STILL_TIME = 100;

    //每个Activity对应的悬浮窗
    private static Map<Activity, FloatViewWindow> instances = new HashMap<>(2);

    //私有字段
    private Message msg;
    /**
     * Set by casting the constructor's context, so that context must be an Activity.
     */
    private Activity activity;
    private FloatTrashView trashView;
    private Handler handler;

    //悬浮窗的大小
    private int size;

    /**
     * 状态栏高度
     */
    private int statusBarHeight;

    //悬浮窗当前所在的坐标
    private float x;
    private float y;

    private float downX;
    private float downY;

    private PersonBadgeView icon; //用于展示的小部件
    private int screenWidth; //屏幕的宽度
    private int screenHeight; //屏幕的高度

    //按下的时间，按住超过阈值后才开始拖动
    private long stillTime;

    //是否正在被拖动
    private boolean inTheDrag;

    //判定为点击而非移动的触摸距离阈值
    private int touchSlop;

    //是否靠近左侧，否则就是右侧
    private boolean isLeft = true;

    /**
     * A fade from 1.0 to 0.1 alpha. snapToEdge gives it a 500 ms duration and shrinks the window
     * when it ends.
     */
    private Animation anim = new AlphaAnimation(1.0f, 0.1f); //透明度动画

    private boolean fullscreen;
    private float lastRawX;
    private float lastRawY;

    private boolean translucent = false; //是否为透明状态，用于实现单击展开悬浮窗

    /**
     * 悬浮窗配置
     */
    public static FloatViewWindow.FloatViewConfig config;

    /**
     * 悬浮窗初始位置
     */
    public static FloatViewInitLocation initLocation = FloatViewInitLocation.LEFT_TOP;

    /**
     * 获取或创建悬浮窗
     *
     * @param ct the activity
     * @return the float window of the activity
     */
    public static FloatViewWindow getInstance(Activity ct) {
        // One window per activity key: repeated calls with the same activity return the stored
        // window and do not build a new one.
        if (!instances.containsKey(ct)) {
            FloatViewWindow w = new FloatViewWindow(ct);
            instances.put(ct, w);
            return w;
        } else {
            return instances.get(ct);
        }
    }

    /**
     * 创建悬浮窗
     */
    public FloatViewWindow(Context context) {
        super();
        activity = (Activity) context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The full badge size, 50 dp converted to pixels; the shrunk state uses size / 2.
        size = DensityUtils.dip2px(context, 50.0F);

        // Every message this handler gets means "fade and dock"; arg1 and arg2 carry the target x
        // and y.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                snapToEdge(msg.arg1, msg.arg2);
            }
        };

        trashView = new FloatTrashView(context);
        screenWidth = getScreenWidth(context);
        screenHeight = getScreenHeight(context);
        // Only the first window builds the config, from initLocation; later windows reuse the
        // shared position and state.
        if (config == null) {
            config = new FloatViewWindow.FloatViewConfig(activity);
        }
        x = config.x;
        y = config.y;
        isLeft = config.left;

        ensureHandler();

        msg = handler.obtainMessage();
        msg.what = 0;
        msg.arg1 = (int) config.x;
        msg.arg2 = (int) config.y;
        // Schedules the first fade 5 seconds after creation, targeting the saved position.
        handler.sendMessageDelayed(msg, INITIAL_FADE_DELAY);

        icon = new PersonBadgeView(context);
        icon.setMinimumWidth(size);
        icon.setMinimumHeight(size);
        icon.setImageResource(ResourceManager.findDrawableByName(context, "kwai_sdk_person_icon"));

        if (config.faded) {
            icon.show();
        } else {
            icon.hide();
        }

        setContentView(icon);
        // normal means full size at full opacity. Otherwise the window opens at half size with 0.8
        // alpha, the same state that snapToEdge leaves behind.
        if (config.normal) {
            setWidth(size);
            setHeight(size);
            icon.setAlpha(1.0f);
        } else {
            setWidth(size / 2);
            setHeight(size / 2);
            icon.setAlpha(0.8f);
        }
        setFocusable(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(false);

        setTouchInterceptor(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Returning false gives up this interceptor's handling, so no drag, tap or fade
                // bookkeeping happens while these overlays are up.
                if (CertificationFrameView.hasActive() || OverlayManager.hasOverlays()) {
                    //如果登录、实名认证、反沉迷 正在显示则屏蔽拖拽的交互
                    return false;
                }
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();

                        screenWidth = getScreenWidth(context);
                        screenHeight = getScreenHeight(context);

                        // Records whether the badge was in its faded, shrunk state before this
                        // press. A tap on a faded badge then only expands it and does not open the
                        // user centre.
                        translucent = icon.getAlpha() != 1.0F;
                        icon.setAlpha(1.0f);
                        if (anim.hasStarted()) {
                            // Without its listener, the cancelled fade does not shrink the icon
                            // that was just restored; snapToEdge sets a new one.
                            anim.setAnimationListener(null);
                            anim.cancel();
                        }
                        stillTime = System.currentTimeMillis();

                        // A shrunk badge is grown back to full size, centred under the finger. For
                        // example, with size 150 and rawY 40 (less than 75), y becomes 0, which
                        // update then raises to the status-bar height when the window is not full
                        // screen.
                        if (translucent) {
                            if (lastRawY < size / 2) {
                                update((int) event.getRawX() - size / 2, 0);
                            } else if (lastRawY > screenHeight - size / 2) {
                                update((int) event.getRawX() - size / 2, screenHeight - size);
                            } else {
                                update((int) event.getRawX() - size / 2, (int) event.getRawY() - size / 2);
                            }
                        }

                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Moves within the first 100 ms after the press are ignored, and inTheDrag
                        // stays false for them.
                        if (System.currentTimeMillis() - stillTime > MOVABLE_REGARD_STILL_TIME) {
                            inTheDrag = true;
                            // Keeps the full-size window on screen vertically: the top is pinned
                            // to 0 and the bottom to screenHeight - size.
                            if (lastRawY < size / 2) {
                                update((int) event.getRawX() - size / 2, 0);
                            } else if (lastRawY > screenHeight - size / 2) {
                                update((int) event.getRawX() - size / 2, screenHeight - size);
                            } else {
                                update((int) event.getRawX() - size / 2, (int) event.getRawY() - size / 2);
                            }

                            // trashView becomes null only in destroy().
                            if (trashView != null) {
                                // addTrashView adds the trash view only if it has no parent yet,
                                // so calling it on every move adds it once.
                                addTrashView();
                                trashView.highlightIfOver(event.getRawX(), event.getRawY());
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // Docks to the nearer side. For example, with width 1080 and last x 600,
                        // the badge goes right with x = 1080 - size; y is centred on the finger.
                        if (lastRawX < screenWidth / 2) {
                            isLeft = true;
                            x = 0;
                            y = event.getRawY() - size / 2;
                        } else {
                            isLeft = false;
                            x = screenWidth - size;
                            y = event.getRawY() - size / 2;
                        }
                        if (inTheDrag) {
                            // Only a drag moves the window on release. A tap leaves it in place,
                            // but the docked x and y are still saved to config below.
                            update((int) x, (int) y);

                            ensureHandler();

                            // The trash view is removed before the hit test; isOverTrash still
                            // works because it uses the cached screen location.
                            removeTrashView();
                            if (trashView.isOverTrash(event.getRawX(), event.getRawY())) {
                                // Dropping on the trash destroys the badge windows of every
                                // activity, not just this one. Returning early skips saving the
                                // position and scheduling the fade.
                                removeAll();
                                if (config != null) {
                                    config.trashed = true;
                                }
                                return true;
                            }
                        }

                        float delX = downX - lastRawX;
                        float delY = downY - lastRawY;
                        //未发生移动，且不是透明状态的情况下打开用户中心
                        if (Math.abs(delX) < touchSlop && Math.abs(delY) < touchSlop && !inTheDrag && !translucent) {
                            openUserCenter(((Activity) context));
                        }

                        translucent = false;

                        if (config != null) {
                            config.left = isLeft;
                            config.x = x;
                            config.y = y;
                            // normal is true here, since the press set the alpha to 1.
                            config.normal = icon.getAlpha() == 1.0F;
                        }

                        ensureHandler();
                        // Removing the pending message restarts the 5-second fade countdown from
                        // this release.
                        handler.removeMessages(0);
                        msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.arg1 = (int) x;
                        msg.arg2 = (int) y;
                        handler.sendMessageDelayed(msg, INITIAL_FADE_DELAY);

                        stillTime = 0;
                        inTheDrag = false;

                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture only resets drag state: no docking, config save or
                        // fade scheduling.
                        stillTime = 0;
                        inTheDrag = false;
                        break;
                }

                return true;
            }

        });

    }

    /**
     * 显示悬浮窗，失败时稍后重试
     */
    public void show() {
        // Does nothing if the window is already showing or the activity is gone or finishing.
        if (!isShowing() && activity != null && !activity.isFinishing()) {
            fullscreen = SystemUtil.isFullScreen(activity);

            statusBarHeight = SystemUtil.getStatusBarHeight(activity);

            float showX = config.x;
            // While shrunk on the right, config.x holds the full-size edge position. Adding size /
            // 2 keeps the half-size window flush with the edge: width 1080 and size 150 give
            // config.x 930 and showX 1005, so the window ends at 1080.
            if (!config.left && !config.normal) {
                showX = config.x + size / 2;
            }

            try {
                View view = getContentView();
                // A content view that still has a parent counts as a failure and goes down the
                // retry path.
                if (view != null && view.getParent() == null) {
                    showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, (int) showX, (int) config.y);
                } else {
                    throw new IllegalStateException("view has parent");
                }
            } catch (Throwable e) {
                Log.e("Error,", e.getMessage());
                try {
                    dismiss();
                } catch (Throwable ignored) {

                }
                // Each retry calls show again, which checks again whether the window is showing
                // and whether the activity is alive. Retries repeat every 200 ms until one of
                // those stops them or the show succeeds.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                }, 200);
            }

        }
    }

    private void addTrashView() {
        // The parent check prevents adding the same view to the root twice.
        if (trashView.getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView().getRootView()).addView(trashView);
        }
    }

    private void removeTrashView() {
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        if (parent != null) {
            parent.removeView(trashView);
        }
    }

    /**
     * Plays the 500 ms fade, then shrinks the window to half size at the target. On the right side
     * x is shifted by size / 2 so that the window stays against the edge.
     */
    private void snapToEdge(final int targetX, final int targetY) {
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation p) {
            }

            public void onAnimationEnd(Animation p) {
                // Runs only when the animation ends with this listener still set; the press
                // handling clears the listener before cancelling the fade.
                icon.setAlpha(0.8f);

                if (isLeft) {
                    update(targetX, targetY, size / 2, size / 2);
                } else {
                    update(targetX + size / 2, targetY, size / 2, size / 2);
                }

                if (config != null) {
                    config.left = isLeft;
                    // Saves the field x (the full-size docked x), not the shifted value; show adds
                    // size / 2 back from this.
                    config.x = x;
                    config.y = y;
                    config.normal = icon.getAlpha() == 1.0F;
                }
            }

            public void onAnimationRepeat(Animation p) {
            }


        });
        icon.startAnimation(anim);
    }

    @Override
    public void update(int x, int y) {
        // Unless the activity is full screen, the window is never placed above the status bar. For
        // example, with a 72 px status bar, y = 0 becomes 72.
        if (!fullscreen && y <= statusBarHeight) {
            y = statusBarHeight;
        }
        update(x, y, size, size);
    }

    @Override
    public void update(int x, int y, int width, int height) {
        if (!fullscreen && y <= statusBarHeight) {
            y = statusBarHeight;
        }
        // This overload also clamps y, because snapToEdge calls it directly.
        super.update(x, y, width, height);
    }

    public static int getScreenWidth(Context context) {
        // getRealMetrics gives the full display size, including system bars. Older versions fall
        // back to the system resource metrics.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics localDisplayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
            .getRealMetrics(localDisplayMetrics);
            return localDisplayMetrics.widthPixels;
        } else {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }
    }

    public static int getScreenHeight(Context context) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics localDisplayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
            .getRealMetrics(localDisplayMetrics);
            return localDisplayMetrics.heightPixels;
        } else {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }
    }

    /**
     * Stops any pending fade, drops the handler and the trash view, resets the animation and
     * dismisses the window; ensureHandler can rebuild the handler afterwards.
     */
    private void destroy() {
        if (handler != null) {
            handler.removeMessages(0);
        }
        trashView = null;
        msg = null;
        handler = null;
        if (anim != null) {
            anim.cancel();
            anim.reset();
        }
        try {
            dismiss();
        } catch (Throwable e) {

            Log.e("testDataAAA", e.getMessage());
        }
    }

    private void ensureHandler() {
        // Rebuilds a handler with the same snapToEdge behaviour if destroy has cleared it.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    snapToEdge(msg.arg1, msg.arg2);
                }
            };
        }
    }

    public static void removeForActivity(Activity ct) {
        // Destroys and forgets the window of one activity only; other windows and the shared
        // config stay as they are.
        if (instances.containsKey(ct)) {
            instances.get(ct).destroy();
            instances.remove(ct);
        }
    }

    public static void removeAll() {
        // destroy never changes the map, so iterating over it and clearing it afterwards is
        // consistent.
        for (Activity k : instances.keySet()) {
            instances.get(k).destroy();
        }
        instances.clear();
    }

    public static void setInitLocation(FloatViewInitLocation fil) {
        // This value is read only when a FloatViewConfig is built, which happens once, when config
        // is still null.
        FloatViewWindow.initLocation = fil;
    }

    private static void openUserCenter(Activity ac){
        // Without a game token the tap does nothing; the token supplies the game id and game token
        // for the URL.
        if(KwaiAPIFactory.getGameToken() == null){
            return;
        }
        Intent intent = new Intent(ac, KwaiWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_need_show_title",true);
        bundle.putString("extra_title",ResourceManager.getString(ac,"kwai_opensdk_user_center"));
        bundle.putString("extra_url", WebUrlBuilder.buildUserCenterUrl(KwaiAPIFactory.getAppId(), KwaiAPIFactory.getGameToken().getGameId(),KwaiAPIFactory.getGameToken().getGameToken(),WebUrlBuilder.formatHasChange(KwaiAPIFactory.getHasChange())));
        bundle.putInt("extra_request_code",KwaiWebViewActivity.REQUEST_CODE_USER_CENTER);
        intent.putExtras(bundle);
        ac.startActivity(intent);
    }

    public void setFaded(boolean b) {
        if (b) {
            icon.show();
        } else {
            icon.hide();
        }
    }

    public static void setFadedForAll(boolean b) {
        if (config != null) {
            // Storing the flag in config means windows created later start in the same faded
            // state.
            config.faded = b;
        }
        if (instances != null) {
            for (Activity k : instances.keySet()) {
                instances.get(k).setFaded(b);
            }
        }
    }

    /**
     * 悬浮窗的配置
     */
    public static class FloatViewConfig {

        /**
         * The shared badge state, written back on release and after each fade. x and y are the
         * full-size window's top-left corner in screen pixels.
         */
        float x;
        float y;
        boolean left;
        /**
         * normal is true at full size and false after snapToEdge has shrunk the badge to half
         * size.
         */
        boolean normal;
        /**
         * Set to true when the badge is dropped on the trash.
         */
        boolean trashed = false;
        boolean faded = false;

        /**
         * 初始化悬浮窗的配置
         *
         * @param context the context
         */
        public FloatViewConfig(Activity context) {
            // The top positions sit below the status bar unless the activity is full screen. The
            // bottom positions sit one 50 dp badge above the bottom edge. Any other value leaves x
            // and y at 0.
            switch(FloatViewWindow.initLocation) {
                case LEFT_TOP:
                    x = 0;
                    if (SystemUtil.isFullScreen(context)) {
                        y = 0;
                    } else {
                        y = SystemUtil.getStatusBarHeight(context);
                    }
                    break;
                case RIGHT_TOP:
                    x = FloatViewWindow.getScreenWidth(context) - DensityUtils.dip2px(context, 50.0F);
                    if (SystemUtil.isFullScreen(context)) {
                        y = 0;
                    } else {
                        y = SystemUtil.getStatusBarHeight(context);
                    }
                    break;
                case LEFT_BOTTOM:
                    x = 0;
                    y = FloatViewWindow.getScreenHeight(context) - DensityUtils.dip2px(context, 50.0F);
                    break;
                case RIGHT_BOTTOM:
                    x = FloatViewWindow.getScreenWidth(context) - DensityUtils.dip2px(context, 50.0F);
                    y = FloatViewWindow.getScreenHeight(context) - DensityUtils.dip2px(context, 50.0F);
                    break;
                default:
            }
            // Every location except the two right-hand ones counts as docked to the left.
            left = FloatViewWindow.initLocation != FloatViewInitLocation.RIGHT_TOP
                    && FloatViewWindow.initLocation != FloatViewInitLocation.RIGHT_BOTTOM;
            normal = true;
            trashed = false;
        }

        public boolean isTrashed() {
            return trashed;
        }
    }
}
