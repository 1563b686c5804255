/*
 * Carries the target package and class of a plugin component. It sets no component itself;
 * DLPluginManager.startPluginActivity sets it from these two fields before launching.
 */
package com.evdelix.dynamicload.internal;

import android.content.Intent;

/**
 * @name 功能: 启动插件组件的 Intent，记录插件包名与插件类
 */
public class DLIntent extends Intent {

    private String mPluginPackage;
    private Class<?> mPluginClass;

    public DLIntent(String pluginPackage, Class<?> pluginClass) {
        super();
        this.mPluginPackage = pluginPackage;
        this.mPluginClass = pluginClass;
    }

    public String getPluginPackage() {
        return mPluginPackage;
    }

    public Class<?> getPluginClass() {
        return mPluginClass;
    }
}
