/*
 * Scans a licence plate from the camera preview, or takes one typed by the user, and then shows a
 * web page with that plate's owner details. Preview frames reach setPreviewFrame, which hands at
 * most one at a time to a single-thread executor; recogPlateNumber then runs the PlateAPI kernel
 * while holding the activity's lock, and on a hit stores the plate in number, updates the header
 * on the UI thread and calls loadData, which builds the ownerinfo URL with token and store id and
 * loads it into webview. The is_qrcode flag switches between scan mode (toQrcode) and typing mode
 * (toTextInput, which releases the kernel and loads a member page into webView). The isRecogPlate
 * gate must be reopened through initPlateKernal before another scan can start. Two WebViewClients
 * send custom-scheme links, the login page and the home page to other activities, and
 * onActivityResult passes scanner results back to webView's JavaScript.
 */
package com.minovel.plate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BeeFramework.BeeFrameworkApp;
import com.BeeFramework.activity.WebViewActivity;
import com.BeeFramework.model.BeeQuery;
import com.BeeFramework.model.BusinessResponse;
import com.BeeFramework.view.MyProgressDialog;
import com.BeeFramework.view.ToastView;
import com.blankj.utilcode.util.ColorUtils;
import com.minovel.camera.CommonCameraView;
import com.minovel.camera.CommonCameraView.CameraSizeListener;
import com.minovel.camera.CommonCameraView.PreviewFrameListener;
import com.minovel.utils.PlateInfoConfig;
import com.minovel.vin.VinActivity;
import com.external.androidquery.callback.AjaxStatus;
import com.external.maxwin.view.IXListViewListener;
import com.h1cd.scrm.Activity.MainActivity;
import com.h1cd.scrm.Activity.SigninActivity;
import com.h1cd.scrm.Model.HomeModel;
import com.h1cd.scrm.Model.UserModel;
import com.h1cd.scrm.R;
import com.h1cd.scrm.Utils.PermissionUtil;
import com.h1cd.scrm.Utils.StatusBarUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BusinessResponse so that HomeModel responses reach OnMessageResponse once the
 * activity is registered in onCreate; the IXListViewListener callbacks below do nothing.
 */
public class PlateActivity extends Activity implements OnClickListener, PreviewFrameListener, IXListViewListener,BusinessResponse {

    private CommonCameraView mCameraView;
    PlateScanRectView mPsrvView;
    private double multiple = 1;    // 缩小倍数

    private ImageView mIbBack;
    private FrameLayout mFrameLayout;
    private RelativeLayout re;
    private LinearLayout toScanVin;
    private EditText input_par;
    private ImageView flash_btn;
    private ImageView back;
    private TextView title;
    private TextView saoButton;
    private TextView saoButton2;
    private TextView inputButton;
    private TextView inputButton2;
    protected LinearLayout llresult;
    protected WebView webview;
    public SharedPreferences shared;
    public SharedPreferences.Editor editor;

    protected WebView webView;
    private HomeModel homeModel;
    /**
     * True while the camera scan mode is active and false in typing mode; it decides whether the
     * kernel is restarted on resume and reset, and whether the plate image is shown.
     */
    protected Boolean is_qrcode;
    private int screenWidth;
    private int screenHeight;
    private boolean isOpenFlash = false;
    private int preWidth;
    private int preHeight;
    /**
     * Recognition region as left, top, right, bottom in preview pixels; filled by setRecogRegion
     * and passed to ETSetPlateROI.
     */
    private int[] borders;

