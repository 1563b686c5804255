/*
 * Builds the user-center broadcast action from the app's package name, e.g.
 * com.example.game.ACTION_USER_CENTER_TARGET, giving each app a distinct action.
 */
package com.evdelix.core.common.constants;

import android.content.Context;

/**
 * @name 功能: SDK 常量
 */
public class UnionCode {

    public static class IntentParam {

        /**
         * 打开用户中心指定页的广播 action，每个应用各自一个
         */
        public static String getUserCenterTarget(Context context) {
            return context.getPackageName() + ".ACTION_USER_CENTER_TARGET";
        }
    }
}
