/*
 * Background loader for the contents screen. It can first verify login and stop early when the
 * check fails. It then resends queued used and viewed ticket logs inside one database transaction,
 * committing only when the log upload reports success. Finally it requests contents for the chosen
 * tour ids in the stored mode, whether or not the log resend worked.
 */
package jp.quatedor.ticket.loader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.api.contents.ContentsApi;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.api.logincheck.LoginCheckApi;
import jp.quatedor.ticket.api.logincheck.LoginCheckApiResult;
import jp.quatedor.ticket.api.sendlogs.SendLogsApi;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.util.PreferenceHelper;

public class ContentsApiLoader extends AsyncTaskLoader<ContentsApiResult> {

	/**
	 * Defaults to an empty list, so the one-argument constructor requests contents with no tour
	 * ids rather than a null list.
	 */
	private List<String> mTourIds = new ArrayList<>();
	private boolean mNeedCheckLogin;

	public ContentsApiLoader(final Context context, boolean needCheckLogin) {
		super(context);
		mNeedCheckLogin = needCheckLogin;
	}

	public ContentsApiLoader(final Context context, boolean needCheckLogin, List<String> tourIds) {
		super(context);
		mNeedCheckLogin = needCheckLogin;
		mTourIds = tourIds;
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	public ContentsApiResult loadInBackground() {
		Context context = getContext();
		String uuid = PreferenceHelper.getUuid(context);

		// The login check is optional; when it is skipped, contents are requested without
		// confirming the session.
		if (mNeedCheckLogin) {
			final String deviceToken = PreferenceHelper.GCMHelper.getOrRegisterDeviceToken(context);
			LoginCheckApiResult loginCheckApiResult = new LoginCheckApi(uuid, deviceToken).request(context);
			// A null login result returns null to the caller, so no logs are sent and no contents
			// are requested; an expired session returns a marker result instead of contents.
			if (loginCheckApiResult == null) {
				return null;
			} else if (loginCheckApiResult.isExpired()) {
				return ContentsApiResult.createAsExpired();
			}
		}

		// The transaction wraps the table updates so that both tables change together or neither
		// does.
		SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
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
				// When the upload fails or returns null, the transaction is not marked successful,
				// endTransaction rolls it back, and every queued log stays for the next attempt.
				// For example, if 3 used logs are sent and 1 is reported failed, only that 1
				// remains after the commit.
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

		// The contents request runs after the transaction has ended, so its outcome never affects
		// the resend.
		int mode = PreferenceHelper.getContentsApiMode(context);
		return new ContentsApi(uuid, mTourIds, mode).request(context);
	}
}