    private PlateAPI plateAPI;
    private boolean isRecogPlate    = true;
    private int buffl               = 256;      // 车牌识别结果存放缓冲区长度
    private char[] recogval         = new char[buffl];      // 车牌识别结果存放缓冲区
    /**
     * Reused by every RecognizePlateNV21 call. The single-thread executor and the lock on the
     * activity keep two calls from writing into it at the same time.
     */
    private int[] pLineWarp         = new int[144000];      // 文本行参数存放缓冲区
    /**
     * One core thread, one maximum thread and an unbounded queue, so recognition tasks run one
     * after another in submission order; the isRecogPlate gate keeps at most one task waiting or
     * running.
     */
    private ThreadPoolExecutor plateRecogTPE = new ThreadPoolExecutor(1, 1, 1, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * 车牌号码
     */
    protected String number = "";
    protected TextView qrcode_top_pai;
    protected TextView qrcode_top_carowner_num;
    protected TextView qrcode_top_reset;

    protected ImageView qrcode_top_paiimg;
    /**
     * Created anew by each loadData call and dismissed when the ownerinfo page finishes loading;
     * stays null until the first loadData.
     */
    MyProgressDialog pro;

    /**
     * Opens the activity with FLAG_ACTIVITY_NO_ANIMATION so no transition plays when it appears.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, PlateActivity.class).addFlags(Intent.
                FLAG_ACTIVITY_NO_ANIMATION));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor(this, ColorUtils.getColor(R.color.black_title));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕长亮
        setContentView(R.layout.activity_plate);
        // Screen size in pixels, passed to the scan-rect view and to the camera view created
        // below.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // 如果不存在工作目录，新建工作目录
        File dir = new File(PlateInfoConfig.saveImagePath);
        // The folder is created up front because recogPlateNumber saves an image only when this
        // directory exists.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        mPsrvView           = findViewById(R.id.aps_psrv_view);
        mPsrvView.setScreenHeight(screenHeight);
        mFrameLayout        = findViewById(R.id.aps_frame_layout);
        mCameraView = new CommonCameraView(this, screenWidth, screenHeight, 333);
        mFrameLayout.addView(mCameraView);
        initView();
        // Every camera preview frame now goes to setPreviewFrame.
        mCameraView.setOnPreviewFrameListener(this);
        mCameraView.setOnCameraSizeListener(new CameraSizeListener() {
            @Override
            public void setCameraSize(int[] cameraSize) {
                // The preview size is needed by RecognizePlateNV21 and setRecogRegion. A null
                // array is only logged as a camera permission problem, and preWidth and preHeight
                // then keep their default of 0.
                if(cameraSize != null) {
                    preWidth    = cameraSize[0];
                    preHeight   = cameraSize[1];
                    setRecogRegion();
                } else {
                    Log.e("PlateAPI", "请开启相机权限");
                }
            }
        });

        // Set before toQrcode runs below, so that call returns at once here; in scan mode the
        // kernel is first started by onResume.
        is_qrcode = true;
        // The user_info preferences hold the isLogin flag and message_url, which the WebView
        // clients write before they leave this screen.
        shared = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        editor = shared.edit();
        flash_btn = findViewById(R.id.flash_camera);
        input_par = findViewById(R.id.input_par);
        toScanVin = findViewById(R.id.toScanVin);
        // Switching to VIN scanning finishes this activity and suppresses the transition, so the
        // two scanners replace each other instead of stacking up.
        toScanVin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VinActivity.startActivity(PlateActivity.this);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        input_par.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP keeps one Enter press from firing twice, since both the
                // down and the up event reach onKey. An empty field only hides the keyboard and
                // loads nothing. Returning false lets the EditText handle the key as usual.
                if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    number = input_par.getText().toString();
                    qrcode_top_pai.setText(number);
                    if (!TextUtils.isEmpty(number)) {
                        if (is_qrcode) {
                            qrcode_top_paiimg.setVisibility(View.VISIBLE);
                        } else {
                            qrcode_top_paiimg.setVisibility(View.GONE);
                        }
                        loadData();
                    }
                    // The keyboard is hidden whether or not a plate was entered.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                }
                return false;
            }
        });
        input_par.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // findView looks up input_par and flash_btn again by the same ids, so these fields keep
        // pointing at the same views.
        findView();
        toQrcode();
        // HomeModel is a shared instance; the listener registered here is removed again in
        // onDestroy.
        homeModel = HomeModel.getInstance(PlateActivity.this);
        homeModel.addResponseListener(PlateActivity.this);
        // Routing for webview, the result pane that shows the ownerinfo page. Every branch returns
        // true, so the WebView never loads a URL on its own; plain URLs are loaded explicitly at
        // the end.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                // tel: links go to whichever app handles ACTION_VIEW for phone numbers, not to the
                // WebView.
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(url));
                    PlateActivity.this.startActivity(intent);
                    return true;
                } else if (url.contains("mmalls/login.html")) {
                    webview.stopLoading();
                    editor.putBoolean("isLogin", false);
                    editor.commit();
                    Intent intent = new Intent(PlateActivity.this, SigninActivity.class);
                    PlateActivity.this.startActivity(intent);
                    PlateActivity.this.finish();
                    return true;
                } else if (url.contains("gohome.html")) {
                    // CLEAR_TOP together with NEW_TASK brings an existing MainActivity to the
                    // front and removes activities above it; this activity does not call finish in
                    // this branch.
                    Intent intent = new Intent(PlateActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PlateActivity.this.startActivity(intent);
                    return true;
                } else if (url.startsWith("yichefu://scancpai.html")) {
                    webview.stopLoading();

                    // Request code 1003 marks a plate scan; its result arrives in onActivityResult
                    // and is handed to scanCpaiCallback.
                    PermissionUtil.openScan(PlateActivity.this, 1003, false, false);
                    return true;
                } else if (url.startsWith("yichefu://scanvin")) {
                    PermissionUtil.openScan(PlateActivity.this, 1002, false, false);
                    return true;
                } else if (url.startsWith("yichefu://newwebview.html")) {
                    webview.stopLoading();
                    String webUrl = url.replace("yichefu://newwebview.html?url=", "");
                    Intent intent = new Intent(PlateActivity.this, WebViewActivity.class);
                    intent.putExtra("weburl", webUrl);
                    PlateActivity.this.startActivity(intent);
                    return true;
                } else if (url.startsWith("yichefu://newuniquewebview.html")) {
                    webview.stopLoading();
                    String webUrl = url.replace("yichefu://newuniquewebview.html?url=", "");
                    // The target URL is saved under message_url in user_info before MainActivity
                    // is brought to the front.
                    editor.putString("message_url", webUrl);
                    editor.commit();
                    Intent intent = new Intent(PlateActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PlateActivity.this.startActivity(intent);
                    return true;
                } else {
                    // getNetwork() returning 0 is treated as offline: a centred toast is shown and
                    // nothing is loaded.
                    if (BeeFrameworkApp.getInstance().getNetwork() == 0) {
                        ToastView toast = new ToastView(PlateActivity.this, "网络连接不可用，请稍候重试");
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return true;
                    }
                    wv.loadUrl(url);
                    return true;
                }
            }

            // shouldOverrideUrlLoading is not called for loadUrl calls, so the same routing is
            // repeated here for pages that start loading by other paths; only URLs that match none
            // of the branches reach super.
            @Override
            public void onPageStarted(WebView wv, String url, Bitmap p) {

                if (url.contains("mmalls/login.html")) {
                    webview.stopLoading();
                    editor.putBoolean("isLogin", false);
                    editor.commit();
                    Intent intent = new Intent(PlateActivity.this, SigninActivity.class);
                    PlateActivity.this.startActivity(intent);
                    PlateActivity.this.finish();
                } else if (url.contains("gohome.html")) {
                    Intent intent = new Intent(PlateActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PlateActivity.this.startActivity(intent);
                } else if (url.startsWith("yichefu://scancpai.html")) {
                    webView.stopLoading();
                    PermissionUtil.openScan(PlateActivity.this, 1003, false, false);
                } else if (url.startsWith("yichefu://newwebview.html")) {
                    webView.stopLoading();
                    String webUrl = url.replace("yichefu://newwebview.html?url=", "");
                    Intent intent = new Intent(PlateActivity.this, WebViewActivity.class);
                    intent.putExtra("weburl", webUrl);
                    PlateActivity.this.startActivity(intent);
                } else if (url.startsWith("yichefu://newuniquewebview.html")) {
                    webView.stopLoading();
                    String webUrl = url.replace("yichefu://newuniquewebview.html?url=", "");
                    editor.putString("message_url", webUrl);
                    editor.commit();
                    Intent intent = new Intent(PlateActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PlateActivity.this.startActivity(intent);
                } else
                    super.onPageStarted(wv, url, p);
            }

            @Override
            public void onPageFinished(WebView wv, String url) {
                super.onPageFinished(wv, url);
                // The progress dialog from loadData is closed only when an ownerinfo page
                // finishes; the null check covers pages that finish before loadData has ever run.
                if (url.contains("mmalls/ownerinfo.html") && pro != null) {
                    pro.dismiss();
                }
            }


            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }


        });
        // Routing for webView, the typing-mode page loaded by openUrl. Unlike the client above, it
        // also handles VIN scan links and adds the login token and store id to links on the app's
        // own host.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    PlateActivity.this.startActivity(intent);
                    return true;
                } else if (url.contains("mmalls/login.html")) {
                    webview.stopLoading();
                    editor.putBoolean("isLogin", false);
                    editor.commit();
                    Intent intent = new Intent(PlateActivity.this, SigninActivity.class);
                    PlateActivity.this.startActivity(intent);
                    PlateActivity.this.finish();
                    return true;
                } else if (url.contains("gohome.html")) {
                    Intent intent = new Intent(PlateActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PlateActivity.this.startActivity(intent);
                    return true;
                } else if (url.startsWith("yichefu://scancpai.html")) {
                    webView.stopLoading();
                    PermissionUtil.openScan(PlateActivity.this, 1003, false, false);
                    return true;
                } else if (url.startsWith("yichefu://scanvin")) {
                    PermissionUtil.openScan(PlateActivity.this, 1002, false, false);
                    return true;
                } else if (url.startsWith("yichefu://newwebview.html")) {
                    webView.stopLoading();
                    String webUrl = url.replace("yichefu://newwebview.html?url=", "");
                    Intent intent = new Intent(PlateActivity.this, WebViewActivity.class);
                    intent.putExtra("weburl", webUrl);
                    PlateActivity.this.startActivity(intent);
                    return true;
                } else if (url.startsWith("yichefu://newuniquewebview.html")) {
                    webView.stopLoading();
                    String webUrl = url.replace("yichefu://newuniquewebview.html?url=", "");
                    editor.putString("message_url", webUrl);
                    editor.commit();
                    Intent intent = new Intent(PlateActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PlateActivity.this.startActivity(intent);
                    return true;
                } else {
                    if (isAppHost(url)) {
                        if (!url.contains("app_token")) {
                            if (url.contains("?")) {
                                // The token is URL-encoded, while the store id is appended exactly
                                // as UserModel returns it.
                                url += "&app_token=" + URLEncoder.encode(UserModel.getToken());
                            } else {
                                url += "?app_token=" + URLEncoder.encode(UserModel.getToken());
                            }
                        }
                        if (!url.contains("app_store_id")) {
                            if (url.contains("?")) {
                                url += "&app_store_id=" + UserModel.getDefault_store_id();
                            } else {
                                url += "?app_store_id=" + UserModel.getDefault_store_id();
                            }
                        }
                    }
                    if (BeeFrameworkApp.getInstance().getNetwork() == 0) {
                        ToastView toast = new ToastView(PlateActivity.this, "网络连接不可用，请稍候重试");
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return true;
                    }

                    wv.loadUrl(url);
                    return true;
                }
            }

            @Override
            public void onPageStarted(WebView wv, String url, Bitmap p) {
                if (url.contains("mmalls/login.html")) {
                    webview.stopLoading();
                    editor.putBoolean("isLogin", false);
                    editor.commit();
                    Intent intent = new Intent(PlateActivity.this, SigninActivity.class);
                    PlateActivity.this.startActivity(intent);
                    PlateActivity.this.finish();
                } else if (url.contains("gohome.html")) {
                    Intent intent = new Intent(PlateActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PlateActivity.this.startActivity(intent);
                } else if (url.startsWith("yichefu://scancpai.html")) {
                    webView.stopLoading();
                    PermissionUtil.openScan(PlateActivity.this, 1003, false, false);
                } else if (url.startsWith("yichefu://scanvin")) {
                    PermissionUtil.openScan(PlateActivity.this, 1002, false, false);
                } else if (url.startsWith("yichefu://newwebview.html")) {
                    webView.stopLoading();
                    String webUrl = url.replace("yichefu://newwebview.html?url=", "");
                    Intent intent = new Intent(PlateActivity.this, WebViewActivity.class);
                    intent.putExtra("weburl", webUrl);
                    PlateActivity.this.startActivity(intent);
                } else if (url.startsWith("yichefu://newuniquewebview.html")) {
                    webView.stopLoading();
                    String webUrl = url.replace("yichefu://newuniquewebview.html?url=", "");
                    editor.putString("message_url", webUrl);
                    editor.commit();
                    Intent intent = new Intent(PlateActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    PlateActivity.this.startActivity(intent);
                } else
                    super.onPageStarted(wv, url, p);
            }
        });
        // JavaScript must be on in webView for the javascript:scanCpaiCallback and scanVinCallback
        // calls made in onActivityResult.
        webView.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true);

    }

    /**
     * Looks up the toolbar, mode buttons, flash button, both WebViews and the reset control and
     * attaches their listeners. onCreate must call it before it installs the WebViewClients,
     * because webview and webView are assigned here.
     */
    private void findView() {
        title = findViewById(R.id.title);
        input_par = findViewById(R.id.input_par);
        flash_btn = findViewById(R.id.flash_camera);
        saoButton = findViewById(R.id.saoButton);
        inputButton = findViewById(R.id.inputButton);
        saoButton2 = findViewById(R.id.saoButton2);
        inputButton2 = findViewById(R.id.inputButton2);
        back = findViewById(R.id.back);
        re = findViewById(R.id.memory);
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                PlateActivity.this.finish();
            }
        });
        saoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toQrcode();
            }
        });
        inputButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                toTextInput();
            }
        });
        // The button is shown only when the system reports FEATURE_CAMERA_FLASH; INVISIBLE keeps
        // its space in the layout.
        if (this.isSupportCameraLedFlash()) {
            flash_btn.setVisibility(View.VISIBLE);
        } else {
            flash_btn.setVisibility(View.INVISIBLE);
        }
        flash_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSupportCameraLedFlash())
                    return;
                // The flag is flipped before the camera call. The icon follows the flag only when
                // the camera accepts the change.
                isOpenFlash = !isOpenFlash;
                // 切换闪光灯：3 开启，2 关闭
                if (mCameraView.alterFlash(isOpenFlash ? 3
                        : 2)) {
                    if (!isOpenFlash) {
                        flash_btn.setImageResource(R.drawable.icon_flash_normal);
                    } else {
                        flash_btn.setImageResource(R.drawable.icon_flash_pressed);
                    }

                } else {
                    Toast.makeText(PlateActivity.this, "当前设备不支持闪光灯", Toast.LENGTH_SHORT).show();
                }

            }
        });
        llresult = findViewById(R.id.llresult);
        webview = findViewById(R.id.webview);
        webview.setWebChromeClient(new WebChromeClient());

        webView = findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());

        qrcode_top_paiimg = findViewById(R.id.cpaiimg);
        qrcode_top_pai = findViewById(R.id.cpai);
        qrcode_top_reset = findViewById(R.id.qrcode_top_reset);
        // Reset hides the owner list and shows the bottom bar. In scan mode it also restarts the
        // kernel, which reopens the recognition gate when it succeeds, clears the plate text and
        // image, hides the result pane and blanks webview so the old result is not shown. In
        // typing mode only the two panels change.
        qrcode_top_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                findViewById(R.id.car_owner_list).setVisibility(View.GONE);
                findViewById(R.id.bottom_cell).setVisibility(View.VISIBLE);

                if (is_qrcode) {

                    initPlateKernal();
                    number = "";
                    qrcode_top_pai.setText(number);
                    qrcode_top_paiimg.setImageResource(0);
                    findViewById(R.id.llresult).setVisibility(View.GONE);

                    webview.loadUrl("about:blank");
                }
            }
        });
    }

    /**
     * Switches to camera scan mode and does nothing if it is already active. initPlateKernal is
     * what reopens the recognition gate, so scanning resumes only after it succeeds.
     */
    private void toQrcode() {
        if (is_qrcode)
            return;
        initPlateKernal();
        saoButton.setTextColor(getResources().getColor(R.color.che_color));
        saoButton2.setBackgroundColor(getResources().getColor(R.color.che_color));
        saoButton2.setVisibility(View.VISIBLE);
        inputButton.setTextColor(getResources().getColor(R.color.white));
        inputButton2.setVisibility(View.INVISIBLE);

        flash_btn.setVisibility(View.VISIBLE);
        flash_btn.setEnabled(true);

        findViewById(R.id.webView).setVisibility(View.GONE);
        findViewById(R.id.llresult).setVisibility(View.GONE);
        findViewById(R.id.bottom_cell).setVisibility(View.VISIBLE);
        is_qrcode = true;
    }

    /**
     * Switches to typing mode and does nothing if it is already active. The kernel is released
     * while holding the activity's lock, the same lock the recognition task holds, so a
     * recognition in progress finishes before the release. Closing the gate first stops new frames
     * from being queued.
     */
    private void toTextInput() {
        if (!is_qrcode)
            return;
        synchronized (this) {
            isRecogPlate = false;
            plateAPI.releaseKernal();
        }
        inputButton.setTextColor(getResources().getColor(R.color.che_color));
        inputButton2.setBackgroundColor(getResources().getColor(R.color.che_color));
        inputButton2.setVisibility(View.VISIBLE);
        saoButton.setTextColor(getResources().getColor(R.color.white));
        saoButton2.setVisibility(View.INVISIBLE);

        flash_btn.setVisibility(View.INVISIBLE);
        flash_btn.setEnabled(false);

        input_par.setText("");
        input_par.setVisibility(View.VISIBLE);
        findViewById(R.id.webView).setVisibility(View.VISIBLE);
        findViewById(R.id.llresult).setVisibility(View.GONE);
        findViewById(R.id.bottom_cell).setVisibility(View.VISIBLE);
        openUrl();
        // The flash is forced off when leaving scan mode. If that succeeds, the button is made
        // visible again with the off icon, overriding the hidden state set above; if it fails, the
        // button stays hidden.
        if (this.isSupportCameraLedFlash()) {
            if (mCameraView.alterFlash(2)) {
                flash_btn.setVisibility(View.VISIBLE);
                flash_btn.setImageResource(R.drawable.icon_flash_normal);
            } else {
                flash_btn.setVisibility(View.INVISIBLE);
            }
        }
        is_qrcode = false;
    }

    /**
     * Also runs right after onCreate. In scan mode each resume restarts the kernel, and a
     * successful start reopens the recognition gate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (is_qrcode)
            initPlateKernal();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Handles only the back view, which initView registers with this activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                PlateActivity.this.finish();
                break;

            default:
                break;
        }
    }

    /**
     * 初始化车牌识别内核
     */
    public void initPlateKernal() {
        // 创建PlateAPI对象
        plateAPI    = PlateAPI.getPlateInstance();
        // 授权，传入授权证书文件名;初始化车牌识别内核。
        int result  = plateAPI.initPlateKernal(PlateActivity.this, "4404D420616CA1B33A07.lic", 3);
        // A non-zero result keeps the gate closed, so every preview frame is ignored, and the code
        // is logged with the text from PlateInfoConfig.getErrorInfo. On success the gate opens and
        // the licence end time is logged.
        if(result != 0) {
            isRecogPlate = false;
            Log.e("PlateAPI", "授权激活失败，ErrorCode:"+result+"\r\n错误信息："+PlateInfoConfig.getErrorInfo(result));
        }else {
            isRecogPlate = true;
            Log.e("PlateAPI", "EndTime:"+plateAPI.GetEndTime());
        }
    }

    // 判断相机设备是否支持闪光灯
    public boolean isSupportCameraLedFlash() {
        // Searches the system feature list for FEATURE_CAMERA_FLASH and returns at the first
        // match; a null manager, a null list or no match gives false.
        PackageManager pm = getPackageManager();
        if (pm != null) {
            FeatureInfo[] features = pm.getSystemAvailableFeatures();
            if (features != null) {
                for (FeatureInfo f : features) {
                    if (f != null) {
                        if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Called with each camera preview frame. The array is kept by the queued task and read later
     * on the executor thread.
     */
    @Override
    public void setPreviewFrame(final byte[] data) {
        // Gate that keeps at most one frame in recognition. It is cleared before the task is
        // queued, so later preview frames are dropped until recogPlateNumber sets it back to true
        // after a miss. After a hit, on leaving scan mode, or when initPlateKernal fails, it stays
        // false and frames are ignored until initPlateKernal succeeds again.
        if(isRecogPlate){
            isRecogPlate = false;
            // The task holds the lock on the activity during recognition, the same lock
            // toTextInput and onDestroy take before releasing the kernel.
            plateRecogTPE.execute(new Runnable(){
                @Override
                public void run() {
                    synchronized(PlateActivity.this){
                        recogPlateNumber(data);
                    }
                }
            });
        }
    }

    // 调用SDK，识别车牌号码
    private void recogPlateNumber(final byte[] nv21Data) {
        // When plateAPI is null neither branch below runs, so the gate closed in setPreviewFrame
        // stays closed.
        if(plateAPI != null){
            // Uses the preview size from the camera size listener; the result text goes into
            // recogval, whose length buffl is 256, and the text-line data into pLineWarp.
            int recogCode = plateAPI.RecognizePlateNV21(nv21Data, 1, preWidth, preHeight, recogval, buffl, pLineWarp);
            Log.e("recogCode", ""+recogCode);
            // Zero means a plate was found. Any other code reopens the gate, so the next preview
            // frame is tried.
            if (recogCode == 0) {	// 识别成功
                isRecogPlate = false;
                // A 50 ms vibration signals the hit. The gate stays closed until initPlateKernal
                // runs again, for example from reset, back or onResume.
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(50);
                // number is written on the executor thread and read by the UI runnable below and
                // by loadData.
                number = plateAPI.GetRecogResult(0);
                Log.e("PlateAPI", number);
                // Both this runnable and loadData's runnable are posted to the UI thread from the
                // same worker thread, so the header is updated before the result page starts to
                // load.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qrcode_top_pai.setText(number);
                        File dir = new File(PlateInfoConfig.saveImagePath);
                        String imgPath = "";
                        if (dir.exists() && dir.isDirectory()) {

                            long time = System.currentTimeMillis();
                            if (PlateInfoConfig.isSaveImage) {
                                // The file name uses the current time in milliseconds: at time
                                // 1000 the image is saved as saveImagePath + "Plate_1000.jpg".
                                // SavePlateImg is called before releaseKernal on the next line.
                                imgPath = PlateInfoConfig.saveImagePath + "Plate_" + time + ".jpg";
                                plateAPI.SavePlateImg(imgPath, 0);
                            }
                        }
                        plateAPI.releaseKernal();
                        // When no image was saved, imgPath is empty, the FileInputStream
                        // constructor throws FileNotFoundException, the catch logs it and the
                        // image view is left as it was.
                        try (FileInputStream imgStream = new FileInputStream(imgPath)) {
                            Bitmap myBitmap = BitmapFactory
                                    .decodeStream(imgStream);
                            // The plate image is shown only in scan mode and only when a path was
                            // set; otherwise the view is hidden.
                            if (!TextUtils.isEmpty(imgPath) && is_qrcode) {
                                qrcode_top_paiimg.setImageBitmap(myBitmap);
                                qrcode_top_paiimg.setVisibility(View.VISIBLE);
                            } else {
                                qrcode_top_paiimg.setVisibility(View.GONE);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Safe to call from the executor thread because loadData posts all of its view
                // work to the UI thread.
                loadData();
            }else {
                isRecogPlate = true;
            }
        }
    }

    // 设置识别区域
    public void setRecogRegion() {
        borders = new int[4];
        int left = (int) (preWidth  * PlateInfoConfig.LEFT_V_SCALE);
        int right = (int) (preWidth * PlateInfoConfig.RIGHT_V_SCALE);
        borders[0] = left;
        borders[1] = 0;
        borders[2] = right;
        borders[3] = preHeight;
        plateAPI.ETSetPlateROI(borders, preWidth, preHeight);
    }

    /**
     * Registers the activity itself as the back button's listener, which onClick handles.
     */
    private void initView() {
        mIbBack     = findViewById(R.id.back);
        mIbBack.setOnClickListener(this);
    }

    /**
     * shutdown stops new tasks from being accepted but lets one already queued run. The release
     * below takes the same lock as the recognition task, so it waits for a recognition in
     * progress. Removing the response listener stops the shared HomeModel from calling back into a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if(plateRecogTPE != null && !plateRecogTPE.isShutdown()){
            plateRecogTPE.shutdown();
        }
        synchronized (this) {
            plateAPI.releaseKernal();
        }
        homeModel.removeResponseListener(this);
        super.onDestroy();
    }

    /**
     * Back first closes the owner list if it is showing, restarts scanning when in scan mode and
     * consumes the key. Otherwise it releases the kernel and finishes, then still passes the key
     * on to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(findViewById(R.id.car_owner_list).getVisibility() != View.GONE){//如果底部表单显示/则隐藏
                findViewById(R.id.car_owner_list).setVisibility(View.GONE);
                if(is_qrcode) {
                    initPlateKernal();
                    number = "";
                    qrcode_top_pai.setText(number);
                    qrcode_top_paiimg.setImageResource(0);
                }
                return true;
            }else {
                plateAPI.releaseKernal();
                finish();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Request codes 1003 and 1002 match the plate and VIN scans started through
     * PermissionUtil.openScan. Only the request code and a non-null intent are checked.
     * JSONObject.quote turns the value into an escaped JavaScript string literal, so a plate A1
     * becomes javascript:scanCpaiCallback("A1").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1003 && data != null) {
            String cpai = data.getStringExtra("cpai");
            webView.loadUrl("javascript:scanCpaiCallback(" + JSONObject.quote(cpai) + ")");
        } else if (requestCode == 1002 && data != null) {
            String vin = data.getStringExtra("vin");
            webView.loadUrl("javascript:scanVinCallback(" + JSONObject.quote(vin) + ")");
        }
    }

    @Override
    public void onRefresh(int id) {

    }

    @Override
    public void onLoadMore(int id) {

    }

    /**
     * Acts only on responses whose URL contains ?no=50; it then shows the result pane and loads
     * the ownerinfo page for the current number into webview. It builds the same URL as loadData
     * but creates no progress dialog.
     */
    @Override
    public void OnMessageResponse(String url, JSONObject jo, AjaxStatus status) throws JSONException {
        if (url.contains("?no=50")) {
            if (is_qrcode) {
                qrcode_top_paiimg.setVisibility(View.VISIBLE);
            } else {
                qrcode_top_paiimg.setVisibility(View.GONE);
            }
            llresult.setVisibility(View.VISIBLE);
            String get = BeeQuery.hostUrl() + "mmalls/ownerinfo.html?cpai=" + URLEncoder.encode(number);
            if (!get.contains("app_token")) {
                // The base URL already contains ? from cpai=, so this branch always appends with
                // &.
                if (get.contains("?")) {
                    get += "&app_token=" + URLEncoder.encode(UserModel.getToken());
                } else {
                    get += "?app_token=" + URLEncoder.encode(UserModel.getToken());
                }
            }
            if (!get.contains("app_store_id")) {
                if (get.contains("?")) {
                    get += "&app_store_id=" + UserModel.getDefault_store_id();
                } else {
                    get += "?app_store_id=" + UserModel.getDefault_store_id();
                }
            }
            Log.d("Qrcode", get);
            webview.loadUrl(get);
        }
    }

    /**
     * Each call hides the bottom bar, opens a new progress dialog and stores it in pro, replacing
     * the previous reference. The URL is built the same way as in OnMessageResponse: a number "A
     * 1" is encoded to cpai=A+1, followed by &app_token=T&app_store_id=S.
     */
    public void loadData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.bottom_cell).setVisibility(View.GONE);
                pro = new MyProgressDialog(PlateActivity.this, "加载中...");
                pro.show();
                if (is_qrcode) {
                    qrcode_top_paiimg.setVisibility(View.VISIBLE);
                } else {
                    qrcode_top_paiimg.setVisibility(View.GONE);
                }
                llresult.setVisibility(View.VISIBLE);
                String get = BeeQuery.hostUrl() + "mmalls/ownerinfo.html?cpai=" + URLEncoder.encode(number);
                if (!get.contains("app_token")) {
                    if (get.contains("?")) {
                        get += "&app_token=" + URLEncoder.encode(UserModel.getToken());
                    } else {
                        get += "?app_token=" + URLEncoder.encode(UserModel.getToken());
                    }
                }
                if (!get.contains("app_store_id")) {
                    if (get.contains("?")) {
                        get += "&app_store_id=" + UserModel.getDefault_store_id();
                    } else {
                        get += "?app_store_id=" + UserModel.getDefault_store_id();
                    }
                }
                Log.d("Qrcode", get);
                webview.loadUrl(get);
            }
        });
    }

    /**
     * Loads the member page shown in typing mode. The base URL has no query, so the token is added
     * with ? and the store id with &, giving member_normal.html?app_token=T&app_store_id=S.
     */
    public void openUrl() {
        String url = BeeQuery.hostUrl() + "mmalls/member_normal.html";
        if (!url.contains("app_token")) {
            if (url.contains("?")) {
                url += "&app_token=" + URLEncoder.encode(UserModel.getToken());
            } else {
                url += "?app_token=" + URLEncoder.encode(UserModel.getToken());
            }
        }
        if (!url.contains("app_store_id")) {
            if (url.contains("?")) {
                url += "&app_store_id=" + UserModel.getDefault_store_id();
            } else {
                url += "?app_store_id=" + UserModel.getDefault_store_id();
            }
        }
        webView.loadUrl(url);
    }

    /**
     * Compares hosts ignoring case, so a URL whose host differs from hostUrl only in letter case
     * counts as the app's own host. A URL without a host, such as about:blank, gives null and
     * returns false.
     */
    private boolean isAppHost(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(BeeQuery.hostUrl()).getHost());
    }
}
