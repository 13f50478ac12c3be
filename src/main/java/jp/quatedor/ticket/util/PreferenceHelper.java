/*
 * Wraps one SharedPreferences file, named from the app package plus ".preferences", with static
 * typed getters and setters. It holds stamp-check results, the FCM device token, UUID, session and
 * user strings, content-loading flags, display state and vaccine certificate fields. Every
 * accessor reopens the file through getPreferences. Some writes commit synchronously and others
 * apply asynchronously. Stamp results are stored as small integers and mapped to and from
 * ResultFragment.ResultType. The nested GCMHelper reads the stored token and, when it is empty,
 * fetches one from FirebaseMessaging, saves it and starts UpdateFCMDeviceTokenTask with it and the
 * stored UUID.
 */
package jp.quatedor.ticket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.stampcheck.ResultFragment;
import jp.quatedor.ticket.service.UpdateFCMDeviceTokenTask;

public final class PreferenceHelper {
    private static final String PREFERENCES_SUFFIX = ".preferences";
    private static final String KEY_STAMP_STATUS = "KEY_STAMP_STATUS";
    private static final String KEY_STAMP_STATUS_CHANGED = "KEY_STAMP_STATUS_CHANGED";
    private static final String KEY_DEVICE_CHANGED = "KEY_DEVICE_CHANGED";
    private static final String KEY_REQUIRED_FORCE_RELOAD = "KEY_REQUIRED_FORCE_RELOAD";
    private static final String KEY_HAS_LOADED_CONTENTS = "KEY_HAS_LOADED_CONTENTS";
    private static final String KEY_DEVICE_TOKEN = "KEY_DEVICE_TOKEN";
    private static final String KEY_FACE_PICTURE_STATUS = "KEY_FACE_PICTURE_STATUS";
    private static final String KEY_FACE_PICTURE_API_RESULT_MESSAGE = "KEY_FACE_PICTURE_API_RESULT_MESSAGE";
    private static final String KEY_UUID = "KEY_UUID";
    private static final String KEY_USER_AGENT = "KEY_USER_AGENT";
    private static final String KEY_TGUARD_ID = "KEY_TGUARD_ID";
    /**
     * The stored key string differs from the constant's name, so values already saved live under
     * "KEY_TUTORIAL_VIEWD"; changing the string would make getTutorialViewed return false for
     * them.
     */
    private static final String KEY_TUTORIAL_VIEWED = "KEY_TUTORIAL_VIEWD";
    private static final String KEY_NEW_INFO = "KEY_NEW_INFO";
    private static final String KEY_APP_VERSION = "KEY_APP_VERSION";
    private static final String KEY_LAST_CONTENTS_API_REFRESH_TIME = "KEY_LAST_CONTENTS_API_REFRESH_TIME";
    private static final String KEY_SESSION_ID = "KEY_SESSION_ID";
    private static final String KEY_NOTICE_TEXT = "KEY_NOTICE_TEXT";
    private static final String KEY_SHOW_EMTG_ID = "KEY_SHOW_EMTG_ID";
    private static final String KEY_SHOW_USER_NAME = "KEY_SHOW_USER_NAME";
    private static final String KEY_CONTENTS_API_MODE = "KEY_CONTENTS_API_MODE";
    private static final String KEY_NEW_TICKET_BLUR = "KEY_NEW_TICKET_BLUR";
    private static final String KEY_NEW_TICKET_FIRST_VIEWED = "KEY_NEW_TICKET_FIRST_VIEWED";
    private static final String KEY_NAME_REGISTED_STATUS = "KEY_NAME_REGISTED_STATUS";
    private static final String KEY_NAME_LAST_STAMP = "KEY_NAME_LAST_STAMP";
    private static final String KEY_NAME_OPEN_FEED = "KEY_NAME_OPEN_FEED";
    private static final String KEY_NAME_OPEN_REVIEW = "KEY_NAME_OPEN_REVIEW";
    private static final String KEY_MEMOCOLLE_LIST_FLG = "KEY_MEMOCOLLE_LIST_FLG";

