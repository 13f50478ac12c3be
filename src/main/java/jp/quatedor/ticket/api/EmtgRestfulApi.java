/*
 * Computes request signatures as hex strings of a keyed MAC. createSignature signs four lines: the
 * method, the part of the URL captured by a configured pattern, a sorted query string and the
 * timestamp. It returns null when the method, URL or loop count is not accepted.
 * createEasySignature signs the timestamp together with a sorted, JSON-like string of the
 * parameters. Both derive the key by adding one to each byte of a constant, and both can apply the
 * MAC several times.
 */
package jp.quatedor.ticket.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;

/**
 * TKT特有の署名を付与するためのクラス。
 *
 */
public final class EmtgRestfulApi {

    private static final String FORMAT_REQUEST_LINES = "%s\n%s\n%s\n%s\n";
    private static final String FORMAT_EASY_SIGNATURE = "%s\n%s";
    /**
     * Turns a signed byte into a value from 0 to 255 before hex conversion; for example, -1
     * becomes ff.
     */
    private static final int BYTE_MASK = 0x000000FF;

    private static final String SECRET_KEY = "YOUR_SIGNATURE_KEY";
    private static final String MAC_ALGORITHM = "HMAC-SHA256";

    /**
     * Exact, case-sensitive names: MULTIPART_POST or a lower-case method name yields no signature.
     */
    private static final List<String> VALID_METHODS = Arrays.asList("POST", "GET");

    private static final String REGEX_EMTG_RESTFUL_API = TicketApplication.getStringResource(R.string.emtg_api_signature_pattern);

    /**
     * Compiled once at class load; its first group is the part of the URL that gets signed.
     */
    private static final Pattern PATTERN_EMTG_RESTFUL_API = Pattern.compile(REGEX_EMTG_RESTFUL_API);

    private EmtgRestfulApi() {
    }

    /**
     * 署名を生成して返す。
     *
     * @param method    メソッド
     * @param urlString　URL
     * @param params    パラメータの Map
     * @param timestamp タイムスタンプ
     * @return 生成された署名
     * @throws Exception 生成に失敗した場合
     */
    public static String createSignature(final String method, final String urlString,
                                         final Map<String, Object> params, final long timestamp, final String encoding)
            throws Exception {
        // Applies a single MAC round.
        return createSignature(method, urlString, params, timestamp, encoding, 1);
    }


    public static String createSignature(final String method, final String urlString,
                                         final Map<String, Object> params, final long timestamp, final String encoding,
                                         final int loop) throws Exception {
        String result = null;

        // Any failed check returns null instead of throwing; a null params map is allowed here.
        if (VALID_METHODS.contains(method) && urlString != null && loop >= 1) {

            Matcher matcher = PATTERN_EMTG_RESTFUL_API.matcher(urlString);
            // matches() needs the whole URL to fit the pattern, not just a part of it.
            if (matcher.matches()) {
                String queryString = createQueryString(params, encoding);
                // For example, GET with captured "/v1/x", params {b=2, a=1} and timestamp 100
                // gives "GET\n/v1/x\na=1&b=2\n100\n". getBytes uses the platform default charset;
                // the encoding argument only affects the URL-encoding of parameters.
                byte[] sha256 = String.format(FORMAT_REQUEST_LINES, method, matcher.group(1), queryString, String.valueOf(timestamp)).getBytes();

                // each key byte is shifted by one before use
                byte[] secretKey = SECRET_KEY.getBytes();
                // Works on a fresh array from getBytes, so the constant itself is unchanged; a
                // byte of 127 wraps to -128.
                for (int i = 0; i < secretKey.length; i++) {
                    secretKey[i] += 1;
                }

                // Each round MACs the previous round's raw bytes, so loop 2 gives MAC(MAC(text)).
                for (int i = 0; i < loop; i++) {
                    SecretKeySpec key = new SecretKeySpec(secretKey, MAC_ALGORITHM);
                    Mac mac = Mac.getInstance(MAC_ALGORITHM);
                    mac.init(key);
                    sha256 = mac.doFinal(sha256);
                }

                StringBuffer stringBuffer = new StringBuffer();
                // Single-digit hex is padded, so 0x0a gives "0a" and every byte becomes exactly
                // two characters.
                for (final byte b : sha256) {
                    String s = Integer.toHexString(BYTE_MASK & b);
                    stringBuffer.append(s.length() == 1 ? "0" : "").append(s);
                }
                result = stringBuffer.toString();
            }
        }

        return result;
    }

