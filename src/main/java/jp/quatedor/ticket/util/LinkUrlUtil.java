/*
 * Detects and strips flag parameters in URL strings. Detection uses whole-string regex matches for
 * _nb_=1 (external link) and _mytk_=1 (my-ticket link). Removal handles only _nb_=1 and uses plain
 * text replacement, chosen by where the flag sits among the query parameters.
 */
package jp.quatedor.ticket.util;

/**
 * 外部リンクURLのFlagに関する処理<br />
 * LinkUrlUtil.class
 */
public final class LinkUrlUtil {

    /** いずれの位置にも存在する可能性がある */
    private static final String PATTERN_EXTERNAL_LINK_FLAG = ".+[&\\?]_nb_=1($|[&\\?].*)";

    /** URLの途中では一意 */
    private static final String PATTERN_MULTI_QUERY_MIDDLE = "&_nb_=1&";

    /** URLの最初では一意 */
    private static final String PATTERN_MULTI_QUERY_FIRST = "?_nb_=1&";

    /** いずれの位置にも存在する可能性がある */
    private static final String PATTERN_MYTICKET_LINK_FLAG = ".+[&\\?]_mytk_=1($|[&\\?].*)";

    /**
     * コンストラクタ
     */
    private LinkUrlUtil() {
    }


    /**
     * 引数に与えられたURLに外部リンクのFlagが含まれるかを返す<br />
     * @param url 判定を行うURL文字列
     * @return 外部リンクのFlagが含まれる場合にtrue, 含まれない場合と与えられたURL文字列がnullの場合にfalse
     */
    public static boolean hasExternalLinkFlag(final String url) {
        // matches needs the whole URL to fit the pattern: at least one character before the ? or
        // &, and after =1 only the end of the string or another ? or &. For example, "a?_nb_=1" is
        // true and "a?_nb_=12" is false.
        return url != null && url.matches(PATTERN_EXTERNAL_LINK_FLAG);
    }


    /**
     * 引数に与えられたURLにマイチケリンクのFlagが含まれるかを返す<br />
     * @param url 判定を行うURL文字列
     * @return マイチケリンクのFlagが含まれる場合にtrue, 含まれない場合と与えられたURL文字列がnullの場合にfalse
     */
    public static boolean hasMyticketLinkFlag(final String url) {
        // Same rules as the external check. For example, "p?x=1&_mytk_=1" is true, and a URL that
        // starts with "?_mytk_=1" is false because nothing precedes the ?.
        return url != null && url.matches(PATTERN_MYTICKET_LINK_FLAG);
    }

    /**
     * 引数に与えられたURLから外部リンクのFlagを除去する。引数がnullの際は動作保証外<br />
     * @param url 除去を行うURL文字列
     * @return 除去が行われたURL
     */
    public static String removeExternalLinkFlag(final String url) {
        // The first-parameter case is checked first so the ? is kept for the next parameter; for
        // example, "u?_nb_=1&x=2" becomes "u?x=2". A null url throws NullPointerException here.
        if (url.contains(PATTERN_MULTI_QUERY_FIRST)) {
            return url.replaceAll("\\?_nb_=1&", "?");
        }
        if (url.contains(PATTERN_MULTI_QUERY_MIDDLE)) {
            // A flag between two parameters collapses to one &; for example, "u?a=1&_nb_=1&b=2"
            // becomes "u?a=1&b=2".
            return url.replaceAll("&_nb_=1&", "&");
        }
        // 末尾にあるFlagを除去する
        return url.replaceAll("[&\\?]_nb_=1", "");
    }
}