    /**
     * ワクチン接種証明書系
     */
    private static final String KEY_VACCINE_STATUS = "KEY_VACCINE_STATUS";
    private static final String KEY_VACCINE_IMAGE = "KEY_VACCINE_IMAGE";
    private static final String KEY_VACCINE_EXPIRED_At = "KEY_VACCINE_EXPIRED_At";
    private static final String KEY_INOCULATION_DATE = "KEY_INOCULATION_DATE";

    /**
     * These codes are persisted, so renumbering one makes previously saved results map to another
     * ResultType, or to null.
     */
    private static final int STAMP_STATUS_OK = 0;
    private static final int STAMP_STATUS_FAILURE = 1;
    private static final int STAMP_STATUS_NO_TOUCH = 2;
    private static final int STAMP_STATUS_UNSUPPORTED = 3;
    /**
     * Used as the read default when no status exists. It matches no case in getStampResult, which
     * then returns null.
     */
    private static final int STAMP_STATUS_NOT_CHECKED = -1;

    /**
     * コンストラクタ
     */
    private PreferenceHelper() {}


    /**
     * StampStatus, DeviceToken以外のプリファレンス情報を消去<br />
     */
    public static void dropWithoutStampStatusAndToken(final Context context) {
        final SharedPreferences preferences = getPreferences(context);

        // Read before clearing. If no status was ever saved, -1 is written back, which
        // getStampResult still treats as no result.
        final int stampStatus = preferences.getInt(KEY_STAMP_STATUS, STAMP_STATUS_NOT_CHECKED);
        // A missing token is written back as "", which GCMHelper treats as unregistered.
        final String token = preferences.getString(KEY_DEVICE_TOKEN, "");

        // SharedPreferences applies clear before the puts in the same commit, so the two preserved
        // values survive. Everything else, including the stamp-changed flag, is removed.
        preferences.edit()
                .clear()
                .putInt(KEY_STAMP_STATUS, stampStatus)
                .putString(KEY_DEVICE_TOKEN, token)
                .commit();
    }


    // ----- Stamp ------------------------------------------------------- //

    /**
     * スタンプのチェック結果を保存する
     *<br /><br />
     * @param context 保存を行うコンテキスト
     * @param result ユーザが選択したスタンプチェック結果
     */
    public static void saveStampResult(final Context context, final ResultFragment.ResultType result) {
        int value;
        // A null result throws NullPointerException at this switch.
        switch (result) {
            case SUCCESS:
                value = STAMP_STATUS_OK;
                break;
            case FAILURE:
                value = STAMP_STATUS_FAILURE;
                break;
            case NO_TOUCH:
                value = STAMP_STATUS_NO_TOUCH;
                break;
            case UNSUPPORTED:
                value = STAMP_STATUS_UNSUPPORTED;
                break;
            // Any ResultType constant not listed here returns without writing either key.
            default:
                return;
        }
        // The changed flag is set to true on every save, even when the code equals the stored one.
        // It is a separate edit written with apply, before the status is committed, and it stays
        // true until clearStampStatusChanged.
        getPreferences(context).edit().putBoolean(KEY_STAMP_STATUS_CHANGED, true).apply();
        getPreferences(context).edit().putInt(KEY_STAMP_STATUS, value).commit();
    }

    /**
     * スタンプのチェック結果を取得する
     *<br /><br />
     * @param context 取得を行うコンテキスト
     * @return ユーザが選択したスタンプチェック結果
     */
    public static ResultFragment.ResultType getStampResult(final Context context) {
        // Absent or unknown codes give null, so callers must handle a null result.
        final int result = getPreferences(context).getInt(KEY_STAMP_STATUS, STAMP_STATUS_NOT_CHECKED);
        switch (result) {
            case STAMP_STATUS_OK:
                return ResultFragment.ResultType.SUCCESS;
            case STAMP_STATUS_FAILURE:
                return ResultFragment.ResultType.FAILURE;
            case STAMP_STATUS_NO_TOUCH:
                return ResultFragment.ResultType.NO_TOUCH;
            case STAMP_STATUS_UNSUPPORTED:
                return ResultFragment.ResultType.UNSUPPORTED;
            default:
                return null;
        }
    }

