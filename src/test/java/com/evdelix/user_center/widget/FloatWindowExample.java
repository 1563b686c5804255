/*
 * Runs the SDK end to end as a game would, printing each step. It configures UnionSDK, SdkInfo and
 * ServiceInfo against a local SdkServerStub, binds FloatWindowService and shows the float button.
 * It then waits for the background exit push request to reach SharedPreferences, taps the button
 * so the SdkProtocol lambda prints its arguments, and opens the anti-addiction popup.
 */
package com.evdelix.user_center.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdelix.core.UnionSDK;
import com.evdelix.core.common.bean.SdkInfo;
import com.evdelix.core.common.bean.ServiceInfo;
import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.core.server.push.PushManager;
import com.evdelix.darkhorse_res.R;
import com.evdelix.stubs.SdkServerStub;
import com.evdelix.user_center.bean.TabBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Starts the plugin in its host: does the game's part under Robolectric, against the stand-in of
 * the SDK's server, and prints what happens. Run by the README's start command
 * (mvn -q test -Dtest=FloatWindowExample); `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowExample {

    @Test
    public void run() throws Exception {
        // The server gets the same app key that SdkInfo is given below.
        SdkServerStub server = new SdkServerStub("example-app-key");
        server.start();

        // the game's screen, handed to the SDK at init, with the settings the SDK reads
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // An Activity, not the Application: FloatWindowServiceTest expects no window when the SDK
        // holds a non-Activity context.
        UnionSDK.getInstance().init(game);
        SdkInfo.getInstance().setAppId("10001");
        SdkInfo.getInstance().setAppKey("example-app-key");
        SdkInfo.getInstance().setUnionChannel("official");
        TreeMap<String, String> role = new TreeMap<>();
        role.put("role", "剑客");
        role.put("level", "12");
        role.put("server", "s1");
        SdkInfo.getInstance().setRoleInfo(role);
        ServiceInfo.setServerUrl(server.getServerUrl());
        ServiceInfo.setSocketUrl(server.getSocketUrl());
        // This protocol only prints its arguments, showing what a tap on the button hands over.
        UnionSDK.getInstance().setSdkProtocol((activity, userInfo, tabs, targetTab, extraData, roleInfo) ->
                System.out.println("showUsercenter: user " + userInfo.getUnion_user_account()
                        + ", app " + userInfo.getUnion_app_id() + ", channel " + userInfo.getUnion_channel()
                        + ", tabs " + (tabs == null ? null : tabs.stream().map(TabBean::getTitle).collect(Collectors.toList()))
                        + ", target " + targetTab + "\n  extra data " + extraData + "\n  role info " + roleInfo));
        UnionSDK.getInstance().setmSecondLoginSuc(true);

        // the SDK binds the float window service and talks to its binder
        FloatWindowService service = Robolectric.buildService(FloatWindowService.class).create().get();
        // Calls onBind directly to get the binder the SDK would receive from bindService.
        FloatWindowService.FloatWindowBinder binder =
                (FloatWindowService.FloatWindowBinder) service.onBind(new Intent(game, FloatWindowService.class));
        UnionUserInfo user = new UnionUserInfo();
        user.setAccess_token("example-token");
        user.setUnion_user_account("player001");
        binder.setUserInfo(user);
        binder.resetTrainLoop(0);
        binder.show();
        // Drains the main looper so work posted during show has run before the window is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWindowManagerImpl wm = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        System.out.println("window manager holds " + wm.getViews().size() + " views: " + wm.getViews());
        // Takes the most recently added view as the float window.
        View window = wm.getViews().get(wm.getViews().size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        ImageButton button = window.findViewById(R.id.evdelix_imgBtn_float_window);
        // The level is printed in hex; FloatWindowServiceTest expects 0x100 at the left edge and
        // 0x101 at the right.
        System.out.println("float button at x " + params.x + ", y " + params.y
                + ", image level 0x" + Integer.toHexString(button.getDrawable().getLevel()));

        // the loop's first tick: menu tabs over the socket, exit push over HTTP
        SharedPreferences exitPush = game.getSharedPreferences(PushManager.SP_EXIT_PUSH, Context.MODE_PRIVATE);
        // Polls every 100 ms, at most 50 times (5 s), because the request completes on another
        // thread; the loop ends as soon as the key appears.
        for (int i = 0; i < 50 && !exitPush.contains(PushManager.KEY_EXIT_PUSH_INFO); i++) {
            Thread.sleep(100);
        }
        // Waits a further 300 ms for the socket reply of the same tick, then drains the main
        // looper so queued work runs.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("exit push stored: " + exitPush.getString(PushManager.KEY_EXIT_PUSH_INFO, null));

        // the player taps the button: the SDK protocol opens the user center with the tabs
        tap(button);

        // the anti-addiction popup
        binder.createAddictionTrip(1, 1);
        // Drains the looper so the popup is added before the last view is read as the popup.
        shadowOf(Looper.getMainLooper()).idle();
        View popup = wm.getViews().get(wm.getViews().size() - 1);
        System.out.println("popup: " + ((TextView) popup.findViewById(R.id.darkhorse_tv_time)).getText()
                + " [" + ((Button) popup.findViewById(R.id.darkhorse_bt_to_addiction)).getText() + "]");
        server.stop();
    }

    private static void tap(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A down and an up at the same point 50 ms apart keep the move inside the touch slop, so
        // it counts as a click.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
