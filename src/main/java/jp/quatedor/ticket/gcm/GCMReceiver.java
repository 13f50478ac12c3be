/*
 * Push-message broadcast receiver whose private helper shows a notification for an intent carrying
 * a "message" extra and records a new-info count of 1.
 */
package jp.quatedor.ticket.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * GCMからのpush通知受信用Receiver
 */
public class GCMReceiver extends BroadcastReceiver {

	private static final String ARG_MESSAGE = "message";

	private void onMessage(final Context context, final Intent intent) {
		String message = intent.getStringExtra(ARG_MESSAGE);
		// Intents without a message extra are ignored: no notification is posted and the saved
		// count is left alone.
		if (message != null) {
			// プッシュ通知表示
			Notifier.notify(context, intent);
			PreferenceHelper.saveNewInfoCount(context, 1);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
