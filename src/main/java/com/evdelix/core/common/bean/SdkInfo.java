/*
 * Keeps the game's SDK settings in one lazily created instance. The app id and channel go into
 * every request's public params, the app key goes only into the signature, and the role info is
 * held for callers.
 */
package com.evdelix.core.common.bean;

import java.util.Map;

/**
 * @name 功能: 游戏初始化时传入的 SDK 参数
 */
public class SdkInfo {

    private static SdkInfo instance;

    private String appId;
    /**
     * Appended to the signed text but never put into the request map itself.
     */
    private String appKey;
    private String unionChannel;
    //游戏上报的角色信息：角色、等级、区服
    private Map<String, String> roleInfo;

    public static synchronized SdkInfo getInstance() {
        if (instance == null) {
            instance = new SdkInfo();
        }
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getUnionChannel() {
        return unionChannel;
    }

    public void setUnionChannel(String unionChannel) {
        this.unionChannel = unionChannel;
    }

    public Map<String, String> getRoleInfo() {
        return roleInfo;
    }

    /**
     * Stores the caller's map itself, not a copy.
     */
    public void setRoleInfo(Map<String, String> roleInfo) {
        this.roleInfo = roleInfo;
    }
}
