// Stand-in for the BeeFramework library's Application, which no registry serves: only the members
// the app calls.
package com.BeeFramework;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BeeFrameworkApp extends Application {
    private static BeeFrameworkApp instance;

    public static BeeFrameworkApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /** 0 when no network is connected, else 1. */
    public int getNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 1 : 0;
    }
}
