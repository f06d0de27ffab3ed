/*
 * Builds event maps for login and payment tracking and sends each one through SDKReport.report,
 * under a fixed event key or one the caller gives. Every event carries a traceId from
 * TraceManager: login clicks use the click trace id, the game's pay call uses the pay-call id,
 * payment steps use the pay trace id and login events use the login trace id. When a pay-prepare
 * failure with one of the three known error codes comes without a message, getErrorMsg supplies a
 * default text.
 */
package com.kwai.opensdk.allin.internal;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TraceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 相关统计
 */
public class Statics {

    private static final String TRACE_ID = "traceId";
    /**
     * Error codes that getErrorMsg knows; for any other code the caller's message passes through
     * unchanged.
     */
    public static final int CODE_NETWORK_ERROR = 101;
    public static final int CODE_SDK_INNER_ERROR = 102;
    public static final int CODE_UN_LOGIN_ERROR = 103;

    /**
     * 记录点击登录（拉起登录界面）
     */
    public static void logLoginClickWithUI() {
        Map<String, String> extraData = new HashMap<>(2);
        extraData.put(TRACE_ID, TraceManager.getInstance().getClickTraceId());
        // Code 0 marks a login started from the SDK's own login UI, apart from the per-type codes
        // set in logLoginClickWithType.
        extraData.put("loginType", "0");
        SDKReport.report("allin_sdk_click_login", extraData);
    }

    public static void logLoginClickWithType(UserType.Login type) {
        Map<String, String> extraData = new HashMap<>(2);
        extraData.put(TRACE_ID, TraceManager.getInstance().getClickTraceId());
        // STAND_ALONE and VISITOR share code 2. A null type or any value not listed sends the
        // event with only the traceId and no loginType.
        if (type != null) {
            switch (type) {
                case CHANNEL:
                    extraData.put("loginType", "1");
                    break;
                case STAND_ALONE:
                case VISITOR:
                    extraData.put("loginType", "2");
                    break;
                case PHONE:
                    extraData.put("loginType", "3");
                    break;
                case WEIXIN:
                    extraData.put("loginType", "5");
                    break;
                case QQ:
                    extraData.put("loginType", "6");
                    break;
                default:
                    break;
            }
        }
        SDKReport.report("allin_sdk_click_login", extraData);
    }

    public static void logPayFuncCall(PayModel payModel) {

        Map<String, String> extraData = new HashMap<>();
        extraData.put(TRACE_ID, TraceManager.getInstance().getPayCallTraceId());
        if (payModel != null) {
            // A null or empty order id or product id is sent as an empty string; with a null
            // payModel both keys are left out.
            extraData.put("thirdPartyTradeNo", TextUtils.isEmpty(payModel.getOrderId()) ? "" : payModel.getOrderId());
            extraData.put("productId", TextUtils.isEmpty(payModel.getProductId()) ? "" : payModel.getProductId());
        }

        SDKReport.report("game_call_allin_pay_func", extraData);
    }

    /**
     * 支付开始
     */
    public static void logPayStart() {
        Map<String, String> extraData = new HashMap<>();
        extraData.put("pay_model", "client");
        extraData.put(TRACE_ID, TraceManager.getInstance().getPayTraceId());
        SDKReport.report("allin_sdk_pay_start", extraData);

    }

    /**
     * 支付预下单结果
     */
    public static void logPreparePayResult(int result, String errorMsg, String outTradeNo) {
        Map extraData = new HashMap();
        // String concatenation turns a null outTradeNo into the text "null" and not an empty
        // value.
        extraData.put("result", "" + result);
        // For example, result 101 with an empty errorMsg records "network error", while result 101
        // with "timeout" keeps "timeout".
        extraData.put("errorMsg", getErrorMsg(result, errorMsg));
        extraData.put("outTradeNo", "" + outTradeNo);
        extraData.put(TRACE_ID, TraceManager.getInstance().getPayTraceId());

        SDKReport.report("allin_sdk_prepare_pay_result", extraData);
    }


    /**
     * 支付处理过程中的日志
     */
    public static void logAllinPayEvent(String eventKey, Map<String, String> eventType) {
        // A non-null map is reused, so the caller's own map gains the traceId entry and loses any
        // traceId it already held.
        Map<String, String> extraData = eventType;
        if (null == eventType)
            extraData = new HashMap<>();
        extraData.put(TRACE_ID, TraceManager.getInstance().getPayTraceId());
        SDKReport.report(eventKey, extraData);
    }

    /**
     * 登录时候用户点击曝光
     */
    public static void logAllinLoginShowOrClickEvent(String eventKey, Map<String, String> eventType) {
        // Handled the same way as logAllinPayEvent, but the map is stamped with the login trace
        // id.
        Map<String, String> extraData = eventType;
        if (null == eventType)
            extraData = new HashMap<>();
        extraData.put(TRACE_ID, TraceManager.getInstance().getLoginTraceId());
        SDKReport.report(eventKey, extraData);
    }

    /**
     * 登录结果
     */
    public static void logAllinLoginResult(Map<String, String> result) {
        Map<String, String> extraData = null;
        // A non-empty map is changed in place. A null or empty map is replaced by a new map that
        // holds only the traceId.
        if (result != null && result.size() > 0) {
            extraData = result;
            extraData.put(TRACE_ID, TraceManager.getInstance().getLoginTraceId());
        } else {
            extraData = new HashMap<>();
            extraData.put(TRACE_ID, TraceManager.getInstance().getLoginTraceId());
        }
        SDKReport.report("allin_sdk_login", extraData);

    }

    /**
     * 支付结果
     */
    public static void logPayResult(Map<String, String> result) {
        Map<String, String> extraData = null;
        // Handled the same way as logAllinLoginResult, but with the pay trace id and the
        // allin_sdk_pay key.
        if (result != null && result.size() > 0) {
            extraData = result;
            extraData.put(TRACE_ID, TraceManager.getInstance().getPayTraceId());
        } else {
            extraData = new HashMap<>();
            extraData.put(TRACE_ID, TraceManager.getInstance().getPayTraceId());
        }
        SDKReport.report("allin_sdk_pay", extraData);

    }

    private static String getErrorMsg(int errorCode, String errorMsg) {
        // Defaults apply only when the message is null or empty. For example, code 103 with ""
        // gives the not-logged-in text, while code 103 with "x" keeps "x", and code 500 with ""
        // returns "".
        if (errorCode == CODE_NETWORK_ERROR && TextUtils.isEmpty(errorMsg)) {
            return "network error";
        } else if (errorCode == CODE_SDK_INNER_ERROR && TextUtils.isEmpty(errorMsg)) {
            return "sdk 内部错误";
        } else if (errorCode == CODE_UN_LOGIN_ERROR && TextUtils.isEmpty(errorMsg)) {
            return "未登录";
        } else {
            return errorMsg;
        }
    }
}
