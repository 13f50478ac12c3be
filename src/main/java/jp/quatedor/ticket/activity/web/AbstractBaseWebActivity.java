/*
 * Hosts one page in a custom WebView and wraps it with a toolbar, a progress overlay, error alerts
 * and a floating action menu; subclasses decide what loads first through onInitialLoad. Every
 * navigation goes through the WebViewClient built in onCreate. It may raise screen brightness,
 * then tries image upload, movie playback and the subclass hook in that order. An upload URL
 * stores its API path and parameters in fields, opens the gallery, and onActivityResult sends the
 * chosen bytes through ImageUpdateTask. When that task succeeds, the page reloads. The upload
 * fields and URL are saved and restored across recreation, so a gallery round trip survives the
 * activity being rebuilt.
 */
package jp.quatedor.ticket.activity.web;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvabex.bootstrap.utils.SystemInfo;
import com.ixvabex.bootstrap.widget.webview.FullscreenVideoWebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.api.uploadimage.UploadImageApi;
import jp.quatedor.ticket.api.uploadimage.UploadImageApiResult;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * Webビューを持つ抽象 Activity クラス。
 */
public abstract class AbstractBaseWebActivity extends AbstractBaseActivity implements CustomWebView.OnScrollDirectionChangeListener, Animator.AnimatorListener {

    /** CID を指定する引数名 */
    protected static final String ARG_CID = "ARG_CID";
    /** 一時保存用引数名 */
    protected static final String ARG_UPLOAD_API = "ARG_UPLOAD_API";
    /** 一時保存用引数名 */
    protected static final String ARG_UPLOAD_PARAMS = "ARG_UPLOAD_PARAMS";

    /**
     * Name of the cookie whose value getSessionId returns; it is sent to the upload API under
     * API_KEY_SID.
     */
    private static final String COOKIE_NAME_SID = "CAKEPHP";
    private static final String API_KEY_SID = "skey";
    private static final String API_LOGIN = TicketApplication.getStringResource(R.string.url_fook_webview_login);
    /**
     * These URL and pattern constants are read from resources once, when the class is loaded. The
     * upload pattern must have a capturing group 1, because handleImageUploadUrl decodes that
     * group as the API path and query.
     */
    private static final String URL_UPLOAD_IMAGE = TicketApplication.getStringResource(R.string.url_fook_webview_upload_image_pattern);
    private static final Pattern PATTERN_UPLOAD_IMAGE = Pattern.compile(URL_UPLOAD_IMAGE);
    private static final String PREFIX_MOVIE_URL = TicketApplication.getStringResource(R.string.url_fook_webview_movie);
    private static final String BRIGHTNESS_CHANGE = TicketApplication.getStringResource(R.string.url_fook_change_brightness);
    /**
     * Searched with find(), so a match anywhere in a page URL unlocks orientation through
     * changeScreenOrientation.
     */
    private static final Pattern PATTERN_SCREEN_LANDSCAPE = Pattern.compile(TicketApplication.getStringResource(R.string.url_landscape_zoom_pattern));

    /**
     * Request code that ties the gallery picker launched by handleImageUploadUrl to the branch in
     * onActivityResult.
     */
    private static final int REQUEST_GALLERY = 1;
    /**
     * Chunk size for copying the picked image stream into memory: 16 * 1024 = 16384 bytes per
     * read.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Set in onCreate only when a saved state bundle exists, so subclasses can tell a rebuilt
     * activity from a fresh start.
     */
    protected boolean mRestored = false;

    /** Webビュー */
    protected CustomWebView mWebView;
    /**
     * Created with the activity itself at field init; it tracks fullscreen video, which
     * onBackPressed and onPause end through finishFullscreen.
     */
    private FullscreenVideoWebChromeClient mFullScreenWebChromeClient = new FullscreenVideoWebChromeClient(this);

    private View mToolbar;
    private View mToolbarBackButton;
    private TextView mTitleView;

    protected boolean mIsBackButtonShow = true;
    /**
     * Static, so one value is shared by every instance; onPageStarted copies it back into
     * mIsBackButtonShow on each page other than the registration-complete link.
     */
    protected static boolean mIsBackButtonShowDefault = true;

    /**
     * 読みこむ URL
     */
    protected String mUrl;

