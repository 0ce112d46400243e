/*
 * Keeps one ClientConfig for the app. init must run after ResourceManager has a context and before
 * getClientConfig, which returns null until then. saveClientConfig replaces the config in memory
 * and writes it back as preferences, which the next init lays over the file.
 */
package com.peldelia.emp.client.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.peldelia.emp.client.manager.config.ClientConfig;
import com.peldelia.emp.client.uitl.FileUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Loads the client's settings: defaults from the settings file in assets/, then the values saved
 * in SharedPreferences over them.
 */
public class ConfigManager {

    private static final String SETTINGS_FILE = "client_config.json";
    private static final String PREFERENCES = "client_config";

    private static ClientConfig clientConfig;

    public static void init() {
        JSONObject settings = JSON.parseObject(
                new String(FileUtil.read(SETTINGS_FILE), StandardCharsets.UTF_8));
        // Saved preferences win over the file for any key both have, and keys found only in the
        // file keep their defaults.
        settings.putAll(getPreferences().getAll());
        clientConfig = settings.toJavaObject(ClientConfig.class);
    }

    public static ClientConfig getClientConfig() {
        return clientConfig;
    }

    public static void saveClientConfig(ClientConfig config) {
        clientConfig = config;
        SharedPreferences.Editor editor = getPreferences().edit();
        for (Map.Entry<String, Object> entry : ((JSONObject) JSON.toJSON(config)).entrySet()) {
            if (entry.getValue() != null) { // an unset value stays unset, not the text "null"
                // Every value is saved as text, so a boolean true becomes "true". fastjson turns
                // it back into the field's type when init converts the merged object.
                editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // commit writes synchronously, so the preferences are stored before this method returns.
        editor.commit();
    }

    private static SharedPreferences getPreferences() {
        return ResourceManager.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
