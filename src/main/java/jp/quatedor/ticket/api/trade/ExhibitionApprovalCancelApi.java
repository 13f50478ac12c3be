/*
 * Sends a POST that cancels a ticket exhibition approval. It sends the same "uuid" and "tkid"
 * parameters as ExhibitionApprovalApi but uses its own endpoint name resource and parses the text
 * into ExhibitionApprovalCancelApiResult.
 */
package jp.quatedor.ticket.api.trade;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;

/**
 * チケット出品承認をキャンセルするためのAPI
 */
public class ExhibitionApprovalCancelApi extends AbstractApi<ExhibitionApprovalCancelApiResult> {
    private static final String KEY_TKID = "tkid";
    private static final String KEY_UUID = "uuid";

    private String tkid;
    private String uuid;

    /**
     * The argument order is tkid first and then uuid, which differs from the order the parameters
     * are added to the map.
     */
    public ExhibitionApprovalCancelApi(String tkid, String uuid) {
        this.tkid = tkid;
        this.uuid = uuid;
    }

    @Override
    protected ExhibitionApprovalCancelApiResult parse(String s) {
        return ExhibitionApprovalCancelApiResult.fromJSON(s, ExhibitionApprovalCancelApiResult.class);
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {
        // The parameters are sent from a new map each call, and a null tkid or uuid is kept in it
        // as a null value.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(KEY_UUID, uuid);
        params.put(KEY_TKID, tkid);
        return params;
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_trade_exhibition_approval_cancel;
    }
}
