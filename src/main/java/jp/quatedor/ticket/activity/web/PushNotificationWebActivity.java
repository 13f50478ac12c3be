/*
 * Opens a web page for a push notification as a modal screen, with request code 258. The left menu
 * is turned off, and no transition animation plays when the screen opens or closes.
 */
package jp.quatedor.ticket.activity.web;

import android.content.Intent;

import jp.quatedor.ticket.activity.AbstractBaseActivity;

public class PushNotificationWebActivity extends DefaultWebActivity {
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected boolean isLeftMenuEnable() {
        return false;
    }

    public static void start(AbstractBaseActivity baseActivity, String url) {
        // Returns without doing anything when the activity is missing or the URL is null or empty.
        if (baseActivity==null || url==null || url.isEmpty()) {
            return;
        }

        Intent intent = new Intent(baseActivity, PushNotificationWebActivity.class);
        intent.putExtra("ARG_URL", url);
        baseActivity.startActivityForResult(intent, ActivityMode.MODAL, 258);
        baseActivity.overridePendingTransition(0, 0);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
