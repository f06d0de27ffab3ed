/*
 * Converts the server's certification object into this value and back into JSON text, which
 * GameToken stores. Both directions use the keys enabled, verified, restricted and name.
 */
package com.kwai.opensdk.common.data;

import org.json.JSONObject;

/**
 * Real-name certification state of an account, from the server's "certification" object:
 * whether certification is switched on for it, whether the user has passed it, whether an
 * uncertified account may still play restricted instead of being logged out, and the name shown.
 */
public class CertificationInfo {
    private boolean enabled;
    private boolean verified;
    private boolean restricted;
    private String name;

    /**
     * Returns null for a null object.
     */
    public static CertificationInfo toCertificationInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        CertificationInfo info = new CertificationInfo();
        // Missing keys read as false and "", so an empty object means certification is off.
        info.enabled = json.optBoolean("enabled");
        info.verified = json.optBoolean("verified");
        info.restricted = json.optBoolean("restricted");
        info.name = json.optString("name");
        return info;
    }

    /**
     * Same keys as toCertificationInfo reads; "" for null.
     */
    public static String toJson(CertificationInfo info) {
        if (info == null) {
            return "";
        }
        try {
            JSONObject json = new JSONObject();
            json.put("enabled", info.enabled);
            json.put("verified", info.verified);
            json.put("restricted", info.restricted);
            // JSONObject.put with a null value removes the key, so a null name is absent from the
            // text and reads back as "".
            json.put("name", info.name);
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * True when certification is switched on and the user has still to pass it.
     */
    public boolean isCertified() {
        // For example, enabled true and verified false give true; with certification switched off
        // the result is false, whatever verified holds.
        return enabled && !verified;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public String getName() {
        return name;
    }
}
