/*
 * Builds a form of app id, game id and game token, runs each server call on AsyncTask's shared
 * background executor, and hands the reply text to parseData. parseData either returns the reply's
 * inner data object or reports the failure to the listener itself, so callers only act on a
 * non-null result. cash posts one item's sku and amount. showCashList fetches the offered items
 * and shows a picker on the UI thread. A pick starts a new cash call for that item, and closing
 * the picker reports the whole list through onCashCancel.
 */
package com.kwai.opensdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.NetUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends a cash request to the pay server, or shows the cash items the server offers and cashes
 * the one the user picks. The outcome goes to the listener.
 */
public class CashTask {
    /**
     * Supplies the game id and token for every request, the sku and amount for cash, and the
     * dialog title for showCashList.
     */
    private final CashParams params;
    private final ICashListener listener;

    public CashTask(CashParams params, ICashListener listener) {
        this.params = params;
        this.listener = listener;
    }

    /**
     * Returns at once. onCashSuccess runs only when parseData accepts the reply, and it gets the
     * data object serialized back to text.
     */
    public void cash(Activity activity) {
        final Map<String, String> form = baseParams();
        form.put("iap_sku", params.getIapSku());
        // The amount goes out as decimal text, e.g. 600 is sent as "600".
        form.put("iap_amount", String.valueOf(params.getIapAmount()));
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String result = NetUtil.postFrom(Constant.getPayApi() + "cash", form, new HashMap<String, String>());
                JSONObject data = parseData(result);
                if (data != null) {
                    listener.onCashSuccess(data.toString());
                }
            }
        });
    }

    public void showCashList(final Activity activity) {
        final Map<String, String> query = baseParams();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String result = NetUtil.get(Constant.getPayApi() + "cash/list", query, new HashMap<String, String>());
                JSONObject data = parseData(result);
                if (data == null) {
                    return;
                }
                JSONArray items = data.optJSONArray("list");
                // A reply with no list array gives an empty picker rather than a null pointer.
                final JSONArray list = items != null ? items : new JSONArray();
                final String[] names = new String[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    // Names line up with list by index, so the index the dialog passes to onClick
                    // selects the same JSON entry.
                    names[i] = list.optJSONObject(i).optString("name");
                }
                // The dialog has to be built on the UI thread. The activity may have closed while
                // the request ran, hence the isFinishing check before showing it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        new AlertDialog.Builder(activity)
                                .setTitle(params.getToast())
                                .setItems(names, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        JSONObject item = list.optJSONObject(which);
                                        // A fresh task replaces the list request's params with the
                                        // chosen sku and amount, while the game id, token and
                                        // listener carry over.
                                        new CashTask(new CashParams(params.getGameId(), params.getGameToken(),
                                                item.optString("sku"), item.optInt("amount")), listener).cash(activity);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Cancel reports the full offered list as a JSON array
                                        // string, not an empty result.
                                        listener.onCashCancel(list.toString());
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }

    /**
     * A new map on every call, so the iap_ keys that cash adds never leak into a showCashList
     * query.
     */
    private Map<String, String> baseParams() {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", KwaiAPIFactory.getAppId());
        map.put("game_id", params.getGameId());
        map.put("game_token", params.getGameToken());
        return map;
    }

    /**
     * Returns the server's data, or null after reporting the failure to the listener.
     */
    private JSONObject parseData(String result) {
        // A null or empty reply is treated as a network failure with code 1000.
        if (TextUtils.isEmpty(result)) {
            listener.onCashFailure(1000, "net error");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Success needs code to read as the string "1". optString also renders a numeric 1 as
            // "1", so both forms pass. On failure optInt yields the code, or 0 when it is absent
            // or not numeric.
            if (!"1".equals(jsonObject.optString("code"))) {
                listener.onCashFailure(jsonObject.optInt("code"), jsonObject.optString("message"));
                return null;
            }
            // data is read as text and parsed again, so a nested object and a JSON string both
            // work. A missing data field becomes "" and throws, which ends in the catch.
            return new JSONObject(jsonObject.optString("data"));
        } catch (Exception e) {
            // Any parse error, including a missing or non-object data field, is logged and
            // reported as 3013.
            Log.e("CashTask", "" + e.getMessage());
            listener.onCashFailure(3013, "cash result json error");
            return null;
        }
    }
}
