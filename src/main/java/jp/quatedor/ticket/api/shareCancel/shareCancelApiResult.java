/*
 * Reply to a share cancellation. Its Gson annotation maps the user_ticket_id_list key onto mList,
 * next to the base result fields.
 */
package jp.quatedor.ticket.api.shareCancel;

import com.google.gson.annotations.SerializedName;

import jp.quatedor.ticket.api.BaseApiResult;

public class shareCancelApiResult extends BaseApiResult {

    /**
     * Key for Json parser
     */
    @SerializedName("user_ticket_id_list")
    private String mList;

    public shareCancelApiResult() {
    }


}
