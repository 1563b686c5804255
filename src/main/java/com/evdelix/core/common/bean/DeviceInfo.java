/*
 * Builds the device map that ServiceInfo serializes as extra_data: model, brand, OS release, and
 * the package name of the Context passed to UnionSDK.init.
 */
package com.evdelix.core.common.bean;

import android.os.Build;

import com.evdelix.core.UnionSDK;

import java.util.Map;
import java.util.TreeMap;

/**
 * @name 功能: 设备信息
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /**
     * 设备附加信息：机型、品牌、系统版本、包名
     */
    public Map<String, String> getExtraData() {
        // A TreeMap keeps the keys sorted, so each call produces JSON text with the same key
        // order.
        Map<String, String> extraData = new TreeMap<>();
        extraData.put("device_model", Build.MODEL);
        extraData.put("device_brand", Build.BRAND);
        extraData.put("os_version", Build.VERSION.RELEASE);
        extraData.put("package_name", UnionSDK.getInstance().getContext().getPackageName());
        return extraData;
    }
}
