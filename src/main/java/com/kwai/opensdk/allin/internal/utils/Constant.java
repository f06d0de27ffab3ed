/*
 * Holds shared key names and builds the SDK's server endpoint URLs on demand. Each URL getter
 * picks a test or production base from a public static flag, passes it through host() so a
 * configured override can replace it, and appends a path. Nothing is cached, so changing a flag or
 * the override affects only URLs built afterwards. It also hands out request codes from one shared
 * atomic counter.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;

import java.util.concurrent.atomic.AtomicInteger;

public class Constant {

    public static final String VERSION = "1.9.82";
    public static final String ChannelConfig = "allin_developer_config.properties";
    public static final String Plugins = "allin_plugin_config.xml";

    public static boolean DEBUG = false;
    public static boolean ChannelDebug = false;  //用于渠道标志的debug信息

    public static final String KEY_CHECK_OPEN = "kwai_check_open";

    public static final String ALLIN_SDK_VERSION = "allin_sdk_version";
    public static final String CHANNEL_SDK_VERSION = "channel_sdk_version";

    public static final String KEY_LOCAL_GLOBAL_ID = "allin_sdk_gid";
    public static final String KEY_LOCAL_OAID = "allin_sdk_oaid";

    public static final String GLOBAL_ID = "gid";
    public static final String KWAI_ANDROID_ID = "kwai_device_id";
    public static final String KWAI_IMEI = "imei";
    public static final String PUBLISH_APP_MARKET = "distribution-channels";
    public static final String GAME_ACCOUNT_ID = "game_account_id";
    public static final String GAME_EXTENSION = "game_extension";

    public static final String KEY_APP_ID = "kwai_app_id";

    public static final String WX_APP_ID = "wx_app_id";

    public static final String KEY_PRIVATE_KEY = "private_key";

    public static final String PUSH_ARRIVE = "ack_arrive";
    public static final String PUSH_CLICK = "ack_click";
    public static final String PUSH_REGISTER = "register";
    public static final int PUSH_ID_MAX = 20;


    private static final String hostPayTest = "https://allin.test.vendorcdn.example/";
    private static final String hostPay  = "https://allin.vendorpay.example/";

    private static final String hostTest = "https://open.test.vendorcdn.example";
    private static final String hostOnLine = "https://open.vendor.example";

    /**
     * With the developer-config key allin_server_host set, every host is that value.
     */
    public static String host(String host) {
        // An empty default means a missing key and an empty value both count as no override, so
        // the caller's base is kept.
        String server = GlobalData.getPropertieByKey("allin_server_host", "");
        return TextUtils.isEmpty(server) ? host : host.endsWith("/") ? server + "/" : server;
    }

    /**
     * Shared by all callers; getAndIncrement makes every concurrent caller get a different code,
     * starting at 1000.
     */
    private static AtomicInteger sRequestCodeId = new AtomicInteger(1000);

    /**
     * Read again on every URL build. isPayTest drives the pay endpoints; isUserTest drives the
     * user and app hosts and the feedback page; the other flags each switch their own service.
     */
    public static boolean isPayTest = false;
    public static boolean isUserTest = false;
    public static boolean isMonitor = false;
    public static boolean isPushTest = false;
    public static boolean isLiveTest = false;
    public static boolean isFilter = false;

    /**
     * 订单地址统一
     */
    public static String getOrderUrl(){
        return host(isPayTest ? hostPayTest : hostPay) + "api/order?";
    };

    /**
     * 订单查询地址统一
     */
    public static String getOrderQueryUrl(){
        return host(isPayTest ? hostPayTest : hostPay) + "api/order/query";
    }

    /**
     * 支付接口地址
     */
    public static String getKPayUrl(){
        return host(isPayTest ? hostPayTest : hostPay) + "api/kpay";
    };

    /**
     * Base for the agreement config and apply endpoints, which append "/config" and "/apply", for
     * example ".../api/agreement/config".
     */
    private static String getAutoRenewalUrl(){
        return host(isPayTest ? hostPayTest : hostPay) + "api/agreement";
    }

    //使用同一个host
    private static String getUserHost(){
        // The base has no trailing slash, so "/game/" supplies the separator. getAppHost follows
        // the same pattern with "/app/", and both switch on isUserTest.
        return host(isUserTest ? hostTest : hostOnLine) + "/game/";
    }

    private static String getAppHost(){
        return host(isUserTest ? hostTest : hostOnLine) + "/app/";
    }

    public static String getLoginUrl(){
        return getUserHost() + "login?";
    }

    public static String getUploadUrl(){
        return getUserHost() + "upload?";
    }

    public static String getBindUrl(){
        return getUserHost() + "bind?";
    }

    public static String getAppVersionUrl(){
        return getAppHost() + "channel/version?";
    }


    public static String getABUrl() {return getUserHost() + "abtest/client_conf/all?";}

    public static String getOptionConfigUrl(){return getUserHost() + "options?";}

    public static String getUserStatusUrl(){return getUserHost() + "user-status?";}

    public static String getLogSaveUrl(){return getUserHost() + "log?";}

    public static String getHasNewReplayUrl(){return getUserHost() + "feedback/has-new?";}

    public static String getMonitorUrl(){//监控上报
        // Any one of the five test flags switches monitoring to the test address, not only
        // isMonitor.
        return host(isMonitor || isUserTest || isPayTest || isPushTest || isFilter  ? "http://10.60.255.16:8015" : "https://gamecloud.game.vendor.example") + "/rest/gamecloud/gw/monitor";
    }

    public static String getSensitiveUrl(){
        return host(isFilter ? hostTest : hostOnLine) + "/game/sensitive/filter/client";
    }

    public static String getPushUrl(String pushUrl){
        // The caller's segment is appended as is. For example, PUSH_REGISTER yields
        // "<base>/game/push/register".
        return host(isPushTest ? hostTest : hostOnLine) + "/game/push/" + pushUrl;
    }

    public static String getKsUserCenterUrl(){
        // The hasChange query value is copied unencoded from the developer property
        // kwai_tourist_allow, read at call time.
        return getUserHost() + "web/app/user/center?hasChange=" + GlobalData.getProperties().getProperty("kwai_tourist_allow");
    }

    public static String getUserFeedBackUrl(){
        return host(isUserTest ? "http://node-dev3.test.vendorcdn.example" : "https://app.vendor.example") + "/feedback/center";
    }


    /**
     * A fixed address that does not go through host(), so the allin_server_host override does not
     * change it.
     */
    public static final String HOST_GET_USER_IP = "https://center-api.game.vendor.example/rest/w/game/center/pay/ip";           //获取用户的数据IP
    public static String getActiveUrl(){return getAppHost() + "ad/active";}

    public static String getCDKeyUrl(){return getUserHost() + "gift-pack/cdkey/exchange";}

    public static String getIDIPUrl(){return getUserHost() + "gift-pack/idip/record";}

    public static String getFollow(){return getUserHost() + "relation/following";}

    public static String getFriend(){return getUserHost() + "relation/friends";}

    public static String getPayReport(){return getAppHost() + "ad/action/pay"; }

    public static String getVoipUrl(){ return getUserHost() + "chat-room/"; }

    public static String getUserInfo(){return getUserHost() + "user_info";}

    public static String getOpenUrl(){return getUserHost() + "relation/openid"; }

    public static String getAdDift(){ return getAppHost() + "ad/drift";}

    public static String getDeviceReport(){return getUserHost() + "report";}

    public static String getPayApi(){
        return host(isPayTest ? hostPayTest : hostPay) + "api/";
    }

    public static int getUniqueRequestCodeId(){
        // Returns 1000, then 1001, and so on. After Integer.MAX_VALUE the int arithmetic wraps to
        // negative values.
        return sRequestCodeId.getAndIncrement();
    }

    public static String getKsPhotos(){
        return getUserHost() + "ksphotos";
    }

    public static String getKsPhoto(){
        return getUserHost() + "ksphoto";
    }

    public static String getAgreementConfig(){return getAutoRenewalUrl() + "/config";}

    public static String getAgreementApply(){return getAutoRenewalUrl() + "/apply";}

    public static String getAgreementQuery(){
        // Built straight from the pay base, not from getAutoRenewalUrl, so the path is
        // "api/subscribe/query" rather than falling under "api/agreement".
        return host(isPayTest ? hostPayTest : hostPay) + "api/subscribe/query";
    }

    public static String getEncrypt(){
        return getUserHost() + "data/encrypt";
    }
}
