/*
 * Sends pending consumption and view logs for one uuid in a single POST. The two lists are put in
 * a map under consumes and views, Gson turns that map into one JSON string, and the string is sent
 * as the data parameter beside the uuid. The reply is parsed into a SendLogsApiResult, which names
 * the ids to send again.
 */
package jp.quatedor.ticket.api.sendlogs;

import android.content.Context;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.AbstractApi;
import jp.quatedor.ticket.api.CommonHttpClient;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;

/**
 * チケット使用ログ送信
 */
public final class SendLogsApi extends AbstractApi<SendLogsApiResult> {

    // キー名
    private static final String KEY_DATA = "data";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_JSON_CONSUMES = "consumes";
    private static final String KEY_JSON_VIEWS = "views";

    private String mUuid;
    private List<ViewedTicketInfoTable.Viewed> mViews;
    private List<UsedTicketInfoTable.Consume> mConsumes;

    /**
     * コンストラクタ
     * @param uuid 電子チケットガードユーザのuuid
     * @param viewed 未送信の閲覧ログ
     * @param consumed 未送信の消費ログ
     */
    public SendLogsApi(String uuid,
                       List<UsedTicketInfoTable.Consume> consumed,
                       List<ViewedTicketInfoTable.Viewed> viewed) {
        // The arguments come in the order consumed, then viewed. The lists are stored by
        // reference, so changes made to them before the parameters are built show up in the sent
        // JSON.
        mUuid = uuid;
        mConsumes = consumed;
        mViews = viewed;
    }

    @Override
    protected SendLogsApiResult parse(String responseStr) {
        return SendLogsApiResult.fromJSON(responseStr, SendLogsApiResult.class);
    }

    @Override
    protected CommonHttpClient.Method getMethod() {
        return CommonHttpClient.Method.POST;
    }

    @Override
    protected Map<String, Object> getParameters(Context context) {

        Map<String, Object> data = new HashMap<String, Object>();
        data.put(KEY_JSON_CONSUMES, mConsumes);
        data.put(KEY_JSON_VIEWS, mViews);

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(KEY_UUID, mUuid);
        // The logs travel as one text value shaped like {"consumes":[...],"views":[...]}, not as
        // nested form fields. Key order is not fixed, because the map is a HashMap.
        parameters.put(KEY_DATA, new Gson().toJson(data));

        return parameters;
    }

    @Override
    protected int getApiNameStringId() {
        return R.string.api_send_logs;
    }
}
