/*
 * Runs once per app process, before any activity, service or receiver object exists, so the static
 * setup done here is already in place for every entry point, including the push service started
 * when the process comes back with no UI.
 */
package com.peldelia.emp.client;

import android.app.Application;

import com.hjq.toast.ToastUtils;
import com.peldelia.emp.client.core.component.msg.MsgUtil;
import com.peldelia.emp.client.core.nativeAbility.wps.OfficeServiceUtils;
import com.peldelia.emp.client.manager.ConfigManager;
import com.peldelia.emp.client.manager.ResourceManager;

/**
 * Hands the app context to the static managers, which receivers and services use with no
 * activity around, then sets going the push service (or, with no message server, only the token)
 * and the binding to the WPS office service.
 */
public class EmpApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ResourceManager.init(this);
        ConfigManager.init();
        ToastUtils.init(this);
        MsgUtil.startMsgService(this);
        OfficeServiceUtils.getOfficeService();
    }
}
