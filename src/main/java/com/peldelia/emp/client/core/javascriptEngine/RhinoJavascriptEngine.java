/*
 * Wraps one Rhino global scope per activity. Every call enters a Context on the calling thread,
 * runs the script interpreted and exits in finally. The methods are synchronized on the engine, so
 * scripts from different threads never interleave in the shared scope. Scripts reach Java through
 * the EmpBridge object, and callBridge makes bridge objects by reflection and keeps them per
 * activity.
 */
package com.peldelia.emp.client.core.javascriptEngine;

import com.alibaba.fastjson.JSON;
import com.peldelia.emp.client.core.BaseActivity;
import com.peldelia.emp.client.manager.ResourceManager;
import com.peldelia.emp.client.uitl.FileUtil;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity's JS engine on Rhino, interpreted so that it runs on Android too. Its global is
 * "window"; assets/emp.js defines Emp, and "empBridge" reaches Java.
 */
public class RhinoJavascriptEngine implements IJavascriptEngine {

    /**
     * Bridge name "X" gives com.peldelia.emp.client.core.nativeAbility.X; a name containing a dot
     * is used as it is.
     */
    private static final String BRIDGE_PACKAGE = "com.peldelia.emp.client.core.nativeAbility.";

    private final BaseActivity activity;
    private final ScriptableObject scope;
    /**
     * Bridges by name, made on first call and kept for the engine's lifetime; guarded by
     * synchronizing on the map.
     */
    private final Map<String, Object> bridges = new HashMap<String, Object>();

    public RhinoJavascriptEngine(BaseActivity activity) {
        this.activity = activity;
        // Context.enter binds a Context to this thread; every enter is paired with the exit in
        // finally.
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            // window is the global object itself, so window.foo and foo are the same variable,
            // which EventManager's window[name] lookups rely on.
            scope.put("window", scope, scope);
            scope.put("empBridge", scope, Context.javaToJS(new EmpBridge(), scope));
        } finally {
            Context.exit();
        }
        // Runs after window and empBridge are set, so emp.js can use both at load time.
        evaluate(new String(FileUtil.read("emp.js"), StandardCharsets.UTF_8));
    }

    @Override
    public synchronized Object evaluate(String script) {
        Context cx = enter();
        try {
            // Strings, booleans and numbers come back as Java String, Boolean and Double, which
            // EventManager's Boolean.TRUE test needs. A script error propagates as a
            // RhinoException after exit.
            return Context.jsToJava(cx.evaluateString(scope, script, "page", 1, null), Object.class);
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized void put(String name, Object value) {
        // The returned Context is not needed; javaToJS only requires one to be entered on this
        // thread.
        enter();
        try {
            scope.put(name, scope, Context.javaToJS(value, scope));
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /** What page scripts call as "empBridge". */
    public class EmpBridge {

        /** Runs a page's script: from the install root's src, else from assets/. */
        public void includeFile(String path) {
            String file = ResourceManager.convertHtmlFileName(ResourceManager.getResourcePathFromSrc(path));
            if (!FileUtil.isFileExist(file)) {
                file = ResourceManager.convertToAssetPath(file);
            }
            // Runs in the same global scope, so the file's top-level names become page globals. It
            // re-enters evaluate while the script that called it still holds the engine's lock,
            // which works because Java monitors are reentrant.
            evaluate(new String(FileUtil.read(file), StandardCharsets.UTF_8));
        }

        /**
         * Calls a bridge's method with its JSON params. A bridge name without a package is one
         * in core.nativeAbility; each bridge is made once for the activity.
         */
        public Object callBridge(String bridgeName, String method, String params) throws Exception {
            Object bridge;
            // Two threads asking for the same new bridge make it only once.
            synchronized (bridges) {
                bridge = bridges.get(bridgeName);
                if (bridge == null) {
                    String className = bridgeName.contains(".") ? bridgeName : BRIDGE_PACKAGE + bridgeName;
                    // The class needs a public constructor taking BaseActivity; reflection
                    // failures propagate to the calling script.
                    bridge = Class.forName(className).getConstructor(BaseActivity.class).newInstance(activity);
                    bridges.put(bridgeName, bridge);
                }
            }
            // Only a public method taking exactly one fastjson JSONObject is found. Its return
            // value goes back to the script, and a void method gives null; exceptions it throws
            // arrive wrapped in InvocationTargetException.
            return bridge.getClass().getMethod(method, com.alibaba.fastjson.JSONObject.class)
                    .invoke(bridge, JSON.parseObject(params));
        }
    }
}
