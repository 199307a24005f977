/*
 * Immutable holder of the three AIHelp settings. AppConfigManager.getAiHelpConfig builds it, and
 * returns null instead when aihelp_app_key is empty; the getters return the values exactly as
 * given.
 */
package com.cynorix.msdk.core.config;

/**
 * AIHelp 模块的配置，取自 app 配置的 aihelp_app_key / aihelp_domain / aihelp_app_id
 */
public class AIHelpConfig {
    private final String appKey;
    private final String appDomain;
    private final String appID;

    public AIHelpConfig(String appKey, String appDomain, String appID) {
        this.appKey = appKey;
        this.appDomain = appDomain;
        this.appID = appID;
    }

    public String getAIHelpAppKey() {
        return appKey;
    }

    public String getAIHelpAppDomain() {
        return appDomain;
    }

    public String getAIHelpAppID() {
        return appID;
    }
}
