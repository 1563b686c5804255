/*
 * Hides the soft keyboard after a click, using the clicked view's window token to name the window
 * whose input is closed.
 */
package com.evdelix.core.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * @name 功能: 界面公共处理
 */
public class UiUtil {

    /**
     * 每次点击之后：收起软键盘
     */
    public static void onClick(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
