/*
 * Shows an SMS authentication page in the WebView for the tid passed to start. onInitialLoad
 * fetches the page HTML through SMSAuthPageApiLoader and renders it against the API's base URL.
 * shouldOverrideUrlLoading then maps fixed URLs to native actions: version info, stamp check,
 * completion, and a logout that is confirmed and run through LogoutApiLoader. Completion and the
 * close button both return RESULT_OK and tell the caller which one happened through the SMSAuth
 * extra. The activity itself handles logout loader callbacks, and mPageLoaderCallbacks handles the
 * page fetch.
 */
package jp.quatedor.ticket.activity.web;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.VersionActivity;
import jp.quatedor.ticket.activity.stampcheck.StampCheckActivity;
import jp.quatedor.ticket.api.logout.LogoutApiResult;
import jp.quatedor.ticket.api.smsauth.SMSAuthPageApi;
import jp.quatedor.ticket.loader.LogoutApiLoader;
import jp.quatedor.ticket.loader.SMSAuthPageApiLoader;
import jp.quatedor.ticket.util.Analytics;

public class SMSAuthActivity extends AbstractBaseWebActivity implements LoaderManager.LoaderCallbacks<LogoutApiResult> {
    private static final String URL_VERSION = TicketApplication.getStringResource(R.string.url_fook_support_version_info);
    private static final String URL_STMAP_CHECK = TicketApplication.getStringResource(R.string.url_fook_support_stamp_check);
    private static final String URL_LOGOUT = TicketApplication.getStringResource(R.string.url_fook_support_logout);
    /**
     * Matched by exact string equality in shouldOverrideUrlLoading, so a URL with extra query text
     * or a trailing slash is not intercepted.
     */
    private static final String URL_COMPLETE = TicketApplication.getStringResource(R.string.url_fook_sms_auth_complete);

    /**
     * Loader id for the HTML page fetch, used by onInitialLoad, onPause and the page callbacks.
     */
    private static final int LOADER_ID_PAGE = 0;

    private String mTid;

    /**
     * Does nothing without an activity or a non-empty tid; otherwise opens modally with request
     * code 258.
     */
    public static void start(AbstractBaseActivity activity, String Tid) {
        if (activity == null || Tid == null || Tid.isEmpty()) {
            return;
        }

        Intent intent = new Intent(activity, SMSAuthActivity.class);

        intent.putExtra("tid", Tid);
        activity.startActivityForResult(intent, AbstractBaseActivity.ActivityMode.MODAL, 258);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendScreen(this, Analytics.Screen.SMS_AUTH);

        ((RadioButton) findViewById(R.id.btnSettings)).setChecked(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        getSupportLoaderManager().destroyLoader(LOADER_ID_PAGE);
    }

    /**
     * This screen hides the left menu, floating button and back button, skips the login check, and
     * shows a close button handled by onNavigationBarRightButtonClick.
     */
    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    @Override
    protected boolean isFabShow() {
        return false;
    }

    @Override
    protected boolean isBackButtonShow() {
        return false;
    }

    @Override
    protected boolean isCheckLogin() {
        return false;
    }

    @Override
    protected boolean isCloseButtonEnable() {
        return true;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (URL_VERSION.equals(url)) {
            startActivity(new Intent(this, VersionActivity.class), ActivityMode.MODAL);
            return true;
        }
        if (URL_STMAP_CHECK.equals(url)) {
            startActivity(new Intent(this, StampCheckActivity.class), ActivityMode.MODAL);
            return true;
        }
        if (URL_LOGOUT.equals(url)) {
            // Cancel closes the dialog with nothing sent; when offline, OK shows an alert instead
            // of starting the logout loader.
            showConfirm(R.string.dialog_message_logout_confirm, R.string.dialog_button_ok, R.string.dialog_button_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (SystemInfo.isConnectInternet(SMSAuthActivity.this)) {
                                getSupportLoaderManager().restartLoader(0, null, SMSAuthActivity.this);
                            } else {
                                showAlert(R.string.alert_message_logout_offline, null);
                            }
                            break;
                    }
                }
            });
            return true;
        }
        if (URL_COMPLETE.equals(url)) {
            Intent intent = new Intent();
            // The value phone_number tells the caller authentication finished, as opposed to close
            // from the navigation button.
            intent.putExtra("SMSAuth", "phone_number");
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public Loader<LogoutApiResult> onCreateLoader(int i, Bundle bundle) {
        setProgressOverlayVisible(true);
        return new LogoutApiLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<LogoutApiResult> loader, LogoutApiResult result) {
        setProgressOverlayVisible(false);
        if (result == null) {
            showAlert(R.string.alert_message_logout_timeout, null);
            return;
        }
        // On a null result or a retry result the screen stays open.
        if (result.needRetry()) {
            showAlert(result.getMessage(), null);
            return;
        }
        // ログイン情報の破棄
        dropLoginInformation();
        // Reached for every non-null result that needs no retry, whatever its status; login
        // information has already been discarded and the screen then closes.
        setProgressOverlayVisible(false);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // アニメーション無し
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLoaderReset(Loader<LogoutApiResult> loader) {
        setProgressOverlayVisible(false);
    }

    @Override
    void onInitialLoad() {
        // Without a tid nothing is fetched and the WebView stays empty.
        mTid = getIntent().getStringExtra("tid");
        if (TextUtils.isEmpty(mTid)) {
            return;
        }
        getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);
    }

    private LoaderManager.LoaderCallbacks<String> mPageLoaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // The loader is destroyed as soon as its result arrives, so the same page result is
            // not delivered again.
            getSupportLoaderManager().destroyLoader(loader.getId());

            // A null page means the fetch failed; dismissing the alert closes the screen.
            if (data == null) {
                // 通信エラー
                showAlert(R.string.alert_message_network_error, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                return;
            }

            // The base URL makes relative links in the fetched HTML resolve against the API
            // address, so taps reach shouldOverrideUrlLoading as full URLs comparable to the
            // constants above.
            SMSAuthActivity.this.mWebView.loadDataWithBaseURL(SMSAuthPageApi.getUrl(SMSAuthActivity.this),
                                                              data,
                                                              "text/html",
                                                              "utf-8",
                                                              null);
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
        }

        @Override
        public Loader<String> onCreateLoader(int i, Bundle bundle) {
            return new SMSAuthPageApiLoader(SMSAuthActivity.this, mTid);
        }
    };

    @Override
    public void onNavigationBarRightButtonClick(View view) {
        Intent intent = new Intent();
        intent.putExtra("SMSAuth", "close");
        setResult(RESULT_OK, intent);
        finish();
    }
}