    /**
     * スタンプの結果が変わっているかを返す<br />
     * @param context 取得を行うコンテキスト
     * @return スタンプ結果が変わっている場合trueを返す
     */
    public static boolean isStampStatusChanged(final Context context) {
        // Defaults to false. dropWithoutStampStatusAndToken also resets it.
        return getPreferences(context).getBoolean(KEY_STAMP_STATUS_CHANGED, false);
    }

    /**
     * スタンプの結果が変わったことをクリアする<br />
     * @param context 取得を行うコンテキスト
     */
    public static void clearStampStatusChanged(final Context context) {
        getPreferences(context).edit().putBoolean(KEY_STAMP_STATUS_CHANGED, false).commit();
    }

    /**
     * 端末が変更されたかを取得する
     *<br /><br />
     * @param context 取得を行うコンテキスト
     * @return 端末が変更された場合にtrue, されていない場合と情報がない場合にfalse
     */
    public static boolean isDeviceChanged(final Context context) {
        // false when never set.
        return getPreferences(context).getBoolean(KEY_DEVICE_CHANGED, false);
    }

    /**
     * 端末が変更されたかを設定する
     *<br /><br />
     * @param context 設定を行うコンテキスト
     * @param changed 端末が変更された場合にtrue, されていない場合にfalse
     */
    public static void setDeviceChanged(final Context context, final boolean changed) {
        getPreferences(context).edit().putBoolean(KEY_DEVICE_CHANGED, changed).commit();
    }

    /**
     * ユーザがコンテンツの強制リロードが必要かどうか
     * @param context
     * @return 必要な場合はtrue
     */
    public static boolean isRequiredForceReload(final Context context) {
        // false when never set; only setRequiredForceReload or a clear changes it.
        return getPreferences(context).getBoolean(KEY_REQUIRED_FORCE_RELOAD, false);
    }

    /**
     * ユーザがコンテンツの強制リロードが必要かどうかを設定する
     * @param context
     * @param required trueの場合、必要
     */
    public static void setRequiredForceReload(final Context context, boolean required) {
        getPreferences(context).edit().putBoolean(KEY_REQUIRED_FORCE_RELOAD, required).commit();
    }

    /**
     * コンテンツをロードしたかを返す<br />
     * @param context ロードを行うコンテキスト
     * @return trueの場合、ロード済
     */
    public static boolean hasLoadedContents(final Context context) {
        // No method here sets this back to false. Only clearing the file, as
        // dropWithoutStampStatusAndToken does, resets it.
        return getPreferences(context).getBoolean(KEY_HAS_LOADED_CONTENTS, false);
    }

    /**
     * コンテンツをロード済に設定する<br />
     * @param context ロード済設定を行うコンテキスト
     */
    public static void setHasLoadedContents(final Context context) {
        getPreferences(context).edit().putBoolean(KEY_HAS_LOADED_CONTENTS, true).commit();
    }



    /**
     * デバイストークンを保存する<br />
     * @param context ユーザのコンテキスト
     */
    public static void saveDeviceToken(final Context context, final String token) {
        // GCMHelper calls this after a successful fetch. The value is kept through
        // dropWithoutStampStatusAndToken.
        getPreferences(context).edit().putString(KEY_DEVICE_TOKEN, token).commit();
    }

    /**
     * デバイストークンを取得する
     * @param context ユーザのコンテキスト
     * @return 保存済のデバイストークン, なければ""を返す
     */
    public static String getDeviceToken(final Context context) {
        // The "" default is what GCMHelper checks to decide whether to fetch a new token.
        return getPreferences(context).getString(KEY_DEVICE_TOKEN, "");
    }

