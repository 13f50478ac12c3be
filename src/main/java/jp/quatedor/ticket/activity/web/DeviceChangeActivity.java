/*
 * Shows the device change web page for a tguard id and page type. start passes both as extras.
 * onInitialLoad starts a loader that fetches the page HTML through DeviceChangePageApiLoader, and
 * the result is shown in the base class's WebView. A failed fetch shows a network error and closes
 * the screen. A navigation to the completion URL also closes it.
 */
package jp.quatedor.ticket.activity.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.api.devicechange.DeviceChangePageApi;
import jp.quatedor.ticket.api.distribute.DistributionPageApi;
import jp.quatedor.ticket.loader.DeviceChangePageApiLoader;

public class DeviceChangeActivity extends AbstractBaseWebActivity {

    private static final String ARG_TID = "ARG_TID";
    private static final String ARG_TYPE = "ARG_TYPE";

    /**
     * Read from string resources once, when the class is initialized.
     */
    private static final String URL_COMPLETE = TicketApplication.getStringResource(R.string.url_fook_sms_auth_complete);

    private static final int LOADER_ID_PAGE = 0;

    private String mTguardId;
    private DeviceChangePageApi.Type mType;

    private LoaderManager.LoaderCallbacks<String> mPageLoaderCallbacks = new LoaderManager.LoaderCallbacks<String>() {

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // The id and type are read when the loader is created, so they must be set before
            // onInitialLoad restarts it.
            return new DeviceChangePageApiLoader(DeviceChangeActivity.this, mTguardId, mType);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            // Destroying the finished loader stops it from delivering the same result again.
            getSupportLoaderManager().destroyLoader(loader.getId());

            if (data == null) {
                // データがなければエラー表示後に画面を閉じる
                showAlert(R.string.alert_message_network_error, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                // データがあれば表示
                mWebView.loadDataWithBaseURL(DistributionPageApi.getUrl(DeviceChangeActivity.this), data, "text/html", "utf-8", null);
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            // no action.
        }
    };

    public final static void start(AbstractBaseActivity activity, String tguardId, DeviceChangePageApi.Type type) {
        if (activity != null && !TextUtils.isEmpty(tguardId)) {
            Intent intent = new Intent(activity, DeviceChangeActivity.class);
            intent.putExtra(ARG_TID, tguardId);
            intent.putExtra(ARG_TYPE, type);
            activity.startActivity(intent, ActivityMode.MODAL);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both values are read before super.onCreate, so they are already set while the base
        // class's onCreate runs.
        if (savedInstanceState != null) {
            mTguardId = savedInstanceState.getString(ARG_TID);
            mType = (DeviceChangePageApi.Type) savedInstanceState.getSerializable(ARG_TYPE);
        } else {
            Intent extras = getIntent();
            if (extras != null) {
                mTguardId = extras.getStringExtra(ARG_TID);
                mType = (DeviceChangePageApi.Type) extras.getSerializableExtra(ARG_TYPE);
            }
        }

        super.onCreate(savedInstanceState);
        // Without an id there is nothing to fetch, so the screen closes at once.
        if (TextUtils.isEmpty(mTguardId)) {
            finish();
            return;
        }
        findViewById(R.id.toolbar_reload).setEnabled(false);


    }



    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSupportLoaderManager().destroyLoader(LOADER_ID_PAGE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TID, mTguardId);
        outState.putSerializable(ARG_TYPE, mType);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // リダイレクト先がCompleteならば勝手にFinishする
        if (URL_COMPLETE.equals(url)) {
            // Only an exact match of the completion URL finishes the screen. Returning true stops
            // the WebView from loading it.
            finish();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    void onInitialLoad() {
        // restartLoader discards any earlier loader with this id, so every initial load fetches
        // the page again.
        getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, mPageLoaderCallbacks);
    }
}
