/*
 * Shows the notes and settings web page and turns three exact hook URLs into native actions: the
 * version screen, the stamp check screen, and logout. Logout asks for confirmation, then runs a
 * LogoutApiLoader under loader ID 0 with a progress overlay, and this activity serves as its
 * callbacks. A successful logout drops the login information and closes the screen.
 */
package jp.quatedor.ticket.activity.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import jp.quatedor.ticket.util.Analytics;

public class NotesActivity extends AbstractBaseWebActivity
        implements LoaderManager.LoaderCallbacks<LogoutApiResult> {

    private static final String URL_VERSION     = TicketApplication.getStringResource(R.string.url_fook_support_version_info);
    private static final String URL_STMAP_CHECK = TicketApplication.getStringResource(R.string.url_fook_support_stamp_check);
    private static final String URL_LOGOUT      = TicketApplication.getStringResource(R.string.url_fook_support_logout);

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.NOTES);

        ((RadioButton)findViewById(R.id.btnSettings)).setChecked(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Destroying loader 0 on pause drops a logout that is still in flight; its result is not
        // delivered, so the user must confirm again.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Hook URLs are matched by exact equality, so any extra query text makes them fall through
        // to the base class.
        if (URL_VERSION.equals(url)) {
            startActivity(new Intent(this, VersionActivity.class), AbstractBaseActivity.ActivityMode.PUSHED);
            return true;
        } else if (URL_STMAP_CHECK.equals(url)) {
            startActivity(new Intent(this, StampCheckActivity.class), AbstractBaseActivity.ActivityMode.PUSHED);
            return true;
        } else if (URL_LOGOUT.equals(url)) {
            showConfirm(R.string.dialog_message_logout_confirm,
                    R.string.dialog_button_ok, R.string.dialog_button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // restartLoader starts a fresh logout request each time; without a
                                // connection an offline alert is shown instead and no loader
                                // starts.
                                if (SystemInfo.isConnectInternet(NotesActivity.this)) {
                                    getSupportLoaderManager().restartLoader(0, null, NotesActivity.this);
                                } else {
                                    showAlert(R.string.alert_message_logout_offline, null);
                                }
                            }
                        }
                    });
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    @NonNull
    @Override
    public Loader<LogoutApiResult> onCreateLoader(int id, Bundle args) {
        setProgressOverlayVisible(true);
        return new LogoutApiLoader(this);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<LogoutApiResult> loader, @Nullable LogoutApiResult result) {
        setProgressOverlayVisible(false);
        // A null result is shown as a timeout.
        if (result == null) {
            showAlert(R.string.alert_message_logout_timeout, null);
            return;
        }
        // When the server asks for a retry, its message is shown and the login information is
        // kept.
        if (result.needRetry()) {
            showAlert(result.getMessage(), null);
            return;
        }

        // Login data is dropped only after a result that needs no retry.
        dropLoginInformation();

        setProgressOverlayVisible(false);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Closes without a transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<LogoutApiResult> loader) {
        setProgressOverlayVisible(false);
    }

    @Override
    void onInitialLoad() {
        load(R.string.api_notes);
    }

    @Override
    protected boolean isFabShow() {
        return false;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    @Override
    protected boolean isCheckLogin() {
        return true;
    }
}
