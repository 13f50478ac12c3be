/*
 * Background service that refreshes every ticket image through TicketImageManager.updateAll on the
 * IntentService worker thread; start does nothing while SystemInfo reports an instance already
 * running.
 */
package jp.quatedor.ticket.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.ixvabex.bootstrap.utils.SystemInfo;

import jp.quatedor.ticket.file.TicketImageManager;

public class ImageDownloadService extends IntentService {
	
	private static final String SERVICE_NAME = "ImageDownloadService";
	
	public ImageDownloadService() {
		super(SERVICE_NAME);
	}
	
	public static void start(Context context) {
		if (SystemInfo.isServiceRunning(context, ImageDownloadService.class.getName())) { return; }
		context.startService(new Intent(context, ImageDownloadService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TicketImageManager.updateAll(getApplicationContext());
	}

}
