/*
 * Assembles signed request parameters for the SDK server. getServerPublicParams starts a map with
 * the app id, channel and a time stamp, and the caller adds its own fields. putSignAndExtraData
 * then adds device data and an MD5 sign over all entries plus the app key. The server and socket
 * addresses are static and must be set before any request is built.
 */
package com.evdelix.core.common.bean;

import com.evdelix.core.utils.GsonCreator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * @name 功能: SDK 服务器地址与请求公共参数、签名
 */
public class ServiceInfo {

    //SDK 服务器 HTTP 地址，由游戏设置
    private static String serverUrl;
    //悬浮窗菜单 socket 地址，由游戏设置
    private static String socketUrl;

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        ServiceInfo.serverUrl = serverUrl;
    }

    public static String getSocketUrl() {
        return socketUrl;
    }

    public static void setSocketUrl(String socketUrl) {
        ServiceInfo.socketUrl = socketUrl;
    }

    /**
     * 公共参数
     */
    public static Map<String, Object> getServerPublicParams() {
        Map<String, Object> map = new TreeMap<>();
        map.put("union_app_id", SdkInfo.getInstance().getAppId());
        map.put("union_channel", SdkInfo.getInstance().getUnionChannel());
        // Whole seconds since the epoch, as a string; for example, 1234567 ms gives "1234".
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        return map;
    }

    /**
     * 加入设备附加信息 extra_data，再按 key 排序拼接 key=value&...，末尾接 appKey，取 MD5 作为 sign
     */
    public static Map<String, Object> putSignAndExtraData(Map<String, Object> map) {
        // Mutates and returns the same map, and adding extra_data first means the sign covers it.
        // Example: {a=1, b=2} with app key K signs the text "a=1&b=2K".
        map.put("extra_data", GsonCreator.create().toJson(DeviceInfo.getInstance().getExtraData()));
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(map).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        sb.append(SdkInfo.getInstance().getAppKey());
        map.put("sign", md5(sb.toString()));
        return map;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the digest as positive, and %032x pads to 32 hex digits, so leading
            // zero bytes are kept.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
