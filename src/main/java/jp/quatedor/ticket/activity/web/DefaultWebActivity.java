/*
 * Generic WebView screen. start passes the URL as the ARG_URL extra and opens it modally for
 * result with request code 258. onInitialLoad then loads the URL that the base class holds in
 * mUrl.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.text.TextUtils;

import jp.quatedor.ticket.activity.AbstractBaseActivity;

/**
 * WebViewを用いた汎用Activity.
 */
public class DefaultWebActivity extends AbstractBaseWebActivity {

    /**
     * アクティビティへ遷移させる.
     *
     * @param activity アクティビティ
     * @param url      URL
     */
    public static void start(AbstractBaseActivity activity, String url) {
        // A null activity or a null or empty URL starts nothing.
        if (activity != null && url != null && !url.isEmpty()) {
            Intent intent = new Intent(activity, DefaultWebActivity.class);
            intent.putExtra("ARG_URL", url);
            activity.startActivityForResult(intent, ActivityMode.MODAL, 258);
        }
    }

    @Override
    void onInitialLoad() {
        if (!TextUtils.isEmpty(mUrl)) {
            load(mUrl, false);
        }
    }
}
