/*
 * Adapts UniAccountHelper to PwFreeClient. init stores the activity and parameters and passes the
 * app id and key to the shared helper. getPhoneInfo and getToken then check for release and
 * invalid parameters, start an asynchronous helper call, and parse its string reply into onSuccess
 * or onError. The reply's resultData field holds a nested JSON string, so parsing takes two steps,
 * and any parse failure becomes error -10014. Success is resultCode 0, and any other code is
 * passed through unchanged as the error code.
 */
package com.kwai.opensdk.phonelogin.pwfree;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeCallback;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeClient;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeTokenCallback;
import com.unicom.xiaowo.account.shield.ResultListener;
import com.unicom.xiaowo.account.shield.UniAccountHelper;

import org.json.JSONObject;

public class CUCCPWFree implements PwFreeClient
{
    private static final String TAG = "CUCCPWFree";

    Activity mActivity;
    /**
     * Set by init and left in place by release, so getParam keeps returning it afterwards.
     */
    PWFreeParam mPWFreeParam;
    UniAccountHelper mAuthHelper;

    /**
     * Only release sets this, and nothing resets it. A released instance stays unusable.
     */
    boolean mHasRelease;

    @Override
    public void init(Activity activity,PWFreeParam param)
    {
        mActivity = activity;
        mPWFreeParam = param;
        // The helper comes from a static getInstance with no arguments and is configured below.
        mAuthHelper = UniAccountHelper.getInstance();

        // With a null param the helper is not initialised. Both requests then stop at the
        // parameter check before calling it.
        if( mPWFreeParam !=null ) {
            mAuthHelper.init(mActivity, mPWFreeParam.getAppId(), mPWFreeParam.getAppKey());
        }
    }

    public PWFreeType getType()
    {
        return PWFreeType.CUCC;
    }

    @Override
    public void getPhoneInfo(final PwFreeCallback listener)
    {
        // This check runs before the parameter check because release nulls mActivity. A released
        // client therefore reports -10011, not -10010.
        if( mHasRelease ) {
            if( listener != null ) {
                listener.onError(getType(),
                        -10011,
                        ResourceManager.getString(mActivity, "kwai_opensdk_pwfree_has_release"));
            }
            return;
        }

        if( mActivity == null || mPWFreeParam == null || mPWFreeParam.isInvalid())
        {
            if( listener != null )
            {
                listener.onError(getType(),
                        -10010,
                        ResourceManager.getString(mActivity, "kwai_opensdk_pwfree_param_invalid"));
            }
            // Names only what is missing. For example, a present activity with an empty app key
            // logs " appkey is null ".
            Log.v(TAG," getPhoneInfo error " +
                    (mActivity != null? "" :"activity is null")
                    + " " +
                    ( mPWFreeParam  != null && !TextUtils.isEmpty(mPWFreeParam.getAppId())?
                            "" : "  appid is null ")
                    + "" +
                    ( mPWFreeParam  != null && !TextUtils.isEmpty(mPWFreeParam.getAppKey())?
                            "" : " appkey is null " ));
            return;
        }

        final ResultListener resultListener = new ResultListener() {
            // 验证接口回调
            @Override
            public void onResult(String s) {
                // Replies that arrive after release are dropped silently.
                if( mHasRelease )
                    return;
                try {
                    // Null or malformed text throws here, which sends the request to the catch
                    // block and error -10014.
                    JSONObject jsonObject = new JSONObject(s);
                    String resultMsg = jsonObject.optString("resultMsg");
                    final int resultCode = jsonObject.optInt("resultCode");
                    String phoneNumber = "";
                    // resultData is optional. It is parsed as a second JSON object only when it is
                    // non-empty, and otherwise phoneNumber stays "".
                    if (!TextUtils.isEmpty(jsonObject.optString("resultData")))
                    {
                        final JSONObject jsonObjectData = new JSONObject(jsonObject.optString("resultData"));
                        phoneNumber = jsonObjectData.optString("mobile");
                    }
                    // optInt gives 0 for a missing resultCode, so a reply lacking it is treated as
                    // success. A reply such as {"resultCode":5,"resultMsg":"m"} yields
                    // onError(CUCC, 5, "m").
                    if (resultCode != 0)
                    {
                        // The listener is null-checked at each call rather than up front, so a
                        // reply is still parsed when there is no listener.
                        if( listener != null )
                            listener.onError(getType(),resultCode,resultMsg);
                    }
                    else
                    {
                        if( listener != null )
                            listener.onSuccess(getType(),phoneNumber);
                    }

                } catch (Exception e) {
                    Log.e(TAG," s:" + e.getMessage());
                    if( listener != null )
                    {
                        // Appending "" turns a null exception message into the text "null".
                        listener.onError(getType(),
                                -10014 ,
                                e.getMessage() + "");
                    }
                }
            }
        };

        // Returns at once. The outcome arrives later through resultListener.onResult.
        mAuthHelper.getLoginPhone(mActivity, resultListener);
    }

    @Override
    public void getToken(final PwFreeTokenCallback listener)
    {
        if( mHasRelease ) {
            if( listener != null ) {
                listener.onError(getType(),
                        -10011,
                        ResourceManager.getString(mActivity, "kwai_opensdk_pwfree_has_release"));
            }
            return;
        }

        if( mActivity == null || mPWFreeParam == null || mPWFreeParam.isInvalid() )


        {
            if( listener != null )
            {
                listener.onError(getType(),
                        -10010,
                        ResourceManager.getString(mActivity, "kwai_opensdk_pwfree_param_invalid"));
            }
            Log.v(TAG," getPhoneInfo error " +
                    (mActivity != null? "" :"activity is null")
                    + " " +
                    ( mPWFreeParam  != null && !TextUtils.isEmpty(mPWFreeParam.getAppId())?
                            "" : "  appid is null ")
                    + "" +
                    ( mPWFreeParam  != null && !TextUtils.isEmpty(mPWFreeParam.getAppKey())?
                            "" : " appkey is null " ));
            return ;
        }
        final ResultListener resultListener = new ResultListener() {
            // 验证接口回调
            @Override
            public void onResult(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    final int resultCode = jsonObject.optInt("resultCode");
                    String accessToken = "";
                    // resultData is optional here too. If it is missing or empty, accessToken stays
                    // "" and a nonzero resultCode still reaches the listener.
                    if (!TextUtils.isEmpty(jsonObject.optString("resultData")))
                    {
                        final JSONObject jsonObjectData = new JSONObject(jsonObject.optString("resultData"));
                        accessToken = jsonObjectData.optString("access_token");
                    }
                    if (resultCode != 0)
                    {
                        if( listener != null )
                        {
                            // The token path reports a nonzero code with an empty message, unlike
                            // getPhoneInfo, which passes resultMsg.
                            listener.onError(getType(),resultCode,"");
                        }
                    }
                    else
                    {
                        if( listener != null )
                        {
                            // accessToken may be "" if resultData lacked access_token while
                            // resultCode was 0.
                            listener.onSuccess(getType(),accessToken);
                        }
                    }

                } catch (Exception e) {
                    if( listener != null )
                    {
                        // Here the message is passed as-is, so it may be null.
                        listener.onError(getType(), -10014 ,e.getMessage());
                    }
                }
            }
        };

        // The token request goes through login, while phone info uses getLoginPhone.
        mAuthHelper.login(mActivity, resultListener);
    }

    @Override
    public PWFreeParam getParam() {
        return mPWFreeParam;
    }

    @Override
    public void release()
    {
        // Later calls are refused by the flag before they could reach the nulled helper.
        mHasRelease = true;
        mActivity = null;
        mAuthHelper = null;
    }

}
