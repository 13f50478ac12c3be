/*
 * Uploads pending used and viewed ticket logs and retries on a repeating alarm until an upload
 * leaves nothing to resend. start(context, immediate) arms the alarm, and each firing runs
 * onHandleIntent. onHandleIntent cancels the alarm itself once no retry is needed or no uuid is
 * stored.
 */
package jp.quatedor.ticket.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixvabex.bootstrap.utils.SystemInfo;

import java.util.List;

import jp.quatedor.ticket.api.sendlogs.SendLogsApi;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.util.PreferenceHelper;

public class SendLogsApiService extends IntentService {

	private static final String SERVICE_NAME = "SendLogsApiService";
	/**
	 * 2 * 60 * 1000 = 120000 ms: the repeat interval, and also the first delay when start is not
	 * immediate.
	 */
	private static final long INTERVAL_MILLIS = 2 * 60 * 1000;
	
	public SendLogsApiService() {
		super(SERVICE_NAME);
	}
	
	public static void start(Context context, boolean immediate) {
		long trigger = System.currentTimeMillis();
		if (!immediate) { trigger += INTERVAL_MILLIS; }
		// RTC_WAKEUP fires even while the device sleeps; calling start again re-arms the alarm
		// with the new trigger time.
		getAlarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, trigger, INTERVAL_MILLIS, createPendingIntent(context));
	}
	
	/**
	 * Runs one upload now without arming the alarm, though a run that needs no retry still cancels
	 * any armed alarm.
	 */
	public static void start(Context context) {
		context.startService(new Intent(context, SendLogsApiService.class));
	}
	
	public static void stop(Context context) {
		getAlarmManager(context).cancel(createPendingIntent(context));
	}
	
	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
	
	/**
	 * stop builds an equal PendingIntent (same component, request code 0), so cancel matches the
	 * one armed by start.
	 */
	private static PendingIntent createPendingIntent(Context context) {
		Intent intent = new Intent(context, SendLogsApiService.class);
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean needRetry = false;
		
		Context context = getApplicationContext();
		String uuid = PreferenceHelper.getUuid(context);
		// Without a uuid there is nothing to send for, so the alarm is cancelled.
		if (TextUtils.isEmpty(uuid)) { stop(context); return; }
		
		// Offline runs return without stopping, so the alarm fires again later.
		if (!SystemInfo.isConnectInternet(context)) { return; }
		
		SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
		
		db.beginTransaction();
		try {
			UsedTicketInfoTable usedTable = new UsedTicketInfoTable();
			ViewedTicketInfoTable viewedTable = new ViewedTicketInfoTable();
			
			List usedRequest = usedTable.getApiRequestData(context);
			List viewedRequest = viewedTable.getApiRequestData(context);
			if ((usedRequest != null && usedRequest.size() > 0) || (viewedRequest != null && viewedRequest.size() > 0)) {
				SendLogsApiResult result = new SendLogsApi(uuid, usedRequest, viewedRequest).request(context);
				boolean success = result != null && result.getStatus();
				if (success) {
					usedTable.updateWithResendIds(db, result.getFailedConsumedIds());
					viewedTable.updateWithResendIds(db, result.getFailedViewedIds());
					db.setTransactionSuccessful();
				}
				
				// A retry is needed when the request failed or the server listed ids to resend. If
				// there was nothing to send, needRetry stays false and the alarm stops. result is
				// non-null whenever success is true, so hasResendId is never called on null.
				if (!success || result.hasResendId()) { needRetry = true; }
			}
		} finally {
			db.endTransaction();
		}
		if (!needRetry) { stop(context); }
	}

}
