/*
 * Stores an image-review status integer and an API result message for each id in its own
 * preferences file, named from the app package plus a fixed suffix, apart from PreferenceHelper's
 * file. Each key is a fixed prefix with the id appended, so each id gets its own pair of entries.
 * drop removes the entries for every id at once. All writes use commit, so they complete before
 * the call returns.
 */
package jp.quatedor.ticket.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FacePicturePreferenceHelper {
    private static final String PREFERENCES_SUFFIX = ".preferences.face_picture_id";
    private static final String KEY_FACE_PICTURE_STATUS_PREFIX = "KEY_FACE_PICTURE_STATUS_ID";
    private static final String KEY_FACE_PICTURE_API_RESULT_MESSAGE_PREFIX = "KEY_FACE_PICTURE_API_RESULT_MESSAGE_ID";

    /**
     * 指定したPackageに属する SharedPreferences を取得する
     */
    private static SharedPreferences getPreferences(Context context) {
        String dialogsStoreName = context.getPackageName() + PREFERENCES_SUFFIX;
        // Mode 0 is the default private mode. The name is rebuilt on every call, so each accessor
        // reaches the same file.
        return context.getSharedPreferences(dialogsStoreName, 0);
    }

    public static void drop(final Context context) {
        // Clears both statuses and messages for all ids in one synchronous write.
        getPreferences(context).edit().clear().commit();
    }

    /**
     * Idをもとに、顔写真提携の画像審査のステータスを保存する
     * @param context
     * @param id
     * @param status
     */
    public static void saveFacePictureStatusById(final Context context, String id, final int status) {
        // The id is appended with no separator; for example, id "12" gives
        // KEY_FACE_PICTURE_STATUS_ID12. A null id gives a key ending in "null".
        final String key = KEY_FACE_PICTURE_STATUS_PREFIX + id;
        getPreferences(context).edit().putInt(key, status).commit();
    }

    /**
     * Idをもとに、顔写真提携の画像審査のステータスを取得する
     * @param context
     * @param id
     */
    public static int getFacePictureStatusById(final Context context, String id) {
        final String key = KEY_FACE_PICTURE_STATUS_PREFIX + id;
        // Returns 0 when no status has been saved for this id.
        return getPreferences(context).getInt(key, 0);
    }

    /**
     * Idをもとに、顔写真提携APIのResultMessageを保存する
     * @param context
     * @param id
     */
    public static void saveFacePictureApiResultMessageById(final Context context, String id, final String message) {
        // Uses a different prefix from the status key, so a message and a status for the same id
        // never overwrite each other.
        final String key = KEY_FACE_PICTURE_API_RESULT_MESSAGE_PREFIX + id;
        getPreferences(context).edit().putString(key, message).commit();
    }

    /**
     * Idをもとに、顔写真提携APIのResultMessageを取得する
     * @param context
     */
    public static String getFacePictureApiResultMessageById(final Context context, String id) {
        final String key = KEY_FACE_PICTURE_API_RESULT_MESSAGE_PREFIX + id;
        // Returns null, not an empty string, when no message is stored for this id.
        return getPreferences(context).getString(key, null);
    }
}
