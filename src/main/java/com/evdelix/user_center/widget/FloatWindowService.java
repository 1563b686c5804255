/*
 * Shows a draggable floating button over the host activity's window and keeps it fed with a menu
 * list fetched on a timer. onBind takes the SDK's current Activity, builds the window params from
 * its window token, inflates the button and registers a broadcast receiver; without an Activity
 * none of that runs. Binder calls reach the service either directly or as messages to mHandler,
 * which shows the button, opens the addiction popup or stores the latest tab list. While the
 * button is dragged a centred drop tip appears, and releasing over it hides the button until a
 * shake is detected by the accelerometer listener. A Timer fetches tabs over the websocket and
 * loads exit-push info on every Nth tick, and tapping the button or receiving the broadcast opens
 * the user center with the stored user info.
 */
package com.evdelix.user_center.widget;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdelix.core.UnionSDK;
import com.evdelix.core.common.bean.DeviceInfo;
import com.evdelix.core.common.bean.SdkInfo;
import com.evdelix.core.common.bean.ServiceInfo;
import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.core.common.constants.UnionCode;
import com.evdelix.core.interfaces.UnionCallBack;
import com.evdelix.core.server.DLBaseService;
import com.evdelix.core.server.push.PushManager;
import com.evdelix.core.utils.GsonCreator;
import com.evdelix.core.utils.LogUtil;
import com.evdelix.core.utils.UiUtil;
import com.evdelix.darkhorse_res.R;
import com.evdelix.dynamicload.internal.DLIntent;
import com.evdelix.dynamicload.internal.DLPluginManager;
import com.evdelix.user_center.bean.TabBean;
import com.evdelix.user_center.internal.FloatWindowWebSocketManager;
import com.evdelix.user_center.ui.AddicationActivity;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * @name 功能: 悬浮窗服务
 */
