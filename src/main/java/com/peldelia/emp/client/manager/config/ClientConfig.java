/*
 * Holds six text settings as a plain bean, with one getter and one setter for each. Nothing is
 * checked or converted here, so every value stays exactly as it was set, and any value never set
 * reads as null.
 */
package com.peldelia.emp.client.manager.config;

/**
 * The client's settings: defaults from assets/client_config.json, saved values from
 * SharedPreferences (see ConfigManager).
 */
public class ClientConfig {

    /**
     * Channel and ResourceManager.getRemoteSrc join this to a path that starts with "/" by plain
     * concatenation, so a value ending in "/" gives a doubled slash.
     */
    private String appUrl;
    private String notifyToken;
    private String entryAppId;
    private String seqId;
    private String messageServerAddress;
    /**
     * Kept as text like every other field, so no number parsing happens in this class.
     */
    private String messageServerPort;

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getNotifyToken() {
        return notifyToken;
    }

    public void setNotifyToken(String notifyToken) {
        this.notifyToken = notifyToken;
    }

    public String getEntryAppId() {
        return entryAppId;
    }

    public void setEntryAppId(String entryAppId) {
        this.entryAppId = entryAppId;
    }

    public String getSeqId() {
        return seqId;
    }

    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }

    public String getMessageServerAddress() {
        return messageServerAddress;
    }

    public void setMessageServerAddress(String messageServerAddress) {
        this.messageServerAddress = messageServerAddress;
    }

    public String getMessageServerPort() {
        return messageServerPort;
    }

    public void setMessageServerPort(String messageServerPort) {
        this.messageServerPort = messageServerPort;
    }
}
