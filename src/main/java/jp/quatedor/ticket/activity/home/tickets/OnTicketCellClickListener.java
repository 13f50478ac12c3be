package jp.quatedor.ticket.activity.home.tickets;

import jp.quatedor.ticket.model.TableC;

public interface OnTicketCellClickListener {
    /**
     * コンサート行のクリック時に呼び出されるメソッド
     * @param cid 選択されたセルのCID
     * @param orderNo 選択されたセルに対応する公演の予約番号
     */
    void onConcertClick(long recordId, String cid, String orderNo, boolean isStampTicket, TableC tableC, boolean isSwipeCheckoutTicket, boolean isFaceQrTicket, boolean isNewQrTicket);
    /**
     * セル展開ボタンのクリック時に呼び出されるメソッド
     * @param cid 選択されたセルのCID
     * @param isShownButton ボタンが表示されているかどうか
     */
    void onCellExpandButtonClick(String cid, boolean isShownButton);
    /**
     * 配送ボタンのクリック時に呼び出されるメソッド
     * @param cid 選択されたセルのCID
     * @param orderNo 選択されたセルの配送ステータスに対応する公演の予約番号
     */
    void onCellDistributeButtonClick(String cid, String orderNo, int distributeStatus);

    /**
     * メモコレボタンのクリック時に呼び出されるメソッド
     */
    void onNewMemocolleButtonClick(String cid, String lcUrl);
}
