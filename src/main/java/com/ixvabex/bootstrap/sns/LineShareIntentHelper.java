package com.ixvabex.bootstrap.sns;

import android.app.Activity;
import android.content.Intent;

/**
 * LINE へテキストを共有する.
 */
public class LineShareIntentHelper extends BaseShareIntentHelper {

    /** ShareChooserDialogFragment / MirrorChooserDialogFragment と同じ値 */
    private static final String LINE_PACKAGE = "jp.naver.line.android";

    public LineShareIntentHelper() {
    }

    /**
     * The title and the picture are not used; the text is the message, followed by the url when
     * there is one.
     */
    @Override
    public void share(Activity activity, String title, String message, String url, String pictureUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(LINE_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, url != null ? String.format("%s %s", message, url) : message);
        startActivity(activity, intent);
    }
}
