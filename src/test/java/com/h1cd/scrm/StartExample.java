/*
 * Runs the launcher's start path under Robolectric and prints what it finds. It resolves the
 * launch intent, registers a back camera, builds the activity through setup() and fires the camera
 * surface callbacks by hand. It then prints the application class, the screen mode, the preview
 * size, the visible app views and the PlateAPI log lines. is_qrcode, preWidth and preHeight are
 * read from the activity by reflection, so those fields must keep their names for this to run.
 */
package com.h1cd.scrm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: does the launcher's part under Robolectric (the app's host here) and
 * prints what the screen shows. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        // Facing is set explicitly so that openBackCamera picks camera 0.
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
        // The class is taken from the launch intent, so the printout follows whichever activity
        // the manifest marks as the launcher.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        SurfaceView cameraView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.aps_frame_layout)).getChildAt(0);
        // Robolectric creates no surface by itself; without these calls no camera opens.
        for (SurfaceHolder.Callback callback : shadowOf(cameraView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(cameraView.getHolder());
        }

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName() + ", "
                + (Boolean.TRUE.equals(ReflectionHelpers.getField(activity, "is_qrcode")) ? "scan mode" : "manual entry"));
        System.out.println("Camera preview: " + ReflectionHelpers.getField(activity, "preWidth") + "x"
                + ReflectionHelpers.getField(activity, "preHeight"));
        System.out.println("Visible parts:");
        printVisible(activity.getWindow().getDecorView(), "  ");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlateAPI")) {
            System.out.println("Log " + item.tag + ": " + item.msg);
        }
    }

    private static void printVisible(View view, String indent) {
        // An invisible view hides its whole subtree, so the recursion stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids in the app package's 0x7f range are named; framework views and views without an
        // id are skipped, but their children are still visited, all at the same indent.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printVisible(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
