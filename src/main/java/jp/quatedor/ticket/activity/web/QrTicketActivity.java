/*
 * Shows a QR ticket page that the ticket id fills into the api_qr_ticket string resource. While
 * the loaded URL contains "_backlight_=1", the screen is kept on. The flag is cleared on pause and
 * set again on resume when the page still matches. The ticket id is saved in the instance state so
 * it survives when the activity is recreated, and the screen closes if there is no id.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;

import org.apache.http.util.TextUtils;

public class QrTicketActivity extends AbstractBaseWebActivity {
    /**
     * Matched with contains, so it can appear anywhere in the URL, for example
     * "…?id=5&_backlight_=1".
     */
    private static final String URL_PARAM_BACKLIGHT_ON = "_backlight_=1";
    private static final String ARG_ID = "ARG_ID";
    private String mTicketId;

    public static void start(AbstractBaseActivity baseActivity, String ticketId) {
        if (baseActivity==null || TextUtils.isEmpty(ticketId)) {
            return;
        }

        Intent intent = new Intent(baseActivity, QrTicketActivity.class);
        intent.putExtra(ARG_ID, ticketId);
        baseActivity.startActivity(intent, ActivityMode.MODAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state takes priority over the intent, and both use the key ARG_ID. The id is set
        // before super.onCreate runs.
        if (savedInstanceState != null) {
            mTicketId = savedInstanceState.getString(ARG_ID);
        } else {
            Intent intent = getIntent();
            if (intent!=null) {
                mTicketId = intent.getStringExtra(ARG_ID);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the keep-screen-on flag again, because onPause cleared it.
        if (mWebView.getUrl()!=null && mWebView.getUrl().contains(URL_PARAM_BACKLIGHT_ON)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_ID, mTicketId);
    }

    @Override
    protected void onPageFinished(boolean onError, String url) {
        super.onPageFinished(onError, url);
        // A failed load, or a page without the parameter, clears the flag, so a later page does
        // not keep the screen on by accident.
        if (!onError && url.contains(URL_PARAM_BACKLIGHT_ON)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    void onInitialLoad() {
        // Without a ticket id there is nothing to load, so the screen closes.
        if (mTicketId != null) {
            load(R.string.api_qr_ticket, new Object[]{mTicketId});
        } else {
            finish();
        }
    }
}
