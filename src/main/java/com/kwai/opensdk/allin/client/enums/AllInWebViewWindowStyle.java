/*
 * Choices of how a web view is shown: full screen or floating.
 */
package com.kwai.opensdk.allin.client.enums;

public enum AllInWebViewWindowStyle {
    FullScreen,
    FloatWindow
}