    /**
     * Unlike createSignature, each round MACs the hex text of the previous round. A loop of 0
     * returns the unsigned text itself; for example, timestamp 5 and {a=1} give "5\n{"a":"1"}".
     */
    public static String createEasySignature(final Map<String, Object> params,
                                             final long timestamp, final String encoding, final int loop) throws Exception {

        final String json = createJsonString(params, encoding);

        String text = String.format(FORMAT_EASY_SIGNATURE, String.valueOf(timestamp), json);

        // each key byte is shifted by one before use
        byte[] secretKey = SECRET_KEY.getBytes();
        for (int i = 0; i < secretKey.length; i++) {
            secretKey[i] += 1;
        }

        // loop is not checked, so any value below 1 skips hashing entirely.
        for (int i = 0; i < loop; i++) {
            byte[] sha256 = text.getBytes();
            SecretKeySpec key = new SecretKeySpec(secretKey, MAC_ALGORITHM);
            Mac mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(key);
            sha256 = mac.doFinal(sha256);

            StringBuffer stringBuffer = new StringBuffer();
            for (final byte b : sha256) {
                String s = Integer.toHexString(BYTE_MASK & b);
                stringBuffer.append(s.length() == 1 ? "0" : "").append(s);
            }
            text = stringBuffer.toString();
        }
        return text;

    }

    /**
     * クエリ文字列を生成して返す。
     *
     * @param params パラメータ
     * @return 生成されたクエリ文字列
     * @throws UnsupportedEncodingException 文字列のエンコードに失敗した場合
     */
    private static String createQueryString(final Map<String, Object> params, final String encodeName)
            throws UnsupportedEncodingException {

        String result = "";

        // Null or empty params give an empty string, which leaves the third line of the signed
        // text blank.
        if (params != null && params.size() >= 1) {
            // Sorting by key makes the string independent of the caller's map order; for example,
            // {b=2, a=1} gives a=1&b=2.
            final Map<String, Object> treeMap = new TreeMap<String, Object>(params);
            final StringBuilder queryBuilder = new StringBuilder();
            for (final Entry<String, Object> param : treeMap.entrySet()) {
                final String key = URLEncoder.encode(param.getKey(), encodeName);
                final String value = URLEncoder.encode(param.getValue().toString(), encodeName);
                queryBuilder.append(key).append("=").append(value).append("&");
            }

            // Drops the trailing &.
            queryBuilder.deleteCharAt(queryBuilder.length() - 1);
            result = queryBuilder.toString();
        }
        return result;
    }

    /**
     * Builds a flat object in which every key and value is URL-encoded and quoted, so numbers
     * become strings and a space becomes +. For example, {b=x y, a=1} gives {"a":"1","b":"x+y"}.
     * Empty or null input gives an empty string rather than {}.
     */
    private static String createJsonString(final Map<String, Object> params, final String encodeName)
            throws UnsupportedEncodingException {

        String result = "";

        if (params != null && params.size() >= 1) {
            final Map<String, Object> treeMap = new TreeMap<String, Object>(params);
            final StringBuilder jsonBuilder = new StringBuilder();
            jsonBuilder.append("{");
            for (final Entry<String, Object> param : treeMap.entrySet()) {
                final String key = URLEncoder.encode(param.getKey(), encodeName);
                final String value = URLEncoder.encode(param.getValue().toString(), encodeName);
                jsonBuilder.append("\"").append(key).append("\"").append(":").append("\"").append(value).append("\",");
            }

            // Replaces the trailing comma with the closing brace.
            jsonBuilder.deleteCharAt(jsonBuilder.length() - 1).append("}");
            result = jsonBuilder.toString();
        }
        return result;
    }
}
