/*
 * Turns the numeric code held by BaseApiResult into a CodeStatus value for the exhibition approval
 * call. The mapping is fixed: 200, 801, 804, 814 and 1001 each map to one status.
 */
package jp.quatedor.ticket.api.trade;

import jp.quatedor.ticket.api.BaseApiResult;

/**
 * チケット出品承認API　レスポンス
 */
public class ExhibitionApprovalApiResult extends BaseApiResult {

    public enum CodeStatus {
        SUCCESS,                          // 処理成功
        ERROR_UNKNOWN,
        ERROR_NEED_LOGIN,                 // ログイン必要
        ERROR_CONNECTION,                 // 接続エラー
        ERROR_DISTRIBUTING_OR_DISTRIBUTED // 転売済エラー

    }

    /**
     * The result depends only on getCode(), so calling it repeatedly on the same response returns
     * the same value.
     */
    public CodeStatus getCodeStatus() {
        switch (this.getCode()) {
            case 200:
                //出品にかかわる処理が成功した場合
                return ExhibitionApprovalApiResult.CodeStatus.SUCCESS;
            case 804:
                //未ログイン時
                return CodeStatus.ERROR_NEED_LOGIN;
            case 801:
                //その他エラー
                return CodeStatus.ERROR_UNKNOWN;
            case 814:
                //接続エラー
                return CodeStatus.ERROR_CONNECTION;
            case 1001:
                //既に出品済み
                return CodeStatus.ERROR_DISTRIBUTING_OR_DISTRIBUTED;
            // Any unlisted code, for example 500, yields null rather than ERROR_UNKNOWN, so
            // callers must check for null before switching on the result.
            default:
                return null;
        }
    }

    private Body body;

    private static class Body {
        private boolean result;
    }
}
