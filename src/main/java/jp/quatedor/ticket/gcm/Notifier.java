/*
 * Turns an incoming push intent into the app's single notification; tapping it opens
 * SplashActivity with the push's message, url, id and status copied into the launch intent. One
 * fixed notification id is used, so a newer push replaces the one still on screen.
 */
package jp.quatedor.ticket.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.activity.SplashActivity;

public final class Notifier {

	private static final String ARG_MESSAGE = "message";
	private static final String ARG_URL = "url";
	private static final String ARG_MESSAGEID = "id";
	private static final String ARG_STATUS = "status";

	/**
	 * Fixed id: every notify call replaces whatever was posted under it, so notifications never
	 * stack.
	 */
	private static final int NOTIFICATION_ID = 1;

	private Notifier() {
	}

	public static void notify(final Context context, final Intent intent) {

		String message = intent.getStringExtra(ARG_MESSAGE);
		String url = intent.getStringExtra(ARG_URL);
		String messageId = intent.getStringExtra(ARG_MESSAGEID);
		String status = intent.getStringExtra(ARG_STATUS);

		Intent startupIntent = new Intent(context, SplashActivity.class);

		// Extras are re-stored under literal keys such as "ARG_MESSAGEID", not the incoming
		// "id"/"message"/"url"/"status" keys, so SplashActivity must read these names.
		startupIntent.putExtra("ARG_MESSAGEID", messageId);
		startupIntent.putExtra("ARG_MESSAGE", message);
		startupIntent.putExtra("ARG_URL", url);
		startupIntent.putExtra("ARG_STATUS", status);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with the latest push; FLAG_IMMUTABLE stops the extras from being changed when it
		// is sent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, startupIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Resources resources = context.getResources();
		BitmapFactory.decodeResource(resources, R.drawable.ic_notification);

		// The channel id comes from a string resource; on API 26 and later that channel must
		// already exist or nothing is shown.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
			.setContentTitle(resources.getString(R.string.app_name))
			.setContentText(message)
			.setAutoCancel(true)
			.setDefaults(Notification.DEFAULT_ALL)
			.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.ic_notification);

		Notification notification = builder.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}
}