    /**
     * 顔写真提携の画像審査状況を保存する<br />
     */
    public static void saveFacePictureStatus(final Context context, final int status) {
        // A single status for the whole app, stored apart from the per-id values in
        // FacePicturePreferenceHelper.
        getPreferences(context).edit().putInt(KEY_FACE_PICTURE_STATUS, status).commit();
    }

    /**
     * 顔写真提携の画像審査状況を取得
     */
    public static int getFacePictureStatus(final Context context) {
        // 0 when nothing is saved.
        return getPreferences(context).getInt(KEY_FACE_PICTURE_STATUS, 0);
    }

    /**
     * UUID<br />
     *
     * @param context ユーザのコンテキスト
     * @param uuid 保存するUUID
     */
    public static void saveUuid(final Context context, final String uuid) {
        getPreferences(context).edit().putString(KEY_UUID, uuid).commit();
    }

    /**
     * UUIDを取得
     *<br /><br />
     * @param context ユーザのコンテキスト
     * @return 取得したUUID, なければ""を返す
     */
    public static String getUuid(final Context context) {
        // Returns "" when absent. GCMHelper sends this value along with a new token, so it may
        // pass an empty UUID.
        return getPreferences(context).getString(KEY_UUID, "");
    }

    /**
     * ユーザエージェント<br />
     * @param context ユーザのコンテキスト
     * @param userAgent 保存するUserAgent
     */
    public static void saveUserAgent(final Context context, final String userAgent) {
        getPreferences(context).edit().putString(KEY_USER_AGENT, userAgent).commit();
    }

    /**
     * UserAgentを取得
     *<br /><br />
     * @param context ユーザのコンテキスト
     * @return 取得したUserAgent, なければ""を返す
     */
    public static String getUserAgent(final Context context) {
        return getPreferences(context).getString(KEY_USER_AGENT, "");
    }

    public static void saveTguardId(final Context context, final String tguardId) {
        getPreferences(context).edit().putString(KEY_TGUARD_ID, tguardId).commit();
    }

    public static String getTguardId(final Context context) {
        return getPreferences(context).getString(KEY_TGUARD_ID, "");
    }

    /**
     * チュートリアル画面の閲覧済かをセットします
     *<br /><br /> 
     * @param context
     * @param isViewed 閲覧済ならtrue、でなければfalse
     */
    public static void saveTutorialViewed(final Context context, boolean isViewed) {
        getPreferences(context).edit().putBoolean(KEY_TUTORIAL_VIEWED, isViewed).commit();
    }

    /** チュートリアル画面の閲覧済かを返します */
    public static boolean getTutorialViewed(final Context context) {
        // false until saveTutorialViewed(true) is called.
        return getPreferences(context).getBoolean(KEY_TUTORIAL_VIEWED, false);
    }

    /** 新着情報の数を加算して保存します（0の場合はリセット）*/
    public static void saveNewInfoCount(final Context context, int count) {
        // A nonzero count is added to the stored total; for example, stored 3 with count 2 saves
        // 5, and count -1 saves 2. Passing 0 resets the total to 0.
        if (count != 0) {
            int currentCount = getNewInfoCount(context);
            count = currentCount + count;
            getPreferences(context).edit().putInt(KEY_NEW_INFO, count).commit();
        } else {
            getPreferences(context).edit().putInt(KEY_NEW_INFO, 0).commit();
        }
    }

    /** 新着情報の数を返します */
    public static int getNewInfoCount(final Context context) {
        return getPreferences(context).getInt(KEY_NEW_INFO, 0);
    }

    public static void saveSessionId(final Context context, String sessionId) {
        // apply updates the in-memory values at once, so getSessionId sees the new id before the
        // disk write finishes.
        getPreferences(context).edit().putString(KEY_SESSION_ID, sessionId).apply();
    }

    public static String getSessionId(final Context context) {
        return getPreferences(context).getString(KEY_SESSION_ID, "");
    }

