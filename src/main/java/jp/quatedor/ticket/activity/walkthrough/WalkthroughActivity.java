/*
 * Runs the intro screen: a ViewPager of tutorial pages with a page indicator, navigation buttons,
 * and buttons that lead to login, FAQ and account registration. The Uri given to start is kept
 * through saved state and passed on to LoginActivity from the top button. Page selection drives
 * the indicator through a listener, and the indicator is told the page count one second after
 * creation. Registration opens a web page whose URL may carry a query stored statically on
 * TicketApplication.
 */
package jp.quatedor.ticket.activity.walkthrough;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import jp.quatedor.ticket.AppConfig;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.ticket.PageIndicator2;
import jp.quatedor.ticket.activity.tutorial.TutorialPagerAdapter;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;

/**
 * アプリ紹介画面
 */
public class WalkthroughActivity extends AbstractBaseActivity {
    private static final String ARG_URI = "ARG_URI";

    private ViewPager pager;
    private ImageButton emtgLogin, eplusLogin;

    private PageIndicator2 pageIndicator;

    private Uri mUri = null;

    /**
     * The Uri travels as a Parcelable extra under ARG_URI and may be null.
     */
    public static void start(AbstractBaseActivity activity, Uri uri) {
        Intent intent = new Intent(activity.getApplicationContext(), WalkthroughActivity.class);
        intent.putExtra(ARG_URI, uri);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);

        // Saved state takes priority over the launching intent. onSaveInstanceState only writes
        // the key when mUri is non-null, so a missing key restores as null.
        if (savedInstanceState != null) {
            mUri = savedInstanceState.getParcelable(ARG_URI);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                mUri = intent.getParcelableExtra(ARG_URI);
            }
        }

        pager = (ViewPager) findViewById(R.id.tutorial_pager);
        pageIndicator = (PageIndicator2) findViewById(R.id.ticket_page_indicator);
        emtgLogin = (ImageButton) findViewById(R.id.emtg_login);
        eplusLogin = (ImageButton) findViewById(R.id.eplus_login);

        final TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        final int pageCount = adapter.getCount();
        pager.setAdapter(adapter);
        // The inner no-op listener lets this anonymous class override only onPageSelected. The
        // indicator is made visible on the first page change.
        pager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelected(position);
                pageIndicator.setVisibility(View.VISIBLE);

            }
        });
        // Keeps one page on each side of the current one alive in memory.
        pager.setOffscreenPageLimit(1);


        Handler handler = new Handler();
        // The indicator is set up with the adapter's page count 1000 ms after creation rather than
        // immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pageIndicator.setupPager(pageCount);
            }
        }, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mUri != null) {
            outState.putParcelable(ARG_URI, mUri);
        }
    }

    public void onCloseButtonClick(View view) {
        close();
    }

    public void onNextButtonClick(View view) {
        // ViewPager clamps the index to the adapter's range, so pressing next on the last page or
        // previous on the first stays in place.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void onPrevButtonClick(View view) {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    public void onFirstButtonClick(View view) {
        pager.setCurrentItem(0);
    }

    public void onTopButtonClick(View view) {
        LoginActivity.start(this, mUri);
    }

    public void onFaqButtonClick(View view) {
        startBrowser(getString(R.string.link_faq), false);
    }

    private void close() {
        finish();
    }

    public void onLoginButtonClickbyEMTG(View view) {
        // The boolean chooses the login kind: false for the EMTG button, true for the e+ button.
        LoginActivity.start(this, false);
    }

    public void onLoginButtonClickbyEplus(View view) {
        LoginActivity.start(this, true);
    }

    /**
     * アカウント登録ボタン
     * 遷移先：emtgメール会員登録ページ
     * @param view
     */
    public void onRegisterButtonClick(View view) {
        // The registration path from resources is appended to the API domain. A stored query such
        // as "a=b" turns the result into url + "?a=b", while a null or empty query leaves the URL
        // unchanged.
        String url = AppConfig.EMTG_API_DOMAIN + getString(R.string.link_input_mail);
        // RegisterUserInfoActivityで取得したmDistributionQueryがある場合
        if (TicketApplication.RegisterUserInfoActivity_mDistributionQuery != null) {
            String query = TicketApplication.RegisterUserInfoActivity_mDistributionQuery;
            if (!TextUtils.isEmpty(query)) {
                // クエリの文字列をURLに付加
                url = url + "?" + query;
            }
        }
        // 付加したURLをWebViewで表示
        DefaultWebActivity.start(this, url);
    }

    /**
     * No-op base implementation so callers override only the callbacks they need.
     */
    private class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

}
