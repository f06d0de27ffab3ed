// Stand-in for the carrier one-tap login SDK's result callback (the CMCC carrier), which is outside
// code and not rebuilt here. It holds only the member that CMCCPWFree implements.
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(JSONObject result);
}
