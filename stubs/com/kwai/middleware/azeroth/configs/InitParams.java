// Stand-in for the maker's middleware init parameters (outside code, not served): the getters the
// SDK implements when it starts the middleware.
package com.kwai.middleware.azeroth.configs;

import com.kwai.middleware.azeroth.network.InitApiRequesterParams;

public interface InitParams {

    InitCommonParams getCommonParams();

    InitCameraSdkParams getCameraSdkParams();

    InitApiRequesterParams getApiRequesterParams();

    long sdkConfigRequestBkgIntervalMs();
}
