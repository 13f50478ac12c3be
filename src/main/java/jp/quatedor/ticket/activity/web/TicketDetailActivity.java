/*
 * Shows a ticket's detail page in the shared web screen, opened modally by start with a URL and a
 * flag saying whether the ticket is for today. The flag comes from the intent on first creation
 * and from saved state after recreation, and it is read before super.onCreate so it is ready
 * before the base setup runs. Only for tickets of today, onPageStarted stamps the time when the
 * main URL starts loading, and onPageFinished sends the elapsed milliseconds as a timing event and
 * clears the stamp.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.util.Analytics;

/**
 * チケット詳細画面
 */
public class TicketDetailActivity extends AbstractBaseWebActivity {
    /**
     * ワークキー : 指定チケットが本日かどうか
     */
    private static final String ARG_IS_TODAY = "ARG_IS_TODAY";

    /**
     * Whether the ticket is for today; load timing is measured only when this is true.
     */
    private boolean mIsToday;

    /**
     * Start time in milliseconds of the main page load being timed; 0 means no measurement is
     * pending.
     */
    private long mLoadStartedTime;

    /**
     * Does nothing when the activity is null or the URL is null or empty; the URL travels under
     * the literal key ARG_URL.
     */
    public static void start(final AbstractBaseActivity activity, final String url, final boolean isToday) {
        if (activity == null || url == null || url.isEmpty()) {
            return;
        }
        final Intent intent = new Intent(activity, TicketDetailActivity.class);
        intent.putExtra("ARG_URL", url);
        intent.putExtra(ARG_IS_TODAY, isToday);

        activity.startActivity(intent, ActivityMode.MODAL);
    }

    @Override
    protected boolean isFinishAnimation() {
        return true;
    }

    @Override
    protected boolean isFabShow() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Saved state takes priority over the intent so a recreated screen keeps its flag; with
        // neither, the flag stays false.
        if (savedInstanceState != null) {
            mIsToday = savedInstanceState.getBoolean(ARG_IS_TODAY);
        } else {
            final Intent intent = getIntent();
            if (intent != null) {
                mIsToday = intent.getBooleanExtra(ARG_IS_TODAY, false);
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Analyticsログ送信
        Analytics.sendScreen(this, Analytics.Screen.TICKET_DETAIL);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ARG_IS_TODAY, mIsToday);
    }

    @Override
    protected void onPageStarted(final String url) {
        super.onPageStarted(url);
        if (!mIsToday) {
            return;
        }
        // Only a load of the main URL starts the clock, so other pages opened inside the WebView
        // are not timed.
        if (url.equals(mUrl)) {
            //計測開始
            mLoadStartedTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onPageFinished(final boolean isOnReceivedError, final String url) {
        super.onPageFinished(isOnReceivedError, url);
        // Failed loads are not reported, and the start stamp is left as it was.
        if (isOnReceivedError) {
            return;
        }
        if (!mIsToday) {
            return;
        }
        //計測終了
        if (url.equals(mUrl) && mLoadStartedTime != 0) {
            // For example, a start at 1000 and a finish at 1450 sends a load time of 450 ms.
            final long loadTime = System.currentTimeMillis() - mLoadStartedTime; //ロード時間計測
            // Cleared before sending so a repeated finish callback for the same URL does not
            // report a second time.
            mLoadStartedTime = 0;
            Analytics.sendTiming(this, Analytics.Timing.DETAIL, loadTime);
        }
    }

    @Override
    void onInitialLoad() {
        // With no URL to show, the screen closes instead of staying blank.
        if (!TextUtils.isEmpty(mUrl)) {
            load(mUrl, false);
        } else {
            finish();
        }
    }
}
