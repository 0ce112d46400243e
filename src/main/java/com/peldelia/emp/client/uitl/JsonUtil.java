/*
 * Two fastjson helpers: one prints an object compactly, the other wraps a callback value in a
 * one-element JSONArray, either as a parsed object or as the raw string.
 */
package com.peldelia.emp.client.uitl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class JsonUtil {

    /** The JSON text on one line. */
    public static String toOneLineString(JSONObject json) {
        return json.toJSONString();
    }

    /** The data as the one argument of a callback: parsed as an object when isObject is true. */
    public static JSONArray dealCallBackData(String data, boolean isObject) {
        JSONArray args = new JSONArray();
        // With isObject false the string is added as it is, without parsing.
        args.add(isObject ? JSON.parseObject(data) : data);
        return args;
    }
}
