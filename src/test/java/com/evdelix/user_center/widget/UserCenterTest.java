/*
 * Each test builds a fresh GameHost and checks how FloatWindowService opens the user center and
 * the anti-addiction UI: a tap on the float button, the target-tab broadcast and realShowFloat,
 * the popup's placement, content and timed removal, and the routes to AddicationActivity. Protocol
 * calls are read from host.opened, and activity starts from Robolectric's shadow of the host
 * activity.
 */
package com.evdelix.user_center.widget;

import static com.evdelix.user_center.widget.GameHost.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdelix.core.UnionSDK;
import com.evdelix.core.common.bean.ServiceInfo;
import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.core.common.constants.UnionCode;
import com.evdelix.darkhorse_res.R;
import com.evdelix.user_center.ui.AddicationActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    @Test
    public void tapOpensTheUserCenterThroughTheSdkProtocol() {
        GameHost host = new GameHost();
        UnionUserInfo user = GameHost.user("token");
        host.binder.setUserInfo(user);
        ImageButton button = host.show();
        InputMethodManager keyboard = (InputMethodManager) host.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is opened on the button first, so the check after the tap shows that the
        // tap hides it.
        keyboard.showSoftInput(button, 0);

        host.touch(MotionEvent.ACTION_DOWN, 5, 5);
        host.touch(MotionEvent.ACTION_UP, 5, 5);
        GameHost.idle();
        // No polling loop was started in this test, so the tap passes no tabs and no target tab.
        assertEquals(1, host.opened.size());
        GameHost.Opened call = host.opened.get(0);
        assertSame(host.activity, call.activity);
        // The same user object is passed through, and the service writes app id and channel from
        // SdkInfo into it: "10001" and "official" as GameHost set them.
        assertSame(user, call.userInfo);
        assertEquals("10001", user.getUnion_app_id());
        assertEquals("official", user.getUnion_channel());
        assertNull(call.tabs);
        assertNull(call.targetTab);
        // extraData is a JSON object holding at least the package name and Build.MODEL.
        JsonObject extra = JsonParser.parseString(call.extraData).getAsJsonObject();
        assertEquals(host.activity.getPackageName(), extra.get("package_name").getAsString());
        assertEquals(Build.MODEL, extra.get("device_model").getAsString());
        // The role map serialises in TreeMap key order.
        assertEquals("{\"level\":\"12\",\"role\":\"剑客\",\"server\":\"s1\"}", call.roleInfo);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // With no protocol set, a tap opens nothing and throws nothing, so the count stays at 1.
        UnionSDK.getInstance().setSdkProtocol(null);
        host.touch(MotionEvent.ACTION_DOWN, 5, 5);
        host.touch(MotionEvent.ACTION_UP, 5, 5);
        GameHost.idle();
        assertEquals(1, host.opened.size());
    }

    @Test
    public void broadcastAndRealShowFloatOpenTheUserCenterOnATab() {
        GameHost host = new GameHost();
        // only the app's own broadcasts reach the receiver
        assertTrue(shadowOf(host.activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.broadcastReceiver instanceof FloatWindowService.FloatWindowReceiver
                        && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        // The action comes from UnionCode.IntentParam.getUserCenterTarget for this activity, and
        // the target_tab extra becomes the call's targetTab.
        Intent target = new Intent(UnionCode.IntentParam.getUserCenterTarget(host.activity)).putExtra("target_tab", "gift");
        // no user yet: nothing opens
        host.activity.sendBroadcast(target);
        GameHost.idle();
        assertTrue(host.opened.isEmpty());

        host.binder.setUserInfo(GameHost.user("token"));
        host.activity.sendBroadcast(target);
        GameHost.idle();
        // realShowFloat records its call with no looper run; its second argument becomes targetTab
        // directly.
        host.binder.realShowFloat(host.activity, "service");
        assertEquals(2, host.opened.size());
        assertEquals("gift", host.opened.get(0).targetTab);
        assertEquals("service", host.opened.get(1).targetTab);

        // After destroy the broadcast no longer opens anything, so the receiver goes with the
        // service.
        host.controller.destroy();
        host.activity.sendBroadcast(target);
        GameHost.idle();
        assertEquals(2, host.opened.size());
    }

    @Test
    public void addictionPopupShowsCentredAndRemovesItself() {
        GameHost host = new GameHost();
        // The first argument is the hours shown in the text; a second argument of 0 hides the
        // popup's button and 1 shows it.
        host.binder.createAddictionTrip(2, 0);
        GameHost.idle();
        View popup = host.windowWith(R.id.darkhorse_tv_time);
        Point size = host.displaySize();
        // Centred with integer halves: a 320 px wide display and a 201 px popup give 160 - 100 =
        // 60.
        assertEquals(size.x / 2 - popup.getMeasuredWidth() / 2, params(popup).x);
        assertEquals(size.y / 2 - popup.getMeasuredHeight() / 2, params(popup).y);
        assertEquals("当前已游戏：2小时", ((TextView) popup.findViewById(R.id.darkhorse_tv_time)).getText().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.darkhorse_bt_to_addiction).getVisibility());

        host.binder.createAddictionTrip(3, 1);
        GameHost.idle();
        // The second popup replaces the first instead of stacking, leaving one window.
        assertEquals(1, host.windows().size());
        popup = host.windowWith(R.id.darkhorse_tv_time);
        assertEquals("当前已游戏：3小时", ((TextView) popup.findViewById(R.id.darkhorse_tv_time)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.darkhorse_bt_to_addiction).getVisibility());
        // showing or touching the float button leaves the popup's own removal in place
        host.show();
        // Only a down is sent, so the button is touched but not tapped.
        host.touch(MotionEvent.ACTION_DOWN, 5, 5);

        // The popup survives 4000 ms but is gone by 5100 ms, so it removes itself somewhere in
        // between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertNotNull(host.windowWith(R.id.darkhorse_tv_time));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertNull(host.windowWith(R.id.darkhorse_tv_time));
    }

    @Test
    public void popupButtonAndInvokeRealNameOpenTheAntiAddictionPage() {
        GameHost host = new GameHost();
        // No server runs here; the URL only serves as the prefix the page loads.
        ServiceInfo.setServerUrl("http://localhost:18080");
        ComponentName page = new ComponentName(host.activity.getPackageName(), AddicationActivity.class.getName());

        host.binder.createAddictionTrip(1, 1);
        GameHost.idle();
        // windowWith returns the popup's root, so the button is looked up again inside it before
        // the click.
        host.windowWith(R.id.darkhorse_bt_to_addiction).findViewById(R.id.darkhorse_bt_to_addiction).performClick();
        Intent fromPopup = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(page, fromPopup.getComponent());
        AddicationActivity activity = Robolectric.buildActivity(AddicationActivity.class, fromPopup).setup().get();
        WebView web = activity.findViewById(R.id.darkhorse_web_addication);
        // The page loads the server URL plus "/addication".
        assertEquals("http://localhost:18080/addication", shadowOf(web).getLastLoadedUrl());

        host.binder.invokeRealName(2);
        Intent realName = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(page, realName.getComponent());
        activity = Robolectric.buildActivity(AddicationActivity.class, realName).setup().get();
        web = activity.findViewById(R.id.darkhorse_web_addication);
        // invokeRealName appends its argument as the authType query parameter.
        assertEquals("http://localhost:18080/addication?authType=2", shadowOf(web).getLastLoadedUrl());
        // Neither route goes through the SDK protocol.
        assertTrue(host.opened.isEmpty());
    }
}
