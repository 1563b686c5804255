/*
 * Tests the float window's polling loop against a local SdkServerStub. Before each test the server
 * is started with GameHost.APP_KEY, ServiceInfo's HTTP and socket URLs point at it, and a GameHost
 * is built with a user whose token is "token". resetTrainLoop starts the loop, and its first tick
 * runs at once. The tests check that the tabs reach the user center and the exit push reaches
 * SharedPreferences, that server refusals and a closed socket come back through the callback, and
 * that destroying the service ends its timer thread. Each test stops the server afterwards.
 */
package com.evdelix.user_center.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.evdelix.core.common.bean.SdkInfo;
import com.evdelix.core.common.bean.ServiceInfo;
import com.evdelix.core.interfaces.UnionCallBack;
import com.evdelix.core.server.push.PushManager;
import com.evdelix.stubs.SdkServerStub;
import com.evdelix.user_center.bean.TabBean;
import com.evdelix.user_center.internal.FloatWindowWebSocketManager;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuPollingTest {

    private SdkServerStub server;
    private GameHost host;
    private SharedPreferences exitPush;

    @Before
    public void startServer() throws Exception {
        server = new SdkServerStub(GameHost.APP_KEY);
        server.start();
        // Set before GameHost creates the service, so every request in the test goes to this
        // server.
        ServiceInfo.setServerUrl(server.getServerUrl());
        ServiceInfo.setSocketUrl(server.getSocketUrl());
        host = new GameHost();
        // The server answers "access_token is empty" for an empty token, so a real token is given
        // before any loop starts.
        host.binder.setUserInfo(GameHost.user("token"));
        // The exit push is read back from this preferences file, under
        // PushManager.KEY_EXIT_PUSH_INFO.
        exitPush = host.activity.getSharedPreferences(PushManager.SP_EXIT_PUSH, Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void loopBringsTheTabsToTheUserCenterAndStoresTheExitPush() throws Exception {
        host.binder.resetTrainLoop(0);
        waitForTabs();
        // The three titles come from stubs/data/tabs.json, which the server sends back for
        // getFloatingTabInfo.
        assertEquals(List.of("账号", "礼包", "客服"), tapAndGetTitles());
        GameHost.waitFor(() -> exitPush.contains(PushManager.KEY_EXIT_PUSH_INFO));
        // The stored exit push is the JSON data object from exit_push.json, so its title field is
        // read back.
        assertEquals("明日登录领取礼包", JsonParser.parseString(exitPush.getString(PushManager.KEY_EXIT_PUSH_INFO, null))
                .getAsJsonObject().get("title").getAsString());
        FloatWindowWebSocketManager manager = FloatWindowWebSocketManager.getInstance();
        // After resetTrainLoop(0) the manager's interval is 60 000 ms.
        assertEquals(60_000, manager.getIntervalTime());

        host.binder.resetTrainLoop(1);
        // The new loop's immediate tick makes the second socket request; after resetTrainLoop(1)
        // the interval switches to getFree_interval_time, 300 000 ms.
        GameHost.waitFor(() -> server.getSocketRequests() == 2);
        assertEquals(2, server.getSocketRequests());
        assertEquals(manager.getFree_interval_time(), manager.getIntervalTime());
        assertEquals(300_000, manager.getIntervalTime());
    }

    @Test
    public void refusedOrUnreachableServerReportsAndLeavesTheTabsAsTheyWere() throws Exception {
        host.binder.resetTrainLoop(0);
        waitForTabs();
        GameHost.waitFor(() -> exitPush.contains(PushManager.KEY_EXIT_PUSH_INFO));
        // Cleared so the later null check shows that the failing requests stored nothing.
        exitPush.edit().clear().commit();

        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        UnionCallBack<ArrayList<TabBean>> callBack = new UnionCallBack<ArrayList<TabBean>>() {
            @Override
            public void onSuccess(ArrayList<TabBean> tabs) {
                replies.add("success");
            }

            @Override
            public void onFailure(String info) {
                replies.add(info);
            }
        };
        host.controller.get().getFloatingTabInfo(GameHost.user(""), callBack);
        new PushManager().loadExitPushInfo(GameHost.user(""));
        // From here on, requests are signed with a key the server does not use, so its sign check
        // fails and it replies "sign error".
        SdkInfo.getInstance().setAppKey("another-key");
        host.controller.get().getFloatingTabInfo(GameHost.user("token"), callBack);
        new PushManager().loadExitPushInfo(GameHost.user("token"));
        host.binder.resetTrainLoop(0);
        // 4 socket requests: the first loop's tick, the two getFloatingTabInfo calls and the new
        // loop's tick.
        GameHost.waitFor(() -> replies.size() == 2 && server.getSocketRequests() == 4);
        assertTrue(replies.contains("access_token is empty"));
        assertTrue(replies.contains("sign error"));

        // With the server down, the next request fails at the connection, so its reply starts with
        // "socket closed".
        server.stop();
        host.controller.get().getFloatingTabInfo(GameHost.user("token"), callBack);
        new PushManager().loadExitPushInfo(GameHost.user("token"));
        GameHost.waitFor(() -> replies.size() == 3);
        assertTrue(replies.get(2), replies.get(2).startsWith("socket closed"));
        assertNull(exitPush.getString(PushManager.KEY_EXIT_PUSH_INFO, null));
        // The tabs from the first successful tick are still what the user center receives.
        assertEquals(List.of("账号", "礼包", "客服"), tapAndGetTitles());
    }

    @Test
    public void destroyStopsTheLoop() throws Exception {
        host.binder.resetTrainLoop(0);
        waitForTabs();
        // java.util.Timer names its threads "Timer-" followed by a number; destroying the service
        // must end exactly one of them.
        long timers = timerThreads();
        host.controller.destroy();
        GameHost.waitFor(() -> timerThreads() < timers);
        assertEquals(timers - 1, timerThreads());
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** The first tick runs at once: its tabs arrive on the main looper. */
    private void waitForTabs() throws InterruptedException {
        GameHost.waitFor(() -> {
            // Each round calls realShowFloat again, adding one call record; the loop ends once the
            // newest record carries tabs, which means the first tick's result has reached the main
            // looper.
            host.binder.realShowFloat(host.activity, null);
            return host.opened.get(host.opened.size() - 1).tabs != null;
        });
    }

    private List<String> tapAndGetTitles() {
        host.show();
        int before = host.opened.size();
        // A down and an up at the same point with no move count as a tap, not a drag.
        host.touch(MotionEvent.ACTION_DOWN, 5, 5);
        host.touch(MotionEvent.ACTION_UP, 5, 5);
        GameHost.idle();
        // Exactly one new protocol call per tap; its tabs give the titles.
        assertEquals(before + 1, host.opened.size());
        List<String> titles = new ArrayList<>();
        for (TabBean tab : host.opened.get(before).tabs) {
            titles.add(tab.getTitle());
        }
        return titles;
    }
}
