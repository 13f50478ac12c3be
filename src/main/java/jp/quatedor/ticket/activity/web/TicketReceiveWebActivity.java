/*
 * Runs the ticket receive flow in the web screen, starting with a POST of the uuid passed to
 * start. While the user moves through the pages, shouldOverrideUrlLoading catches two hook URL
 * prefixes: it splits the rest of the URL into path segments, reads the device line number from
 * TelephonyManager, and posts the segments and the number to one of two API paths so the WebView
 * shows the server's answer. When a finished page's URL contains the completion path, the result
 * becomes RESULT_OK for the caller, which started this screen with request code 258. Transitions
 * in and out are turned off by overridePendingTransition(0, 0) in start and in finish.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.RadioButton;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.ContentReloadFlag;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.util.LinkUrlUtil;

import org.apache.http.util.EncodingUtils;

/**
 * チケット受取用のActivity
 *   Bフックを経由しているので、WebViewで表示以外にも受取方式のページ遷移のイベントをキャッチし、
 *   別途API連携しなければいけない
 */
public class TicketReceiveWebActivity extends AbstractBaseWebActivity {
    /**
     * BフックURL : 電話番号取得その１
     */
    private static final String FOOK_URL_GETPHONE1 = TicketApplication.getStringResource(R.string.url_fook_receive_getphone1);

    /**
     * BフックURL : 電話番号取得その２
     */
    private static final String FOOK_URL_GETPHONE2 = TicketApplication.getStringResource(R.string.url_fook_receive_getphone2);

    /**
     * Matched with contains, so the path counts wherever it appears in the finished page's URL.
     */
    private static final String RECEIVE_COMPLETE_PATH = "ticket_receive/complete.php";

    /**
     * Marks the home tab as selected each time the screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ((RadioButton)findViewById(R.id.btnHome)).setChecked(true);
    }

    public static void start(final AbstractBaseActivity activity, final String uuid) {
        if (activity == null || uuid == null || uuid.isEmpty()) {
            return;
        }
        final Intent intent = new Intent(activity, TicketReceiveWebActivity.class);
        intent.putExtra("uuid", uuid);
        activity.startActivityForResult(intent, ActivityMode.MODAL, 258);
        // Turns off the opening animation, matching finish, which turns off the closing one.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        super.onPageStarted(url);
        if (LinkUrlUtil.hasMyticketLinkFlag(url)) {
            ContentReloadFlag.contentReloadFlag = true;
            onMenuMyticketClick(null);
            return false;
        }

        // For example, the prefix followed by u1/t2/1 splits into u1, t2 and 1, read as uuid, type
        // and auth flag; fewer than three segments returns false and posts nothing, and extra
        // segments are ignored.
        if(url.startsWith(FOOK_URL_GETPHONE1)){
            //電話番号取得その１
            String[] paramEntries = url.replaceFirst(FOOK_URL_GETPHONE1, "").split("/");
            if(paramEntries.length < 3){
                return false;
            }
            String uuid = paramEntries[0];
            String type = paramEntries[1];
            String isAuth = paramEntries[2];

            // 電話番号取得
            // READ_PHONE_STATEのパーミッション無いと取れないので、Android6以上では注意
            String phoneNumber = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getLine1Number();
            // A missing line number is sent as an empty phone_number value rather than the text
            // null.
            if(phoneNumber == null) {
                phoneNumber = "";
            }

            // 電話番号を送信
            final Uri uri = Uri.withAppendedPath(Uri.parse(AppConfig.EMTG_API_DOMAIN),
                    TicketApplication.getStringResource(R.string.api_post_getphone1));

            // Path segments pass through pathParam, while the phone number is only encoded.
            String params = "uuid=" + pathParam(uuid) + "&type=" + pathParam(type) + "&is_auth=" + pathParam(isAuth) + "&phone_number=" + Uri.encode(phoneNumber);
            view.postUrl(uri.toString(), EncodingUtils.getBytes(params, "UTF-8"));
            return true;
        }else if(url.startsWith(FOOK_URL_GETPHONE2)){
            //電話番号取得その２

            String[] paramEntries = url.replaceFirst(FOOK_URL_GETPHONE2, "").split("/");
            // Needs four segments, read as uuid, type, activation code and pin; the pin is sent in
            // the password field.
            if(paramEntries.length < 4){
                return false;
            }
            String uuid = paramEntries[0];
            String type = paramEntries[1];
            String actCode = paramEntries[2];
            String pin = paramEntries[3];

            // 電話番号取得
            // READ_PHONE_STATEのパーミッション無いと取れないので、Android6以上では注意
            String phoneNumber = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getLine1Number();
            if(phoneNumber == null) {
                phoneNumber = "";
            }

            // 電話番号を送信
            final Uri uri = Uri.withAppendedPath(Uri.parse(AppConfig.EMTG_API_DOMAIN),
                    TicketApplication.getStringResource(R.string.api_post_getphone2));

            String params = "uuid=" + pathParam(uuid) + "&type=" + pathParam(type) + "&phone_number=" + Uri.encode(phoneNumber) + "&activation_code=" + pathParam(actCode) + "&password=" + pathParam(pin);
            view.postUrl(uri.toString(), EncodingUtils.getBytes(params, "UTF-8"));

            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * URLのパス要素をフォームの値として送信できる形に変換する
     */
    private static String pathParam(final String segment) {
        // Decoding first keeps already-encoded segments from being encoded twice: a%2Fb decodes to
        // a/b and encodes back to a%2Fb rather than a%252Fb.
        return Uri.encode(Uri.decode(segment));
    }

    @Override
    void onInitialLoad() {
        Intent params = getIntent();
        if (params == null) {
            finishActivity(RESULT_CANCELED);
        }
        // The receive page is requested by POST with the uuid as the only form value, with caching
        // turned off so each start fetches it fresh.
        final Uri uri = Uri.withAppendedPath(Uri.parse(AppConfig.EMTG_API_DOMAIN),
                TicketApplication.getStringResource(R.string.api_receive_ticket));
        final String uuid = params.getStringExtra("uuid");

        mWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        mWebView.postUrl(uri.toString(), EncodingUtils.getBytes("uuid=" + uuid, "UTF-8"));
    }

    @Override
    protected void onPageFinished(final boolean isOnReceivedError, final String url) {
        // The result is set before the base handling runs, so it is already in place if the screen
        // closes afterwards.
        if (url.contains(RECEIVE_COMPLETE_PATH)) {
            setResult(RESULT_OK);
        }
        super.onPageFinished(isOnReceivedError, url);
    }

    @Override
    public void finish() {
        super.finish();
        // Closes without an animation, as start opens without one.
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean isFabShow() {
        return false;
    }
}
