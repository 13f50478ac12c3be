/*
 * Generic WebView screen, the same as DefaultWebActivity except that isFinishAnimation returns
 * true. start passes the URL as ARG_URL and opens it modally for result with request code 258, and
 * onInitialLoad loads mUrl.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.text.TextUtils;

import jp.quatedor.ticket.activity.AbstractBaseActivity;

/**
 * WebViewを用いた汎用Activity.
 */
public class DefaultWebActivity2 extends AbstractBaseWebActivity {

    /**
     * アクティビティへ遷移させる.
     *
     * @param activity アクティビティ
     * @param url      URL
     */
    public static void start(AbstractBaseActivity activity, String url) {
        // A null activity or a null or empty URL starts nothing.
        if (activity != null && url != null && !url.isEmpty()) {
            Intent intent = new Intent(activity, DefaultWebActivity2.class);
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

    @Override
    protected boolean isFinishAnimation() {
        return true;
    }
}
