/*
 * Tests PlateActivity, the launcher screen, under Robolectric. launch() builds it from the launch
 * intent and keeps the controller and activity for later lifecycle calls; createSurface() does the
 * device's part by firing the camera view's surface callbacks; link() sends URLs through a web
 * view's client the way a tapped link would. Results are read from Robolectric's shadows (started
 * intents, loaded URLs, logs, toasts, dialogs) and from private fields through ReflectionHelpers.
 * The preferences and the HomeModel singleton are shared with the code under test, so signIn()
 * must run before launch() whenever a test expects a token and store id in URLs.
 */
package com.h1cd.scrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.BeeFramework.activity.WebViewActivity;
import com.BeeFramework.model.BeeQuery;
import com.external.androidquery.callback.AjaxStatus;
import com.h1cd.scrm.Activity.MainActivity;
import com.h1cd.scrm.Activity.SigninActivity;
import com.h1cd.scrm.Model.HomeModel;
import com.minovel.camera.CommonCameraView;
import com.minovel.plate.PlateAPI;
import com.minovel.plate.PlateActivity;
import com.minovel.utils.PlateInfoConfig;
import com.minovel.vin.VinActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class PlateActivityTest {
    /**
     * This page is off the app host, so it loads with no token or store id added.
     */
    private static final String OTHER_PAGE = "http://other.test/page.html";
    /**
     * Every expected app-host URL is built from this, so the tests hold for whatever host BeeQuery
     * returns.
     */
    private final String host = BeeQuery.hostUrl();
    private Application app;
    private ActivityController<PlateActivity> controller;
    private PlateActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with one camera for openBackCamera to pick; the no-camera test clears
        // it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing 0: the back camera
    }

    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private PlateActivity launch() {
        // setup() runs create, start and resume and makes the window visible; calling launch()
        // again replaces the controller and the activity, which some tests depend on.
        controller = Robolectric.buildActivity(PlateActivity.class, launchIntent()).setup();
        activity = controller.get();
        return activity;
    }

    private SurfaceView cameraView() {
        // The first child of aps_frame_layout is the CommonCameraView, as the first test checks.
        return (SurfaceView) ((ViewGroup) activity.findViewById(R.id.aps_frame_layout)).getChildAt(0);
    }

    /** Creates the camera surface as a device would; returns the camera it opened. */
    private Camera createSurface() {
        SurfaceView view = cameraView();
        // Robolectric's fake holder never creates a surface by itself, so each registered callback
        // is called by hand; the camera is read from the view's private field and is null when
        // none opened.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return ReflectionHelpers.getField(view, "camera");
    }

    private String loaded(int webViewId) {
        // Null until the web view has loaded something, which the assertNull checks depend on.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    private boolean link(int webViewId, String url) {
        WebView webView = activity.findViewById(webViewId);
        // Returns the client's answer: true means the client took over the URL, even when it then
        // loads the URL itself, as it does with OTHER_PAGE.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private void enterPlate(String plate) {
        // On Enter a single-line field moves focus down, to a web view here; Robolectric's web
        // views refuse focus, which a device's take.
        activity.findViewById(R.id.webview).setFocusable(false);
        activity.findViewById(R.id.webView).setFocusable(false);
        EditText input = activity.findViewById(R.id.input_par);
        // A down event and an up event for Enter together make one full key press.
        input.setText(plate);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private void signIn() {
        // The space in the token shows up as t+k in the built URLs, which shows it is
        // form-encoded; commit writes before launch() reads.
        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("token", "t k").putString("default_store_id", "7").commit();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private String plateText() {
        return ((TextView) activity.findViewById(R.id.cpai)).getText().toString();
    }

    private String started(Activity from) {
        // Takes the oldest started intent off the queue, so each call uses up one, and checks must
        // follow the order in which activities were started.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private void addFlashFeature() {
        FeatureInfo flash = new FeatureInfo();
        // Makes the package manager report a camera flash; both flash tests add this before
        // launch.
        flash.name = PackageManager.FEATURE_CAMERA_FLASH;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(flash);
    }

    @Test
    public void launcherOpensScannerWithLicenceRefused() {
        // The launch intent resolves to PlateActivity, which makes it the app's start screen.
        assertEquals(PlateActivity.class.getName(), launchIntent().getComponent().getClassName());
        launch();
        assertTrue(cameraView() instanceof CommonCameraView);
        assertEquals(View.GONE, visibility(R.id.webView));
        assertEquals(View.GONE, visibility(R.id.llresult));
        assertEquals(app.getColor(R.color.black_title), activity.getWindow().getStatusBarColor());
        // With no licence, the first PlateAPI log carries code -1 and its getErrorInfo text.
        assertEquals("授权激活失败，ErrorCode:-1\r\n错误信息：" + PlateInfoConfig.getErrorInfo(-1),
                ShadowLog.getLogsForTag("PlateAPI").get(0).msg);
    }

    @Test
    public void cameraReportsPreviewSizeAndRegionGoesToKernel() {
        launch();
        Camera camera = createSurface();
        assertTrue(shadowOf(camera).isPreviewing());
        // With the 320x240 preview, the band from 0.3 to 0.55 of the width gives 96 to 176 (0.3 ×
        // 320 and 0.55 × 320), and the region covers the full height from 0 to 240.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        // 320x240 is the supported size nearest the 320x470 portrait screen.
        assertArrayEquals(new int[]{96, 0, 176, 240}, ReflectionHelpers.getField(PlateAPI.getPlateInstance(), "plateROI"));
    }

    @Test
    public void cameraThatCannotOpenReportsNullAndSetsNoRegion() {
        ShadowCamera.clearCameraInfo();
        launch();
        // With no camera info, openBackCamera finds no back camera, so the size listener gets null
        // and borders stays unset.
        assertNull(createSurface());
        assertNull(ReflectionHelpers.getField(activity, "borders"));
        // Index 1 is used because the licence log at index 0 comes first.
        assertEquals("请开启相机权限", ShadowLog.getLogsForTag("PlateAPI").get(1).msg);
    }

    /** Delivers a preview frame and waits until the recognition it may start has run. */
    private void frame(Camera camera, ThreadPoolExecutor recognition) throws InterruptedException {
        shadowOf(camera).invokePreviewCallback(new byte[8]);
        // Waits in 10 ms steps, for up to 5 seconds, until every task the executor accepted has
        // finished; when no task was accepted it returns at once.
        for (int i = 0; i < 500 && recognition.getCompletedTaskCount() < recognition.getTaskCount(); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void framesReachTheKernelAtMostOnceAnInterval() throws Exception {
        launch();
        Camera camera = createSurface();
        ThreadPoolExecutor recognition = ReflectionHelpers.getField(activity, "plateRecogTPE");
        ReflectionHelpers.setField(activity, "isRecogPlate", true); // as a licensed kernel leaves it
        frame(camera, recognition);
        // The first frame passes because the throttle starts at 0, and the unlicensed kernel
        // answers -3.
        assertEquals("-3", ShadowLog.getLogsForTag("recogCode").get(0).msg);
        frame(camera, recognition); // within 333 ms: dropped
        // Moving the clock forward by exactly the interval lets the next frame through, because
        // onPreviewFrame compares with >=, so two tasks complete, not three.
        ShadowSystemClock.advanceBy(Duration.ofMillis(333));
        frame(camera, recognition);
        assertEquals(2, recognition.getCompletedTaskCount());
    }

    @Test
    public void refusedLicenceKeepsFramesFromKernel() {
        launch();
        // Without isRecogPlate forced on, the frame reaches the view but no recognition task is
        // queued.
        shadowOf(createSurface()).invokePreviewCallback(new byte[8]);
        assertEquals(0, ((ThreadPoolExecutor) ReflectionHelpers.getField(activity, "plateRecogTPE")).getTaskCount());
    }

    @Test
    public void manualEntryLoadsPagesWithTokenAndStoreId() {
        signIn();
        launch();
        // The input tab shows webView with the member page, with the token and store id appended.
        activity.findViewById(R.id.inputButton).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        assertEquals(host + "mmalls/member_normal.html?app_token=t+k&app_store_id=7", loaded(R.id.webView));
        enterPlate("粤B12345");
        assertEquals("粤B12345", plateText());
        // The plate goes into the owner page URL percent-encoded as UTF-8, ahead of the token and
        // store id.
        assertEquals(host + "mmalls/ownerinfo.html?cpai=%E7%B2%A4B12345&app_token=t+k&app_store_id=7", loaded(R.id.webview));
        assertEquals(View.VISIBLE, visibility(R.id.llresult));
        // The result panel and a progress dialog show while the owner page loads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowLog.clear();
        // A pause and resume in manual-entry mode must not restart the kernel, so no PlateAPI log
        // appears.
        controller.pause().resume(); // manual entry leaves the kernel released
        assertTrue(ShadowLog.getLogsForTag("PlateAPI").isEmpty());
    }

    @Test
    public void emptyPlateOnlyClearsLabel() {
        launch();
        ((TextView) activity.findViewById(R.id.cpai)).setText("粤B12345");
        // An empty plate clears the label but loads no owner page.
        enterPlate("");
        assertEquals("", plateText());
        assertNull(loaded(R.id.webview));
    }

    @Test
    public void scanTabReturnsToScanModeAndRestartsKernel() {
        launch();
        activity.findViewById(R.id.inputButton).performClick();
        ShadowLog.clear();
        // The logs were cleared first, so the single PlateAPI log counts exactly one kernel
        // restart.
        activity.findViewById(R.id.saoButton).performClick();
        assertEquals(View.GONE, visibility(R.id.webView));
        assertEquals(app.getColor(R.color.che_color), ((TextView) activity.findViewById(R.id.saoButton)).getCurrentTextColor());
        assertEquals(1, ShadowLog.getLogsForTag("PlateAPI").size());
    }

    @Test
    public void flashButtonTurnsTorchOnAndOffWithIcon() {
        addFlashFeature();
        launch();
        Camera camera = createSurface();
        // The flash modes are set after the surface exists, on the parameters of the camera it
        // opened.
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
        ImageView flash = activity.findViewById(R.id.flash_camera);
        // With torch and off supported, the first click turns on the torch and the second turns it
        // off, and the icon changes each time.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.icon_flash_pressed, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.icon_flash_normal, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void flashRefusedByCameraShowsToast() {
        addFlashFeature();
        launch();
        createSurface();
        // With no flash modes set, the camera reports no torch mode, alterFlash returns false, and
        // the activity shows a toast instead.
        activity.findViewById(R.id.flash_camera).performClick();
        assertEquals("当前设备不支持闪光灯", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetClearsResultAndRestartsKernel() {
        launch();
        enterPlate("粤B12345");
        ((ImageView) activity.findViewById(R.id.cpaiimg)).setImageResource(R.drawable.icon_flash_normal);
        ShadowLog.clear();
        // Reset empties the label and the image, hides the result, blanks the owner web view and
        // starts the kernel again.
        activity.findViewById(R.id.qrcode_top_reset).performClick();
        assertEquals("", plateText());
        assertNull(((ImageView) activity.findViewById(R.id.cpaiimg)).getDrawable());
        assertEquals(View.GONE, visibility(R.id.llresult));
        assertEquals("about:blank", loaded(R.id.webview));
        assertEquals(1, ShadowLog.getLogsForTag("PlateAPI").size());
    }

    @Test
    public void linksInBothWebViewsAreRouted() {
        // Granted so that scan links open the scanners; the permission test covers the other path.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
        ShadowActivity shadow = shadowOf(activity);
        for (int id : new int[]{R.id.webview, R.id.webView}) {
            // tel: links leave the app as an intent that carries the same URI.
            assertTrue(link(id, "tel:10086"));
            assertEquals("tel:10086", shadow.getNextStartedActivity().getDataString());
            link(id, host + "gohome.html");
            assertEquals(MainActivity.class.getName(), started(activity));
            // A start for a result is recorded in both of the shadow's queues, so the request code
            // is read from one queue and the class from the other.
            link(id, "yichefu://scancpai.html");
            assertEquals(1003, shadow.getNextStartedActivityForResult().requestCode);
            assertEquals(PlateActivity.class.getName(), started(activity));
            link(id, "yichefu://scanvin");
            assertEquals(1002, shadow.getNextStartedActivityForResult().requestCode);
            assertEquals(VinActivity.class.getName(), started(activity));
            // The value of the url parameter becomes the new WebViewActivity's weburl.
            link(id, "yichefu://newwebview.html?url=" + OTHER_PAGE);
            Intent web = shadow.getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(OTHER_PAGE, web.getStringExtra("weburl"));
            // The id is appended so each pass of the loop expects a different URL; MainActivity
            // takes its page from message_url, so this link must have saved the URL there.
            link(id, "yichefu://newuniquewebview.html?url=" + OTHER_PAGE + id);
            Activity main = Robolectric.buildActivity(MainActivity.class, shadow.getNextStartedActivity()).setup().get();
            WebView shown = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(OTHER_PAGE + id, shadowOf(shown).getLastLoadedUrl());
            // Any other URL stays in the same web view.
            assertTrue(link(id, OTHER_PAGE));
            assertEquals(OTHER_PAGE, loaded(id));
            // The login page signs the user out: SigninActivity starts, isLogin becomes false and
            // this screen finishes.
            link(id, host + "mmalls/login.html");
            assertEquals(SigninActivity.class.getName(), started(activity));
            assertFalse(app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("isLogin", true));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void offlineLinkOnlyToasts() {
        launch();
        // With no active network, every link only shows a toast, whichever web view it comes from.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (int id : new int[]{R.id.webview, R.id.webView}) {
            assertTrue(link(id, OTHER_PAGE));
            assertNull(loaded(id));
        }
        assertEquals("网络连接不可用，请稍候重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webViewAddsTokenAndStoreIdOnAppHostOnlyOnce() {
        signIn();
        launch();
        link(R.id.webView, OTHER_PAGE);
        assertEquals(OTHER_PAGE, loaded(R.id.webView));
        String appHost = Uri.parse(host).getHost();
        // The host check ignores case: an upper-cased host still gets the token and store id.
        String upperCase = host.replace(appHost, appHost.toUpperCase());
        link(R.id.webView, upperCase + "a.html");
        assertEquals(upperCase + "a.html?app_token=t+k&app_store_id=7", loaded(R.id.webView));
        // An app_token that is already there is kept and not added again; only app_store_id is
        // appended.
        link(R.id.webView, host + "a.html?app_token=x");
        assertEquals(host + "a.html?app_token=x&app_store_id=7", loaded(R.id.webView));
    }

    @Test
    public void scanLinkWithoutCameraPermissionAsksForIt() {
        launch();
        link(R.id.webView, "yichefu://scanvin");
        // Robolectric records requestPermissions as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // The scan's request code 1002 goes with the permission request, as PermissionUtil passes
        // it on.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void ownerPageFinishedClosesProgressDialog() {
        launch();
        shadowOf((WebView) activity.findViewById(R.id.webview)).performSuccessfulPageLoadClientCallbacks();
        enterPlate("粤B12345");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The dialog shown after entering a plate is still up right afterwards, and it closes once
        // the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    private Intent scanFor(String link) {
        // Grants the camera so the link opens the scanner for a result, and returns that intent
        // for receiveResult.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        launch();
        link(R.id.webView, link);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void scanResultsGoToPageCallbacks() {
        Intent scan = scanFor("yichefu://scancpai.html");
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("cpai", "粤B\"1"));
        // The extra reaches the page's JavaScript callback as a quoted string, with its inner
        // quote escaped.
        assertEquals("javascript:scanCpaiCallback(\"粤B\\\"1\")", loaded(R.id.webView));
        link(R.id.webView, "yichefu://scanvin");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("vin", "LSV123"));
        assertEquals("javascript:scanVinCallback(\"LSV123\")", loaded(R.id.webView));
    }

    @Test
    public void scanResultWithoutDataIsIgnored() {
        Intent scan = scanFor("yichefu://scancpai.html");
        // A canceled result with no data intent calls no page callback.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(loaded(R.id.webView));
    }

    @Test
    public void modelResponseWithNo50LoadsOwnerPage() throws Exception {
        signIn();
        PlateActivity closed = launch();
        // The first activity is destroyed before HomeModel answers; its web view staying empty
        // shows that it no longer listens.
        controller.pause().stop().destroy();
        launch();
        // A URL containing no=50 makes the live activity show the result panel and an owner page
        // with an empty plate.
        HomeModel.getInstance(activity).OnMessageResponse(host + "car?no=50", new JSONObject(), new AjaxStatus());
        assertNull(shadowOf((WebView) closed.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.llresult));
        assertEquals(host + "mmalls/ownerinfo.html?cpai=&app_token=t+k&app_store_id=7", loaded(R.id.webview));
    }

    @Test
    public void modelResponseWithoutNo50LoadsNothing() throws Exception {
        launch();
        // no=5 alone does not match, so nothing loads.
        HomeModel.getInstance(activity).OnMessageResponse(host + "car?no=5", new JSONObject(), new AjaxStatus());
        assertNull(loaded(R.id.webview));
    }

    @Test
    public void vinSwitchGoesToVinAndBack() {
        launch();
        activity.findViewById(R.id.toScanVin).performClick();
        Intent vin = shadowOf(activity).getNextStartedActivity();
        assertEquals(VinActivity.class.getName(), vin.getComponent().getClassName());
        // The switch runs without animation and closes the plate screen instead of stacking on it.
        assertTrue((vin.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(activity.isFinishing());
        VinActivity vinActivity = Robolectric.buildActivity(VinActivity.class, vin).setup().get();
        vinActivity.findViewById(R.id.toScanPlate).performClick();
        assertEquals(PlateActivity.class.getName(), started(vinActivity));
        assertTrue(vinActivity.isFinishing());
    }

    @Test
    public void backButtonAndBackKeyLeave() {
        // Each launch() gives a fresh activity, so the button and the back key are checked
        // separately.
        launch().findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        launch().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClosesOwnerListFirst() {
        // With the owner list open, back is consumed: the list closes, the screen stays, and the
        // kernel restarts once.
        launch().findViewById(R.id.car_owner_list).setVisibility(View.VISIBLE);
        ShadowLog.clear();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, visibility(R.id.car_owner_list));
        assertFalse(activity.isFinishing());
        assertEquals(1, ShadowLog.getLogsForTag("PlateAPI").size());
    }
}
