/*
 * Fetches the float-window menu tabs over a WebSocket and keeps the poll interval. Each
 * startFloatSocket call opens a fresh connection and sends the parameter map as JSON once open. It
 * turns the first reply into onSuccess or onFailure and then closes; a close without any reply
 * also ends in onFailure. The interval is state shared in the single instance, switched between
 * one and five minutes.
 */
package com.evdelix.user_center.internal;

import com.evdelix.core.common.bean.ServiceInfo;
import com.evdelix.core.interfaces.UnionCallBack;
import com.evdelix.core.utils.GsonCreator;
import com.evdelix.core.utils.LogUtil;
import com.evdelix.user_center.bean.TabBean;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.ArrayList;
import java.util.Map;

/**
 * @name 功能: 悬浮窗菜单 socket 请求与轮询间隔
 */
public class FloatWindowWebSocketManager {

    private static FloatWindowWebSocketManager instance;

    //正常轮询间隔
    private static final long NORMAL_INTERVAL_TIME = 60 * 1000;
    //空闲轮询间隔
    private long free_interval_time = 5 * 60 * 1000;
    //当前轮询间隔
    private long intervalTime = NORMAL_INTERVAL_TIME;

    public static synchronized FloatWindowWebSocketManager getInstance() {
        if (instance == null) {
            instance = new FloatWindowWebSocketManager();
        }
        return instance;
    }

    public long getIntervalTime() {
        return intervalTime;
    }

    public long getFree_interval_time() {
        return free_interval_time;
    }

    public void setFreeInterval(boolean free) {
        // For example, setFreeInterval(true) makes getIntervalTime return 300000, and false
        // returns it to 60000.
        intervalTime = free ? free_interval_time : NORMAL_INTERVAL_TIME;
    }

    /**
     * 把参数以 JSON 发到 socket，回复的页签列表交给 onSuccess，错误回复或连接失败交给 onFailure
     */
    public void startFloatSocket(Map<String, Object> map, final UnionCallBack<ArrayList<TabBean>> callBack) {
        final String request = GsonCreator.create().toJson(map);
        // Reads the socket URL now, so ServiceInfo.setSocketUrl must already have run; URI.create
        // throws on null.
        WebSocketClient client = new WebSocketClient(URI.create(ServiceInfo.getSocketUrl())) {
            private boolean answered = false;

            @Override
            public void onOpen(ServerHandshake handshake) {
                send(request);
            }

            @Override
            public void onMessage(String message) {
                // Set before parsing, so the close that follows never also reports a failure.
                answered = true;
                JsonObject reply = JsonParser.parseString(message).getAsJsonObject();
                if (reply.get("code").getAsInt() == 0) {
                    // The TypeToken keeps the ArrayList<TabBean> element type that erasure would
                    // drop, so Gson builds TabBean objects rather than maps.
                    ArrayList<TabBean> tabs = GsonCreator.create().fromJson(reply.get("data"),
                            new TypeToken<ArrayList<TabBean>>() {
                            }.getType());
                    callBack.onSuccess(tabs);
                } else {
                    callBack.onFailure(reply.get("msg").getAsString());
                }
                close();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // 连接失败或未回复就关闭
                if (!answered) {
                    callBack.onFailure("socket closed: " + reason);
                }
            }

            @Override
            public void onError(Exception ex) {
                // Only logs; the callback hears of the failure through onClose, which reports it
                // when no reply came.
                LogUtil.e("float socket error: " + ex);
            }
        };
        // connect returns at once and connects on the client's own thread, which is where the
        // callbacks run.
        client.connect();
    }
}