    private String mCId;
    private String mUploadApi;
    /**
     * Query parameters for the pending upload, keyed by name; it is a HashMap so it can be put
     * into the saved state as a Serializable.
     */
    private HashMap<String, Object> mUploadApiParams;
    private byte[] mImage;
    /**
     * True when the current load reported an error. onPageFinished reads it to choose between
     * showing the page and showing the network alert.
     */
    private boolean mIsError;
    /**
     * Kept so onDestroy can cancel an upload that is still running.
     */
    private ImageUpdateTask mImageUpdateTask;
    private View mProgressOverlay;
    /**
     * These belong to each instance of this activity. They are set from its own views in
     * onCreate.
     */
    RelativeLayout mFabCameraLayout;
    RelativeLayout mFabCompassLayout;
    ImageButton mFabAdd;
    /**
     * State of the floating add menu. fabOpen and fabClose set it, and onAnimationEnd reads it to
     * decide whether to hide the sub-buttons.
     */
    enum ButtonState {
        OPEN, CLOSE
    }
    ButtonState mButtonState;
    View mFabBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The web view must be looked up right after the layout is set and before the hook, so
        // that onCreateWebviewAfter sees a non-null mWebView.
        setContentView(R.layout.activity_web);

        mWebView = (CustomWebView) findViewById(R.id.webview);
        onCreateWebviewAfter();

        mToolbar = findViewById(R.id.navigation_bar);
        mToolbarBackButton = mToolbar.findViewById(R.id.nav_bar_left_button);

        View mNavigationDivider = mToolbar.findViewById(R.id.nav_bar_Image_button2);
        // The divider beside the back button is hidden along with it. The back button's own
        // visibility is only forced to VISIBLE here and is otherwise left as the layout defines
        // it.
        if(isBackButtonShow()) {
            mToolbarBackButton.setVisibility(View.VISIBLE);
            mNavigationDivider.setVisibility(View.VISIBLE);
        } else {
            mNavigationDivider.setVisibility(View.INVISIBLE);
        }
        mProgressOverlay = findViewById(R.id.loading_overlay);
        mTitleView = (TextView) findViewById(R.id.nav_bar_title);

