/*
 * Fetches the signed-in user's profile with a blocking HTTP GET and maps the JSON reply field by
 * field onto a User object. Any failure, whether a network error, a non-success status, an empty
 * body or bad JSON, yields null instead of an exception.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class UserInfoManager {

    private static final String TAG = "UserInfoManager";

    /**
     * Runs the request synchronously on the calling thread, so callers must not use it on the UI
     * thread. The game_id and game_token arguments are sent as query values, and the app id comes
     * from DataUtil.
     */
    public static User queryUserInfo(String gameId, String gameToken) {
        try {

            Request.Builder builder = OkHttpManager.getDefaultRequestBuild()
                    .get()
                    .url(Constant.getUserInfo() + "?app_id=" + DataUtil.getAppId() + "&game_id=" + gameId + "&game_token=" + gameToken);


            OkHttpClient client = OkHttpManager.getOkHttpClient(null);
            Response response = client.newCall(builder.build()).execute();
            // A non-success response is closed and reported as null, so callers cannot tell an
            // HTTP error apart from a parse failure.
            if (response == null || !response.isSuccessful()) {
                if (response != null) {
                    response.close();
                }
                return null;
            }
            String result = response.body().string();

            if (TextUtils.isEmpty(result)) {
                return null;
            }

            // The opt* getters fill in defaults for missing keys: "" for strings, 0 for ints and
            // false for booleans. A reply of {} therefore gives a User with uid 0 rather than
            // null. Text that is not a JSON object throws and ends in the catch below.
            JSONObject resultJson = new JSONObject(result);
            User user = new User();
            user.gameId = resultJson.optString("game_id");
            user.uid = resultJson.optInt("uid");
            user.userName = resultJson.optString("user_name");
            user.userHeader = resultJson.optString("user_head");
            user.userGender = resultJson.optString("user_gender");
            user.userCity = resultJson.optString("user_city");
            user.userBigHeader = resultJson.optString("user_bighead");
            user.anonymous = resultJson.optBoolean("anonymous");
            user.certificated = resultJson.optBoolean("certificated");
            user.adult = resultJson.optBoolean("adult");
            user.ksOpenId = resultJson.optString("ks_openid");
            user.status = resultJson.optInt("status");
            user.banStatus = resultJson.optInt("ban_status");
            user.sdkPayload = resultJson.optString("sdk_payload");
            return user;
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }

        return null;

    }
}
