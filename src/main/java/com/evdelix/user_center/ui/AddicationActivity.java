/*
 * Shows the SDK server's anti-addiction page in a WebView, passing the authType intent extra as a
 * query parameter when it is present.
 */
package com.evdelix.user_center.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.evdelix.core.common.bean.ServiceInfo;
import com.evdelix.darkhorse_res.R;

/**
 * @name 功能: 防沉迷页面
 */
public class AddicationActivity extends Activity {

    private static final String ADDICATION_PATH = "/addication";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.darkhorse_activity_addication);
        WebView webView = findViewById(R.id.darkhorse_web_addication);

        String url = ServiceInfo.getServerUrl() + ADDICATION_PATH;
        // For example, an authType extra of 2 loads the server URL plus /addication?authType=2;
        // without the extra, the query is left off.
        if (getIntent().hasExtra("authType")) {
            url += "?authType=" + getIntent().getIntExtra("authType", 0);
        }
        webView.loadUrl(url);
    }
}
