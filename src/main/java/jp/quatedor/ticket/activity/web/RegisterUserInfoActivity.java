/*
 * Hosts the web sign-up flow and turns its completion into a login. When a page navigates to a URL
 * containing the registration-success address, shouldOverrideUrlLoading parses emtg_id, password
 * and session_id from its query into fields. It then asks for the phone-number permission, and
 * only after that reads the line number and SIM country. Once the user confirms that number, a
 * LoginApiLoader built from those fields runs. onLoadFinished either saves the returned
 * identifiers and opens home with the session URL, or shows a dialog chosen by the error code. The
 * parsed fields are shared state, so parsing must come before the loader starts.
 */
package jp.quatedor.ticket.activity.web;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.api.devicechange.DeviceChangePageApi;
import jp.quatedor.ticket.api.login.LoginApiResult;
import jp.quatedor.ticket.loader.LoginApiLoader;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.CountryPhonePrefix;
import jp.quatedor.ticket.util.PreferenceHelper;

public class RegisterUserInfoActivity extends AbstractBaseWebActivity implements LoaderManager.LoaderCallbacks<LoginApiResult> {
    /**
     * Resolved once at class load from a string resource; parseUriForRegisterSuccess compares only
     * its scheme and host against the intercepted URL.
     */
    private static final String URL_REGISTER_SUCCESS = TicketApplication.getStringResource(R.string.url_fook_regist_success);

    private static final String ARG_URI = "ARG_URI";

    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private static final int REQUEST_PERMISSION_ID = 170;

    /**
     * Query parameter names read from the success URL, matched case-insensitively, so EMTG_ID and
     * emtg_id both fill mEmtgId.
     */
    private static final String PARAM_EMTG_ID = "emtg_id";
    private static final String PARAM_EMTG_PASSWORD = "password";
    private static final String PARAM_SESSION_ID = "session_id";

    /**
     * Home reception URL carrying the session id; stays null when the success URL had no usable
     * session_id, and is handed to HomeActivity.start as is.
     */
    private Uri mUri;
    private String mEmtgId;
    private String mEmtgPassword;
    private String mSessionId;
    /**
     * Filled by handleLoginAfterRegisterSuccess from the telephony service; onCreateLoader reads
     * these fields, so they must be set before the loader is restarted.
     */
    private String mPhoneNumber;
    private String mPhoneCountryNumber;
    private String mPlayguide;

    /**
     * Does nothing for a null activity or a null or empty URL; otherwise the URL travels under the
     * extra key ARG_URL and the screen opens modally with request code 258.
     */
    public static void start(AbstractBaseActivity activity, String url) {
        if (activity == null || url == null || url.isEmpty()) {
            return;
        }

        Intent intent = new Intent(activity, RegisterUserInfoActivity.class);

        intent.putExtra("ARG_URL", url);
        activity.startActivityForResult(intent, AbstractBaseActivity.ActivityMode.MODAL, 258);
    }

