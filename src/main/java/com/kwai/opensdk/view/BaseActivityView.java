/*
 * An abstract page that lives inside a ViewStackContainer and acts like a small Activity. The
 * container calls attachActivity when it pushes the page and detachedActivity when it pops it, and
 * isFinishing reports the opposite of that flag. finish pops the page, then passes its request
 * code, result code and result data to the page now on top. If no page is left and the host is a
 * KwaiWebViewActivity, they go to that activity instead. The host activity is held only through a
 * WeakReference.
 */
package com.kwai.opensdk.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.login.LoginResponse;

import java.lang.ref.WeakReference;

/**
 * SDK 中用于显示rootview的顶层组件，可以看做一个Activity
 */

public abstract class BaseActivityView{

    /**
     * These values match Activity.RESULT_FIRST_USER, RESULT_CANCELED and RESULT_OK.
     */
    protected final int RESULT_FIRST_USER = 1;
    protected final int RESULT_CANCELED = 0;
    protected final int RESULT_OK = -1;
    protected boolean mIsAttach;
    protected int mRequestCode;
    private int mResultCode;
    private Intent mResultData = null;

    private WeakReference<Activity> mAct;

    public abstract View getView();

    /**
     * 结束自身的生命周期
     */
    public void finish() {
        ViewStackContainer c =  ViewStackContainer.getCurrent();
        if(c!=null){
            // The pop must come before peek, so that peek returns the page that was under this
            // one.
            c.pop(this);

            BaseActivityView av = c.peek();
            if(av!=null){
                av.onActivityResult(mRequestCode, mResultCode,mResultData);
            }else if(mAct!=null && mAct.get() instanceof KwaiWebViewActivity){
                ((KwaiWebViewActivity)mAct.get()).onActivityResult(mRequestCode, mResultCode,mResultData);
            }
        }
    }

    public void setRequest(int requestCode){
        mRequestCode = requestCode;
    }

    /**
     * The one-argument overload below changes only the code and keeps any data set earlier.
     */
    public void setResult(int code,Intent data){
        mResultData = data;
        mResultCode = code;
    }

    public void setResult(int code){
        mResultCode = code;
    }

    public BaseActivityView(Activity activity,Intent intent){
        // The intent argument is not kept; subclasses read it in their own constructors.
        mAct= new WeakReference<Activity>(activity);
    }

    public void attachActivity(Activity act) {
        mIsAttach = true;
    }

    public void detachedActivity() {
        mIsAttach = false;
    }

    public void processIntent(Intent intent){

    }

    public void onLoginResponse(LoginResponse loginResponse){

    }

    protected  void onActivityResult(int requestCode, int resultCode, Intent data){
    }

    public void onBackPressed(){}

    protected void runOnUiThread(Runnable r) {
            mAct.get().runOnUiThread(r);
    }

    /**
     * Returns null once the host activity has been garbage-collected.
     */
    public Activity getActivity() {
            return mAct.get();
    }

    public String getPackageName() {
        return mAct.get().getPackageName();
    }

    public boolean isFinishing() {
        // This is true before attachActivity runs and again after detachedActivity.
        return !mIsAttach;
    }

    public void startActivityForResult(Intent intent, int request) {
        mAct.get().startActivityForResult(intent, request);
    }
}
