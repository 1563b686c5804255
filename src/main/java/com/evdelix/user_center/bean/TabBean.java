/*
 * Represents one menu tab from the server reply; FloatWindowWebSocketManager fills it from JSON,
 * since it has getters only.
 */
package com.evdelix.user_center.bean;

/**
 * @name 功能: 悬浮窗菜单页签，服务器下发
 */
public class TabBean {

    //target_tab 所指的页签代码
    private String code;
    private String title;
    private String url;

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
