/*
 * Drives the sign-in screen. It picks one of two visual modes from the launching intent, enables
 * the login button only while both fields hold a non-blank character, and runs the login request
 * through loader id 0. A login tap first makes sure the media or storage read permission is held,
 * then restarts the loader. onCreateLoader builds a LoginApiLoader from the current field text,
 * and onLoadFinished either maps a failure code to a dialog or stores the returned account data
 * and moves to HomeActivity. mMode and mUri are set in onCreate and shared by loader creation,
 * result handling and the help links, and callers waiting for a result can receive a LOGIN_RESULT
 * extra saying whether the screen ended by login or by the close button.
 */
package jp.quatedor.ticket.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.stampcheck.ResultFragment;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.activity.web.DeviceChangeActivity;
import jp.quatedor.ticket.activity.web.SMSAuthActivity;
import jp.quatedor.ticket.api.devicechange.DeviceChangePageApi;
import jp.quatedor.ticket.api.login.LoginApiResult;
import jp.quatedor.ticket.loader.LoginApiLoader;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * Activity that is also the callback for its own login loader, so the LoaderManager calls back
 * into this same instance for creation, result delivery and reset.
 */
public class LoginActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<LoginApiResult> {

    /**
     * Extra key for an optional Uri that is forwarded to HomeActivity after a successful login;
     * the same key is used for the saved-state bundle.
     */
    private static final String ARG_URI = "ARG_URI";
    /**
     * Extra key for the boolean that switches the screen to the alternate skin, login type and
     * help link; false when the extra is absent.
     */
    private static final String ARG_MODE = "ARG_MODE";

    /**
     * Matches any single character other than an ASCII space or the ideographic space U+3000, so
     * find() succeeds once a value has one other character: "a" and " a" pass, while three spaces
     * fail.
     */
    private static final Pattern VALIDATION_PATTERN = Pattern.compile("[^ \u3000]");

    /**
     * Request code checked in onRequestPermissionsResult to tell this screen's permission request
     * apart from any other.
     */
    private static final int REQUEST_PERMISSION_ID = 170;

    private InputMethodManager mInputManager;
    private EditText mInputId, mInputPassword;
    private ImageButton closeButton, alreadyEnter;
    private Button register, forgot;
    private CheckBox passwordHide;
    private ImageView background;
    private ImageView logoImage;
    private ImageButton mLoginButton;
    /**
     * Optional Uri taken from the launching intent or saved state and handed to HomeActivity on
     * both success paths.
     */
    private Uri mUri;
    /**
     * When non-empty, a login tap first asks the user to confirm this number and the loader sends
     * it with the prefix; when empty, the loader sends blank strings for both.
     */
    private String mPhoneNumber;

    /**
     * Launches the screen in default mode with no Uri; the application context is used only to
     * build the intent.
     */
    public static void start(AbstractBaseActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        activity.startActivity(intent);
    }
    public static void start(Activity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        activity.startActivity(intent);
    }
    /**
     * Same as the plain start, but the Uri rides along as ARG_URI and is read back in onCreate.
     */
    public static void start(AbstractBaseActivity activity, Uri uri) {
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        intent.putExtra(ARG_URI, uri);
        activity.startActivity(intent);
    }

    /**
     * Starts the screen for a result with request code 4096; depending on how it ends, the caller
     * can get RESULT_OK with LOGIN_RESULT set to Login_finish or Login_Close.
     */
    public static void start(AbstractBaseActivity activity, boolean mode) {
        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        intent.putExtra(ARG_MODE, mode);
        activity.startActivityForResult(intent, 4096);
    }

