/*
 * Holds the plate-recognition settings: where recognized plate images are saved, whether they are
 * saved, the bounds of the recognition band, and text for the kernel's error codes.
 */
package com.minovel.utils;

import android.os.Environment;

public class PlateInfoConfig {
    /** 识别到的车牌图片存放目录 */
    public static String saveImagePath = Environment.getExternalStorageDirectory().getPath() + "/minovel/plate/";
    public static boolean isSaveImage = true;
    /** 识别区域：屏幕高度（横向预览的宽度）上从 LEFT_V_SCALE 到 RIGHT_V_SCALE 的一段 */
    public static final double LEFT_V_SCALE = 0.3;
    public static final double RIGHT_V_SCALE = 0.55;

    /** 车牌识别内核的错误码说明 */
    public static String getErrorInfo(int code) {
        switch (code) {
            case -1:
                return "授权文件不存在";
            case -2:
                return "授权文件验证失败";
            case -3:
                return "识别内核未初始化";
            // Every code other than -1, -2 and -3 gets this generic text.
            default:
                return "未知错误";
        }
    }
}
