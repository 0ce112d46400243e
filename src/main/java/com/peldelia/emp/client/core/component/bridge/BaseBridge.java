/*
 * Base for bridges: keeps the activity the bridge was made for, which subclasses use as their
 * Context.
 */
package com.peldelia.emp.client.core.component.bridge;

import com.peldelia.emp.client.core.BaseActivity;

/**
 * What page scripts reach through empBridge: a bridge is made once per activity, and its methods
 * take the call's JSON params and answer through EventManager.callBack.
 */
public class BaseBridge {

    protected BaseActivity context;

    /**
     * callBridge constructs bridges through exactly this constructor signature, so subclasses need
     * one too.
     */
    public BaseBridge(BaseActivity context) {
        this.context = context;
    }
}
