/*
 * Holds the logged-in user's token, account, app id and channel as plain fields, each null until
 * its setter runs. PushManager sends the token and account, and the SdkProtocol receives the whole
 * object.
 */
package com.evdelix.core.common.bean;

/**
 * @name 功能: 登录用户信息
 */
public class UnionUserInfo {

    /**
     * Sent as access_token in the exit push request.
     */
    private String access_token;
    private String union_user_account;
    private String union_app_id;
    private String union_channel;

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getUnion_user_account() {
        return union_user_account;
    }

    public void setUnion_user_account(String union_user_account) {
        this.union_user_account = union_user_account;
    }

    public String getUnion_app_id() {
        return union_app_id;
    }

    public void setUnion_app_id(String union_app_id) {
        this.union_app_id = union_app_id;
    }

    public String getUnion_channel() {
        return union_channel;
    }

    public void setUnion_channel(String union_channel) {
        this.union_channel = union_channel;
    }
}
