/*
 * Shows the ticket listing page, whose HTML is fetched by a loader and put into the WebView with
 * loadDataWithBaseURL rather than by navigating to a URL. start needs a cid, an order number and a
 * nonzero auction level, and these values survive recreation through saved state. onInitialLoad
 * picks a path: level 310 runs the send-logs loader first and requests the page only when that
 * returns data, while any other level requests the page directly. When the page navigates to a URL
 * with the hook URL's scheme, the cancelled and tkid query values go back to the caller with
 * RESULT_OK, request code 263 having been used at start, and the screen closes.
 */
package jp.quatedor.ticket.activity.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.quatedor.ticket.ContentReloadFlag;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.api.tradeWeb.TradePageApi;
import jp.quatedor.ticket.loader.SendLogsApiLoader;
import jp.quatedor.ticket.loader.TradePageApiLoader;
import jp.quatedor.ticket.util.Analytics;

/**
 * 出品画面(チケット提示)
 */
public class TradeActivity extends AbstractBaseWebActivity {
    /**
     * BフックURL
     */
    private static final String FOOK_TRADE = TicketApplication.getStringResource(R.string.url_fook_app_trade);

    /**
     * ワークキー : チケットCID
     */
    private static final String ARG_CID = "ARG_CID";

    /**
     * ワークキー : 注文番号
     */
    private static final String ARG_ORDER_NO = "ARG_ORDER_NO";

    /**
     * ワークキー : チケットID
     */
    private static final String ARG_TICKET_ID = "ARG_TICKET_ID";

    /**
     * ワークキー : オークションレベル
     */
    private static final String ARG_AUCTION_LEVEL = "ARG_AUCTION_LEVEL";

    /**
     * ローダID (ページ)
     */
    private static final int LOADER_ID_PAGE = 0;

    /**
     * ローダID (API)
     */
    private static final int LOADER_ID_API = 1;

    /**
     * ローダID (SendLogs)
     */
    private static final int LOADER_ID_SENDLOGS = 2;

    /**
     * 0 means no level was given; start and onInitialLoad both refuse to go on with it.
     */
    private int mAuctionLevel = 0;
    private String mCid;
    private String mOrderNo;
    private String mTicketId;
    private String mApiQuery;

    /**
     * ticketId is optional: when empty its extra is left out, so the screen later reads it as
     * null.
     */
    public static final void start(final AbstractBaseActivity activity, final String cid, final String orderNo, final String ticketId, final int auctionLevel) {
        if (activity == null || TextUtils.isEmpty(cid) || TextUtils.isEmpty(orderNo) || auctionLevel == 0) {
            //必須パラメータが足りていなければ遷移しない
            return;
        }
        final Intent intent = new Intent(activity, TradeActivity.class);
        intent.putExtra(ARG_CID, cid);
        intent.putExtra(ARG_ORDER_NO, orderNo);
        if (!TextUtils.isEmpty(ticketId)) {
            intent.putExtra(ARG_TICKET_ID, ticketId);
        }
        intent.putExtra(ARG_AUCTION_LEVEL, auctionLevel);

        activity.startActivityForResult(intent, ActivityMode.MODAL, 263);
    }

    @Override
    protected boolean isCloseButtonEnable() {
        return true;
    }

    @Override
    protected boolean isFinishAnimation() {
        return true;
    }

    @Override
    protected boolean isBackButtonShow() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Values are read before super.onCreate, with saved state taking priority over the intent.
        if (savedInstanceState != null) {
            mCid = savedInstanceState.getString(ARG_CID);
            mOrderNo = savedInstanceState.getString(ARG_ORDER_NO);
            mTicketId = savedInstanceState.getString(ARG_TICKET_ID);
            mAuctionLevel = savedInstanceState.getInt(ARG_AUCTION_LEVEL);
        } else {
            final Intent intent = getIntent();
            if (intent != null) {
                mCid = intent.getStringExtra(ARG_CID);
                mOrderNo = intent.getStringExtra(ARG_ORDER_NO);
                mTicketId = intent.getStringExtra(ARG_TICKET_ID);
                mAuctionLevel = intent.getIntExtra(ARG_AUCTION_LEVEL, 0);
            }
        }
        super.onCreate(savedInstanceState);

        // Checked after the base setup; without a cid or order number the screen closes, and only
        // when both are present is the toolbar reload button turned off.
        if (TextUtils.isEmpty(mCid) || TextUtils.isEmpty(mOrderNo)) {
            //必須パラメータが足りていない
            finish();
            return;
        }

