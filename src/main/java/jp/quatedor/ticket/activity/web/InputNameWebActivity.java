/*
 * Shows a name-input web form for a uuid and tid and reports the outcome to the caller.
 * onInitialLoad puts both launch extras into the form URL's query. When the page navigates to a
 * URL containing the registered-name hook, the URL is parsed for a result parameter and the screen
 * closes with result code 1 or 0.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.util.Analytics;

public class InputNameWebActivity extends AbstractBaseWebActivity {

    private static final String URL_INPUT_NAME = TicketApplication.getStringResource(R.string.api_input_name);
    private static final String URL_REGISTED_NAME = TicketApplication.getStringResource(R.string.url_fook_registed_name);
    private static final String PARAM_RESULT = "result";

    /**
     * Launches for a result only when activity is non-null and both uuid and tid are non-empty;
     * otherwise nothing happens.
     */
    public static void start(@Nullable AbstractBaseActivity activity, @NonNull String uuid, @NonNull String tid) {

        if (activity != null && !TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(tid)) {

            Intent intent = new Intent(activity, InputNameWebActivity.class);
            intent.putExtra("ARG_UUID", uuid);
            intent.putExtra("ARG_TID", tid);
            activity.startActivityForResult(intent, ActivityMode.MODAL, 272);
        }
    }

    private String mUUID;
    private String mTid;
    /**
     * Stays "0" unless a parsed hook URL carries a result parameter, and the last such parameter
     * wins.
     */
    private String mResultCode = "0";

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.INPUT_NAME);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {

        // This is a substring match: any URL containing the hook string is intercepted and ends
        // the screen.
        if(url.contains(getString(R.string.url_fook_registed_name))) {

            Intent i = new Intent();

            // The result is 1 only when the URL parses, its scheme and host equal the hook's, and
            // result=1 was seen; every other case, including a host mismatch, gives 0.
            if(parseUriForRegisterSuccess(url)) {

                if(mResultCode.equals("1")) {
                    setResult(1);
                } else {
                    setResult(0);
                }
            } else {
                setResult(0);
            }

            finish();
            return true;
        }

        return super.shouldOverrideUrlLoading(view, url);
    }

    private boolean parseUriForRegisterSuccess(String url) {

        if (TextUtils.isEmpty(url)) {
            return false;
        }

        try {

            URI resultUri = new URI(url);

            Uri fookUri = Uri.parse(URL_REGISTED_NAME);

            String fookScheme = fookUri.getScheme();
            String fookHost = fookUri.getHost();

            String urlScheme = resultUri.getScheme();
            String urlHost = resultUri.getHost();

            // Matching scheme and host alone return true, even with no query at all.
            if (fookScheme.equals(urlScheme) && fookHost.equals(urlHost)) {


                String queryString = resultUri.getQuery();

                if (!TextUtils.isEmpty(queryString)) {

                    String[] queryParrams = resultUri.getQuery().split("&");

                    for (String param : queryParrams) {

                        // Pairs without exactly one "=" are skipped, for example "result" or
                        // "result=a=b". The name is compared ignoring case, so "RESULT=1" counts.
                        String[] set = param.split("=");

                        if(set.length != 2) {
                            continue;
                        }

                        if (!set[0].equalsIgnoreCase(PARAM_RESULT)) {
                            continue;
                        }

                        mResultCode = set[1];
                    }
                }

                return true;
            }


            return false;

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onPageStarted(String url) {
        super.onPageStarted(url);
    }

    @Override
    protected void onPageFinished(boolean isError, String url) {
        super.onPageFinished(isError, url);
    }

    @Override
    void onInitialLoad() {
        mUUID = getIntent().getStringExtra("ARG_UUID");
        mTid = getIntent().getStringExtra("ARG_TID");
        load(URL_INPUT_NAME + "?uuid=" + mUUID + "&tid=" + mTid, true);
    }

    @Override
    protected boolean isBackButtonShow() {
        return true;
    }
}
