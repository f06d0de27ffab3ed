// Stand-in for the share module, which is outside code and not served: just the class that the SDK
// looks for by name to know that the module is in the app. It shares nothing.
package com.kwai.opensdk.kwaishare;

public class KwaiShare {
}