        //リロードボタンは無効
        findViewById(R.id.toolbar_reload).setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analyticsログ送信
        Analytics.sendScreen(this, Analytics.Screen.TICKET_SEND);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The API loader is dropped on every pause, while the page loader lives until the screen
        // is destroyed.
        getSupportLoaderManager().destroyLoader(LOADER_ID_API);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(LOADER_ID_PAGE);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_CID, mCid);
        outState.putString(ARG_ORDER_NO, mOrderNo);
        // As in start, an empty ticket ID is not stored, so it restores as null.
        if (!TextUtils.isEmpty(mTicketId)) {
            outState.putString(ARG_TICKET_ID, mTicketId);
        }
        outState.putInt(ARG_AUCTION_LEVEL, mAuctionLevel);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
        final Uri fook = Uri.parse(FOOK_TRADE);
        final String fookScheme = fook.getScheme();
        final String fookHost = fook.getHost();
        final String fookPath = fook.getPath();
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        final String host = uri.getHost();

        // Only the scheme is compared, not host or path; for a matching URL with the query
        // cancelled=1&tkid=42 the result carries the text extras cancelled 1 and tkid 42, and
        // other query keys are ignored.
        if (url != null && fookScheme.equals(scheme)) {
            final Intent resultIntent = new Intent();
            for (final String key: uri.getQueryParameterNames()) {
                if (key.equals("cancelled")) {
                    resultIntent.putExtra("cancelled", uri.getQueryParameter("cancelled"));
                }

                if (key.equals("tkid")) {
                    resultIntent.putExtra("tkid", uri.getQueryParameter("tkid"));
                }
            }
            setResult(RESULT_OK, resultIntent);
            // The shared reload flag is set before closing, together with the result.
            ContentReloadFlag.contentReloadFlag = true;
            finish();
            return true;
        } else {
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }

    @Override
    void onInitialLoad() {
        // Both checks repeat those in start and onCreate, so the page is never requested without
        // an order number and a level.
        if (TextUtils.isEmpty(mOrderNo)) {
            //必須パラメータが足りていない
            return;
        }

        if (mAuctionLevel == 0) {
            //必須パラメータが足りていない
            return;
        }

        // Level 310 alone sends logs before the page request; other nonzero levels go straight to
        // the page.
        if (mAuctionLevel == 310) {
            //ログ送信後にページをリクエストする
            getSupportLoaderManager().restartLoader(LOADER_ID_SENDLOGS, null, new LoaderManager.LoaderCallbacks<SendLogsApiResult>() {
                @Override
                public Loader<SendLogsApiResult> onCreateLoader(final int id, final Bundle args) {
                    return new SendLogsApiLoader(TradeActivity.this);
                }

                @Override
                public void onLoadFinished(final Loader<SendLogsApiResult> loader, final SendLogsApiResult data) {
                    // A null log result leaves the page unrequested, so nothing is loaded into the
                    // WebView.
                    if (data != null) {
                        getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);
                    }
                }

                @Override
                public void onLoaderReset(final Loader<SendLogsApiResult> loader) {
                }
            });
        } else {
            //ページを直接リクエストする
            getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);
        }
    }

    /**
     * Page callbacks shared by both request paths; the loader is built from the order number and
     * ticket ID held when it is created.
     */
    private LoaderManager.LoaderCallbacks<String> mPageLoaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {
        @Override
        public Loader<String> onCreateLoader(final int id, final Bundle args) {
            return new TradePageApiLoader(TradeActivity.this, mOrderNo, mTicketId);
        }

        @Override
        public void onLoadFinished(final Loader<String> loader, final String data) {
            // The page loader is destroyed as soon as it delivers, so the same HTML is not
            // delivered again and the next request starts a fresh load.
            getSupportLoaderManager().destroyLoader(loader.getId());
            // A null result means the page could not be fetched; the alert closes the screen when
            // dismissed, otherwise the HTML is shown with TradePageApi's URL as base so relative
            // links in it resolve against that address.
            if (data == null) {
                //通信不可等で取得が出来なかった
                showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        finish();
                    }
                });
            } else {
                //ページを表示する
                mWebView.loadDataWithBaseURL(TradePageApi.getUrl(TradeActivity.this), data, "text/html", "utf-8", null);
            }
        }

        @Override
        public void onLoaderReset(final Loader<String> loader) {
            //do nothing.
        }
    };

    /**
     * Returns the cid, the message and the session ID as extras with RESULT_OK and then closes.
     */
    private void finish(final String message, final String sessionId) {
        final Intent intend = new Intent();
        intend.putExtra("RESULT_CID", mCid);
        intend.putExtra("RESULT_MESSAGE", message);
        intend.putExtra("RESULT_SESSION_ID", sessionId);
        setResult(RESULT_OK, intend);
        finish();
    }
}
