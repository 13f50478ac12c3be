/*
 * Sends a POST to the ticket exhibition approval endpoint with a ticket id and a user id. It
 * parses the returned text into ExhibitionApprovalApiResult, whose getCodeStatus classifies the
 * outcome.
 */
package jp.quatedor.ticket.api.trade;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;

/**
 * チケット出品承認API
 */
public class ExhibitionApprovalApi extends AbstractApi<ExhibitionApprovalApiResult> {
    private static final String KEY_TKID = "tkid";
    private static final String KEY_UUID = "uuid";

    private String tkid;
    private String uuid;

    /**
     * Both values are stored unchecked and sent as given.
     */
    public ExhibitionApprovalApi(String tkid, String uuid) {
        this.tkid = tkid;
        this.uuid = uuid;
    }

    @Override
    protected ExhibitionApprovalApiResult parse(String s) {
        return ExhibitionApprovalApiResult.fromJSON(s, ExhibitionApprovalApiResult.class);
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {
        // A new map is built on each call, so repeated requests do not share state, and HashMap
        // keeps null values as they are.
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
        return R.string.api_trade_exhibition_approval;
    }
}
