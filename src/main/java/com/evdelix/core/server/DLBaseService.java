package com.evdelix.core.server;

import android.app.Service;

/**
 * @name 功能: 插件服务基类
 */
public abstract class DLBaseService extends Service {

    /**
     * 承载插件服务的 Service：由 Android 按 manifest 直接运行时即为自身
     */
    public Service getProxyService() {
        return this;
    }
}
