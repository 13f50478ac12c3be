/*
 * Sends pending used-ticket and viewed-ticket logs to the log API and, within one database
 * transaction, records the entries the server reported as failed. The result is null when there is
 * nothing to send or the send succeeded; otherwise it is an error message for display. The
 * transaction commits only after a successful status. Every other exit, including the early
 * returns and exceptions, reaches endTransaction without the success flag and so rolls back.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.api.sendlogs.SendLogsApi;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * チケットログ送信API ローダー
 */
public class TicketUseApiLoader extends AsyncTaskLoader<String> {

    public TicketUseApiLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public String loadInBackground() {

        Context context = getContext();

        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        String errorMessage = null;
        // The transaction is opened before the logs are read and stays open during the network
        // request.
        db.beginTransaction();

        try {

            UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
            ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();

            List usedTicketInfos =
                    usedTicketInfoTable.getApiRequestData(context);
            List viewedTicketInfos =
                    viewedTicketInfoTable.getApiRequestData(context);

            // Both lists must be non-empty. If either is null or empty, nothing is sent and null
            // is returned, and the finally block still ends the transaction.
            if ((usedTicketInfos == null || usedTicketInfos.size() < 1)) {
                // 送信するログがない場合は処理しない
                return null;
            }
            if (viewedTicketInfos == null || viewedTicketInfos.size() < 1) {
                // 送信するログがない場合は処理しない
                return null;
            }

            String uuid = PreferenceHelper.getUuid(context);

            SendLogsApi api = new SendLogsApi(uuid, usedTicketInfos, viewedTicketInfos);
            SendLogsApiResult apiResult = api.request(context);

            // A null API result rolls back and reports the generic network error text.
            if (apiResult != null) {
                if (apiResult.getStatus()) {

                    // チケット利用情報
                    usedTicketInfoTable.updateWithResendIds(db, apiResult.getFailedConsumedIds());
                    // Both tables are updated from the same response before the commit flag is
                    // set, so an exception in either update leaves both tables unchanged.
                    viewedTicketInfoTable.updateWithResendIds(db, apiResult.getFailedViewedIds());

                    // Without this call, endTransaction rolls back the updates above.
                    db.setTransactionSuccessful();
                } else {
                    errorMessage = apiResult.getMessage();
                    // A null or empty server message falls back to the generic network error text.
                    if (TextUtils.isEmpty(errorMessage)) {
                        errorMessage = getContext().getString(R.string.alert_message_network_error);
                    }
                }
            } else {
                errorMessage = getContext().getString(R.string.alert_message_network_error);
            }

        } finally {

            db.endTransaction();
        }
        // null means success or nothing to send; any non-null value is the message to show.
        return errorMessage;
    }
}
