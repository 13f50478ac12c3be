/*
 * Runs the tutorial as a swipeable pager of the adapter's four pages and then hands off to the
 * splash screen. A Uri given to start travels in the intent and is kept across recreation through
 * the saved state, so it can be forwarded to SplashActivity at the end. The page listener swaps
 * the page indicator for the start button on the last page, and the indicator is set up a second
 * after creation. Both finishing paths record that the tutorial was viewed.
 */
package jp.quatedor.ticket.activity.tutorial;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.SplashActivity;
import jp.quatedor.ticket.activity.ticket.PageIndicator2;
import jp.quatedor.ticket.util.PreferenceHelper;

public class TutorialActivity extends AbstractBaseActivity {
    private static final String ARG_URI = "ARG_URI";
    private ViewPager pager;
    private Button startButton;
    private PageIndicator2 pageIndicator;
    private Uri mUri = null;

    public static void start(AbstractBaseActivity activity, Uri uri) {
        Intent intent = new Intent(activity.getApplicationContext(), TutorialActivity.class);
        // The Uri may be null. It is stored as a parcelable extra and read back in onCreate.
        intent.putExtra(ARG_URI, uri);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        // Saved state wins over the intent, so a recreated activity uses the Uri written in
        // onSaveInstanceState. If neither holds one, mUri stays null.
        if (savedInstanceState != null) {
            mUri = savedInstanceState.getParcelable(ARG_URI);
        } else {
            Intent intent = getIntent();

            if (intent != null) {
                mUri = intent.getParcelableExtra(ARG_URI);
            }
        }

        this.pager = (ViewPager)this.findViewById(R.id.tutorial_pager);
        this.pageIndicator = (PageIndicator2)this.findViewById(R.id.ticket_page_indicator);
        this.startButton = (Button)this.findViewById(R.id.login_button_start);


        TutorialPagerAdapter pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        // The count is captured once as a final local so that both the page listener and the
        // delayed indicator setup see the same value.
        final int pageCount = pagerAdapter.getCount();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                pageIndicator.setSelected(i);
                // With a count of 4, index 3 is the last page: the indicator is hidden and the
                // start button shown. Indices 0 to 2 reverse this.
                if((i + 1) == pageCount) {
                    pageIndicator.setVisibility(View.GONE);
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    pageIndicator.setVisibility(View.VISIBLE);
                    startButton.setVisibility(View.GONE);
                }
            }
        });
        // Keeps one page on each side of the current one alive, so at most three of the four
        // fragments are attached at once.
        pager.setOffscreenPageLimit(1);

        // インジケーターの設定を遅延させる
        new Handler().postDelayed(new Runnable() {
            public void run() {
                pageIndicator.setupPager(pageCount);
            }
        }, 1000);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null Uri is saved. On restore, a missing key yields null, which matches the
        // starting state.
        if (mUri != null) {
            outState.putParcelable(ARG_URI, mUri);
        }
    }

    public void onCloseButtonClick(View v) {
        close();
    }

    public void onNextButtonClick(View v) {
        // ViewPager clamps the index to the page range, so next on the last page and previous on
        // the first page leave the pager where it is.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    public void onPrevButtonClick(View v) {
        pager.setCurrentItem(pager.getCurrentItem() - 1);
    }

    public void onFirstButtonClick(View v) {
        pager.setCurrentItem(0);
    }

    public void onTopButtonClick(View v) {
        // Records the tutorial as viewed and passes the kept Uri on to the splash screen before
        // finishing. close only records and finishes.
        PreferenceHelper.saveTutorialViewed(this, true);
        SplashActivity.start(this, mUri);
        finish();
    }

    public void onFaqButtonClick(View v) {
        startBrowser(getString(R.string.link_faq), false);
    }

    private void close() {
        PreferenceHelper.saveTutorialViewed(this, true);
        finish();
    }

    /**
     * Empty base listener, so the anonymous subclass in onCreate overrides only onPageSelected.
     */
    private class SimpleOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int i) {
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
        }
    }
}
