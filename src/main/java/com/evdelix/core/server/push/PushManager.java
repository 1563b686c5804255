/*
 * Fetches exit push content for a user and caches it for the exit dialog. loadExitPushInfo builds
 * signed parameters through ServiceInfo and POSTs them as JSON to the server URL plus /exit_push.
 * On a reply with code 0, it stores the reply's data field as JSON text in SharedPreferences. The
 * I/O is blocking, so it must run off the main thread, and failures are only logged, leaving any
 * earlier stored value in place.
 */
package com.evdelix.core.server.push;

import android.content.Context;

import com.evdelix.core.UnionSDK;
import com.evdelix.core.common.bean.ServiceInfo;
import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.core.utils.GsonCreator;
import com.evdelix.core.utils.LogUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * @name 功能: 退出推送
 */
public class PushManager {

    //退出弹窗从这里读取推送信息
    public static final String SP_EXIT_PUSH = "evdelix_exit_push";
    public static final String KEY_EXIT_PUSH_INFO = "exit_push_info";
    private static final String EXIT_PUSH_PATH = "/exit_push";

    /**
     * 向服务器请求退出推送信息，成功后保存到 SharedPreferences
     */
    public void loadExitPushInfo(UnionUserInfo userInfo) {
        Map<String, Object> map = ServiceInfo.getServerPublicParams();
        map.put("access_token", userInfo.getAccess_token());
        map.put("union_user_account", userInfo.getUnion_user_account());
        // Signing comes after the user fields are added so the sign covers them; anything put into
        // the map afterwards would go out unsigned.
        map = ServiceInfo.putSignAndExtraData(map);

        try {
            // The path is appended as is, so a server URL ending in a slash yields a double slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(ServiceInfo.getServerUrl() + EXIT_PUSH_PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(GsonCreator.create().toJson(map).getBytes(StandardCharsets.UTF_8));
            out.close();

            StringBuilder body = new StringBuilder();
            // For an HTTP error status, getInputStream throws IOException, which lands in the
            // catch below.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line);
            }
            reader.close();

            JsonObject reply = JsonParser.parseString(body.toString()).getAsJsonObject();
            if (reply.get("code").getAsInt() == 0) {
                // apply writes to disk asynchronously, but a contains call on the same preferences
                // sees the new value at once.
                UnionSDK.getInstance().getContext().getSharedPreferences(SP_EXIT_PUSH, Context.MODE_PRIVATE)
                        .edit().putString(KEY_EXIT_PUSH_INFO, reply.get("data").toString()).apply();
            } else {
                LogUtil.e("loadExitPushInfo failure: " + reply.get("msg").getAsString());
            }
        } catch (IOException e) {
            LogUtil.e("loadExitPushInfo failure: " + e);
        }
    }
}
