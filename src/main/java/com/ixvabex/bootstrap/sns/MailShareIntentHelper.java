package com.ixvabex.bootstrap.sns;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * メールで共有する.
 */
public class MailShareIntentHelper extends BaseShareIntentHelper {

    public MailShareIntentHelper() {
    }

    /**
     * Opens a mail app (mailto:) with the title as subject and the message, followed by the url
     * when there is one, as body. The picture is not used.
     */
    @Override
    public void share(Activity activity, String title, String message, String url, String pictureUrl) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, url != null ? message + " " + url : message);
        startActivity(activity, intent);
    }
}
