/*
 * Loads the page saved as message_url in user_info into the web view, or BeeQuery.hostUrl() when
 * nothing is saved.
 */
package com.h1cd.scrm.Activity;

import android.os.Bundle;
import android.text.TextUtils;

import com.BeeFramework.activity.WebViewActivity;
import com.BeeFramework.model.BeeQuery;

/**
 * The app's main screen: shows the page saved as message_url, else the app's home page.
 */
public class MainActivity extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String url = getSharedPreferences("user_info", MODE_PRIVATE).getString("message_url", "");
        // This is written before super.onCreate so the parent can see it, and it replaces any
        // weburl the caller sent.
        getIntent().putExtra("weburl", TextUtils.isEmpty(url) ? BeeQuery.hostUrl() : url);
        super.onCreate(savedInstanceState);
    }
}
