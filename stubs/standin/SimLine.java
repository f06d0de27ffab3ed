// Part of the carrier one-tap login stand-ins (com.cmic.sso.sdk.auth.AuthnHelper and
// com.unicom.xiaowo.account.shield.UniAccountHelper): where the carriers' SDKs ask the operator's
// gateway, they read the SIM's line number through TelephonyManager, as the device gives it.
package standin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class SimLine {

    private SimLine() {
    }

    /**
     * The SIM's number as digits without the country code, or null when it cannot be read.
     */
    public static String number(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String line = tm == null ? null : tm.getLine1Number();
            if (TextUtils.isEmpty(line)) {
                return null;
            }
            String digits = line.replaceAll("[^0-9]", "");
            if (digits.length() == 13 && digits.startsWith("86")) {
                digits = digits.substring(2);
            }
            return digits.length() >= 7 ? digits : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The number as the carriers show it before sign-in, e.g. "138****0000".
     */
    public static String masked(String number) {
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /**
     * The sign-in token: the app id and, after a ':', the number, which the sign-in stand-in reads.
     */
    public static String token(String appId, String number) {
        return appId + ":" + number;
    }
}
