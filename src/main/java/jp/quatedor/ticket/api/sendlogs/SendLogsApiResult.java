/*
 * Holds the reply to a log upload: two hyphen-separated id strings naming the consumed and
 * received logs that the server wants sent again.
 */
package jp.quatedor.ticket.api.sendlogs;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.api.BaseApiResult;

/**
 * チケット使用ログ送信結果のクラス
 */
public class SendLogsApiResult extends BaseApiResult {

    /**
     * 再送するべき消費チケットID
     */
    @SerializedName("resend_consumed_tkids")
    private String mResendConsumedIds;

    /**
     * 再送するべき閲覧ログ
     */
    @SerializedName("resend_received_tkids")
    private String mResendReceivedIds;

    /**
     * 再送すべきログがあるか
     * @return ある場合はtrue, ない場合はfalse
     */
    public boolean hasResendId() {

        // A null string and an empty string both count as no ids.
        boolean isValidResendConsumedIds = !TextUtils.isEmpty(mResendConsumedIds);
        boolean isValidResendViewedIds = !TextUtils.isEmpty(mResendReceivedIds);

        return isValidResendConsumedIds || isValidResendViewedIds;
    }

    /**
     * 送信失敗した消費チケットIDを配列で返す
     * @return 送信失敗した消費チケットID。配列の要素が１つずつIDに対応する
     */
    public String[] getFailedConsumedIds() {
        // Splits on "-", so "12-34" gives {"12","34"}. It returns null, not an empty array, when
        // the field is null or empty, so callers must check for null.
        return TextUtils.isEmpty(mResendConsumedIds) ? null : mResendConsumedIds.split("-");
    }

    /**
     * 送信失敗した閲覧log用チケットIDを配列で返す
     * @return 送信失敗した閲覧ログ用チケットID。配列の要素が１つずつIDに対応する
     */
    public String[] getFailedViewedIds() {
        return TextUtils.isEmpty(mResendReceivedIds) ? null : mResendReceivedIds.split("-");
    }
}