    /**
     * API呼び出しで受け取ったエラーの文言を取得します。（顔写真提携用）
     *
     * @param context
     * @return
     */
    public static String getFacePictureApiResultMessage(final Context context) {
        // Returns null, not "", when no message is stored.
        return getPreferences(context).getString(KEY_FACE_PICTURE_API_RESULT_MESSAGE, null);
    }

    /**
     * API呼び出しで受け取ったエラーの文言を保存します。（顔写真提携用）
     *
     * @param context
     * @param message
     */
    public static void saveFacePictureApiResultMessage(final Context context, final String message) {
        getPreferences(context).edit().putString(KEY_FACE_PICTURE_API_RESULT_MESSAGE, message).apply();
    }


    public static long getLastContentsApiRefreshTime(final Context context) {
        // Long.MIN_VALUE means never set, and it is below any real timestamp.
        return getPreferences(context).getLong(KEY_LAST_CONTENTS_API_REFRESH_TIME, Long.MIN_VALUE);
    }

    public static void setLastContentsApiRefreshTime(final Context context, final long time) {
        getPreferences(context).edit().putLong(KEY_LAST_CONTENTS_API_REFRESH_TIME, time).apply();
    }




    // ----- Privates ----------------------------------------------------- //

    /**
     * 指定したPackageに属する SharedPreferences を取得する
     */
    private static SharedPreferences getPreferences(Context context) {
        // Mode 0 is the default private mode. Every accessor in this class goes through here, so
        // all of them share one file.
        String dialogsStoreName = context.getPackageName() + PREFERENCES_SUFFIX;
        return context.getSharedPreferences(dialogsStoreName, 0);
    }

    /**
     * App versionを保存する<br />
     * @param version App version
     */
    private static void saveAppVersion(final Context context, final int version) {
        // Called only from isAppUpdated.
        getPreferences(context).edit().putInt(KEY_APP_VERSION, version).apply();
    }

    /**
     * Appのバージョンを取得する
     *<br /><br />
     * @param context ユーザのコンテキスト
     * @return 取得したバージョン, なければMIN_VALUEを返す
     */
    private static int getAppVersion(final Context context) {
        // The Integer.MIN_VALUE default means the first check after install, or after a clear,
        // differs from any real versionCode and counts as an update.
        return getPreferences(context).getInt(KEY_APP_VERSION, Integer.MIN_VALUE);
    }

    public static void saveNoticeText(final Context context, final String noticeText) {
        getPreferences(context).edit().putString(KEY_NOTICE_TEXT, noticeText).apply();
    }

    public static String getNoticeText(final Context context) {
        return getPreferences(context).getString(KEY_NOTICE_TEXT, "");
    }

    public static void saveShowEmtgId(final Context context, final String emtgId) {
        getPreferences(context).edit().putString(KEY_SHOW_EMTG_ID, emtgId).apply();
    }

    public static String getShowEmtgId(final Context context) {
        return getPreferences(context).getString(KEY_SHOW_EMTG_ID, "");
    }

    public static void saveShowUserName(final Context context, final String userName) {
        getPreferences(context).edit().putString(KEY_SHOW_USER_NAME, userName).apply();
    }

    public static String getShowUserName(final Context context) {
        return getPreferences(context).getString(KEY_SHOW_USER_NAME, "");
    }

    /**
     * ContentsApiModeを保存する<br />
     * @param contentsApiMode contents api mode
     */
    public static void saveContentsApiMode(final Context context, final int contentsApiMode) {
        getPreferences(context).edit().putInt(KEY_CONTENTS_API_MODE, contentsApiMode).apply();
    }

    /**
     * ContentsApiModeを取得する<br />
     * @param context ユーザのコンテキスト
     * @return ContentsApiMode
     */
    public static int getContentsApiMode(final Context context) {
        // Falls back to TicketApplication.mDefaultContentsApiMode, read at call time, when nothing
        // is stored.
        return getPreferences(context).getInt(KEY_CONTENTS_API_MODE, TicketApplication.mDefaultContentsApiMode);
    }

