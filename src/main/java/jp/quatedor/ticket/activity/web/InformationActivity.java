/*
 * Shows the information page in a WebView, loaded from the api_information resource, and clears
 * the stored new-info count once a page finishes without error.
 */
package jp.quatedor.ticket.activity.web;

import android.view.View;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.util.Analytics;
import jp.quatedor.ticket.util.PreferenceHelper;

public class InformationActivity extends AbstractBaseWebActivity {

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendScreen(this, Analytics.Screen.NOTICE);
    }

    @Override
    protected void onPageFinished(boolean isError, String url) {
        super.onPageFinished(isError, url);

        // A load without error resets the stored new-info count to 0. A failed load leaves it
        // unchanged here.
        if (!isError) {
            PreferenceHelper.saveNewInfoCount(this, 0);
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Zero animations make the screen close without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    void onInitialLoad() {
        load(R.string.api_information);
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    @Override
    public void onImageButtonClick(View view) {
        super.onImageButtonClick(view);
        // After the base handling, every image button click also goes back.
        onBackPressed();
    }
}