public class FloatWindowService extends DLBaseService implements View.OnTouchListener,
        View.OnClickListener,
        Animator.AnimatorListener, SensorEventListener {

    /**
     * Distinct hex bits summed by setFloatWindowImg into an image level: SHOW_RIGHT is 1,
     * SHOW_RED_POINT is 16 and SHOW_TOTAL_FLOAT_WINDOW is 256, so the right side with the total
     * shown and no red point gives 0 + 256 + 1 = 257.
     */
    private static final int SHOW_NOT = 0x00;
    private static final int SHOW_RIGHT = 0x01;
    private static final int SHOW_RED_POINT = 0x10;
    private static final int SHOW_TOTAL_FLOAT_WINDOW = 0x100;

    /**
     * Readings from the last accelerometer sample that onSensorChanged accepted; the next accepted
     * sample is compared against their sum.
     */
    private float last_x;
    private float last_y;
    private float last_z;

    /**
     * Time in milliseconds of the last accepted sample. Starting at 0 makes the first event pass
     * the 100 ms gate with a huge diffTime, so its speed is near zero and it only seeds last_x,
     * last_y and last_z.
     */
    private long lastUpdate = 0;
    private static final int SHAKE_THRESHOLD = 2000;
    private SensorManager senSensorManager;
    private Sensor senAccelerometer;
    private ViewGroup mView;
    private WindowManager mWM;
    private WindowManager.LayoutParams mParams;
    /**
     * startX and startY hold the raw position of the previous touch event, so each move applies
     * only the step since then; downX and downY keep where the press began and decide whether the
     * gesture is still a click.
     */
    private int startX, startY, downX, downY;

    //菜单集合
    private ArrayList<TabBean> tabLists = null;
    //某个切换展示-隐藏的消息点
    private int isShowRedPoint = SHOW_NOT;
    //是否展示总切换展示-隐藏总的和消息点
    private int isShowTotalFloatWindow;
    /**
     * Whether mView is attached to the window manager; it keeps showFloatWindow from adding the
     * view twice and is cleared by hideFloatWindow and on a failed add.
     */
    private boolean isAdded = false;
    /**
     * Set when the user drops the button on the tip. showFloatWindow refuses to show while it is
     * set, unless isUserShow is true; a shake clears it.
     */
    private boolean isUserHide = false;
    private ImageButton floatWindowImgBtn;
    //设置悬浮窗头像透明状态
    private static final int ALPHE_FLOAT_DELAY_TIME = 1200;
    /**
     * Used only for the delayed fade, so clearing all its callbacks cancels just that fade.
     */
    private Handler handler = new Handler();
    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // The unchecked cast relies on the timer task posting the ArrayList of TabBean
                // given to onSuccess.
                tabLists = (ArrayList<TabBean>) msg.obj;
            }

            if (msg.what == 101) {
                showFloatWindow();
            }

            if (msg.what == 102) {
                // The binder puts type in arg1 and time in arg2, so the call below swaps them back
                // into createAddictionTrip's (time, type) order.
                int type = msg.arg1;
                int time = msg.arg2;
                createAddictionTrip(time, type);
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        // The listener stays registered for the life of the service and is removed in onDestroy;
        // shake handling only acts once a hide by the user has set isUserHide.
        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        senSensorManager.registerListener(this, senAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Must run after onBind has stored activity. The window manager and token come from that
     * activity, which an attached-dialog window type needs. mDisplaySize is filled here and read
     * later by the drag clamp, edge snap, tip and popup centring. The button starts at the left
     * edge, half way down: a 1920 px tall display gives y 960.
     */
    private void initView() {
        mWM = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        mParams = new WindowManager.LayoutParams();

        mDisplaySize = new Point();

        // getSize exists from API 13; older releases use the width and height getters instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            mWM.getDefaultDisplay().getSize(mDisplaySize);
        } else {
            mDisplaySize.x = mWM.getDefaultDisplay().getWidth();
            mDisplaySize.y = mWM.getDefaultDisplay().getHeight();
        }

        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the button reach the activity, and
        // FLAG_NOT_FOCUSABLE keeps key focus with the activity.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams.format = PixelFormat.TRANSLUCENT; //悬浮窗界面透明
        mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

        // The token is read once, at bind time, from the decor view's window.
        mParams.token = activity.getWindow().getDecorView().getWindowToken();

        mParams.gravity = Gravity.TOP | Gravity.START;
        mParams.x = 0;
        mParams.y = mDisplaySize.y / 2;

        // Only inflated here; showFloatWindow attaches it to the window manager.
        mView = (ViewGroup) View.inflate(getProxyService(), R.layout.evdelix_uc_server_float_window, null);
    }

    private void initVariable() {
        // Needs mView from initView, so initView must run first.
        floatWindowImgBtn = mView.findViewById(R.id.evdelix_imgBtn_float_window);
        floatWindowImgBtn.setTag("sdk_user_open");
        // The receiver is registered only when bind found an Activity, which is why
        // unRegisterReceiver checks for null.
        registerReceiver();
    }

    private void initListener() {
        // onTouch returns false, so the button's own click handling still runs after the drag
        // logic.
        floatWindowImgBtn.setOnTouchListener(this);
        floatWindowImgBtn.setOnClickListener(this);
    }

    private Activity activity;
    private UnionUserInfo userInfo;

    /**
     * If the SDK context is not an Activity, the view fields stay null and only the error is
     * logged, yet a binder is still returned to the caller.
     */
    public IBinder onBind(Intent intent) {
        LogUtil.d("FloatWindowService onBind");
        Context context = UnionSDK.getInstance().getContext();
        if (context != null && context instanceof Activity) {
            this.activity = (Activity) context;
            initView();
            initVariable();
            initListener();
        } else {
            LogUtil.e("FloatWindowService Activity is null:" + context);
        }
        return new FloatWindowBinder();
    }

    private WindowManager.LayoutParams mTripParams;
    private ViewGroup mTripView;
    private TextView tripTv;
    private Point mDisplaySize;
    private int tripWidth;
    private int tripHeight;
    private Timer timer;

    /**
     * 创建拖动关闭提示的悬浮页面
     */
    public void createTrip() {
        // Built once and reused; later calls only attach it again. It is centred from its
        // unspecified measure: on a 1080 by 1920 display with a 400 by 200 tip, x is 540 - 200 =
        // 340 and y is 960 - 100 = 860.
        if (mTripParams == null || mTripView == null) {
            mTripView = (ViewGroup) View.inflate(getProxyService(), R.layout.evdelix_windows_trip, null);

            mTripParams = new WindowManager.LayoutParams();
            mTripParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mTripParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mTripParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mTripParams.format = PixelFormat.TRANSLUCENT; //悬浮窗界面透明
            mTripParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

            mTripParams.token = activity.getWindow().getDecorView().getWindowToken();

            mTripParams.gravity = Gravity.TOP | Gravity.START;
            tripTv = mTripView.findViewById(R.id.tv_trip);

            // Measuring with UNSPECIFIED gives the wrap-content size before the view is attached,
            // which the centring needs.
            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mTripView.measure(w, h);
            tripWidth = mTripView.getMeasuredWidth();
            mTripView.measure(w, h);
            tripHeight = mTripView.getMeasuredHeight();

            LogUtil.e("ll_sendHeight = " + tripWidth);

            mTripParams.x = mDisplaySize.x / 2 - tripWidth / 2;
            mTripParams.y = mDisplaySize.y / 2 - tripHeight / 2;
        }

        // onTouch calls this only while tripIsAdded is false, so one drag attaches the tip once.
        mWM.addView(mTripView, mTripParams);
        tripIsAdded = true;
    }

    /**
     * The flag is cleared before the removal, so it reads "not added" even when
     * removeViewImmediate throws because the tip was never attached. onDestroy calls this
     * unconditionally and relies on that catch.
     */
    public void cancelTrip() {
        if (mTripView != null) {
            try {
                tripIsAdded = false;
                mWM.removeViewImmediate(mTripView);
            } catch (Exception e) {
                LogUtil.w(e.toString());
            }
        }
    }

    /**
     * 判断坐标是否落在提示区域内
     *
     * @param x
     * @param y
     * @return
     */
    private boolean isPointInTrip(int x, int y) {
        // Compares raw screen coordinates with the tip's window offset and measured size,
        // excluding the edges. With the tip at 340,860 and 400 by 200, point 540,960 is inside but
        // 340,960 is not. mTripParams must exist, which holds because onTouch calls createTrip
        // before testing.
        LogUtil.d("x = " + x + "mTripParams.x = " + mTripParams.x + " tripWidth = " + tripWidth + " tripHeight = " + tripHeight);
        if (x > mTripParams.x
                && y > mTripParams.y && x < mTripParams.x + tripWidth && y < mTripParams.y + tripHeight) {

            return true;
        }

        return false;
    }

    boolean tripIsAdded = false;
    /**
     * Follows the finger on every move and is read at ACTION_UP. hideFloatWindow clears it.
     */
    private boolean isShouldRemove = false;
    /**
     * Tick counter for exit-push loading. mIntervalMultiple sets how many timer ticks pass between
     * loads, 2 or 10.
     */
    private int mExitPushTime = 0;
    private int mIntervalMultiple = 2;

    /**
     * 悬浮窗的按下、拖动、松开处理
     *
     * @param v
     * @param event
     * @return
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            // On a press the fade is cancelled and alpha restored, the start point recorded, the
            // layout re-applied, and the button made clickable again after a drag that disabled
            // it.
            case MotionEvent.ACTION_DOWN:
                LogUtil.d("ACTION_DOWN");
                LogUtil.d("isShowTotalFloatWindow　＝　" + isShowTotalFloatWindow);

                resetFloatImageAlpha();
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();
                downX = startX;
                downY = startY;
                updateViewLayoutToShow();
                floatWindowImgBtn.setClickable(true);
                break;
            case MotionEvent.ACTION_MOVE:
                LogUtil.d("move+++++");
                // dx and dy are measured from the previous event and move the window step by step.
                // moveX and moveY are measured from the press and only govern the click cancel.
                int endX = (int) event.getRawX();
                int endY = (int) event.getRawY();
                int dx = endX - startX;
                int dy = endY - startY;
                int moveX = endX - downX;
                int moveY = endY - downY;
                LogUtil.d("ViewConfiguration.get(this).getScaledTouchSlop() = " + ViewConfiguration.get(getProxyService()).getScaledTouchSlop());
                // This compares the squared distance with four times the touch slop, not the slop
                // squared. With a slop of 8 the limit is 32, so a 6 px move (36) already cancels
                // the click. The move is measured from where the press began, so a slow drag in
                // small steps cancels it too.
                if (moveX * moveX + moveY * moveY > ViewConfiguration.get(getProxyService())
                        .getScaledTouchSlop() * 4) {
                    LogUtil.d("禁止点击事件");
                    floatWindowImgBtn.setClickable(false);
                }

                LogUtil.d("拖动");
                mParams.x = mParams.x < 0 ? 0 : mParams.x + dx;
                mParams.y = mParams.y < 0 ? 0 : mParams.y + dy;
                // Keeps the whole button on screen at the right and bottom: on a 1080 px wide
                // display with a 150 px button, x stops at 930.
                if (mParams.x > mDisplaySize.x - floatWindowImgBtn.getWidth()) {

                    mParams.x = mDisplaySize.x - floatWindowImgBtn.getWidth();
                }
                if (mParams.y > mDisplaySize.y - floatWindowImgBtn.getHeight()) {
                    mParams.y = mDisplaySize.y - floatWindowImgBtn.getHeight();
                }
                mWM.updateViewLayout(mView, mParams);
                // The current point becomes the base for the next move's delta.
                startX = (int) event.getRawX();
                startY = (int) event.getRawY();
                LogUtil.e("start x = " + startX + "startY = " + startY);
                // The tip appears on the first move of a drag and is removed at ACTION_UP or
                // ACTION_CANCEL.
                if (!tripIsAdded) {
                    createTrip();
                }
                // The decision at release comes from the last move's position, not from the
                // ACTION_UP coordinates; red text tells the user that letting go will close the
                // button.
                if (isPointInTrip(startX, startY)) {
                    tripTv.setText("松开关闭悬浮窗\r\n摇动手机可显示悬浮窗");
                    tripTv.setTextColor(Color.RED);
                    isShouldRemove = true;
                } else {
                    tripTv.setText("拖到此处关闭悬浮窗\r\n摇动手机可显示悬浮窗");
                    tripTv.setTextColor(Color.WHITE);
                    isShouldRemove = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The tip goes first. A drop on it hides the button and marks it user-hidden.
                // Otherwise the button snaps to the nearer edge by raw X against half the width:
                // on 1080 px, a release at 500 gives x 0 and one at 600 gives 1080 minus the
                // measured width. Then the image level is set and a fade is scheduled.
                if (tripIsAdded) {
                    LogUtil.d("关闭提示");
                    cancelTrip();
                }

                if (isShouldRemove) {
                    hideFloatWindow();
                    isUserHide = true;
                } else if (event.getRawX() < mDisplaySize.x / 2) {//向左
                    LogUtil.d("图标icon吸附在左边");
                    mParams.x = 0;
                    setFloatWindowImg();
                    updateViewLayoutToHide(3000);
                }
                else {//向右
                    LogUtil.d("图标icon吸附在右边");
                    mParams.x = mDisplaySize.x - floatWindowImgBtn.getMeasuredWidth();
                    setFloatWindowImg();
                    updateViewLayoutToHide(3000);
                }
                break;
            // A cancelled gesture only removes the tip; the button stays where it was dragged,
            // without snapping or fading.
            case MotionEvent.ACTION_CANCEL:
                if (tripIsAdded) {
                    LogUtil.d("关闭提示");
                    cancelTrip();
                }
                break;
        }
        // Returning false leaves the event to the button, so a release that kept it clickable
        // still fires onClick.
        return false;
    }

    /**
     * 设置悬浮透明值
     */
    private void resetFloatImageAlpha() {
        // removeCallbacksAndMessages(null) drops every pending runnable on this handler, that is
        // the delayed fade. createAddictionTrip queues its 5-second removal on mHandler instead.
        handler.removeCallbacksAndMessages(null);
        try {
            // Full opacity while touched; setFloatImageAlpha later dims it to 50 out of 255.
            floatWindowImgBtn.setImageAlpha(255);
        } catch (Exception e) {
        }
    }


    @Override
    public void onDestroy() {
        LogUtil.d("FloatWindowService onDestroy");
        super.onDestroy();
        // Teardown order: receiver, sensor listener, timer, then the three windows. Each removal
        // helper catches the error from a view that is not attached.
        unRegisterReceiver();
        senSensorManager.unregisterListener(this);
        if (timer != null) {
            timer.cancel();
        }
        hideFloatWindow();
        cancelTrip();
        cancelAddictionTrip();
        isAdded = false;
    }


    /**
     * 以动画形式展开的时候设置以显示在屏幕
     */
    public void updateViewLayoutToShow() {
        // Applies the current mParams without changing the alpha or the image level.
        mWM.updateViewLayout(mView, mParams);
    }

    /**
     * 更新悬浮窗位置，并延时降低透明度
     */
    public void updateViewLayoutToHide(int time) {
        LogUtil.d("updateViewLayoutToHide");
        LogUtil.d("隐藏mParams.x >>>>>>>>>>>>>>>>  " + mParams.x);
        // Pushes the final position to the window, then starts the fade delay.
        mWM.updateViewLayout(mView, mParams);
        setFloatImageAlpha();
    }

    private void setFloatImageAlpha() {
        // Clears any pending fade so only the latest one runs; the button dims 1200 ms after the
        // last release or show.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    floatWindowImgBtn.setImageAlpha(50);
                } catch (Exception e) {
                }
            }
        }, ALPHE_FLOAT_DELAY_TIME);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The floating button is matched first. btToAddication has a click listener only after
        // createAddictionTrip ran with a non-zero type.
        if (id == floatWindowImgBtn.getId()) {
            //打开用户中心
            showUserCenterDialogWithUI(null);
        } else if (id == btToAddication.getId()) {
            //打开防沉迷页面
            DLPluginManager.getInstance(activity).startPluginActivity(activity, new DLIntent(UnionSDK.getPluginPackageName(), AddicationActivity.class));
        }

        UiUtil.onClick(getProxyService(), v);
    }


    private String mTargetTab;

    private void showUserCenterDialogWithUI(String targetTab) {
        if (UnionSDK.getInstance().getSdkProtocol() != null && userInfo != null) {
            // Nothing opens before updateUser has set userInfo. The app id and channel are
            // written into that same object before it is passed on.
            userInfo.setUnion_app_id(SdkInfo.getInstance().getAppId());
            userInfo.setUnion_channel(SdkInfo.getInstance().getUnionChannel());

            // Device extra data and role info are sent as JSON strings built with Gson. tabLists
            // stays null until the first successful timer fetch has been delivered through
            // mHandler.
            UnionSDK.getInstance().getSdkProtocol().showUsercenter(activity, userInfo, tabLists, targetTab, GsonCreator.create().toJson(DeviceInfo.getInstance().getExtraData()),
                    GsonCreator.create().toJson(SdkInfo.getInstance().getRoleInfo()));
        }
    }

    /**
     * Same steps as showUserCenterDialogWithUI; reached through the binder's realShowFloat with
     * the caller's target tab.
     */
    private void showUserCenterDialog(Context mContext, String targetTab) {
        if (UnionSDK.getInstance().getSdkProtocol() != null && userInfo != null) {
            userInfo.setUnion_app_id(SdkInfo.getInstance().getAppId());
            userInfo.setUnion_channel(SdkInfo.getInstance().getUnionChannel());
            UnionSDK.getInstance().getSdkProtocol().showUsercenter(activity, userInfo, tabLists, targetTab, GsonCreator.create().toJson(DeviceInfo.getInstance().getExtraData()),
                    GsonCreator.create().toJson(SdkInfo.getInstance().getRoleInfo()));
        }
    }

    /**
     * 开始动画时候的偏移值
     */
    @Override
    public void onAnimationStart(Animator animation) {
        // Flips isShowTotalFloatWindow between 256 and 0 as 256 minus its value, and leaves the
        // button disabled for the animation; onAnimationEnd re-enables it and redraws the level.
        LogUtil.d("onAnimationStart");
        LogUtil.d("开始动画偏移值getTranslationX>>>>>>>>>>>>>>>>>>" + floatWindowImgBtn.getTranslationX());
        floatWindowImgBtn.setEnabled(true);
        LogUtil.d("开始动画是否展示全部悬浮窗 isShowTotalFloatWindow = " + isShowTotalFloatWindow);
        isShowTotalFloatWindow = (SHOW_TOTAL_FLOAT_WINDOW - isShowTotalFloatWindow);
        floatWindowImgBtn.setEnabled(false);
    }

    /**
     * 结束动画时候的偏移值
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        LogUtil.d("onAnimationEnd");
        LogUtil.d("结束动画偏移值onAnimationEnd isShowTotalFloatWindow = " + isShowTotalFloatWindow);

        setFloatWindowImg();
        floatWindowImgBtn.setEnabled(true);
        LogUtil.d("结束动画偏移值getTranslationX>>>>>>>>>>>>>>>>>>" + floatWindowImgBtn.getTranslationX());
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        LogUtil.d("取消动画onAnimationCancel");
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        LogUtil.d("onAnimationRepeat");
    }

    /**
     * 功能：摇一摇重新显示悬浮窗
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Acts only on accelerometer events and samples at most once per 100 ms. Speed is the
        // change in the summed axes divided by the elapsed milliseconds, times 10000: a change of
        // 25 over 110 ms gives about 2272, above 2000, so it counts as a shake.
        Sensor mySensor = sensorEvent.sensor;

        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];

            long curTime = System.currentTimeMillis();
            // 每100毫秒检测一次
            if ((curTime - lastUpdate) > 100) {
                long diffTime = (curTime - lastUpdate);
                lastUpdate = curTime;

                // diffTime is promoted to float, so the division keeps its fraction before
                // scaling.
                float speed = Math.abs(x + y + z - last_x - last_y - last_z)
                        / diffTime * 10000;

                // A shake restores the button only when the user hid it and the SDK reports a
                // successful second login. The button then reappears at the left edge, half way
                // down.
                if (speed > SHAKE_THRESHOLD && isUserHide && UnionSDK.getInstance().ismSecondLoginSuc()) {
                    //当摇一摇进入，回到最小位置
                    isUserHide = false;
                    mParams.x = 0;
                    mParams.y = mDisplaySize.y / 2;
                    showFloatWindow();
                }

                // Stored only on accepted samples, so the next comparison spans at least 100 ms.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * 展示悬浮窗
     */
    public void showFloatWindow() {
        LogUtil.e(" isUserHide = " + isUserHide);
        // Skipped while user-hidden unless isUserShow is set. The view is added once per attach,
        // then measured so getMeasuredWidth is valid for a right-edge snap. On any exception
        // isAdded is cleared so the next call tries addView again.
        if (!isUserHide || isUserShow) {
            try {
                LogUtil.w("showFloatWindow");
                floatWindowImgBtn.setTranslationX(0);
                LogUtil.w("showFloatWindow-------------------------------------");
                if (!isAdded) {
                    isAdded = true;
                    mWM.addView(mView, mParams);
                }
                floatWindowImgBtn.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // A fresh show always uses the total-shown level bit before the image level is
                // set.
                isShowTotalFloatWindow = SHOW_TOTAL_FLOAT_WINDOW;
                setFloatWindowImg();
                updateViewLayoutToHide(3000);
            } catch (Exception e) {
                e.printStackTrace();
                isAdded = false;
            }
        }
    }

    private Button btToAddication;
    private TextView mTvAddictionTime;
    private ViewGroup mAddictionView;
    private WindowManager.LayoutParams mAddictionParams;


    /**
     * Removes any popup still shown, builds the view and params on the first call and centres them
     * like the tip, fills in the hours, and removes the popup 5 seconds later through mHandler.
     * Type 0 hides the button; any other type shows it and routes its clicks to onClick.
     */
    public void createAddictionTrip(int time, int type) {
        cancelAddictionTrip();
        if (mAddictionParams == null || mAddictionView == null) {
            mAddictionView = (ViewGroup) View.inflate(getProxyService(), R.layout.darkhorse_1_hour_time, null);

            // The popup keeps its own params and size, apart from the drag-to-close tip's
            // mTripParams, tripWidth and tripHeight that isPointInTrip tests.
            mAddictionParams = new WindowManager.LayoutParams();
            mAddictionParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mAddictionParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mAddictionParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            mAddictionParams.format = PixelFormat.TRANSLUCENT; //悬浮窗界面透明
            mAddictionParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

            mAddictionParams.token = activity.getWindow().getDecorView().getWindowToken();

            mAddictionParams.gravity = Gravity.TOP | Gravity.START;
            btToAddication = mAddictionView.findViewById(R.id.darkhorse_bt_to_addiction);
            mTvAddictionTime = mAddictionView.findViewById(R.id.darkhorse_tv_time);

            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mAddictionView.measure(w, h);
            int addictionWidth = mAddictionView.getMeasuredWidth();
            mAddictionView.measure(w, h);
            int addictionHeight = mAddictionView.getMeasuredHeight();

            LogUtil.e("ll_sendHeight = " + addictionWidth);

            mAddictionParams.x = mDisplaySize.x / 2 - addictionWidth / 2;
            mAddictionParams.y = mDisplaySize.y / 2 - addictionHeight / 2;
        }

        // The text is built by concatenation: time 2 shows "当前已游戏：2小时".
        mTvAddictionTime.setText("当前已游戏："+time+"小时");

        if (type==0){
            btToAddication.setVisibility(View.GONE);
        }else {
            btToAddication.setVisibility(View.VISIBLE);
            btToAddication.setOnClickListener(FloatWindowService.this);
        }
        mWM.addView(mAddictionView, mAddictionParams);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    cancelAddictionTrip();
                } catch (Exception e) {
                }
            }
        }, 5000);
    }

    /**
     * Called before every create, including the first, so the caught error covers a view that was
     * never attached.
     */
    public void cancelAddictionTrip() {
        if (mAddictionView != null) {
            try {
                mWM.removeViewImmediate(mAddictionView);
            } catch (Exception e) {
                LogUtil.w(e.toString());
            }
        }
    }

    /**
     * Read only by showFloatWindow, where it overrides isUserHide.
     */
    private boolean isUserShow = false;

    private boolean canShowWindow71() {
        // Below API 25 no check is made; from there on the answer comes from the overlay
        // permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 || Settings.canDrawOverlays(getProxyService())) {
            return true;
        }

        return false;
    }

    /**
     * 功能：隐藏 view
     */
    public void hideFloatWindow() {
        // Both flags are cleared before the removal, so the next showFloatWindow adds the view
        // again even if removal threw.
        isShouldRemove = false;
        LogUtil.d("hideFloatWindow");
        if (mView != null) {
            try {
                isAdded = false;
                mWM.removeViewImmediate(mView);
            } catch (Exception e) {
                LogUtil.w(e.toString());
            }
        }
    }

    /**
     * 功能：更新用户信息
     */
    public void updateUser(UnionUserInfo userInfo) {
        // Only the reference is stored. The user center calls and resetLoop read it, and the timer
        // task dereferences it, so it must be set before resetLoop.
        this.userInfo = userInfo;
    }

    /**
     * show and createAddictionTrip post to mHandler, so their window work runs on that handler's
     * thread. The other methods run on the caller's thread.
     */
    public class FloatWindowBinder extends Binder {

        void show() {
            Message message = new Message();
            message.what = 101;
            mHandler.sendMessage(message);
        }

        void createAddictionTrip(int time, int type) {

            Message message = new Message();
            message.what = 102;
            message.arg1 = type;
            message.arg2 = time;
            mHandler.sendMessage(message);

        }


        void invokeRealName(int authType) {
            // Starts the plugin activity with the auth type as the "authType" extra.
            DLIntent dlIntent = new DLIntent(UnionSDK.getPluginPackageName(), AddicationActivity.class);
            dlIntent.putExtra("authType", authType);
            DLPluginManager.getInstance(activity).startPluginActivity(activity, dlIntent);
        }

        void hide() {
            hideFloatWindow();
        }

        void setUserInfo(UnionUserInfo userInfo) {
            updateUser(userInfo);
        }

        void resetTrainLoop(int type) {
            resetLoop(type);
        }

        void realShowFloat(Context mContext, String mUserCenterCode) {
            showUserCenterDialog(mContext, mUserCenterCode);
        }
    }

    private void resetLoop(int timeType) {
        // Type 1 selects the free interval in the socket manager, then the timer restarts with the
        // stored user info and that manager's interval.
        FloatWindowWebSocketManager.getInstance().setFreeInterval(timeType == 1);
        loopFloatingTabInfo(userInfo);
    }

    /**
     * 定时拉取悬浮窗菜单信息，并按间隔加载退出推送
     *
     */
    public void loopFloatingTabInfo(final UnionUserInfo userInfo) {
        // A cancelled Timer cannot be scheduled again, so a new one replaces it on every call. The
        // task runs at once and then with a fixed delay of getIntervalTime() ms, on the Timer's
        // own thread, and hands tab lists to mHandler. A failed fetch keeps the previous list.
        if (timer == null) {
            timer = new Timer();
        } else {
            timer.cancel();
            timer = new Timer();
        }
        LogUtil.e("间隔 = " + FloatWindowWebSocketManager.getInstance().getIntervalTime());

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtil.d("timer run");
                LogUtil.d(userInfo.toString());
                getFloatingTabInfo(userInfo, new UnionCallBack<ArrayList<TabBean>>() {
                    @Override
                    public void onSuccess(ArrayList<TabBean> lists) {
                        Message message = new Message();
                        message.what = 0;
                        message.obj = lists;
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onFailure(String info) {

                    }
                });

                // The multiple is 2 when the current interval is the free interval, otherwise 10.
                if (FloatWindowWebSocketManager.getInstance().getIntervalTime() == FloatWindowWebSocketManager.getInstance().getFree_interval_time()) {
                    mIntervalMultiple = 2;
                } else {
                    mIntervalMultiple = 10;
                }

                // Starting from 0, tick 1 loads and resets to 0 and then 1. With a multiple of 2,
                // tick 2 only increments to 2, and tick 3 loads again. Resetting keeps the counter
                // small. It is not reset when the loop restarts, so the first tick after a restart
                // may skip the load.
                if (mExitPushTime % mIntervalMultiple == 0) {
                    new PushManager().loadExitPushInfo(userInfo);
                    mExitPushTime = 0;  //两段间隔都使用一个计数器  防止越界
                }
                mExitPushTime++;
            }
        }, 0, FloatWindowWebSocketManager.getInstance().getIntervalTime());
    }

    /**
     * 通过 socket 获取悬浮窗菜单信息
     *
     * @param userInfo
     * @param callBack
     */
    public void getFloatingTabInfo(UnionUserInfo userInfo, final UnionCallBack callBack) {
        // Adds the token and account to the public params and passes them through
        // putSignAndExtraData, keeping what it returns. The verify entry, a sorted TreeMap holding
        // the action, is added after that step; then the socket manager sends the map and calls
        // back.
        Map<String, Object> map = ServiceInfo.getServerPublicParams();
        map.put("access_token", userInfo.getAccess_token());
        map.put("union_user_account", userInfo.getUnion_user_account());

        map = ServiceInfo.putSignAndExtraData(map);

        Map<String, Object> verify = new TreeMap<>();
        verify.put("action", "getFloatingTabInfo");
        map.put("verify", verify);

        FloatWindowWebSocketManager.getInstance().startFloatSocket(map, callBack);
    }


    /**
     * 设置当前悬浮框
     *
     */
    public void setFloatWindowImg() {
        // The left side is x exactly 0; any other x adds SHOW_RIGHT. Left with the total shown and
        // no red point gives 256, right gives 257, and right with the red point gives 16 + 256 + 1
        // = 273.
        if (mParams.x == 0) {//左侧
            floatWindowImgBtn.setImageLevel(isShowRedPoint + isShowTotalFloatWindow);
            LogUtil.d("isShowRedPoint            >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + isShowRedPoint);
            LogUtil.d("isShowTotalFloatWindow    >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + isShowTotalFloatWindow);
            LogUtil.d("left                      >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        } else {//右侧
            floatWindowImgBtn.setImageLevel(isShowRedPoint + isShowTotalFloatWindow + SHOW_RIGHT);
            LogUtil.d("isShowRedPoint            >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + isShowRedPoint);
            LogUtil.d("isShowTotalFloatWindow    >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>" + isShowTotalFloatWindow);
            LogUtil.d("right                     >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }

    }

    private void registerReceiver() {
        floatWindowReceiver = new FloatWindowReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // The action string is obtained from UnionCode for the proxy service's context.
        intentFilter.addAction(UnionCode.IntentParam.getUserCenterTarget(getProxyService()));
        // From API 33 (TIRAMISU) on, only this app's own broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getProxyService().registerReceiver(floatWindowReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getProxyService().registerReceiver(floatWindowReceiver, intentFilter);
        }
        LogUtil.d("registerReceiver ACITON_USER_CENTER_TARGET");
    }

    private void unRegisterReceiver() {
        // Skipped when onBind found no Activity and never registered a receiver.
        if (floatWindowReceiver != null) {
            getProxyService().unregisterReceiver(floatWindowReceiver);
        }

    }

    private FloatWindowReceiver floatWindowReceiver;

    public class FloatWindowReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtil.d("FloatWindowReceiver onReceive = " + intent.getStringExtra("target_tab"));
            // A missing extra gives null, which is then passed on as the target tab when the user
            // center opens.
            mTargetTab = intent.getStringExtra("target_tab");
            // 展示用户中心
            showUserCenterDialogWithUI(mTargetTab);
        }
    }

}
