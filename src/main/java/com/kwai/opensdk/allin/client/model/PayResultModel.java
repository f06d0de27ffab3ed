/*
 * Holds the pay extension text and serializes it as {"extension": value}.
 */
package com.kwai.opensdk.allin.client.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResultModel {

    private String extension;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            // A null extension is not written, since JSONObject.put with a null value removes the
            // key, so toJSON then gives "{}".
            json.put("extension", extension);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }
}
