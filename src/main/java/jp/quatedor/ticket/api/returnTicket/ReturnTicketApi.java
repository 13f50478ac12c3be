/*
 * Posts a return request for one ticket id, together with the uuid stored in preferences. The
 * reply is parsed as a plain BaseApiResult because no extra fields are read from it.
 */
package jp.quatedor.ticket.api.returnTicket;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.BaseApiResult;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.util.PreferenceHelper;

/* 
 * 電子チケット端末返却
 */
public final class ReturnTicketApi extends AbstractApi<BaseApiResult> {

    /*
     * 端末返却APIリクエストパラメータ
     */
    private static final String KEY_UUID = "uuid";
    private static final String KEY_TKID = "tkid";

    /*
     * 端末返却対象のtkid
     */
    private String mTicketId;

    /**
     * Stores the ticket id that is sent as tkid.
     */
    public ReturnTicketApi(String ticketId) {
        mTicketId = ticketId;
    }

    @Override
    protected BaseApiResult parse(String responseStr) {
        return BaseApiResult.fromJSON(responseStr, BaseApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {

        Map<String, Object> parameters = new HashMap<String, Object>();
        // The uuid is read from preferences when the parameters are built, not passed in, so it
        // reflects the value saved at that moment.
        parameters.put(KEY_UUID, PreferenceHelper.getUuid(context));
        parameters.put(KEY_TKID, mTicketId);

        return parameters;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_return_ticket;
    }
}
