// Stand-in for the Taobao shop SDK's JSON helper (com.taobao.tae.sdk.util.j): writes a bridge
// Result as a JSON object.
package com.taobao.tae.sdk.util;

import com.taobao.tae.sdk.model.Result;

import org.json.JSONException;
import org.json.JSONObject;

public class j {

    public static String a(Result<?> result) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", result.code);
            json.put("message", result.message);
            if (result.data != null) {
                json.put("data", JSONObject.wrap(result.data));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
