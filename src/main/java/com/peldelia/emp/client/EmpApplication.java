package com.peldelia.emp.client;

import android.app.Application;

import com.hjq.toast.ToastUtils;
import com.peldelia.emp.client.manager.ConfigManager;
import com.peldelia.emp.client.manager.ResourceManager;

/**
 * Hands the app context to the static managers, which receivers and services use with no
 * activity around.
 */
public class EmpApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ResourceManager.init(this);
        ConfigManager.init();
        ToastUtils.init(this);
    }
}
