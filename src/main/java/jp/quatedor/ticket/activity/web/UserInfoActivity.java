/*
 * Shows the user info page loaded from the api_user_info resource, with the settings tab marked as
 * selected. Three hook URLs from string resources are caught by exact match: the version and stamp
 * check URLs open pushed screens, and the logout URL asks for confirmation and, when online,
 * starts loader 0 with this activity as its callbacks. The progress overlay is shown when that
 * loader is created and hidden again on each outcome; a successful logout drops the login
 * information and closes the screen without an animation. Loader 0 is destroyed on pause, so a
 * logout still running when the screen leaves the foreground is dropped.
 */
package jp.quatedor.ticket.activity.web;

import android.content.DialogInterface;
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
import jp.quatedor.ticket.activity.VersionActivity;
import jp.quatedor.ticket.activity.stampcheck.StampCheckActivity;
import jp.quatedor.ticket.api.logout.LogoutApiResult;
import jp.quatedor.ticket.loader.LogoutApiLoader;

/**
 * その他画面 - URLを開く
 */
public class UserInfoActivity extends AbstractBaseWebActivity implements LoaderManager.LoaderCallbacks<LogoutApiResult> {
    /**
     * Compared with equals, so a URL that differs in any way, for example by an added query, is
     * not caught.
     */
    private static final String URL_VERSION = TicketApplication.getStringResource(R.string.url_fook_support_version_info);

    private static final String URL_STMAP_CHECK = TicketApplication.getStringResource(R.string.url_fook_support_stamp_check);

    private static final String URL_LOGOUT = TicketApplication.getStringResource(R.string.url_fook_support_logout);

    @Override
    protected void onStart() {
        super.onStart();
        ((RadioButton)findViewById(R.id.btnSettings)).setChecked(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Loader 0 is the logout loader; destroying it on pause means its result is not delivered
        // after the user leaves.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        if (URL_VERSION.equals(url)) {
            //バージョン情報アクティビティに遷移
            startActivity(new Intent(this, VersionActivity.class), ActivityMode.PUSHED);
            return true;
        } else if (URL_STMAP_CHECK.equals(url)) {
            //スタンプ照合アクティビティに遷移
            startActivity(new Intent( this, StampCheckActivity.class), ActivityMode.PUSHED);
            return true;
        } else if (URL_LOGOUT.equals(url)) {
            //ログアウトを実行
            showConfirm(R.string.dialog_message_logout_confirm, R.string.dialog_button_ok, R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Only the positive button goes on; cancelling just closes the dialog.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (SystemInfo.isConnectInternet(UserInfoActivity.this)) {
                            // restartLoader replaces any earlier logout load with ID 0, so
                            // repeated taps do not run two logouts at once.
                            getSupportLoaderManager().restartLoader(0, null, UserInfoActivity.this);
                        } else {
                            //通信不可
                            showAlert(R.string.alert_message_logout_offline, null);
                        }
                    }
                }
            });

            return true;
        } else {
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    @Override
    public Loader<LogoutApiResult> onCreateLoader(final int id, final Bundle args) {
        // The overlay shown here is hidden when the load finishes or when the loader is reset.
        setProgressOverlayVisible(true);
        return new LogoutApiLoader(this);
    }

    @Override
    public void onLoadFinished(final Loader<LogoutApiResult> loader, final LogoutApiResult data) {
        // A null result is treated as a timeout, and the user stays logged in.
        if (data == null) {
            //タイムアウト
            showAlert(R.string.alert_message_logout_timeout, null);
            setProgressOverlayVisible(false);
        } else {
            // An error that needs a retry shows the server's message and leaves the login as it
            // was.
            if (data.needRetry()) {
                //リトライが必要なエラー
                showAlert(data.getMessage(), null);
                setProgressOverlayVisible(false);
            } else {
                //ログアウトに成功
                dropLoginInformation();
                // The login information is dropped before the overlay is hidden and the screen
                // closes.
                setProgressOverlayVisible(false);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Closes without an animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLoaderReset(final Loader<LogoutApiResult> loader) {
        setProgressOverlayVisible(false);
    }

    @Override
    void onInitialLoad() {
        // The page is loaded from a string resource ID rather than a URL string.
        load(R.string.api_user_info);
    }

    @Override
    protected boolean isCheckLogin() {
        // This screen is shown only to a logged-in user, which the logout flow depends on.
        return true;
    }

    @Override
    protected boolean isFabShow() {
        return false;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        // The left menu is turned off on this screen.
        return false;
    }
}
