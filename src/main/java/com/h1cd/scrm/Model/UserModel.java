/*
 * Reads the signed-in user's token and default store id from shared preferences on every call, so
 * values written at sign-in show up right away.
 */
package com.h1cd.scrm.Model;

import android.content.Context;
import android.content.SharedPreferences;

import com.BeeFramework.BeeFrameworkApp;

/**
 * The signed-in user's values, as sign-in stores them in the "user_info" preferences; "" before
 * sign-in.
 */
public class UserModel {
    public static String getToken() {
        return userInfo().getString("token", "");
    }

    public static String getDefault_store_id() {
        return userInfo().getString("default_store_id", "");
    }

    private static SharedPreferences userInfo() {
        return BeeFrameworkApp.getInstance().getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }
}
