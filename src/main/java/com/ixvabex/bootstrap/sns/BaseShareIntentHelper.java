package com.ixvabex.bootstrap.sns;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

/**
 * 共有先アプリごとのインテントを作って起動する基底クラス.
 * <p>
 * Subclasses have a public no-arg constructor: they are created in enum initialisers, before any
 * Context exists.
 */
public abstract class BaseShareIntentHelper {

    private static final String TAG = "ShareIntentHelper";

    /**
     * 共有する
     *
     * @param activity   起動元
     * @param title      件名
     * @param message    本文
     * @param url        URL (null 可)
     * @param pictureUrl 画像URL (null 可)
     */
    public abstract void share(Activity activity, String title, String message, String url, String pictureUrl);

    /**
     * 起動する。アプリがない場合は何もしない
     */
    protected void startActivity(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + intent, e);
        }
    }
}
