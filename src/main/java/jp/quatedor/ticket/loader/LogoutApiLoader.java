/*
 * Background loader for logout. It first resends queued used and viewed ticket logs inside one
 * database transaction, then calls the logout API with the stored uuid. The logout request is sent
 * even when the log upload fails.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import jp.quatedor.ticket.api.logout.LogoutApi;
import jp.quatedor.ticket.api.logout.LogoutApiResult;
import jp.quatedor.ticket.api.sendlogs.SendLogsApi;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.util.PreferenceHelper;

public class LogoutApiLoader extends AsyncTaskLoader<LogoutApiResult> {


	public LogoutApiLoader(final Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		// Each start forces a new run, so the resend and the logout are repeated.
		forceLoad();
	}

	@Override
	public LogoutApiResult loadInBackground() {
		Context context = getContext();
		String uuid = PreferenceHelper.getUuid(context);

		SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
		// The transaction makes the updates to both log tables commit together or roll back
		// together.
		db.beginTransaction();

		try {
			//一括送信できなかったチケット情報を取得・再送する
			UsedTicketInfoTable usedTicketInfoTable = new UsedTicketInfoTable();
			ViewedTicketInfoTable viewedTicketInfoTable = new ViewedTicketInfoTable();
			List usedTicketInfos = usedTicketInfoTable.getApiRequestData(context);
			List viewedTicketId = viewedTicketInfoTable.getApiRequestData(context);

			if ((usedTicketInfos != null && usedTicketInfos.size() > 0) || (viewedTicketId != null && viewedTicketId.size() > 0)) {
				// 利用済み・閲覧済みチケット情報をまとめて送信する
				SendLogsApiResult sendLogsApiResult = new SendLogsApi(uuid, usedTicketInfos, viewedTicketId).request(context);
				// On a null or failed upload the transaction is never marked successful and is
				// rolled back, so the queued logs remain in the tables.
				if (sendLogsApiResult != null && sendLogsApiResult.getStatus()) {
					// 失敗したデータのみ残す
					usedTicketInfoTable.updateWithResendIds(db, sendLogsApiResult.getFailedConsumedIds());
					viewedTicketInfoTable.updateWithResendIds(db, sendLogsApiResult.getFailedViewedIds());
					db.setTransactionSuccessful();
				}
			}
		} finally {
			db.endTransaction();
		}

		// Runs after endTransaction, outside the transaction, whatever the resend outcome was.
		return new LogoutApi(PreferenceHelper.getUuid(context)).request(context);
	}
}
