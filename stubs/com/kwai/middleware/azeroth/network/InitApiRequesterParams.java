// Stand-in for the maker's middleware network parameters (outside code, not served): hosts and
// HTTP client settings the SDK supplies.
package com.kwai.middleware.azeroth.network;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public interface InitApiRequesterParams {

    List<String> getHosts();

    void reprocessOkHttpClientBuilder(OkHttpClient.Builder builder);

    List<Interceptor> getCustomApiInterceptors();

    boolean useHttps();

    BaseApiParams getApiParams();

    boolean useStandardSSLSocketFactory();
}
