/*
 * Shows a privilege page in a modal web screen, using the URL and code that start() puts in the
 * intent. The WebView is given a hardware layer. Paths that begin with "message" or "movie" count
 * as movie pages. The first load of the main URL is timed from onPageStarted to onPageFinished and
 * reported to analytics once.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.util.Analytics;

public class PrivilegeActivity extends AbstractBaseWebActivity {
    /**
     * Start time of the main URL's load in milliseconds. A value of 0 means no timing is pending.
     */
    private long mLoadStartedTime; // 計測用

    public static void start(AbstractBaseActivity baseActivity, String url, String code) {
        // Does nothing unless the activity, the URL and the code are all present and non-empty.
        if (baseActivity==null || TextUtils.isEmpty(url) || TextUtils.isEmpty(code)) {
            return;
        }

        Intent intent = new Intent(baseActivity, PrivilegeActivity.class);
        intent.putExtra("ARG_URL", url);
        intent.putExtra("ARG_CID", code);
        baseActivity.startActivity(intent, ActivityMode.MODAL);
    }

    @Override
    void onCreateWebviewAfter() {
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    boolean isMoviePage(Uri uri) {
        // Looks only at the first path segment. For example, "/movie/12" gives ["movie","12"] and
        // returns true, while "/" gives an empty list and returns false.
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size()>0) {
            String s = pathSegments.get(0);
            if (s != null && (s.equals("message") || s.equals("movie"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isFabShow() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.TICKET_PRIVILEGE);
    }

    @Override
    protected boolean isFinishAnimation() {
        return true;
    }

    @Override
    protected void onPageStarted(String url) {
        super.onPageStarted(url);
        // Only an exact match with mUrl starts the timer, so redirects and other pages are not
        // timed.
        if (url.equals(mUrl)) {
            mLoadStartedTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPageFinished(boolean onError, String url) {
        super.onPageFinished(onError, url);
        // Sends the elapsed time once and then resets it to 0, so later loads do not send it
        // again. For example, a start at 1000 ms and a finish at 3500 ms sends 2500.
        if (!onError && url.equals(mUrl) && mLoadStartedTime != 0) {
            Analytics.sendTiming(this, Analytics.Timing.PRIVILEGE, System.currentTimeMillis() - mLoadStartedTime);
            mLoadStartedTime = 0;
        }
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setAttributes(lp);
    }

    @Override
    void onInitialLoad() {
        // Skipped after a restore and when there is no URL.
        if (!mRestored && !TextUtils.isEmpty(mUrl)) {
            load(mUrl, false);
        }
    }
}