    /**
     * Selects the alternate skin, login type and help link; it stays fixed for the activity's life
     * because it is always read from the intent.
     */
    private boolean mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On re-creation the Uri comes from the saved bundle, while the mode is reread from the
        // intent because onSaveInstanceState does not store it.
        if (savedInstanceState != null) {
            mUri = savedInstanceState.getParcelable(ARG_URI);
            mMode = getIntent() != null && getIntent().getBooleanExtra(ARG_MODE, false);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                mUri = intent.getParcelableExtra(ARG_URI);
                mMode = intent.getBooleanExtra(ARG_MODE, false);
            }
        }

        mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        dropLoginInformation();

        //UserAgent
        ensureUserAgent();

        setContentView(R.layout.acitivity_new_login);
        setNavigationBarResource(R.string.title_login);

        background = (ImageView) findViewById(R.id.loginBackgrond);
        // Touching the background hides the keyboard and pulls focus off the input fields;
        // returning false leaves the touch unconsumed.
        background.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mInputManager.hideSoftInputFromWindow(background.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
                background.requestFocus();
                return false;
            }
        });

        logoImage = (ImageView) findViewById(R.id.logo_image);
        register = (Button) findViewById(R.id.login_button_register);
        forgot = (Button) findViewById(R.id.login_button_password);
        mLoginButton = (ImageButton) findViewById(R.id.login_button_login);
        // Starts disabled; mTextWatcher enables it only once both fields pass isValid.
        mLoginButton.setEnabled(false);
        passwordHide = (CheckBox) findViewById(R.id.password_hide);
        alreadyEnter = (ImageButton) findViewById(R.id.already_enter);
        closeButton = (ImageButton) findViewById(R.id.close);
        // The listener body is empty, so keyboard visibility changes cause no layout change on
        // this screen.
        setKeyboardListener2(new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible, int heightDiff, int viewHeight) {
            }
        });

        mInputId = (EditText) findViewById(R.id.login_input_id);
        mInputPassword = (EditText) findViewById(R.id.login_input_password);
        // One watcher serves both fields because it rereads both fields on every change rather
        // than looking only at the edited text.
        mInputId.addTextChangedListener(mTextWatcher);
        mInputPassword.addTextChangedListener(mTextWatcher);

        // Alternate mode recolours text and hints, swaps the background, logo and button art, and
        // turns the forgot-password button into a help-guide link. It also hides register and
        // already-enter, since the screen is already in that mode.
        if (mMode) {
            mInputId.setTextColor(getResources().getColor(R.color.smartticket_already_enter));
            mInputId.setHintTextColor(getResources().getColor(R.color.smartticket_already_enter));
            mInputPassword.setTextColor(getResources().getColor(R.color.smartticket_already_enter));
            mInputPassword.setHintTextColor(getResources().getColor(R.color.smartticket_already_enter));
            background.setImageResource(R.drawable.eplus);
            logoImage.setImageResource(R.drawable.eplus_logo);
            mLoginButton.setImageResource(R.drawable.button_login_eplus);
            forgot.setText(R.string.help_guide);
            forgot.setTextColor(getResources().getColor(R.color.smartticket_already_enter));
            register.setVisibility(View.GONE);
            passwordHide.setTextColor(getResources().getColor(
                    R.color.smartticket_already_enter));
            alreadyEnter.setVisibility(View.GONE);
        } else {
            mInputId.setTextColor(Color.WHITE);
            mInputId.setHintTextColor(Color.WHITE);
            mInputPassword.setTextColor(Color.WHITE);
            mInputPassword.setHintTextColor(Color.WHITE);
            background.setImageResource(R.drawable.emtg);
            logoImage.setImageResource(R.drawable.emtg_logo_tate);
            mLoginButton.setImageResource(R.drawable.button_login_emtg);
            forgot.setText(R.string.forgat_password);
            forgot.setTextColor(Color.WHITE);
            register.setVisibility(View.VISIBLE);
            passwordHide.setTextColor(Color.WHITE);

            // In default mode, users without the tutorial flag see a close button instead of
            // register and already-enter; a successful login sets that flag to true.
            boolean tutorialViewed = PreferenceHelper.getTutorialViewed(this);
            if (tutorialViewed) {
                closeButton.setVisibility(View.GONE);
                register.setVisibility(View.VISIBLE);
                alreadyEnter.setVisibility(View.VISIBLE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
                register.setVisibility(View.GONE);
                alreadyEnter.setVisibility(View.GONE);
            }

        }
        // Starts masked; onPasswordHideClick switches between this type and the visible variation.
        mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // On screens where the SystemInfo check passes, the background is stretched with FIT_XY to
        // fill the view regardless of aspect ratio.
        if (SystemInfo.validateWqhdplusOrFullHdplus(this)) {

            ((ImageView) findViewById(R.id.loginBackgrond)).setScaleType(ImageView.ScaleType.FIT_XY);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.LOGIN);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Dropping loader 0 on pause discards any login still in flight, so its result never
            // reaches onLoadFinished and the user has to tap login again; exceptions here are
            // ignored.
            getSupportLoaderManager().destroyLoader(0);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the Uri is saved; mMode is rebuilt from the intent in onCreate.
        super.onSaveInstanceState(outState);
        if (mUri != null) {
            outState.putParcelable(ARG_URI, mUri);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishWithConfirm from the base class instead of the default immediate
        // finish.
        finishWithConfirm();
    }

    @Override
    public Loader<LoginApiResult> onCreateLoader(int id, Bundle args) {
        // The overlay shown here is hidden again in onLoadFinished's finally block or in
        // onLoaderReset.
        setProgressOverlayVisible(true);
        String login_type = "";
        // login_type stays empty in default mode; alternate mode sends its own fixed value.
        if (mMode) {
            login_type = "eplus";
        }
        // Field text is read at the moment restartLoader triggers creation. With a phone number,
        // the loader also gets the prefix minus its first character, so "+12" is sent as "12";
        // without one, both values are blank.
        if (!TextUtils.isEmpty(mPhoneNumber))
            return new LoginApiLoader(this, mInputId.getText().toString(), mInputPassword.getText().toString(), mPhoneNumber, prefix.substring(1, prefix.length()), login_type);
        else
            return new LoginApiLoader(this, mInputId.getText().toString(), mInputPassword.getText().toString(), "", "", login_type);
    }

    @Override
    public void onLoadFinished(Loader<LoginApiResult> loader, LoginApiResult data) {
        // The finally block hides the progress overlay on every exit, including the early returns
        // for null data, failures and the SMS hand-off.
        try {
            // A null result is treated as a timeout and leaves the user on this screen to retry.
            if (data == null) {
                showAlert(R.string.alert_message_login_timeout, null);
                return;
            }

            if (!data.getStatus()) {
                DialogInterface.OnClickListener listener;
                int positiveStringId;
                int negativeStringId;

                // Each known failure code gets an error dialog with the server message and a link
                // or action on a button; unknown codes fall through to a plain alert.
                switch (data.getCode()) {
                    // The positive button opens the inquiry page; close only dismisses the dialog.
                    case 841:
                    case 843:
                        listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startBrowser(getString(R.string.link_inquiry), false);
                                }
                            }
                        };
                        positiveStringId = R.string.inquiry;
                        negativeStringId = R.string.dialog_button_close;
                        showDialog(R.string.dialog_title_error, data.getMessage(), positiveStringId, negativeStringId, listener);
                        break;
                    // The positive button opens the help page.
                    case 809:
                    case 815:
                        listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startBrowser(getString(R.string.link_help), false);
                                }
                            }
                        };
                        positiveStringId = R.string.readme;
                        negativeStringId = R.string.dialog_button_close;
                        showDialog(R.string.dialog_title_error, data.getMessage(), positiveStringId, negativeStringId, listener);
                        break;
                    // Both buttons act here: negative opens the change-limit FAQ, and positive
                    // opens DeviceChangeActivity with the returned id and the LOGIN_LIMIT type.
                    case 842:
                        listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    startBrowser(getString(R.string.link_faq_change_limit), false);
                                    return;
                                }
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    DeviceChangeActivity.start(LoginActivity.this,
                                            data.getTguardId(), DeviceChangePageApi.Type.LOGIN_LIMIT);
                                }
                            }
                        };
                        positiveStringId = R.string.dialog_button_go_identification;
                        negativeStringId = R.string.dialog_button_faq;
                        showDialog(R.string.dialog_title_error, data.getMessage(), positiveStringId, negativeStringId, listener);
                        break;
                    // The positive button opens DeviceChangeActivity with NUMBER_CHANGE_LIMIT;
                    // cancel does nothing.
                    case 844:
                        listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    DeviceChangeActivity.start(LoginActivity.this,
                                            data.getTguardId(), DeviceChangePageApi.Type.NUMBER_CHANGE_LIMIT);
                                }
                            }
                        };
                        positiveStringId = R.string.dialog_button_identification;
                        negativeStringId = R.string.dialog_button_cancel;
                        showDialog(R.string.dialog_title_error, data.getMessage(), positiveStringId, negativeStringId, listener);
                        break;
                    // Same help-page dialog as codes 809 and 815.
                    case 3003:
                        listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startBrowser(getString(R.string.link_help), false);
                                }
                            }
                        };
                        positiveStringId = R.string.readme;
                        negativeStringId = R.string.dialog_button_close;
                        showDialog(R.string.dialog_title_error, data.getMessage(), positiveStringId, negativeStringId, listener);
                        break;
                    // The positive button opens the FAQ link that the forgot-password button also
                    // uses in alternate mode.
                    case 3001:
                    case 3002:
                        listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startBrowser(getString(R.string.eplus_faq_url), false);
                                }
                            }
                        };
                        positiveStringId = R.string.readme;
                        negativeStringId = R.string.dialog_button_close;
                        showDialog(R.string.dialog_title_error, data.getMessage(), positiveStringId, negativeStringId, listener);
                        break;
                    // No dialog: the flow continues in SMSAuthActivity with the returned id, and
                    // the return skips storing any login data.
                    case 847:

                        SMSAuthActivity.start(this, data.getTguardId());
                        return;
                    // Same inquiry dialog as codes 841 and 843.
                    case 846:
                        listener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    startBrowser(getString(R.string.link_inquiry), false);
                                }
                            }
                        };
                        positiveStringId = R.string.inquiry;
                        negativeStringId = R.string.dialog_button_close;
                        showDialog(R.string.dialog_title_error,
                                data.getMessage(),
                                positiveStringId,
                                negativeStringId,
                                listener);
                        break;
                    default:
                        //　その他はエラーダイアログを表示するの
                        showAlert(data.getMessage(), null);
                        break;
                }
                return;
            }

            // データを保存
            PreferenceHelper.saveUuid(this, data.getUuid());
            PreferenceHelper.saveTguardId(this, data.getTguardId());

            // The stamp-status-changed flag is cleared on each successful login.
            PreferenceHelper.clearStampStatusChanged(this);

            PreferenceHelper.setDeviceChanged(this, data.getDeviceChanged());
            PreferenceHelper.setInputNameStatus(this, data.getRegitedName());

            PreferenceHelper.saveMemocolleListFlg(this, data.getMemocolleListFlg());

            // A non-empty message on success is shown as a caution first. Either button marks the
            // tutorial viewed, opens HomeActivity with the Uri and false, and finishes, and the
            // FAQ button also opens the change-limit FAQ. This path sets no activity result.
            if (!TextUtils.isEmpty(data.getMessage())) {
                showDialog(R.string.dialog_title_caution,
                        data.getMessage(),
                        R.string.dialog_button_confirm,
                        R.string.dialog_button_faq,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PreferenceHelper.saveTutorialViewed(LoginActivity.this, true);
                                HomeActivity.start(LoginActivity.this, mUri, false);
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    startBrowser(getString(R.string.link_faq_change_limit), false);

                                }
                                finish();
                            }
                        });
            } else {

                // チュートリアルは表示済みにする
                PreferenceHelper.saveTutorialViewed(this, true);


                // On the plain success path, HomeActivity gets the Uri, and a caller that started
                // this screen for a result sees RESULT_OK with Login_finish.
                HomeActivity.start(this, mUri);

                Intent intent = new Intent();
                intent.putExtra("LOGIN_RESULT", "Login_finish");
                setResult(RESULT_OK, intent);

                finish();

            }
        } finally {
            setProgressOverlayVisible(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoginApiResult> loader) {
        // Hides the overlay when the loader is reset so it does not stay visible with no request
        // running.
        setProgressOverlayVisible(false);
    }

    /**
     * ログインボタン押下
     */
    public void onLoginButtonClick(View view) {
        // Android DataStorage permission.
        if (!requestPermissions()) {
            // A false return means a permission request was issued, so this tap does nothing more;
            // after granting, the user has to tap login again.
            return;
        }

        // The stamp result is set to SUCCESS before any request is sent, on every tap that passes
        // the permission check.
        PreferenceHelper.saveStampResult(this, ResultFragment.ResultType.SUCCESS);

        // Without a phone number, the login goes straight out if the device is online. With one,
        // the same online check and restart wait for the positive button of a dialog showing the
        // number.
        if (TextUtils.isEmpty(mPhoneNumber)) {
            if (!SystemInfo.isConnectInternet(this)) {
                showAlert(R.string.alert_message_login_offline, null);
            } else {
                // restartLoader rather than initLoader, so each tap builds a new loader from the
                // current fields instead of reusing a cached result.
                getSupportLoaderManager().restartLoader(0, null, this);
            }
        } else {
            showDialog(R.string.confirm_title_phonenumber, getString(R.string.confirm_message_phonenumber, mPhoneNumber), R.string.confirm_button_register, R.string.dialog_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                if (!SystemInfo.isConnectInternet(LoginActivity.this)) {
                                    showAlert(R.string.alert_message_login_offline, null);
                                } else {
                                    getSupportLoaderManager().restartLoader(0, null, LoginActivity.this);
                                }
                            }

                        }
                    });
        }

        // Logged on every tap that passes the permission check, even when the user is offline or
        // later cancels the phone-number dialog.
        Analytics.sendEvent(this, Analytics.Event.LOGIN_LOGIN);
    }

    // 空でなく、空白以外の文字を含むか
    private boolean isValid(String value) {
        return !TextUtils.isEmpty(value) && VALIDATION_PATTERN.matcher(value).find();
    }

    private String prefix;
    public void onLinkButtonClick(View view) {
    }

    public void onGuideButtonClick(View view) {
        startBrowser(getString(R.string.link_guide), true);
    }

    /**
     * Alternate mode points this button to its FAQ page, matching the help-guide label set in
     * onCreate.
     */
    public void onForgotPasswordButtonClick(View view) {
        if (mMode) {
            startBrowser(getString(R.string.eplus_faq_url), true);
        } else {
            startBrowser(getString(R.string.link_forgot_password), true);
        }
    }

    public void onRegisterButtonClick(View view) {
        // The registration URL is the API domain plus the mail-input path. A non-empty
        // distribution query held on TicketApplication is appended after "?", so a query of a=1
        // gives path?a=1.
        String url = AppConfig.EMTG_API_DOMAIN + getString(R.string.link_input_mail);

        if (TicketApplication.RegisterUserInfoActivity_mDistributionQuery != null) {
            String distributionQuery = TicketApplication.RegisterUserInfoActivity_mDistributionQuery;
            if (!TextUtils.isEmpty(distributionQuery)) {
                url += "?" + distributionQuery;
            }
        }

        DefaultWebActivity.start(this, url);
    }

    public void onCloseClick(View vw) {
        // Reports Login_Close to a caller waiting for a result, then leaves without logging in.
        Intent intent = new Intent();
        intent.putExtra("LOGIN_RESULT", "Login_Close");
        setResult(RESULT_OK, intent);
        finish();

    }

    public void onPasswordHideClick(View vw) {
        // The checked state adds VISIBLE_PASSWORD. Since that variation's bits include the
        // PASSWORD bits, the OR yields the visible variation and the text shows; unchecked returns
        // to the masked type.
        if (passwordHide.isChecked()) {
            mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            mInputPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

    }

    public void onAlreadyEnterClick(View vw) {
        // Opens a second copy of this screen in alternate mode on top of this one, for a result
        // with code 4096.
        LoginActivity.start(this, true);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable e) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Both fields are reread on every keystroke, so clearing either one disables the
            // button again.
            boolean bln = isValid(mInputId.getText().toString()) && isValid(mInputPassword.getText().toString());
            mLoginButton.setEnabled(bln);
        }
    };

    /**
     * パーミッションが既に付与されているかどうかチェック
     * 付与されていなければリクエスト
     */
    protected boolean requestPermissions() {
        // Only one permission is checked, chosen by API level: READ_MEDIA_IMAGES from level 33 on,
        // READ_EXTERNAL_STORAGE below it.
        List<String> requestPermissions = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        // Returns true only when the permission is already granted. Otherwise a request is made,
        // any exception from the request call is ignored, and false is still returned.
        if (requestPermissions.size() > 0) {

            String[] request = requestPermissions.toArray(new String[requestPermissions.size()]);

            try {
                ActivityCompat.requestPermissions(this, request, REQUEST_PERMISSION_ID);
            } catch (Exception e) {

            }
            return false;
        }
        return true;
    }

    /**
     * 許可/拒否結果の受け取り
     */
    private int requestPermission = 0;    // 0:none　1:OK & READ_EXTERNAL_STORAGE取得済み　2:NG

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only this screen's request code is handled here. The first denied entry opens the
        // settings dialog and skips the super call, while an empty or all-granted result falls
        // through to super.
        if (requestCode == REQUEST_PERMISSION_ID) {
            requestPermission = 1;
            if (grantResults != null) {
                for (int i = 0; grantResults.length > i; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        requestPermission = 2;
                        finishWithConfirmInsufficientPrivileges();
                        return;
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 許可/拒否画面の表示
     */
    public void finishWithConfirmInsufficientPrivileges() {
        int titleResId = R.string.dialog_title_finish_insufficient_privileges;
        int button = R.string.dialog_button_app_settings_open;
        int negative = 0;

        // The positive button opens this app's system details settings in a new task; any other
        // button asks for the permission again.
        showConfirm(titleResId, button, negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    requestPermissions();
                } else {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    /*
     * 	SMS auth Active Result
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Handles the SMS auth result. phone_number reruns login loader 0 with the current field
        // text, close opens a fresh login screen on top, and a null intent is ignored.
        if (requestCode == 258) {
            if (data == null) {
                return;
            }
            String Message = data.getStringExtra("SMSAuth");

            if ("phone_number".equals(Message)) {

                getSupportLoaderManager().restartLoader(0, null, this);
            }

            // 電話番号入力画面でCloseボタンを押したときにログイン画面に戻る
            if ("close".equals(Message)) {
                LoginActivity.start(this);
            }

        }
    }
    /*
     * KeyboardVisible Listener interface
     */
    private boolean wasOpened = false;
    private int previousActivityHeight=0;

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible, int heightDiff, int viewHeight);
    }

    public final void setKeyboardListener2(final OnKeyboardVisibilityListener listener) {
    }

}
