/*
 * Shows the version information screen with a back button in the navigation bar and reports a
 * screen view to analytics on each start. It returns true from isCheckLogin and false from
 * isLeftMenuEnable.
 */
package jp.quatedor.ticket.activity;

import android.os.Bundle;
import android.view.View;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.util.Analytics;

/**
 * バージョン情報
 *
 */
public class VersionActivity extends AbstractBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        setNavigationBarResource(R.string.title_version, true, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.VERSION);
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations removes the closing animation, including when the screen
        // closes through the image button's back press.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onImageButtonClick(View view) {
        super.onImageButtonClick(view);
        onBackPressed();
    }

    @Override
    protected boolean isBackButtonShow() {
        return true;
    }

    @Override
    protected boolean isCheckLogin() {
        return true;
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }
}
