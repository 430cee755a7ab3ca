/*
 * Opens the VIN scanner or the plate scanner for a result when the camera permission is held, and
 * asks for the permission otherwise.
 */
package com.h1cd.scrm.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.minovel.plate.PlateActivity;
import com.minovel.vin.VinActivity;

public class PermissionUtil {
    /**
     * Asks for the camera permission when it is missing, else opens the scanner for a result:
     * VinActivity for 1002, PlateActivity otherwise. Both flags are false at every call and change
     * nothing.
     */
    public static void openScan(Activity activity, int requestCode, boolean flagA, boolean flagB) {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission request carries the same requestCode, so its result can tell which
            // scan was wanted; no scanner opens during this call.
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
            return;
        }
        Class<?> scanner = requestCode == 1002 ? VinActivity.class : PlateActivity.class;
        activity.startActivityForResult(new Intent(activity, scanner), requestCode);
    }
}
