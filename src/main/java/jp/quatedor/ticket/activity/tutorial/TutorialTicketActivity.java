/*
 * Shows a single ticket tutorial screen. Close and previous both just finish it, and the history
 * button opens the ticket page URL in a browser. The help button starts the full tutorial and
 * finishes this screen, so back does not return here.
 */
package jp.quatedor.ticket.activity.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.AbstractBaseActivity;

public class TutorialTicketActivity extends AbstractBaseActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_ticket);
    }

    public void onCloseButtonClick(View v) {
        finish();
    }

    public void onPrevButtonClick(View v) {
        finish();
    }

    public void onCheckHistoryButtonClick(View v) {
        startBrowser(TicketApplication.getStringResource(R.string.url_mypage_ticket), false);
    }

    public void onShowHelpButtonClick(View v) {
        final Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
        finish();
    }
}
