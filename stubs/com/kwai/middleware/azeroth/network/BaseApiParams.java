// Stand-in for the maker's middleware common request parameters (outside code, not served). The
// SDK only creates it with no values of its own.
package com.kwai.middleware.azeroth.network;

public class BaseApiParams {
}
