/*
 * Tests the JVM default locale to decide whether the UI language is Japanese, Chinese for Hong
 * Kong or Taiwan, or Korean.
 */
package jp.quatedor.ticket.util;

import java.util.Locale;

public class LanguageUltility {

    /**
     * 日本語判定
     * @return
     */
    public static boolean isJa() {
        return Locale.getDefault().getLanguage().equals(new Locale(Locale.JAPANESE.getLanguage()).getLanguage());
    }

    /**
     * 中国語判定
     * @return
     */
    public static boolean isZh() {
        // Substring matching on the locale string accepts "zh_HK" and "zh_TW", including variants
        // with script suffixes. A plain "zh" or "zh_CN" locale gives false.
        return Locale.getDefault().toString().contains("zh_HK") || Locale.getDefault().toString().contains(Locale.TAIWAN.toString());
    }

    /**
     * 韓国語判定
     * @return
     */
    public static boolean isKo() {
        return Locale.getDefault().getLanguage().equals(new Locale(Locale.KOREAN.getLanguage()).getLanguage());
    }
}
