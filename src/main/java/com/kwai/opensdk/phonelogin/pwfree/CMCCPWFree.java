/*
 * Adapts AuthnHelper to the PwFreeClient interface. init stores the activity and parameters and
 * obtains the helper. getPhoneInfo and getToken then each check state, start an asynchronous
 * helper call and turn its JSON reply into onSuccess or onError on the caller's listener. release
 * sets a flag that both entry points and any pending replies check, so calls after release fail at
 * once and late replies are dropped.
 */
package com.kwai.opensdk.phonelogin.pwfree;

import android.app.Activity;
import android.text.TextUtils;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeCallback;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeClient;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeErrorUtil;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeTokenCallback;

import org.json.JSONObject;

public class CMCCPWFree implements PwFreeClient
{
    private static final String TAG = "CMCCPWFree";

    /**
     * Set by init and nulled by release. While null, the parameter check below rejects every
     * request.
     */
    Activity mActivity;
    PWFreeParam mParam;
    AuthnHelper mAuthnHelper;

    /**
     * Starts false and is only ever set to true, by release. A released instance cannot be
     * revived, so a new one is needed.
     */
    boolean mHasRelease;

    @Override
    public void init(Activity activity,PWFreeParam param)
    {
        mActivity = activity;
        mParam = param;
        // init must run before either request. Without it mActivity is null, and the request fails
        // with -10010 before the null helper is ever reached.
        mAuthnHelper = AuthnHelper.getInstance(mActivity);
    }

    public PWFreeType getType()
    {
        return PWFreeType.CMCC;
    }

    @Override
    public void getPhoneInfo(final PwFreeCallback listener)
    {
        // This check comes before the parameter check because release nulls mActivity. Otherwise a
        // released client would report -10010 instead of -10011.
        if( mHasRelease ) {
            if( listener != null ) {
                listener.onError(getType(),
                        -10011,
                        ResourceManager.getString(mActivity, "kwai_opensdk_pwfree_has_release"));
            }
            return;
        }

        // Anything that isInvalid rejects counts here. Only mActivity and mParam are null-checked
        // directly.
        if( mActivity == null || mParam == null || mParam.isInvalid())
        {
            if( listener != null )
            {
                listener.onError(getType(),
                        -10010,
                        ResourceManager.getString(mActivity, "kwai_opensdk_pwfree_param_invalid"));
            }
            // Builds a message naming only the missing pieces. For example, a null activity with
            // app id and key present logs just "activity is null" plus spacing.
            Log.v(TAG," getPhoneInfo error " +
                    (mActivity != null? "" :"activity is null")
                    + " " +
                    ( mParam  != null && !TextUtils.isEmpty(mParam.getAppId())?
                            "" : "  appid is null ")
                    + "" +
                    ( mParam  != null && !TextUtils.isEmpty(mParam.getAppKey())?
                            "" : " appkey is null " ));


            return;
        }

        final TokenListener tokenListener = new TokenListener() {
            // 验证接口回调
            @Override
            public void onGetTokenComplete(JSONObject jsonObject) {

                // A reply can arrive after release. It is then dropped without telling the
                // listener.
                if( mHasRelease )
                    return;

                if( listener == null )
                    return;

                if( jsonObject != null )
                {
                    // optInt yields 0 when the field is absent, so a reply without resultCode
                    // takes the error branch.
                    int resultCode = jsonObject.optInt("resultCode");
                    // This reply's description is read from "desc", while getToken reads
                    // "resultDesc".
                    String desc = jsonObject.optString("desc");
                    // Only resultCode 103000 counts as success. Every other code is wrapped by
                    // toErrorJson and reported under -10013.
                    if( resultCode == 103000 ) {
                        // optString yields "" when the field is absent, so a success can carry an
                        // empty number.
                        String phoneNum = jsonObject.optString("securityphone");
                        listener.onSuccess(getType(),phoneNum);
                    }
                    else
                    {
                        listener.onError(getType(),
                                -10013,
                                PwFreeErrorUtil.toErrorJson( resultCode , desc));
                    }
                }
                else
                {
                    // A null reply is reported as -10012.
                    listener.onError(getType(),
                            -10012,
                            ResourceManager.getString(mActivity, "kwai_opensdk_pwfree_reponse_is_null"));
                }
            }
        };
        // Returns at once. The outcome arrives later through tokenListener.
        mAuthnHelper.getPhoneInfo(mParam.getAppId(), mParam.getAppKey(), tokenListener);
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

        if( mActivity == null || mParam == null || mParam.isInvalid() )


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
                    ( mParam  != null && !TextUtils.isEmpty(mParam.getAppId())?
                            "" : "  appid is null ")
                    + "" +
                    ( mParam  != null && !TextUtils.isEmpty(mParam.getAppKey())?
                            "" : " appkey is null " ));
            return ;
        }
        final TokenListener tokenListener = new TokenListener() {
            // 验证接口回调
            @Override
            public void onGetTokenComplete(JSONObject jsonObject) {
                if( mHasRelease )
                    return;
                if( listener == null )
                    return;
                if( jsonObject != null )
                {
                    int resultCode = jsonObject.optInt("resultCode");
                    String desc = jsonObject.optString("resultDesc");
                    if( resultCode == 103000 ) {//检查是否为成功的响应
                        String token = jsonObject.optString("token");
                        listener.onSuccess(getType(),token);
                    }
                    else
                    {
                        listener.onError(getType(),
                                -10013,
                                PwFreeErrorUtil.toErrorJson( resultCode , desc ));
                    }
                }
                else
                {
                    listener.onError(getType(),
                            -10012,
                            ResourceManager.getString(mActivity, "kwai_opensdk_pwfree_reponse_is_null"));
                }
            }
        };
        // The token request goes through loginAuth, with the same app id and key as the phone-info
        // request.
        mAuthnHelper.loginAuth(mParam.getAppId(), mParam.getAppKey(), tokenListener);
    }
    
    @Override
    public PWFreeParam getParam() {
        // release does not clear mParam, so this still returns the parameters after release.
        return mParam;
    }
    
    @Override
    public void release()
    {
        // Nulling the helper is harmless for later calls, because they hit the mHasRelease guard
        // before touching it.
        mHasRelease = true;
        mActivity = null;
        mAuthnHelper = null;
    }
}
