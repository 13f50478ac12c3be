/*
 * Shows the support menu page in the WebView and turns three fixed links into native actions.
 * Version info and stamp check open as pushed screens, and logout asks for confirmation, then runs
 * LogoutApiLoader if online. onInitialLoad loads the fingerprint-auth URL with the stored uuid as
 * its query. onLoadFinished routes the logout result: forced and successful logouts both go
 * through onLoggedOut. onLoggedOut discards login data and, through an application-wide flag,
 * shows at most one logged-out alert before opening the login screen.
 */
package jp.quatedor.ticket.activity.web;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.VersionActivity;
import jp.quatedor.ticket.activity.stampcheck.StampCheckActivity;
import jp.quatedor.ticket.api.logout.LogoutApiResult;
import jp.quatedor.ticket.loader.LogoutApiLoader;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.PreferenceHelper;

public class SupportActivity extends AbstractBaseWebActivity implements LoaderManager.LoaderCallbacks<LogoutApiResult> {

    private static final String URL_VERSION = TicketApplication.getStringResource(R.string.url_fook_support_version_info);
    private static final String URL_STMAP_CHECK = TicketApplication.getStringResource(R.string.url_fook_support_stamp_check);
    private static final String URL_LOGOUT = TicketApplication.getStringResource(R.string.url_fook_support_logout);

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.sendScreen(this, Analytics.Screen.MENU);
        ((RadioButton) findViewById(R.id.btnSettings)).setChecked(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loader 0 is the logout request started from the confirm dialog; destroying it on pause
        // drops a logout still in progress.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {

        // バージョン情報
        if (URL_VERSION.equals(url)) {
            startActivity(new Intent(this, VersionActivity.class), AbstractBaseActivity.ActivityMode.PUSHED);
            return true;
        }
        // スタンプチェック
        if (URL_STMAP_CHECK.equals(url)) {
            startActivity(new Intent(this, StampCheckActivity.class), AbstractBaseActivity.ActivityMode.PUSHED);
            return true;
        }
        // ログアウト
        if (URL_LOGOUT.equals(url)) {
            showConfirm(R.string.dialog_message_logout_confirm, R.string.dialog_button_ok, R.string.dialog_button_cancel, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (SystemInfo.isConnectInternet(SupportActivity.this)) {
                                // restartLoader discards any earlier logout loader, so each
                                // confirmation sends a new request.
                                getSupportLoaderManager().restartLoader(0, null, SupportActivity.this);
                            } else {
                                showAlert(R.string.alert_message_logout_offline, null);
                            }
                            break;
                    }
                }
            });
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
        // Each branch below hides the progress overlay shown in onCreateLoader; null and retry
        // results show an alert and keep the session.
        if (result == null) {
            showAlert(R.string.alert_message_logout_timeout, null);
            setProgressOverlayVisible(false);
            return;
        }

        if (result.needRetry()) {
            showAlert(result.getMessage(), null);
            setProgressOverlayVisible(false);
            return;
        }

        // needLogout is checked before status, so a forced logout drops login data even when the
        // request itself reported failure.
        if (result.needLogout()) {
            // 強制ログアウト
            onLoggedOut();
            setProgressOverlayVisible(false);
            return;
        }

        // A failed status without the retry or logout flags ends silently, with no message and the
        // session kept.
        if (!result.getStatus()) {
            setProgressOverlayVisible(false);
            return;
        }

        onLoggedOut();
        setProgressOverlayVisible(false);
    }

    /**
     * Login data is dropped at once, even when the alert is skipped because one is already
     * showing; the login screen opens only when the alert is tapped.
     */
    private void onLoggedOut() {
        // The flag is a static on TicketApplication, so while any screen shows this alert a second
        // one is suppressed; it is cleared only by tapping the alert's button.
        if (!TicketApplication.mLoggedOutDialogShowing) {
            TicketApplication.mLoggedOutDialogShowing = true;
            showAlert(R.string.dialog_message_loggedout, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    TicketApplication.mLoggedOutDialogShowing = false;
                    startActivity(new Intent(SupportActivity.this.getApplicationContext(), LoginActivity.class));
                    finish();
                }
            });
        }

        // ログイン情報の破棄
        dropLoginInformation();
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
        // The uuid stored by PreferenceHelper after a successful login is appended unencoded as
        // the uuid query parameter.
        String uuid = PreferenceHelper.getUuid(getApplicationContext());
        String url = getString(R.string.api_fingerprint_auth) + "?uuid=" + uuid;
        load(url, true);
    }
}
