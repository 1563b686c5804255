/*
 * Declares the single call the plugin makes into its loader: opening the user center with the
 * user, the menu tabs, a target tab, and extra and role data as strings.
 */
package com.evdelix.core.interfaces;

import android.app.Activity;

import com.evdelix.core.common.bean.UnionUserInfo;
import com.evdelix.user_center.bean.TabBean;

import java.util.ArrayList;

/**
 * @name 功能: 加载插件的程序实现的 SDK 协议（用户中心界面由它提供）
 */
public interface SdkProtocol {

    void showUsercenter(Activity activity, UnionUserInfo userInfo, ArrayList<TabBean> tabLists,
                        String targetTab, String extraData, String roleInfo);
}
