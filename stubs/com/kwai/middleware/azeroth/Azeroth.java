// Stand-in for the maker's middleware entry point, which is outside code and not served: it keeps
// the init parameters the SDK hands it and answers from them. It starts no middleware services.
package com.kwai.middleware.azeroth;

import com.kwai.middleware.azeroth.configs.InitParams;

public class Azeroth {

    private static final Azeroth INSTANCE = new Azeroth();

    private volatile InitParams initParams;

    public static Azeroth get() {
        return INSTANCE;
    }

    public void init(InitParams params) {
        this.initParams = params;
    }

    /**
     * False until init has run.
     */
    public boolean isDebugMode() {
        InitParams params = initParams;
        return params != null && params.getCommonParams().isDebugMode();
    }
}
