/*
 * A stack of BaseActivityView pages shown in a full-screen FrameLayout that is added to an
 * activity's decor view. The static current field points at the most recently created container;
 * pages reach it through getCurrent. push adds a page, pops any earlier page of the same class or
 * a subclass of it, adds the top page's view and attaches the page. pop removes a page. When the
 * stack becomes empty, release detaches the layout, clears current and unregisters the foreground
 * listener.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwai.opensdk.common.ActivityStack;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.login.LoginView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ViewStackContainer {

    /**
     * The container most recently created by createContainer. release sets it back to null.
     */
    private static ViewStackContainer current;
    private final WeakReference<Activity> activityRef;
    private final FrameLayout container;
    private List<BaseActivityView> views = new ArrayList<BaseActivityView>();
    /**
     * Follows the layout's window attachment through the listener added in attachToWindow; it
     * starts as false.
     */
    private boolean attached;

    /**
     * 当activity 发生变化时触发
     */
    private final ActivityStack.ForegroundListener listener = new ActivityStack.ForegroundListener() {
        @Override
        public void onForegroundChanged(boolean foreground, int value, long timestamp, Activity top) {

            Activity self = activityRef.get();
            if (self != null) {
                if(self.equals(top)){
                    // When this container's activity comes back to the front with an app-login
                    // LoginView on top, the background turns transparent and a tap on that page
                    // finishes it.
                    BaseActivityView av = peek();
                    if(av instanceof LoginView && ((LoginView)av).isAppLogin()){
                        container.setBackgroundColor(Color.parseColor("#00000000"));
                        av.getView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                av.finish();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * The empty listener makes the dim background clickable, so it takes taps instead of letting
     * them reach the activity views behind it.
     */
    private View.OnClickListener backgroundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public ViewStackContainer(Activity act,boolean transparentBackground) {
        activityRef = new WeakReference<Activity>(act);
        container = new FrameLayout(act);
        if(transparentBackground) {
            container.setBackgroundColor(Color.parseColor("#00000000"));
        }else{
            // A semi-transparent black dim behind the pages. The layout stays GONE until showTop
            // first runs.
            container.setBackgroundColor(Color.parseColor("#88000000"));
        }

        container.setOnClickListener(backgroundClickListener);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.GONE);
        // The layout is added to the decor view right away, so the activity must still be
        // reachable here.
        attachToWindow();
        ActivityStack.getInstance().addForegroundListener(listener);
    }

    public static ViewStackContainer createContainer(Activity act,boolean transparentBackground) {
        // Replaces current; any earlier container is not released by this call.
        current = new ViewStackContainer(act,transparentBackground);
        return current;
    }

    public static ViewStackContainer create(Activity act) {
        return createContainer(act,false);
    }

    public static ViewStackContainer getCurrent() {
        // attached turns true only when the window attach callback runs. A container that is
        // detached, or not yet attached, is released here, and because release clears current,
        // null is returned.
        if (current != null && !current.attached) {
            Log.d("frame", "currentContainer: " + current);
            current.release();
        }
        return current;
    }

    /**
     * container attach 至根View
     */
    public void attachToWindow() {
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
                Log.d("frame", "attach");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                attached = false;
                Log.d("frame", "detach");
            }
        });
        ViewGroup group = (ViewGroup) activityRef.get().getWindow().getDecorView();
        // The decor view is cast to ViewGroup so the layout can be added over the whole window.
        group.addView(container);
    }

    /**
     * container 从根View detach
     */
    public void detachFromWindow() {
        ViewGroup group = (ViewGroup)container.getParent();
        if(group!=null){
            group.removeView(container);
        }
    }

    /**
     * 压入一个BaseActivityView
     */
    public void push(BaseActivityView av) {
        // Views whose class is the pushed view's class, or a subclass of it, are popped once the
        // pushed view is on the stack, so each page type appears at most once and popping them
        // never empties the stack, which would release the container.
        views.add(av);
        if(views.size()>1){
            // 已经存在的相同类型页面会被移除，请求的页面一直为唯一实例
            ArrayList<BaseActivityView> removeAvs = new ArrayList<>();
            for (BaseActivityView view : views.subList(0, views.size() - 1)) {
                if(av.getClass().isInstance(view)){
                    removeAvs.add(view);
                }
            }
            if(removeAvs.size()>0){
                for(BaseActivityView a : removeAvs){
                    // Iterating the separate removeAvs list lets pop remove items from views
                    // without breaking the loop.
                    pop(a);
                }
            }
        }
        // Only the new top page's view is added. Views of lower pages stay in the container under
        // it, because views added later are drawn on top.
        showTop();
        av.attachActivity(activityRef.get());
    }
    //显示当前最顶层的页面
    public void showTop() {
        if (views.size() > 0) {
            container.setVisibility(View.VISIBLE);
            BaseActivityView top = views.get(views.size() - 1);
            if (top != null) {
                View view = top.getView();

                container.addView(view, createTopLayoutParams());
            }
        }
    }

    /**
     * 查看栈顶的BaseActivityView
     */
    public BaseActivityView peek() {
        BaseActivityView top = null;
        // Returns null when the stack is empty.
        if (views.size() > 0) {
            top = views.get(views.size() - 1);
        }
        return top;
    }

    public void pop(BaseActivityView av) {
        View view = av.getView();
        // The view is removed from the container only if it has a parent; the page is still
        // dropped from the stack either way.
        if (view.getParent() != null) {
            container.removeView(view);
        }
        av.detachedActivity();
        views.remove(av);
        // Removing the last page releases the container, so a later getCurrent returns null until
        // a new one is created.
        if (views.size() == 0) {
            release();
        }
    }

    private void release() {
        detachFromWindow();
        current = null;
        // Unregistering the foreground listener stops a released container from reacting to later
        // activity changes.
        ActivityStack.getInstance().removeForegroundListener(listener);
    }

    private FrameLayout.LayoutParams createTopLayoutParams(){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }
}
