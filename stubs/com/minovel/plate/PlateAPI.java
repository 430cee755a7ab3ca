// Stand-in for the licensed native plate-recognition kernel, which can't be had. Its licence check
// always refuses: no key ships and nothing passes it. The other members answer as a kernel that was
// never initialised. PlateInfoConfig.getErrorInfo explains the error codes.
package com.minovel.plate;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class PlateAPI {
    private static final int LICENCE_FILE_MISSING = -1;
    private static final int LICENCE_NOT_VERIFIED = -2;
    private static final int KERNEL_NOT_INITIALISED = -3;

    private static PlateAPI plateAPI;
    private int[] plateROI;

    public static synchronized PlateAPI getPlateInstance() {
        if (plateAPI == null) {
            plateAPI = new PlateAPI();
        }
        return plateAPI;
    }

    /** The licence check: refuses every licence, with a code that tells whether its file is in the assets. */
    public int initPlateKernal(Context context, String licenceFileName, int mode) {
        try (InputStream licence = context.getAssets().open(licenceFileName)) {
            return LICENCE_NOT_VERIFIED;
        } catch (IOException e) {
            return LICENCE_FILE_MISSING;
        }
    }

    public int RecognizePlateNV21(byte[] nv21, int format, int width, int height, char[] result, int resultLength, int[] lineWarp) {
        return KERNEL_NOT_INITIALISED;
    }

    public String GetRecogResult(int index) {
        return "";
    }

    public String GetEndTime() {
        return "";
    }

    public int SavePlateImg(String path, int index) {
        return KERNEL_NOT_INITIALISED;
    }

    public void ETSetPlateROI(int[] borders, int width, int height) {
        plateROI = borders.clone();
    }

    public void releaseKernal() {
        // Never initialised, so there is nothing to release.
    }
}
