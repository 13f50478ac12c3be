/*
 * Opens a ticket receive form by posting the ticket values to a path under
 * AppConfig.EMTG_API_DOMAIN instead of loading a plain URL. start puts uuid, tid, orderno and the
 * fixed type emtg into the intent and launches for a result with request code 258; onInitialLoad
 * reads them back and posts them with caching turned off. Links that carry the my-ticket flag set
 * the shared ContentReloadFlag and open the my-ticket menu, while every other link takes the base
 * handling.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.ContentReloadFlag;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.util.LinkUrlUtil;

import org.apache.http.util.EncodingUtils;

public class TicketReceiveDispNoActivity extends AbstractBaseWebActivity {

    /**
     * Only uuid is required; tid and orderNo may be null and are passed on unchanged.
     */
    public static void start(final AbstractBaseActivity activity, final String uuid, final String tid, final String orderNo) {
        if (activity == null || uuid == null || uuid.isEmpty()) {
            return;
        }
        final Intent intent = new Intent(activity, TicketReceiveDispNoActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("tid", tid);
        intent.putExtra("type", "emtg");
        intent.putExtra("orderno", orderNo);
        activity.startActivityForResult(intent, ActivityMode.MODAL, 258);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        super.onPageStarted(url);
        // The reload flag is set before the menu is opened, and the method returns false here
        // without going through the base handling.
        if (LinkUrlUtil.hasMyticketLinkFlag(url)) {
            ContentReloadFlag.contentReloadFlag = true;
            onMenuMyticketClick(null);
            return false;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    void onInitialLoad() {
        Intent params = getIntent();
        if (params == null) {
            finishActivity(RESULT_CANCELED);
        }
        final Uri uri = Uri.withAppendedPath(Uri.parse(AppConfig.EMTG_API_DOMAIN),
                TicketApplication.getStringResource(R.string.api_receive_form));
        final String uuid = params.getStringExtra("uuid");
        final String tid = params.getStringExtra("tid");
        final String type = params.getStringExtra("type");
        final String orderno = params.getStringExtra("orderno");

        // No cache, so the form is fetched from the server on every initial load.
        mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        // Values are joined as they are, without URL encoding, so uuid abc, tid 1 and orderno 9
        // give uuid=abc&tid=1&type=emtg&orderno=9 as UTF-8 bytes; a null extra becomes the text
        // null.
        mWebView.postUrl(uri.toString(), EncodingUtils.getBytes("uuid=" + uuid + "&tid=" + tid + "&type=" + type + "&orderno=" + orderno, "UTF-8"));
    }

    @Override
    protected void onPageFinished(final boolean isOnReceivedError, final String url) {
        super.onPageFinished(isOnReceivedError, url);
    }
}