        mWebView.setOnScrollDirectionChangeListener(this);
        mWebView.setWebChromeClient(mFullScreenWebChromeClient);
        mWebView.setWebViewClient(new WebViewClient() {

            private static final int DELAY_HIDE_ERROR = 200;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // 画面輝度変更監視
                if(url.indexOf(BRIGHTNESS_CHANGE) != -1) {
                    WindowManager.LayoutParams params = getWindow().getAttributes();
                    params.screenBrightness =  1;
                    getWindow().setAttributes(params);
                }

                // Short-circuit order matters. An upload URL never reaches the movie check, and
                // only URLs that neither handler takes are passed to the subclass-overridable
                // hook, which may still consume them for analytics, offline alerts or an external
                // browser.
                return handleImageUploadUrl(url) || handleMovieUrl(url) || AbstractBaseWebActivity.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                changeScreenOrientation(url);          // 縦固定解除
                updateToolbarState();
                mToolbar.setVisibility(View.VISIBLE);
                // The page stays hidden behind the overlay while it loads; the error flag is reset
                // so that only errors from this load count.
                view.setVisibility(View.INVISIBLE);
                mProgressOverlay.setVisibility(View.VISIBLE);
                mIsError = false;
                AbstractBaseWebActivity.this.onPageStarted(url);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                updateToolbarState();
                mToolbar.setVisibility(View.VISIBLE);

                setTitle(view);

                // mIsError is set by onReceivedError during the load. It is cleared when each page
                // starts loading, as well as by load() and the reload button.
                if (mIsError) {
                    view.setVisibility(View.INVISIBLE);
                    mProgressOverlay.setVisibility(View.GONE);
                    showAlert(R.string.alert_message_network_error, null);
                } else {
                    // On success the page is revealed only after DELAY_HIDE_ERROR (200 ms), so it
                    // does not show before it has finished drawing.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                            mProgressOverlay.setVisibility(View.GONE);
                        }
                    }, DELAY_HIDE_ERROR);
                }

                AbstractBaseWebActivity.this.onPageFinished(mIsError, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mIsError = true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Basic auth credentials are given only when a user name is configured and the
                // challenging host equals the API domain's host, ignoring case. Every other
                // challenge is cancelled, so credentials are never sent to another host.
                if (!TicketApplication.getStringResource(R.string.emtg_basic_auth_user).equals("") && isApiHost(host)) {
                    handler.proceed(TicketApplication.getStringResource(R.string.emtg_basic_auth_user), TicketApplication.getStringResource(R.string.emtg_basic_auth_password));
               } else {
                    handler.cancel();
               }
            }
        });

        setNavigationBarResource(R.string.title_empty);

        // When offline, the alert finishes the activity on dismissal, and the rest of setup is
        // skipped: state restore, onInitialLoad, setupLayout and the FAB lookup.
        if (!SystemInfo.isConnectInternet(this)) {
            showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        // A saved bundle takes priority over the launch intent, so a rebuilt activity resumes with
        // the URL and any pending upload target it had. The WebView history itself comes back
        // later in onRestoreInstanceState.
        if (savedInstanceState != null) {
            mRestored = true;
            mUrl = savedInstanceState.getString(ARG_URL);
            mCId = savedInstanceState.getString(ARG_CID);
            mUploadApi = savedInstanceState.getString(ARG_UPLOAD_API);
            final Serializable serializable = savedInstanceState.getSerializable(ARG_UPLOAD_PARAMS);
            if (serializable instanceof HashMap) {
                mUploadApiParams = (HashMap<String, Object>) serializable;
            }
        } else {
            final Intent intent = getIntent();
            if (intent != null) {
                mUrl = intent.getStringExtra(ARG_URL);
                mCId = intent.getStringExtra(ARG_CID);
            }
        }

        // Runs after mUrl and mCId are filled, so subclasses can load from them.
        onInitialLoad();

        setupLayout();

        // Fab
        mFabCameraLayout = (RelativeLayout)findViewById(R.id.fab_camera_layout);
        mFabCompassLayout = (RelativeLayout)findViewById(R.id.fab_compass_layout);
        mFabAdd = (ImageButton)findViewById(R.id.fab_add);
        mFabBackground = findViewById(R.id.fab_background);
        // The FAB views are optional in the layout; the click listener is attached only when the
        // add button exists.
        if(mFabAdd != null) {
            mFabAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TicketReceiveWebActivity.start(AbstractBaseWebActivity.this, PreferenceHelper.getUuid(AbstractBaseWebActivity.this));
                }
            });
        }

        View frame = findViewById(R.id.fab_frame);
        if (isFabShow()) {
            frame.setVisibility(View.VISIBLE);
        } else {
            frame.setVisibility(View.INVISIBLE);
        }
        // The menu starts closed, which is the state onAnimationEnd treats as hide-on-finish.
        mButtonState = mButtonState.CLOSE;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes WebView processing to match the pause in onPause.
        setWebViewResumed(true);
        setMenuAppVisibility(mIsMenuShow, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sizes the status bar spacer to mStatusBarHeight each time focus changes, so the content
        // sits below the system status bar.
        View status_Bar_Area = findViewById(R.id.status_bar_margin_area);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, mStatusBarHeight );
        status_Bar_Area.setLayoutParams(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fullscreen video is dismissed before the WebView is paused.
        finishFullscreen();
        setWebViewResumed(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mImageUpdateTask != null) {
            // Cancelling triggers ImageUpdateTask.onCancelled, which hides the progress overlay
            // instead of running onPostExecute.
            mImageUpdateTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GALLERY:
                // A cancelled picker changes nothing; mUploadApi and mUploadApiParams stay set
                // until the next upload URL replaces them.
                if (resultCode == RESULT_OK) {
                    onImageSelectedOnGallery(data.getData());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cookies are flushed before saving, so the session cookie that getSessionId reads is
        // still there after the activity is rebuilt.
        CookieSyncManager.getInstance().sync();
        outState.putString(ARG_URL, mUrl);
        outState.putString(ARG_CID, mCId);
        outState.putString(ARG_UPLOAD_API, mUploadApi);
        outState.putSerializable(ARG_UPLOAD_PARAMS, mUploadApiParams);
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    public void onToolbarBackButtonClick(View view) {
        // Unlike the navigation bar left button, this does nothing when there is no history.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        }
    }

    @Override
    public void onNavigationBarLeftButtonClick(View v) {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    public void onToolbarForwardButtonClick(View view) {
        if (mWebView.canGoForward()) {
            mWebView.goForward();
        }
    }

    public void onToolbarReloadButtonClick(View view) {
        if (SystemInfo.isConnectInternet(this)) {
            mWebView.reload();
            // The flag is cleared only when a reload actually starts, so the next onPageFinished
            // judges just this attempt.
            mIsError = false;
        } else {
            showAlert(R.string.alert_message_network_error, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in three steps: first WebView history, then leaving fullscreen video,
        // and only then normal activity back. The transition animation is disabled unless
        // isFinishAnimation says otherwise.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else if (!finishFullscreen()){
            super.onBackPressed();
            if (!isFinishAnimation()) {
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    public void onImageButtonClick(View v) {
        super.onImageButtonClick(v);
        onBackPressed();
    }

    @Override
    protected boolean isWebView() {
        return true;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    protected boolean isCloseButtonEnable() {
        return false;
    }

    @Override
    protected boolean isBackButtonShow() {
        return mIsBackButtonShow;
    }

    @Override
    protected boolean isFabShow() {
        return false;
    }

    @Override
    protected void setNavigationBarResource(int title_id) {
        View toolbar = findViewById(R.id.navigation_bar);
        if (toolbar == null) {
            return;
        }

        final TextView titleView = (TextView) toolbar.findViewById(R.id.nav_bar_title);
        titleView.setText(title_id);

        mButtonMenu = (ImageButton)toolbar.findViewById(R.id.nav_bar_Image_button);

        // isWebView returns true in this class, so the menu image button stays invisible unless a
        // subclass overrides isWebView.
        if (isWebView() || isBackButtonShow()) {
            toolbar.findViewById(R.id.nav_bar_Image_button).setVisibility(View.INVISIBLE);
        } else {
            toolbar.findViewById(R.id.nav_bar_Image_button).setVisibility(View.VISIBLE);
        }

        LinearLayout rightMenuFrame = (LinearLayout) toolbar.findViewById(R.id.nav_bar_right_button_menu_frame);
        if (rightMenuFrame != null) {
            if (isRightInfoButtonShow()) {
                rightMenuFrame.setVisibility(View.VISIBLE);
            } else {
                rightMenuFrame.setVisibility(View.GONE);
            }
        }
        // The close button is only ever made visible here and never hidden, so its default state
        // comes from the layout.
        if (isCloseButtonEnable())
            toolbar.findViewById(R.id.nav_bar_right_button_close).setVisibility(View.VISIBLE);
    }
    @Override
    public void onAnimationStart(Animator animation) {

    }
    /**
     * Only the compass animation started in fabClose has this listener. If fabOpen runs again
     * within the 200 ms, the state is OPEN when the animation ends and the sub-buttons stay
     * visible.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if(mButtonState == ButtonState.CLOSE) {
            mFabCameraLayout.setVisibility(View.GONE);
            mFabCompassLayout.setVisibility(View.GONE);
            mFabBackground.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Each menu handler follows the same steps: check its tab radio button, start the target
     * screen, skip the transition and collapse the FAB menu. The display_frame extra tells
     * HomeActivity which frame to show.
     */
    public void onMenuMyticketClick(View v) {
        RadioButton ticketCheck = (RadioButton)findViewById(R.id.btnMyticket);
        ticketCheck.setChecked(true);

        Intent intent = new Intent(this , HomeActivity.class);
        intent.putExtra("display_frame", "myticket");
        startActivity(intent);

        //トランジションを無効にするためにoverridePendingTransition()を呼び出す
        overridePendingTransition(0, 0);

        fabClose();
    }

    public void onMenuHomeClick(View v) {
        RadioButton mHomeCheck = (RadioButton)findViewById(R.id.btnHome);
        mHomeCheck.setChecked(true);

        TicketReceiveWebActivity.start(this, PreferenceHelper.getUuid(this));

        fabClose();
    }

    public void onMenuInformationClick(View v) {
        RadioButton infoCheck = (RadioButton)findViewById(R.id.btnInfo);
        infoCheck.setChecked(true);

        Intent intent = new Intent(this , HomeActivity.class);
        intent.putExtra("display_frame", "info");
        startActivity(intent);

        //トランジションを無効にするためにoverridePendingTransition()を呼び出す
        overridePendingTransition(0, 0);

        fabClose();
    }

    public void onMenuSettingsClick(View v) {
        RadioButton settingCheck = (RadioButton)findViewById(R.id.btnSettings);
        settingCheck.setChecked(true);

        Intent intent = new Intent(this , SupportActivity.class);
        // Settings opens as a modal through the base class overload of startActivityForResult.
        startActivityForResult(intent, ActivityMode.MODAL, 258);

        //トランジションを無効にするためにoverridePendingTransition()を呼び出す
        overridePendingTransition(0, 0);

        fabClose();
    }

    /**
     * Called once from onCreate after the URL and CID are restored or read from the intent, and
     * only when the device is online.
     */
    abstract void onInitialLoad();

    /**
     * Hook that runs right after mWebView is found and before the listeners and clients are
     * attached.
     */
    void onCreateWebviewAfter() {
    }

    /**
     * Formats the string resource with args, then always prefixes the API domain through
     * load(String, true).
     */
    protected void load(int urlResId, Object... args) {
        String url = getString(urlResId, args);
        load(url, true);
    }

    private Map<String, String> getLangCodeHeaders() {
        Map<String, String> extraHeaders = new HashMap<String, String>();
        // Every programmatic load sends the device language code in this header. Links the user
        // follows inside the page do not get it.
        extraHeaders.put("X-Emtg-Languange-Code", SystemInfo.getLanguageCode());

        return extraHeaders;
    }

    /**
     * domainAdd prepends AppConfig.EMTG_API_DOMAIN to a relative path; pass false for an absolute
     * URL. The error flag is cleared so a failure from an earlier load does not affect this one.
     */
    protected void load(String url, boolean domainAdd) {
        if (domainAdd) {
            url = AppConfig.EMTG_API_DOMAIN + url;
        }
        Map<String, String> extraHeaders = getLangCodeHeaders();
        mWebView.loadUrl(url, extraHeaders);
        mIsError = false;
    }

    /**
     * Runs for each URL not taken by the upload and movie handlers. It logs the URL as a screen
     * view, then consumes it (returns true) when offline, after an alert, or when
     * startBrowerIfNeed opens it elsewhere. Returning false lets the WebView load it.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
            Analytics.sendWebScreen(this, url);
            // ネットワークが繋がっていない場合にアラート表示。
            if (!SystemInfo.isConnectInternet(this)) {
                showAlert(R.string.alert_message_network_error, null);
                return true;
            }
        if (startBrowerIfNeed(url)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onScrollDirectionChanged(boolean isScrollingDown) {
    }

    /**
     * The hardware_accelerated query parameter picks the layer type for the page: "1" gives
     * hardware, "0" gives software, and otherwise a movie page gets hardware. With none of these,
     * the layer type is left unchanged. Parse failures are ignored so toolbar handling below still
     * runs.
     */
    protected void onPageStarted(String url) {
        try {
            Uri uri = Uri.parse(url);
            String hardwareAccelerated = uri.getQueryParameter("hardware_accelerated");
            // 特殊パラメータでレイヤー追加
            if (hardwareAccelerated != null && hardwareAccelerated.equals("1")) {
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (hardwareAccelerated != null && hardwareAccelerated.equals("0")) {
                mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else if (isMoviePage(uri)) {
                // 画面にmovie要素ある場合はhardwareにしてみる
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        } catch (Exception e) {}
        View mNavigationDivider = mToolbar.findViewById(R.id.nav_bar_Image_button2);
        // The registration-complete page hides the back button and divider for this page only. Any
        // other page restores the shared default.
        if(url.contains(getString(R.string.link_regist_complete))) {
            mToolbarBackButton.setVisibility(View.INVISIBLE);
            mNavigationDivider.setVisibility(View.INVISIBLE);
            mIsBackButtonShow = false;
        } else {
            mIsBackButtonShow = mIsBackButtonShowDefault;
            if (isBackButtonShow()) {
                mToolbarBackButton.setVisibility(View.VISIBLE);
                mNavigationDivider.setVisibility(View.VISIBLE);
            } else {
                mToolbarBackButton.setVisibility(View.INVISIBLE);
                mNavigationDivider.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void onPageFinished(boolean isError, String url) {

    }

    /**
     * Subclasses return true for pages with video, so onPageStarted gives them a hardware layer.
     */
    boolean isMoviePage(Uri uri) {
        return false;
    }

    /**
     * Calls WebView.onResume or onPause by reflection; any lookup or invoke failure is swallowed,
     * so both calls are best effort.
     */
    private void setWebViewResumed(boolean resumed) {
        // リフレクションで呼び出し、失敗しても何もしない。
        final String name = resumed ? "onResume" : "onPause";
        try {
            final Method pause = WebView.class.getMethod(name, null);
            pause.invoke(mWebView, null);
        } catch (Exception e) {}

    }

    /**
     * Compares only the host part of the API domain, so scheme and path differences do not matter;
     * a null on either side gives false.
     */
    private boolean isApiHost(String host) {
        final String apiHost = Uri.parse(AppConfig.EMTG_API_DOMAIN).getHost();
        return host != null && apiHost != null && host.equalsIgnoreCase(apiHost);
    }

    /**
     * Reads the cookies for the page now shown. For "k=v; NAME=abc" with NAME equal to
     * COOKIE_NAME_SID, spaces are removed, the string is split into "k=v" and "NAME=abc", and
     * "abc" is returned. An entry whose value has another "=" splits into more than two parts and
     * is skipped. Returns null when nothing matches.
     */
    private String getSessionId() {
        final String cookieString = CookieManager.getInstance().getCookie(mWebView.getUrl());
        if (cookieString != null) {
            final String[] cookies = cookieString.replace(" ", "").split(";");
            for (String cookie : cookies) {
                final String[] pair = cookie.split("=");
                if (pair.length == 2 && COOKIE_NAME_SID.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when it actually left fullscreen, so onBackPressed consumes the back
     * press.
     */
    private boolean finishFullscreen() {
        if (mFullScreenWebChromeClient.isFullscreen()) {
            mFullScreenWebChromeClient.finishFullscreen();
            return true;
        }
        return false;
    }

    // 動画ファイルを開けるなら true を返す。
    private boolean handleMovieUrl(String url) {
        if (url.startsWith(PREFIX_MOVIE_URL)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), "video/*");
                startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    // 画像アップロード用 URL ならギャラリーを開いて true を返す。
    private boolean handleImageUploadUrl(String url) {
        // The whole URL must match. Group 1 is decoded and split on ?, & and =. For example
        // "api/up?a=1&b=2" gives mUploadApi "api/up" and parameters a=1 and b=2, plus the session
        // id under API_KEY_SID when the cookie exists. A key without a value makes arguments[i +
        // 1] throw; the catch then returns false and the URL continues down the chain.
        Matcher matcher = PATTERN_UPLOAD_IMAGE.matcher(url);
        if (matcher.matches()) {
            try {
                final String query = URLDecoder.decode(matcher.group(1), "UTF-8");
                final String[] arguments = query.split("(\\?|&|=)");
                mUploadApi = arguments[0];
                mUploadApiParams = new HashMap<String, Object>();
                for (int i = 1; i < arguments.length; i += 2) {
                    mUploadApiParams.put(arguments[i], arguments[i + 1]);
                }
                final String sessionId = getSessionId();
                if (!TextUtils.isEmpty(sessionId)) {
                    mUploadApiParams.put(API_KEY_SID, sessionId);
                }
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked image comes back through onActivityResult with REQUEST_GALLERY, which
                // calls onImageSelectedOnGallery.
                startActivityForResult(intent, REQUEST_GALLERY);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Copies the whole picked image into memory in BUFFER_SIZE chunks until read returns -1, then
     * starts the upload with the stored API path and parameters. If the stream cannot be opened or
     * read, the error is only logged and no upload starts. The stream is closed in every case.
     */
    private void onImageSelectedOnGallery(Uri uri) {
        InputStream stream = null;
        try {
            stream = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                int count = stream.read(buffer);
                if (count < 0) {
                    break;
                }
                outputStream.write(buffer, 0, count);
            }
            mImage = outputStream.toByteArray();
            mImageUpdateTask = new ImageUpdateTask(mUploadApi, mUploadApiParams, mImage);
            mImageUpdateTask.execute();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateToolbarState() {

    }

    private void setTitle(WebView view) {

        String domain = AppConfig.EMTG_API_DOMAIN;
        int startIndex = domain.indexOf("/");
        String title = domain.substring(startIndex+2);

        String webviewTitle = view.getTitle();
        if (TextUtils.isEmpty(webviewTitle) || webviewTitle.contains(title)) {
            webviewTitle = "";
        }
        mTitleView.setText(webviewTitle);
    }

    /**
     * Holds its own copy of the API path, parameters and bytes taken at construction, so later
     * changes to the activity fields do not affect an upload already running.
     */
    private final class ImageUpdateTask extends AsyncTask<Object, Void, UploadImageApiResult> {
        private String mApi;
        private HashMap<String, Object> mParams;
        private byte[] mImage;

        private ImageUpdateTask(String api, HashMap<String, Object> params, byte[] image) {
            mApi = api;
            mParams = params;
            mImage = image;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Logs the upload start with the CID, or an empty label when there is none, and shows
            // the blocking overlay.
            Analytics.sendEvent(AbstractBaseWebActivity.this,
                    Analytics.EventWithLabel.UPLOAD_START, mCId != null ? mCId : "");
            setProgressOverlayVisible(true);
        }

        @Override
        protected UploadImageApiResult doInBackground(Object... params) {
            UploadImageApi api = new UploadImageApi(mApi, mParams, mImage);
            return api.request(AbstractBaseWebActivity.this);
        }

        @Override
        protected void onPostExecute(UploadImageApiResult result) {
            super.onPostExecute(result);
            setProgressOverlayVisible(false);
            // A null result shows the timeout alert, a false status shows the server's message,
            // and success reloads the page so it shows the new image. The completion event is
            // logged in all three cases but not after a cancel.
            if (result == null) {
                showAlert(R.string.alert_message_upload_timeout, null);
            } else if (!result.getStatus()) {
                showAlert(result.getMessage(), null);
            } else {
                mWebView.reload();
            }
            Analytics.sendEvent(AbstractBaseWebActivity.this,
                    Analytics.EventWithLabel.UPLOAD_COMPLETE, mCId != null ? mCId : "");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setProgressOverlayVisible(false);
        }
    }

    /**
     * Unlocks orientation to follow the sensor and turns on pinch zoom with a wide viewport,
     * keeping the on-screen zoom buttons hidden. Nothing in this class locks orientation again
     * afterwards.
     */
    private void setScreenSensor() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setDisplayZoomControls(false);
    }

    private void changeScreenOrientation(String url) {
        Matcher matcher = PATTERN_SCREEN_LANDSCAPE.matcher(url);
        if (matcher.find()) {
            setScreenSensor();
        }
    }

    /**
     * Slides the two sub-buttons up by one and two steps above a -8dp baseline. For example, with
     * density 2.0 and distance 100, the baseline is -16, so the camera moves to -116 and the
     * compass to -216. The add button rotates 45 degrees, and everything animates over 200 ms.
     */
    private void fabOpen(int distance) {
        final float scale = getResources().getDisplayMetrics().density;

        // 	baseline          -8dp
        int scaleValue = (int) (scale * -8);
        mFabCameraLayout.setVisibility(View.VISIBLE);
        ObjectAnimator camera_open = ObjectAnimator.ofFloat(mFabCameraLayout, "translationY", scaleValue - distance);
        camera_open.setDuration(200);
        camera_open.start();

        mFabCompassLayout.setVisibility(View.VISIBLE);
        ObjectAnimator compass_open = ObjectAnimator.ofFloat(mFabCompassLayout, "translationY", scaleValue - distance*2);
        compass_open.setDuration(200);
        compass_open.start();

        ObjectAnimator animator = ObjectAnimator.ofFloat(mFabAdd, "rotation", 45);
        animator.setDuration(200);
        animator.start();
        mButtonState = mButtonState.OPEN;
        mFabBackground.setVisibility(View.VISIBLE);
    }

    /**
     * Moves both sub-buttons back to their resting position and un-rotates the add button. They
     * are hidden only when the compass animation ends, through onAnimationEnd, and the background
     * overlay is hidden at the same time.
     */
    private void fabClose() {

        ObjectAnimator camera_open = ObjectAnimator.ofFloat(mFabCameraLayout, "translationY", 0);
        camera_open.setDuration(200);
        camera_open.start();

        ObjectAnimator compass_open = ObjectAnimator.ofFloat(mFabCompassLayout, "translationY", 0);
        compass_open.setDuration(200);
        compass_open.addListener(this);
        compass_open.start();

        ObjectAnimator animator = ObjectAnimator.ofFloat(mFabAdd, "rotation", 0);
        animator.setDuration(200);
        animator.start();
        mButtonState = mButtonState.CLOSE;
    }
}
