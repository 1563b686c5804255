/*
 * Holds the process-wide SDK state in one lazily created instance: the game's Context from init,
 * the second-login flag and the SdkProtocol set by the plugin loader. Other classes read this
 * state through getInstance, so init must run before anything asks for the Context.
 */
package com.evdelix.core;

import android.content.Context;

import com.evdelix.core.interfaces.SdkProtocol;

/**
 * @name 功能: SDK 入口
 */
public class UnionSDK {

    private static UnionSDK instance;

    //游戏的 Activity，初始化时传入
    private Context context;
    //二次登录是否成功
    private boolean mSecondLoginSuc = false;
    //加载插件的程序传入的 SDK 协议
    private SdkProtocol sdkProtocol;

    public static synchronized UnionSDK getInstance() {
        if (instance == null) {
            instance = new UnionSDK();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean ismSecondLoginSuc() {
        return mSecondLoginSuc;
    }

    public void setmSecondLoginSuc(boolean mSecondLoginSuc) {
        this.mSecondLoginSuc = mSecondLoginSuc;
    }

    public SdkProtocol getSdkProtocol() {
        return sdkProtocol;
    }

    public void setSdkProtocol(SdkProtocol sdkProtocol) {
        this.sdkProtocol = sdkProtocol;
    }

    /**
     * 插件类所在的包：插件在本进程内运行，即本应用的包
     */
    public static String getPluginPackageName() {
        // Throws NullPointerException if init has not been called, because getContext then returns
        // null.
        return getInstance().getContext().getPackageName();
    }
}