    @Override
    void onInitialLoad() {
        // An empty URL leaves the WebView blank and no page is requested.
        if (!TextUtils.isEmpty(mUrl)) {
            load(mUrl, false);
        }
        // LOAD_NO_CACHE makes the WebView fetch pages from the network instead of its cache.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 会員登録完了
        if (url.contains(getString(R.string.url_fook_regist_success))) {
            // Both steps must succeed before login starts: parsing fills the credential fields,
            // and requestPermissions returns false while the permission prompt is pending, in
            // which case onRequestPermissionsResult resumes the flow.
            if (parseUriForRegisterSuccess(url) && requestPermissions()) {
                handleLoginAfterRegisterSuccess();
            }
            // Returning true keeps the WebView from loading the success page, whether or not
            // parsing succeeded.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public Loader<LoginApiResult> onCreateLoader(int id, Bundle args) {
        setProgressOverlayVisible(true);
        return new LoginApiLoader(this, mEmtgId, mEmtgPassword, mPhoneNumber, mPhoneCountryNumber, mPlayguide);
    }

    @Override
    public void onLoadFinished(Loader<LoginApiResult> loader, final LoginApiResult result) {
        // The finally block hides the progress overlay on every path, including the early returns
        // below.
        try {
            if (result == null) {
                // A null result is shown as a login timeout and leaves this screen open.
                showAlert(R.string.alert_message_login_timeout, null);
                return;
            }
            if (!result.getStatus()) {
                int title = R.string.dialog_title_error;
                String message = result.getMessage();
                int positive = 0;
                int negative = 0;
                OnClickListener event = null;

                // Codes 842 to 844 get a two-button dialog with the server message; any other
                // failure code shows a plain alert and returns before showDialog. For example,
                // code 843 shows FAQ and Close, and only FAQ does anything.
                switch (result.getCode()) {
                    case 842:
                        positive = R.string.dialog_button_go_identification;
                        negative = R.string.dialog_button_faq;
                        // 本人確認ページ/FAQリンク
                        event = new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Opens the device-change page in LOGIN_LIMIT mode, keyed
                                        // by the tguard id from the failed result.
                                        DeviceChangeActivity.start(RegisterUserInfoActivity.this, result.getTguardId(), DeviceChangePageApi.Type.LOGIN_LIMIT);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        startBrowser(getString(R.string.link_faq_change_limit), false);
                                        break;
                                }
                            }
                        };
                        break;

                    case 843:
                        positive = R.string.dialog_button_faq;
                        negative = R.string.dialog_button_close;
                        // FAQリンク
                        event = new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        startBrowser(getString(R.string.link_faq_change_limit), false);
                                        break;
                                }
                            }
                        };
                        break;

                    case 844:
                        positive = R.string.dialog_button_identification;
                        negative = R.string.dialog_button_cancel;
                        // 本人確認ページへ
                        event = new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Same page as code 842 but in NUMBER_CHANGE_LIMIT mode;
                                        // Cancel only closes the dialog.
                                        DeviceChangeActivity.start(RegisterUserInfoActivity.this, result.getTguardId(), DeviceChangePageApi.Type.NUMBER_CHANGE_LIMIT);
                                        break;
                                }
                            }
                        };
                        break;

                    default:
                        // エラーダイアログ表示後、画面は維持する
                        showAlert(result.getMessage(), null);
                        return;
                }

                showDialog(title, message, positive, negative, event);

            } else {
                // On success the returned uuid, tguard id and device-changed flag are persisted
                // and the stamp-status-changed mark is cleared before leaving for home.
                PreferenceHelper.saveUuid(RegisterUserInfoActivity.this, result.getUuid());
                PreferenceHelper.saveTguardId(RegisterUserInfoActivity.this, result.getTguardId());
                PreferenceHelper.clearStampStatusChanged(RegisterUserInfoActivity.this);
                PreferenceHelper.setDeviceChanged(RegisterUserInfoActivity.this, result.getDeviceChanged());

                if (!TextUtils.isEmpty(result.getMessage())) {
                    // 注意喚起を表示後ホームへ遷移
                    showDialog(R.string.dialog_title_caution, result.getMessage(), R.string.dialog_button_confirm, R.string.dialog_button_faq, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Either button leads home with the session URL; the FAQ button also
                            // opens the FAQ link, and the activity finishes in both cases.
                            HomeActivity.start(RegisterUserInfoActivity.this, mUri, false);

                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    startBrowser(getString(R.string.link_faq_change_limit), false);
                                    break;
                            }

                            finish();
                        }
                    });
                } else {
                    // ホームへ遷移
                    HomeActivity.start(RegisterUserInfoActivity.this, mUri, false);
                    finish();
                }
            }
        } finally {
            setProgressOverlayVisible(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoginApiResult> loader) {
        setProgressOverlayVisible(false);
    }

    /**
     * Returns false for an empty URL, one that does not parse, or one whose scheme or host differs
     * from the configured success URL; the path is not compared. Otherwise it returns true even if
     * no parameter matched, leaving earlier field values in place.
     */
    private boolean parseUriForRegisterSuccess(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {
            URI uri = new URI(url);

            Uri pageUri = Uri.parse(URL_REGISTER_SUCCESS);
            String pageUriScheme = pageUri.getScheme();
            String pageUriHost = pageUri.getHost();

            String uriScheme = uri.getScheme();
            String uriHost = uri.getHost();

            if (!pageUriScheme.equals(uriScheme) || !pageUriHost.equals(uriHost)) {
                return false;
            }

            // java.net.URI.getQuery returns the decoded query string, which is then split by hand.
            String query = uri.getQuery();

            if (!TextUtils.isEmpty(query)) {
                String[] queryParams = query.split("&");
                String[] split;

                for (String param : queryParams) {
                    // Only pairs that split into exactly two parts are used. In
                    // emtg_id=a1&password=p=q the password part yields three pieces and is
                    // skipped. A parameter with an empty value, such as session_id=, yields one
                    // piece and is skipped too.
                    split = param.split("=");
                    if (split.length == 2) {
                        if (split[0].equalsIgnoreCase(PARAM_EMTG_ID)) {
                            mEmtgId = split[1];
                        } else if (split[0].equalsIgnoreCase(PARAM_EMTG_PASSWORD)) {
                            mEmtgPassword = split[1];
                        } else if (split[0].equalsIgnoreCase(PARAM_SESSION_ID)) {
                            mSessionId = split[1];
                            // For session_id=abc this builds the home reception URL followed by
                            // ?session_id=abc, with the value inserted as it came.
                            mUri = Uri.parse(getString(R.string.url_fook_home_reception) + "?" +
                                    PARAM_SESSION_ID + "=" + mSessionId);
                        }
                    }
                }
            }

            return true;
        } catch (URISyntaxException e) {
            // A syntax error falls through to return false, so no login is attempted.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With a line number, the user confirms it and, if online, restartLoader starts the login
     * through onCreateLoader. Without one, an error dialog offers the FAQ page and no login is
     * attempted.
     */
    private void handleLoginAfterRegisterSuccess() {
        // Needs the phone permission obtained through requestPermissions; getLine1Number can
        // return null or empty, which selects the error branch below.
        mPhoneNumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        // The SIM country ISO code is mapped to a dialing prefix by CountryPhonePrefix.
        mPhoneCountryNumber = CountryPhonePrefix.getPhone(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso());

        if (!TextUtils.isEmpty(mPhoneNumber)) {
            // 電話番号の登録確認
            showDialog(
                    R.string.confirm_title_phonenumber,
                    getString(R.string.confirm_message_phonenumber, mPhoneNumber),
                    R.string.confirm_button_register,
                    R.string.dialog_button_cancel,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    if (!SystemInfo.isConnectInternet(RegisterUserInfoActivity.this)) {
                                        showAlert(R.string.alert_message_login_offline, null);
                                    } else {
                                        // restartLoader discards any earlier loader with id 0, so
                                        // each confirmation runs the login again with the current
                                        // fields.
                                        getSupportLoaderManager().restartLoader(0, null, RegisterUserInfoActivity.this);
                                    }
                                    break;
                            }
                        }
                    });
        } else {
            // 電話番号が取得できない場合
            showDialog(
                    R.string.dialog_title_error,
                    R.string.alert_message_phonenumber,
                    R.string.dialog_button_faq,
                    R.string.dialog_button_cancel,
                    new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    startBrowser(getString(R.string.link_faq_phonenumber), false);
                                    break;
                            }
                        }
                    });
        }

        // Sent as soon as either dialog is shown, before the user answers it.
        Analytics.sendEvent(this, Analytics.Event.LOGIN_LOGIN);
    }

    /**
     * Asks for READ_PHONE_NUMBERS on API levels above Q and READ_PHONE_STATE on Q and below.
     * Returns true when the permission is already held, so the caller may continue now, and false
     * once a prompt is shown, leaving continuation to onRequestPermissionsResult.
     */
    protected boolean requestPermissions() {
        List<String> permissionList = new ArrayList<>();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        if (permissionList.size() > 0) {
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);

            try {
                // If the request throws, true is returned and the flow goes on without the
                // permission.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_ID);
                return false;
            } catch (Exception e) {
                // 権限要求に失敗した場合はそのまま続行
                return true;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results for this screen's request code are handled; super is called afterwards in
        // every case.
        if (requestCode == REQUEST_PERMISSION_ID && grantResults != null) {
            // True means at least one permission was denied. An empty result array, such as from
            // an interrupted request, counts as denied.
            Boolean permission = grantResults.length == 0;

            for (int i = 0; grantResults.length > i; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permission = true;
                    break;
                }
            }

            // Granting resumes at the phone-number step, using the query fields still held from
            // the success URL.
            if (!permission) {
                // 権限許可
                handleLoginAfterRegisterSuccess();
            } else {
                // 権限拒否
                finishWithConfirmInsufficientPrivileges();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The dialog's only positive button opens this app's system settings page. Any other button
     * re-runs requestPermissions, whose return value is not used here, so a prompt granted from it
     * continues through onRequestPermissionsResult.
     */
    public void finishWithConfirmInsufficientPrivileges() {
        showConfirm(R.string.dialog_title_finish_insufficient_privileges,
                R.string.dialog_button_app_settings_open,
                0,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            requestPermissions();
                        } else {
                            // 端末設定画面より本アプリの権限設定ページへ遷移
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            // The settings page opens as a separate task, and this screen finishes
                            // right after starting it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                });
    }
}
