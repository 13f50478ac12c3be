/*
 * Collects the pending used-ticket and viewed-ticket log rows and sends them to the log API with
 * the device UUID on a background thread, returning the API's result. When both lists are null or
 * empty, no request is made and an empty SendLogsApiResult is returned instead of null.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import jp.quatedor.ticket.api.sendlogs.SendLogsApi;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * SendLogsApiローダー
 */
public class SendLogsApiLoader extends AsyncTaskLoader<SendLogsApiResult> {

    private String mPassword;

    public SendLogsApiLoader( Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Starts a new background load on every start, because no earlier result is kept to
        // deliver again.
        forceLoad();
    }

    @Override
    public SendLogsApiResult loadInBackground() {

        String uuid = PreferenceHelper.getUuid(getContext());

        UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
        ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();

        List usedTicketInfos =
                usedTicketInfoTable.getApiRequestData(getContext());
        List viewedTicketInfos =
                viewedTicketInfoTable.getApiRequestData(getContext());

        // Skips the request only when both lists are empty; if one list is empty and the other is
        // not, the logs are still sent.
        if ((usedTicketInfos == null || usedTicketInfos.size() <= 0) && (viewedTicketInfos == null || viewedTicketInfos.size() <= 0)) {
            // 送信するログがない場合は処理しない
            return new SendLogsApiResult();
        }

        SendLogsApiResult result = new SendLogsApi(uuid, usedTicketInfos, viewedTicketInfos).request(getContext());

        return result;
    }

}
