/*
 * Reads an ID and password that the v1 app saved under fixed keys in a preferences file named
 * "EMTG". getAccount returns them together only when both are non-empty, and drop clears that
 * file.
 */
package jp.quatedor.ticket.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

/**
 * 旧アプリの保存プリファレンスから、IDとPASSを取得する<br>
 */
public final class V1PreferenceHelper {
    /**
     * Unlike the other helpers, this file name is fixed and not built from the package name.
     */
    private static final String PREFERENCES_NAME = "EMTG";

    /** 公知版(v1)のプリファレンスキー */
    private static final String KEY_ID = "m_strEMTG_ID";
    private static final String KEY_PASSWORD = "m_strEMTG_Password";

    /**
     * コンストラクタ
     */
    private V1PreferenceHelper() {
    }

    /**
     * 公知版に保存済のID, PASSを取得する
     *
     * @param context 取得を行うコンテキスト
     * @return 取得できたID, PASSがPairとして、できなかった場合はnull
     */
    public static Pair<String, String> getAccount(final Context context) {
        final SharedPreferences preferences = getPreferences(context);

        final String id = preferences.getString(KEY_ID, "");
        final String pass = preferences.getString(KEY_PASSWORD, "");

        // 一つでも失敗してたらnull返します
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(pass)) {
            // If either value is missing or empty, the result is null, so a returned Pair always
            // holds two non-empty strings.
            return null;
        }

        // first is the id and second is the password.
        return new Pair<>(id, pass);
    }

    /**
     * プリファレンス情報を消去する<br />
     * @param context 消去を行うコンテキスト
     */
    public static void drop(final Context context) {
        // apply clears the in-memory values at once, so a getAccount call right after returns null
        // even before the disk write finishes.
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
