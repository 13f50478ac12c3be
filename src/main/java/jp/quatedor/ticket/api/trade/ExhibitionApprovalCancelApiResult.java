/*
 * Maps the response code of the cancel call to a CodeStatus. It uses the same code table as the
 * approval result: 200 means success, 804 means login is needed, 801 is unknown, 814 is a
 * connection error and 1001 is the already-distributed error.
 */
package jp.quatedor.ticket.api.trade;

import jp.quatedor.ticket.api.BaseApiResult;

/**
 * チケット出品承認キャンセルAPI　レスポンス
 */
public class ExhibitionApprovalCancelApiResult extends BaseApiResult {

    public enum CodeStatus {
        SUCCESS,                          // 処理成功
        ERROR_UNKNOWN,
        ERROR_NEED_LOGIN,                 // ログイン必要
        ERROR_CONNECTION,                 // 接続エラー
        ERROR_DISTRIBUTING_OR_DISTRIBUTED // 転売済エラー

    }

    /**
     * The status is derived purely from getCode(), so the same response always yields the same
     * status.
     */
    public CodeStatus getCodeStatus() {
        switch (this.getCode()) {
            case 200:
                //出品にかかわる処理が成功した場合
                return ExhibitionApprovalCancelApiResult.CodeStatus.SUCCESS;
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
            // Codes outside the table, such as 0 or 500, return null, so callers must handle that
            // before using the value.
            default:
                return null;
        }
    }

    private Body body;

    private static class Body {
        private boolean result;
    }
}
