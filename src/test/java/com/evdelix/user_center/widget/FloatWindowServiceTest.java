/*
 * Tests FloatWindowService through its binder, using a GameHost that holds a game Activity. The
 * tests check where the float button is placed, how it fades, drags, docks and closes, when a
 * click opens the user center, and how a shake restores it. Steps that go through the binder drain
 * the main looper before checking windows.
 */
package com.evdelix.user_center.widget;

import static com.evdelix.user_center.widget.GameHost.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdelix.core.UnionSDK;
import com.evdelix.core.common.constants.UnionCode;
import com.evdelix.darkhorse_res.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowServiceTest {

    @Test
    public void bindBuildsTheWindowOnlyForTheGameActivity() {
        GameHost host = new GameHost();
        Intent userCenter = new Intent(UnionCode.IntentParam.getUserCenterTarget(host.activity));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(userCenter));
        assertTrue(host.windows().isEmpty());
        assertNotNull(host.show());
        host.controller.destroy();
        // Counts windows after destroy, so the final check only asks that the second service adds
        // none.
        int windows = host.windows().size();

        // Holding the Application rather than an Activity, the service must register no receiver,
        // log the null-Activity message and ignore show.
        UnionSDK.getInstance().init(RuntimeEnvironment.getApplication());
        FloatWindowService service = Robolectric.buildService(FloatWindowService.class).create().get();
        IBinder binder = service.onBind(new Intent());
        assertTrue(binder instanceof FloatWindowService.FloatWindowBinder);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(userCenter));
        assertTrue(ShadowLog.getLogsForTag("EvdelixSDK").stream()
                .anyMatch(log -> log.msg.startsWith("FloatWindowService Activity is null")));
        ((FloatWindowService.FloatWindowBinder) binder).show();
        GameHost.idle();
        assertEquals(windows, host.windows().size());
    }

    @Test
    public void showPlacesTheButtonAtTheLeftHalfwayDownAndFadesItUntilTouched() {
        GameHost host = new GameHost();
        ImageButton button = host.show();
        View window = host.floatWindow();
        // Expected start is x 0 and y at half the display height, e.g. 400 on an 800 px display;
        // level 0x100 marks the left-edge image.
        assertEquals(0, params(window).x);
        assertEquals(host.displaySize().y / 2, params(window).y);
        assertEquals(0x100, button.getDrawable().getLevel());
        assertEquals(255, button.getImageAlpha());

        // After 1200 ms untouched, the button is expected to fade to alpha 50, and a touch
        // restores it to 255.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(50, button.getImageAlpha());
        host.touch(MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(255, button.getImageAlpha());
    }

    @Test
    public void hideRemovesTheWindowAndShowAddsItAgain() {
        GameHost host = new GameHost();
        host.show();
        host.binder.hide();
        assertNull(host.floatWindow());
        host.show();
        assertNotNull(host.floatWindow());
    }

    @Test
    public void dragMovesTheButtonAndReleasingOnTheTipClosesIt() {
        GameHost host = new GameHost();
        host.show();
        Point size = host.displaySize();
        host.touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A move of (30, 20) from the down point shifts the window by the same amount: x becomes 0
        // + 30 and y becomes half height + 20.
        host.touch(MotionEvent.ACTION_MOVE, 40, 30);
        assertEquals(30, params(host.floatWindow()).x);
        assertEquals(size.y / 2 + 20, params(host.floatWindow()).y);

        View tip = host.windowWith(R.id.tv_trip);
        TextView tipText = tip.findViewById(R.id.tv_trip);
        // The close tip is expected centered: half the display width minus half its own width, and
        // likewise for y.
        assertEquals(size.x / 2 - tip.getMeasuredWidth() / 2, params(tip).x);
        assertEquals(size.y / 2 - tip.getMeasuredHeight() / 2, params(tip).y);
        assertTrue(tipText.getText().toString().startsWith("拖到此处关闭悬浮窗"));
        assertEquals(Color.WHITE, tipText.getCurrentTextColor());

        // Moving onto the display center puts the finger on the tip and turns its text red;
        // releasing there removes every window.
        host.touch(MotionEvent.ACTION_MOVE, size.x / 2f, size.y / 2f);
        assertEquals(Color.RED, tipText.getCurrentTextColor());
        host.touch(MotionEvent.ACTION_UP, size.x / 2f, size.y / 2f);
        assertTrue(host.windows().isEmpty());

        // hidden by the user: a show from the SDK does not bring it back
        host.binder.show();
        GameHost.idle();
        assertNull(host.floatWindow());
    }

    @Test
    public void releaseAwayFromTheTipDocksTheButtonAtTheNearerEdge() {
        GameHost host = new GameHost();
        ImageButton button = host.show();
        Point size = host.displaySize();
        host.touch(MotionEvent.ACTION_DOWN, 10, 10);
        // A drag of twice the display width is clamped, e.g. 480 - 60 = 420 rather than 960, with
        // x held at display width minus button width.
        host.touch(MotionEvent.ACTION_MOVE, 10 + 2 * size.x, 10);
        assertEquals(size.x - button.getWidth(), params(host.floatWindow()).x);
        host.touch(MotionEvent.ACTION_UP, size.x - 5, 10);
        // Releasing near the right edge docks there and switches the level to 0x101; the tip
        // window is gone, leaving one window.
        assertEquals(size.x - button.getMeasuredWidth(), params(host.floatWindow()).x);
        assertEquals(0x101, button.getDrawable().getLevel());
        assertEquals(1, host.windows().size());

        // A drag released at x 100 is expected to dock at the left edge with level 0x100.
        host.touch(MotionEvent.ACTION_DOWN, 200, 10);
        host.touch(MotionEvent.ACTION_MOVE, 100, 10);
        host.touch(MotionEvent.ACTION_UP, 100, 10);
        assertEquals(0, params(host.floatWindow()).x);
        assertEquals(0x100, button.getDrawable().getLevel());
        assertEquals(1, host.windows().size());
    }

    @Test
    public void onlyAMoveWithinTheTouchSlopKeepsTheClick() {
        GameHost host = new GameHost();
        host.binder.setUserInfo(GameHost.user("token"));
        host.show();
        host.touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A 2 px move stays within the touch slop, so the release opens the user center once.
        host.touch(MotionEvent.ACTION_MOVE, 7, 5);
        host.touch(MotionEvent.ACTION_UP, 7, 5);
        GameHost.idle();
        assertEquals(1, host.opened.size());

        host.touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A 10 px jump is a drag, so there is no second opening.
        host.touch(MotionEvent.ACTION_MOVE, 15, 5);
        host.touch(MotionEvent.ACTION_UP, 15, 5);
        GameHost.idle();
        assertEquals(1, host.opened.size());

        // a slow drag in small steps is a drag too
        host.touch(MotionEvent.ACTION_DOWN, 5, 5);
        // Ten 2 px steps from 5 to 25 are each small, yet the 20 px total counts as a drag, so the
        // slop is expected to be measured from the down point.
        for (int x = 7; x <= 25; x += 2) {
            host.touch(MotionEvent.ACTION_MOVE, x, 5);
        }
        host.touch(MotionEvent.ACTION_UP, 25, 5);
        GameHost.idle();
        assertEquals(1, host.opened.size());
    }

    @Test
    public void shakeBringsBackTheButtonTheUserClosedOnlyAfterTheSecondLogin() throws InterruptedException {
        GameHost host = new GameHost();
        host.show();
        host.dragToClose();
        assertNull(host.floatWindow());

        // With the second login not done, two readings 40 apart on every axis still leave the
        // button closed.
        UnionSDK.getInstance().setmSecondLoginSuc(false);
        shake(0);
        shake(40);
        GameHost.idle();
        assertNull(host.floatWindow());

        UnionSDK.getInstance().setmSecondLoginSuc(true);
        // The previous reading was 40 on each axis, so this 0 is again a change of 40; now it
        // restores the button at its starting spot.
        shake(0);
        GameHost.idle();
        View window = host.floatWindow();
        assertNotNull(window);
        assertEquals(0, params(window).x);
        assertEquals(host.displaySize().y / 2, params(window).y);

        // Destroying the service is expected to unregister it from the sensor manager.
        host.controller.destroy();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(sensors).hasListener(host.controller.get()));
    }

    /** One accelerometer reading, more than the 100 ms the service waits between two. */
    private static void shake(float value) throws InterruptedException {
        // Sleeps the thread before sending, so consecutive calls arrive at least 150 ms apart.
        Thread.sleep(150);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // All three axes get the same value.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{value, value, value}).build());
    }
}
