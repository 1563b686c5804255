/*
 * Builds the game side of a test under Robolectric: it registers an accelerometer, starts a real
 * Activity, initialises UnionSDK with it and installs an SDK protocol that records every call into
 * `opened`, fills SdkInfo with app id, key, channel and role, then creates FloatWindowService and
 * keeps its binder. The SDK and settings are set up before the service is created, so they are in
 * place when it starts. Tests then drive the button through `binder`, `show` and `touch`, find
 * overlay windows with `windows` and `windowWith`, and run the main looper with `idle` or
 * `waitFor`.
 */
package com.evdelix.user_center.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.evdelix.core.UnionSDK;
import com.evdelix.core.common.bean.SdkInfo;
import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.darkhorse_res.R;
import com.evdelix.user_center.bean.TabBean;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** The game's part in the tests: its Activity, the SDK settings, a recording SDK protocol, the bound service. */
final class GameHost {

    /**
     * MenuPollingTest starts SdkServerStub with this same key, so requests signed with SdkInfo's
     * key pass the server's sign check until a test swaps the key.
     */
    static final String APP_KEY = "test-app-key";

    /** One showUsercenter call. */
    static final class Opened {
        /**
         * The fields copy the protocol's six arguments in order; for a plain tap, tabs and
         * targetTab arrive as null.
         */
        Activity activity;
        UnionUserInfo userInfo;
        ArrayList<TabBean> tabs;
        String targetTab;
        String extraData;
        String roleInfo;
    }

    final Activity activity;
    /**
     * Kept so tests can destroy the service and reach the service object itself.
     */
    final ServiceController<FloatWindowService> controller;
    /**
     * onBind is called directly rather than through bindService; the cast relies on it returning a
     * FloatWindowBinder.
     */
    final FloatWindowService.FloatWindowBinder binder;
    /**
     * Calls in arrival order; tests compare its size before and after a tap to find the new call.
     */
    final List<Opened> opened = new ArrayList<>();

    GameHost() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup() takes the activity through create, start and resume, so its decor view is
        // already in the window list that windows() filters.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnionSDK.getInstance().init(activity);
        UnionSDK.getInstance().setmSecondLoginSuc(true);
        UnionSDK.getInstance().setSdkProtocol((activity, userInfo, tabs, targetTab, extraData, roleInfo) -> {
            Opened call = new Opened();
            call.activity = activity;
            call.userInfo = userInfo;
            call.tabs = tabs;
            call.targetTab = targetTab;
            call.extraData = extraData;
            call.roleInfo = roleInfo;
            opened.add(call);
        });
        SdkInfo.getInstance().setAppId("10001");
        SdkInfo.getInstance().setAppKey(APP_KEY);
        SdkInfo.getInstance().setUnionChannel("official");
        // A TreeMap keeps the keys sorted, so roleInfo serialises as level, role, server, the
        // exact string UserCenterTest expects.
        TreeMap<String, String> role = new TreeMap<>();
        role.put("level", "12");
        role.put("role", "剑客");
        role.put("server", "s1");
        SdkInfo.getInstance().setRoleInfo(role);
        controller = Robolectric.buildService(FloatWindowService.class).create();
        // create() alone is used, not start, so only the service's creation and binding run.
        binder = (FloatWindowService.FloatWindowBinder) controller.get().onBind(new Intent(activity, FloatWindowService.class));
    }

    static UnionUserInfo user(String accessToken) {
        UnionUserInfo user = new UnionUserInfo();
        user.setAccess_token(accessToken);
        user.setUnion_user_account("player001");
        return user;
    }

    /** The windows added beside the game's own. */
    List<View> windows() {
        // The shadow lists every view added through the window manager; copying it means removing
        // the decor view leaves the shadow's own list untouched.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        List<View> views = new ArrayList<>(wm.getViews());
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    View floatWindow() {
        // Null if the button's window is not shown, and then button() fails with a
        // NullPointerException.
        return windowWith(R.id.evdelix_imgBtn_float_window);
    }

    ImageButton button() {
        return floatWindow().findViewById(R.id.evdelix_imgBtn_float_window);
    }

    static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** Shows the button and lets its window be laid out. */
    ImageButton show() {
        binder.show();
        // Work queued by show() runs on the main looper, so it has to run before the button can be
        // found.
        idle();
        return button();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; x and y are in the button's own
        // coordinates, since the event goes straight to the button.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        button().dispatchTouchEvent(event);
        event.recycle();
    }

    Point displaySize() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** The window that holds the given view id, or null. */
    View windowWith(int id) {
        // Returns the first window in the shadow's order that contains the id.
        for (View view : windows()) {
            if (view.findViewById(id) != null) {
                return view;
            }
        }
        return null;
    }

    /** The user drags the button onto the close tip and lets go there. */
    void dragToClose() {
        Point size = displaySize();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A 20 px move to the right turns the touch into a drag before the jump to the display
        // centre, where the finger lifts; on a 320 by 470 display that point is 160, 235.
        touch(MotionEvent.ACTION_MOVE, 30, 10);
        touch(MotionEvent.ACTION_MOVE, size.x / 2f, size.y / 2f);
        touch(MotionEvent.ACTION_UP, size.x / 2f, size.y / 2f);
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work from other threads arrives there). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep; at most 200 rounds of 50 ms, about 10
        // seconds, after which it returns quietly, so callers assert the outcome themselves.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
