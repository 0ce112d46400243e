/*
 * Turns a callback name and Java values into a JavaScript call string and runs it in the
 * activity's engine. The activity must be a BaseActivity, since the engine comes from it.
 */
package com.peldelia.emp.client.core.component;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.core.javascriptEngine.IJavascriptEngine;
import com.peldelia.emp.client.debug.Log;

/**
 * Calls the page's JavaScript back.
 */
public class EventManager {

    /**
     * Runs the page's function of that name with the args as JSON values, in the activity's JS
     * engine. A name with no function is logged and skipped.
     */
    public static void callBack(Activity activity, String name, Object... args) {
        IJavascriptEngine engine = ((BaseActivity) activity).getJavascriptEngine();
        // toJSONString quotes and escapes the name, so any name makes a valid string literal:
        // "onOk" gives window["onOk"].
        String function = "window[" + JSON.toJSONString(name) + "]";
        // Only an exact Boolean.TRUE result counts; false, null or any other value skips the call.
        if (!Boolean.TRUE.equals(engine.evaluate("typeof " + function + " === 'function'"))) {
            Log.d("EventManager", "no function " + name + ", callback skipped");
            return;
        }
        StringBuilder call = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            // Each argument is written as JSON: "a" and 3 give window["cb"]("a",3).
            call.append(i > 0 ? "," : "").append(JSON.toJSONString(args[i]));
        }
        engine.evaluate(call.append(')').toString());
    }

    /**
     * Runs the page's function of that name with the elements of the JSON array as its
     * arguments; "" gives none.
     */
    public static void callBack(Activity activity, String name, String jsonArgs) {
        // "[1,\"x\"]" gives two arguments, 1 and "x".
        callBack(activity, name, jsonArgs.isEmpty() ? new Object[0] : JSON.parseArray(jsonArgs).toArray());
    }

    /** The values as the arguments of a callback. */
    public static Object[] getArgs(Object... args) {
        return args;
    }
}
