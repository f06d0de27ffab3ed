// Stand-in for the carrier one-tap login SDK's result callback (the CUCC carrier), which is outside
// code and not rebuilt here. It holds only the member that CUCCPWFree implements.
package com.unicom.xiaowo.account.shield;

public interface ResultListener {
    void onResult(String json);
}
