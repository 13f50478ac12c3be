package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.activity.AbstractBaseActivity;

public class DefaultTguardWebActivity extends AbstractBaseWebActivity {

    /**
     * アクティビティへ遷移させる.
     *
     * @param activity アクティビティ
     * @param url      APIドメインに付加するパス
     */
    public static void start(AbstractBaseActivity activity, String url) {
        if (activity != null && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(activity, DefaultTguardWebActivity.class);
            // url is appended as an already encoded path under the API domain. The extra is the
            // URL string, as AbstractBaseWebActivity reads it with getStringExtra.
            intent.putExtra("ARG_URL", Uri.withAppendedPath(Uri.parse(AppConfig.EMTG_API_DOMAIN), url).toString());
            // Opened modally for a result with request code 258, like the other web activities.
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
