/*
 * Ad settings as public fields: a type, a list of types, and JSON objects keyed by int.
 */
package com.kwai.opensdk.allin.client.model;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class AdConfig {

    public int type;
    public List<Integer> types;
    public Map<Integer, JSONObject> adDrifts;
}
