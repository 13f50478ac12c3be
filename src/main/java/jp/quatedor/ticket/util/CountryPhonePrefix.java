/*
 * Looks up an international dialing prefix for a two-letter country code from a fixed six-entry
 * table that a static block fills once, with +81 returned for any code not in the table.
 */
package jp.quatedor.ticket.util;

import java.util.HashMap;
import java.util.Map;

public class CountryPhonePrefix {
    private static Map<String, String> countryToPhone = new HashMap<>();

    static {
        countryToPhone.put("JP", "+81");   // 日本
        countryToPhone.put("CN", "+86");   // 中国
        countryToPhone.put("TW", "+886");  // 台湾
        countryToPhone.put("HK", "+852");  // 香港
        countryToPhone.put("US", "+1");    // アメリカ
        countryToPhone.put("GB", "+44");   // イギリス
    }

    public static String getPhone(String countryCode) {
        // Uppercasing lets "gb" match "GB". A null code throws NullPointerException here, before
        // the lookup.
        String prefix = countryToPhone.get(countryCode.toUpperCase());
        return prefix != null ? prefix : "+81"; // 未定義の場合は +81 を返す
    }

    public static Map<String, String> getAll() {
        // Returns the backing map itself, so entries a caller adds or removes change what getPhone
        // returns.
        return countryToPhone;
    }
}
