/*
 * Background service that refreshes every stamp image through StampImageManager.updateAll on the
 * IntentService worker thread; start does nothing while SystemInfo reports an instance already
 * running.
 */
package jp.quatedor.ticket.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.quatedor.ticket.file.StampImageManager;

public class StampImageDownloadService extends IntentService {
	
	private static final String SERVICE_NAME = "StampImageDownloadService";
	
	public StampImageDownloadService() {
		super(SERVICE_NAME);
	}
	
	public static void start(Context context) {
		if (SystemInfo.isServiceRunning(context, StampImageDownloadService.class.getName())) { return; }
		context.startService(new Intent(context, StampImageDownloadService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		StampImageManager.updateAll(getApplicationContext());
	}

}