    /**
     * パッケージのバージョンが上がっているかをチェックする
     *<br /><br />
     * @param context 確認を行うコンテキスト
     * @return アップデートされた場合にtrue, されていない場合にfalse
     */
    private static boolean isAppUpdated(final Context context) {
        try {
            // 前のバージョンの取得
            int pastVersion = PreferenceHelper.getAppVersion(context);
            // パッケージ情報からバージョンを取得
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the integer build number that is compared with the saved one.
            int currentVersion = info.versionCode;

            // 前のバージョンと比較する
            if (pastVersion != currentVersion) {
                // バージョンの不一致
                // バージョンを保存してtrue
                saveAppVersion(context, currentVersion);
                // The new version is saved before returning true, so only the first call after a
                // version change reports true and later calls see equal values.
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package should always succeed, so this exception is
            // rethrown unchecked instead of being declared.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static void saveNewTicketBlur(final Context context, final String check) {
        getPreferences(context).edit().putString(KEY_NEW_TICKET_BLUR, check).apply();
    }

    public static String getNewTicketBlur(final Context context) {
        // Returns "" when unset; the stored string is passed through without interpretation.
        return getPreferences(context).getString(KEY_NEW_TICKET_BLUR, "");
    }

    public static void saveNewTicketFirstViewed(final Context context, final String check) {
        getPreferences(context).edit().putString(KEY_NEW_TICKET_FIRST_VIEWED, check).apply();
    }

    public static String getNewTicketFirstViewed(final Context context) {
        return getPreferences(context).getString(KEY_NEW_TICKET_FIRST_VIEWED, "");
    }

    public static void setInputNameStatus(final Context context, final boolean inputed) {
        // The flag is stored as the string "1" or "0" rather than as a boolean.
        String check;
        if (inputed) {
            check = "1";
        } else {
            check = "0";
        }
        getPreferences(context).edit().putString(KEY_NAME_REGISTED_STATUS, check).apply();
    }

    public static boolean getInputNameStatus(final Context context) {
        // Anything other than "1", including an absent key, reads as false.
        String check = getPreferences(context).getString(KEY_NAME_REGISTED_STATUS, "0");
        return check.equals("1");
    }

    public static void saveLastStamp(final Context context, final String message) {
        getPreferences(context).edit().putString(KEY_NAME_LAST_STAMP, message).commit();
    }

    public static String getLastStamp(final Context context) {
        return getPreferences(context).getString(KEY_NAME_LAST_STAMP, "");
    }

    public static void removeLastStamp(final Context context) {
        // Removing the key makes getLastStamp return "" again.
        getPreferences(context).edit().remove(KEY_NAME_LAST_STAMP).commit();
    }

    public static void saveOpenFeed(final Context context, final String openFed) {
        getPreferences(context).edit().putString(KEY_NAME_OPEN_FEED, openFed).commit();
    }

    public static String getOpenFeed(final Context context) {
        // Returns "" when unset.
        return getPreferences(context).getString(KEY_NAME_OPEN_FEED, "");
    }

    public static void saveOpenReview(final Context context, final String openReview) {
        getPreferences(context).edit().putString(KEY_NAME_OPEN_REVIEW, openReview).commit();
    }

    public static String getOpenReview(final Context context) {
        return getPreferences(context).getString(KEY_NAME_OPEN_REVIEW, "");
    }


    /**
     * メモコレフラグを保存（1のときのみ表示）
     * @param context
     * @param flg
     */
    public static void saveMemocolleListFlg(final Context context, final int flg) {
        // Per the javadoc, only the value 1 shows the list. The read default is 0.
        getPreferences(context).edit().putInt(KEY_MEMOCOLLE_LIST_FLG, flg).commit();
    }

    /**
     * メモコレフラグを取得（1のときのみ表示）
     * @param context
     */
    public static int getMemocolleListFlg(final Context context) {
        return getPreferences(context).getInt(KEY_MEMOCOLLE_LIST_FLG, 0);
    }



    /**
     * ワクチン接種証明書系接種状況を保存する<br />
     */
    public static void saveVaccineStatus(final Context context, final int status) {
        // Committed synchronously, like the other vaccine fields.
        getPreferences(context).edit().putInt(KEY_VACCINE_STATUS, status).commit();
    }

    /**
     * ワクチン接種証明書系接種状況を取得
     */
    public static int getVaccineStatus(final Context context) {
        // 0 when nothing is saved.
        return getPreferences(context).getInt(KEY_VACCINE_STATUS, 0);
    }

    /**
     * ワクチン接種証明書系画像を保存する<br />
     */
    public static void saveVaccineImage(final Context context, final String path) {
        getPreferences(context).edit().putString(KEY_VACCINE_IMAGE, path).commit();
    }

    /**
     * ワクチン接種証明書系画像を取得
     */
    public static String getVaccineImage(final Context context) {
        // Returns "" when no image path is saved.
        return getPreferences(context).getString(KEY_VACCINE_IMAGE, "");
    }


    /**
     * ワクチン接種証明書画像の有効期限を保存する<br />
     */
    public static void saveVaccineExpiredAt(final Context context, final String path) {
        getPreferences(context).edit().putString(KEY_VACCINE_EXPIRED_At, path).commit();
    }

    /**
     * ワクチン接種証明書画像の有効期限を取得
     */
    public static String getVaccineExpiredAt(final Context context) {
        // Stored as the caller's string, with no date parsing here; returns "" when unset.
        return getPreferences(context).getString(KEY_VACCINE_EXPIRED_At, "");
    }


    /**
     * ワクチン接種証明書画像のInoculationDateを保存する<br />
     */
    public static void saveVaccineInoculationDate(final Context context, final String path) {
        getPreferences(context).edit().putString(KEY_INOCULATION_DATE, path).commit();
    }

    /**
     * ワクチン接種証明書のInoculationDateを取得
     */
    public static String getVaccineInoculationDate(final Context context) {
        // Returns "" when unset.
        return getPreferences(context).getString(KEY_INOCULATION_DATE, "");
    }

    /**
     * Token lookup and registration, built on FirebaseMessaging and the token stored in this file.
     */
    public static class GCMHelper {
        /**
         * FCM の Device Token を取得する。
         * 未登録の場合は非同期で取得・登録を開始し、""を返す
         */
        public static String getOrRegisterDeviceToken(final Context context) {
            String token = PreferenceHelper.getDeviceToken(context);
            // Only an empty or null stored token triggers a fetch. This call still returns "", and
            // later calls return the token once the listener has saved it. Calls made while a
            // fetch is pending each start another fetch.
            if (TextUtils.isEmpty(token)) {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure nothing is saved, so the next call starts a new fetch.
                        if (!task.isSuccessful()) {
                            Log.w("deviceToken", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d("deviceToken", "FCMDeviceToken received");
                        // The token is saved before the update task runs, so later calls stop
                        // fetching even if UpdateFCMDeviceTokenTask reports failure.
                        PreferenceHelper.saveDeviceToken(context, token);
                        // Read now, so this is "" if no UUID has been saved yet.
                        String uuid = PreferenceHelper.getUuid(context);
                        final UpdateFCMDeviceTokenTask updateTask = new UpdateFCMDeviceTokenTask(token, uuid, context) {
                            @Override
                            protected void onSuccess() {
                                Log.d("fcm", "UpdateFCMDeviceTokenTask onSuccess");
                            }

                            @Override
                            protected void onFailure() {
                                Log.d("fcm", "UpdateFCMDeviceTokenTask onFailure");
                            }
                        };
                        // The task is built in the listener, but its execute call is queued on
                        // TicketApplication's main handler and runs on that handler's thread.
                        TicketApplication.getInstance().getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                updateTask.execute();
                            }
                        });
                    }
                });
                // The caller gets "" whenever a fetch was started, even if the listener completes
                // soon after.
                token = "";
            }
            return token;
        }
    }
}
