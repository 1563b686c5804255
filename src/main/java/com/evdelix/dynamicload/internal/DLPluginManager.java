/*
 * Starts plugin activities in this process: the shared instance turns a DLIntent's stored package
 * and class into its component and passes it to startActivity.
 */
package com.evdelix.dynamicload.internal;

import android.content.Context;

/**
 * @name 功能: 插件管理
 */
public class DLPluginManager {

    private static DLPluginManager sInstance;

    /**
     * The context argument is not used.
     */
    public static synchronized DLPluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DLPluginManager();
        }
        return sInstance;
    }

    /**
     * 启动插件 Activity：插件在本进程内运行，组件即插件包中的插件类
     */
    public void startPluginActivity(Context context, DLIntent dlIntent) {
        dlIntent.setClassName(dlIntent.getPluginPackage(), dlIntent.getPluginClass().getName());
        context.startActivity(dlIntent);
    }
}
