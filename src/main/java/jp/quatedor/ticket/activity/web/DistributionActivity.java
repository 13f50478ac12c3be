/*
 * Shows a ticket distribution page for one order in a WebView and returns the user's choice to the
 * caller. The launch extras (cid, order number, optional ticket id and a nonzero auction level)
 * are kept across recreation through saved state. onInitialLoad fetches the page HTML through a
 * loader and renders it; for level 310 this happens only after a send-logs request succeeds. A
 * navigation to the distribute hook's scheme and host ends the screen, with the link's query
 * values as the result.
 */
package jp.quatedor.ticket.activity.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Set;

import jp.quatedor.ticket.ContentReloadFlag;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.api.distribute.DistributeApi;
import jp.quatedor.ticket.api.distribute.DistributeApiResult;
import jp.quatedor.ticket.api.distribute.DistributionPageApi;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.loader.DistributeApiLoader;
import jp.quatedor.ticket.loader.DistributionPageApiLoader;
import jp.quatedor.ticket.loader.SendLogsApiLoader;
import jp.quatedor.ticket.util.Analytics;

public class DistributionActivity extends AbstractBaseWebActivity
        implements LoaderManager.LoaderCallbacks<DistributeApiResult> {

    private static final String URL_DISTRIBUTE = TicketApplication.getStringResource(R.string.url_fook_distribution_distribute);
    private static final String URL_TRANSFER = TicketApplication.getStringResource(R.string.url_fook_distribution_transfer);
    private static final String FOOK_DISTRIBUTE = TicketApplication.getStringResource(R.string.url_fook_app_distribute);

    private static final String ARG_CID = "ARG_CID";
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO";
    private static final String ARG_TICKET_ID = "ARG_TICKET_ID";
    private static final String ARG_AUCTION_LEVEL = "ARG_AUCTION_LEVEL";

    /**
     * Separate IDs keep the page, distribute-API and send-logs loaders apart in one LoaderManager;
     * onPause and onDestroy tear loaders down by these IDs.
     */
    private static final int LOADER_ID_PAGE = 0;
    private static final int LOADER_ID_API = 1;
    private static final int LOADER_ID_SENDLOGS = 2;

    private String mCid;
    private String mOrderNo;
    private String mTicketId;
    /**
     * 0 means no level was given: start refuses to launch with it and onInitialLoad stops on it.
     */
    private int mAuctionLevel = 0;

    private DistributeApi.Type mApiType;
    private String mApiQuery;

    private LoaderManager.LoaderCallbacks<String> mPageLoaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            return new DistributionPageApiLoader(DistributionActivity.this, mOrderNo, mTicketId);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String page) {
            // Destroying the finished loader stops it from redelivering this page, and the next
            // restartLoader fetches anew.
            getSupportLoaderManager().destroyLoader(loader.getId());

            // A null page counts as a network error, and the alert button closes the screen.
            if (page == null) {
                showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }
            else {
                // The base URL gives the HTML an origin, so its relative links resolve against the
                // page API's address.
                mWebView.loadDataWithBaseURL(DistributionPageApi.getUrl(DistributionActivity.this)
                            , page, "text/html", "utf-8", null);
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {

        }
    };

    /**
     * Launches only when activity is non-null, cid and orderNo are non-empty and auctionLevel is
     * nonzero; otherwise it silently does nothing. An empty ticketId is left out, so the activity
     * reads it as null.
     */
    public static final void start(@Nullable AbstractBaseActivity activity, @NonNull String cid
            , @NonNull String orderNo, @Nullable String ticketId, int auctionLevel) {

        if (activity != null && !TextUtils.isEmpty(cid)
                && !TextUtils.isEmpty(orderNo)
                && auctionLevel != 0) {

            Intent intent = new Intent(activity, DistributionActivity.class);
            intent.putExtra(ARG_CID, cid);
            intent.putExtra(ARG_ORDER_NO, orderNo);
            if (!TextUtils.isEmpty(ticketId)) {
                intent.putExtra(ARG_TICKET_ID, ticketId);
            }
            intent.putExtra(ARG_AUCTION_LEVEL, auctionLevel);
            activity.startActivityForResult(intent, ActivityMode.MODAL, 257);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Saved state wins over intent extras. Both branches run before super.onCreate, so the
        // fields are already set during the base class's creation.
        if (savedInstanceState != null) {
            mCid = savedInstanceState.getString(ARG_CID);
            mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
            mTicketId = savedInstanceState.getString(ARG_TICKET_ID);
            mAuctionLevel = savedInstanceState.getInt(ARG_AUCTION_LEVEL);
        }
        else {

            Intent intent = getIntent();
            if (intent != null) {
                mCid = intent.getStringExtra(ARG_CID);
                mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                mTicketId = intent.getStringExtra(ARG_TICKET_ID);
                mAuctionLevel = intent.getIntExtra(ARG_AUCTION_LEVEL, 0);
            }
        }

        super.onCreate(savedInstanceState);

        // A null intent leaves both fields null, so the screen also closes here.
        if (TextUtils.isEmpty(mCid) || TextUtils.isEmpty(mOrderNo)) {
            finish();
        }
        else {
            findViewById(R.id.toolbar_reload).setEnabled(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.TICKET_SEND);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the API loader is dropped on pause, so its pending result is lost; the page loader
        // lives until onDestroy and can still finish after resuming.
        getSupportLoaderManager().destroyLoader(LOADER_ID_API);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(LOADER_ID_PAGE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_CID, mCid);
        outState.putString(ARG_ORDER_NO, mOrderNo);
        // An empty ticket id is not saved, so it restores as null, the same as on the intent path.
        if (!TextUtils.isEmpty(mTicketId)) {
            outState.putString(ARG_TICKET_ID, mTicketId);
        }
        outState.putInt(ARG_AUCTION_LEVEL, mAuctionLevel);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri fookUri = Uri.parse(FOOK_DISTRIBUTE);
        final String fookScheme = fookUri.getScheme();
        final String fookHost = fookUri.getHost();

        final Uri uri = Uri.parse(url);
        final String urlScheme = uri.getScheme();
        final String urlHost = uri.getHost();

        if (url == null || !fookScheme.equals(urlScheme)) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        // A URL with the hook's scheme but another host is swallowed: true is returned, so the
        // WebView does not navigate and no result is set.
        if (fookHost.equals(urlHost)) {

            final Intent intent = new Intent();
            final Set<String>  queryKeys = uri.getQueryParameterNames();
            // Only subject, text and tkid are copied; for example ?text=abc&x=1 gives the single
            // extra text=abc.
            for (String key: queryKeys) {

                if (key.equals("subject")) {
                    intent.putExtra("subject", uri.getQueryParameter("subject"));
                }
                if (key.equals("text")) {
                    intent.putExtra("text", uri.getQueryParameter("text"));
                }
                if (key.equals("tkid")) {
                    intent.putExtra("tkid", uri.getQueryParameter("tkid"));
                }
            }

            // The path sets selected to mail, line or qr; a path matching none of them leaves it
            // unset, yet the result is still RESULT_OK.
            if (uri.getPath().equals(getString(R.string.url_fook_send_mail))) {
                intent.putExtra("selected", "mail");
            } else if (uri.getPath().equals(getString(R.string.url_fook_send_line))) {
                intent.putExtra("selected", "line");
            } else if (uri.getPath().equals(getString(R.string.url_fook_send_qr))) {
                intent.putExtra("selected", "qr");
            }

            setResult(Activity.RESULT_OK, intent);
            // The static ContentReloadFlag is raised before closing.
            ContentReloadFlag.contentReloadFlag = true;
            finish();
        }

        return true;
    }

    @Override
    void onInitialLoad() {

        // Nothing loads without an order number or with level 0.
        if (TextUtils.isEmpty(mOrderNo)) {
            return;
        }

        if (mAuctionLevel == 0) {
            return;
        }

        // level 310: send the logs first, then load the page
        if (mAuctionLevel == 310) {

            getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null
                    , new LoaderManager.LoaderCallbacks<SendLogsApiResult>() {
                @Override
                public Loader<SendLogsApiResult> onCreateLoader(int id, Bundle args) {
                    return new SendLogsApiLoader(DistributionActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<SendLogsApiResult> loader, SendLogsApiResult result) {
                    // A null send-logs result never starts the page loader, so the WebView stays
                    // empty and no alert is shown.
                    if (result != null) {
                        getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);
                    }
                }

                @Override
                public void onLoaderReset(Loader<SendLogsApiResult> loader) {
                }
            });
        }
        else {
            getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);
        }
    }

    @Override
    protected boolean isBackButtonShow() {
        return false;
    }

    @Override
    protected boolean isCloseButtonEnable() {
        return true;
    }

    @Override
    protected boolean isFinishAnimation() {
        return true;
    }

    @NonNull
    @Override
    public Loader<DistributeApiResult> onCreateLoader(int id, Bundle args) {
        // The loader takes mApiType and mApiQuery as they are at this moment; the overlay shown
        // here is hidden in onLoadFinished or onLoaderReset.
        setProgressOverlayVisible(true);
        return new DistributeApiLoader(this, mApiType, mApiQuery);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<DistributeApiResult> loader
            , @Nullable DistributeApiResult result) {

        // The loader is destroyed so it cannot redeliver; the finally block hides the overlay on
        // every path, including the early returns.
        getSupportLoaderManager().destroyLoader(loader.getId());

        try {
            if (result == null) {
                showAlert(R.string.alert_message_network_error, null);
                return;
            }

            // A false status shows the server message, or the generic network error when that
            // message is empty.
            if (!result.getStatus()) {

                String message = result.getMessage();
                if (TextUtils.isEmpty(message)) {
                    showAlert(R.string.alert_message_network_error, null);
                }
                else {
                    showAlert(message, null);
                }
                return;
            }

            finish(result.getShareMessage(), result.getSessionId());
        }
        finally {
            setProgressOverlayVisible(false);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<DistributeApiResult> loader) {
        setProgressOverlayVisible(false);
    }

    /**
     * Returns RESULT_OK with the cid, share message and session id as extras, then closes.
     */
    private void finish(String shareMessage, String sessionId) {
        Intent intent = new Intent();
        intent.putExtra("RESULT_CID", mCid);
        intent.putExtra("RESULT_MESSAGE", shareMessage);
        intent.putExtra("RESULT_SESSION_ID", sessionId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
