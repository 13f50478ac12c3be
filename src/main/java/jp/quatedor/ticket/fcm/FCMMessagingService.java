/*
 * Receives Firebase Cloud Messaging callbacks: a refreshed device token is stored in preferences
 * and, when a stored uuid exists, sent on through UpdateFCMDeviceTokenTask, and each incoming
 * message becomes a local notification that opens SplashActivity. onMessageReceived picks the
 * notification-payload or data-payload path, and each path picks a NotificationCompat builder
 * below API 26 or a platform Notification.Builder with a channel from API 26. createExtra copies
 * the message fields into the launch intent used by both paths. All four builders post under the
 * same id 1 with no tag, so a newer message replaces the notification of the one before.
 */
package jp.quatedor.ticket.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.SplashActivity;
import jp.quatedor.ticket.service.UpdateFCMDeviceTokenTask;
import jp.quatedor.ticket.util.PreferenceHelper;

public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * Keys read from a data-only payload's map; createExtra republishes their values under
     * different extra names such as ARG_MESSAGEID.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_MESSAGE_ID = "id";
    private static final String ARG_STATUS = "status";
    private static final String ARG_URL = "url";

    /**
     * デバイストークン受信時コールバック
     */
    @Override
    public void onNewToken(String token) {
        // The token is saved before the uuid check, so it is kept even when it cannot be sent yet.
        Context context = getApplicationContext();
        // PreferenceHelperへ保存します。
        PreferenceHelper.saveDeviceToken(context, token);

        String uuid = PreferenceHelper.getUuid(context);
        if (!TextUtils.isEmpty(uuid)){
            if (!TextUtils.isEmpty(token)) {

                // The success and failure callbacks only log; a failed upload is not retried here.
                UpdateFCMDeviceTokenTask task = new UpdateFCMDeviceTokenTask(token, uuid, context) {

                    @Override
                    protected void onSuccess() {
                        Log.d("fcm", "UpdateFCMDeviceTokenTask onSuccess");// デバイストークン送信結果通知（成功）
                    }

                    @Override
                    protected void onFailure() {
                        Log.d("fcm", "UpdateFCMDeviceTokenTask onFailure");// デバイストークン送信結果通知（失敗）
                    }
                };
                // The task is built on the calling thread but its execute call is posted to the
                // handler from TicketApplication, so it starts there instead.
                TicketApplication.getInstance().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        task.execute();
                    }
                });
            }
        }
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Any exception while building the notification jumps straight to the empty catch, so the
        // new-info count below is then not saved either.
        try {
            if (message.getNotification() != null) {
                SetNotificationType(message);
            } else {
                SetDataType(message);
            }

            // Passes 1 for every message, whichever path was taken.
            PreferenceHelper.saveNewInfoCount(this, 1);
        } catch (Exception e) {
        }
    }

    void SetNotificationType( RemoteMessage message ){

        // isCompat is cleared on API 26 and above after delegating, so the intent and the compat
        // builder below are only made on older devices; otherwise two notifications would be
        // posted for one message.
        boolean isCompat = true;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            isCompat = false;
            SetNotificationTypeOreoHigher2( message );
        }

        Intent intent = null;
        if( isCompat == true ) {
            intent = createExtra(message);
        }

        if( isCompat ){
            String channelID = getString( R.string.default_notification_channel_id );
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), channelID );

            notificationBuilder.setSmallIcon( R.drawable.ic_notification );
            notificationBuilder.setColor( ContextCompat.getColor( getApplicationContext(), R.color.colorPrimary ) );
            notificationBuilder.setContentTitle( message.getNotification().getTitle() );
            notificationBuilder.setContentText(  message.getNotification().getBody() );

            // Below API 26 sound, lights and vibration are set on the notification itself; the API
            // 26 path leaves them to the channel.
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE );
            notificationBuilder.setAutoCancel( true );
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for SplashActivity
            // and replaces its extras with the latest message's; FLAG_IMMUTABLE is required when
            // targeting API 31 and above.
            notificationBuilder.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0 /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) );

            final int NOTIFY_ID = 1;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from( getApplicationContext() );
            notificationManager.notify( NOTIFY_ID, notificationBuilder.build() );
        }
    }

    void SetNotificationTypeOreoHigher2( RemoteMessage message ) {
        // The repeated version check keeps the API 26 constructor and channel calls from running
        // on older devices if this method is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent intent = createExtra(message);
            String title = message.getNotification().getTitle();
            String body  = message.getNotification().getBody();

            String channelID = getString( R.string.default_notification_channel_id );
            Notification.Builder builder = new Notification.Builder( getApplicationContext(), channelID )
                    .setContentTitle( title ).setContentText( body )
                    .setSmallIcon( R.drawable.ic_notification )
                    .setColor( ContextCompat.getColor( getApplicationContext(), R.color.colorPrimary ) )
                    .setChannelId( channelID )
                    .setAutoCancel( true );

            builder.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0 /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) );
            NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

            final int NOTIFY_ID = 1;
            // A null tag with id 1 is the same slot that NotificationManagerCompat.notify(1, ...)
            // uses in the compat path.
            notificationManager.notify( null, NOTIFY_ID, builder.build() );
        }
    }


    /**
     * Handles data-only messages: the title is always the app name and the body is the data value
     * under the message key, which is null when the sender omits it.
     */
    void SetDataType( RemoteMessage message ){

        boolean isCompat = true;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            isCompat = false;
            SetDataTypeOreoHigher2( message );
        }

        Intent intent = null;
        if( isCompat == true ) {
            intent = createExtra(message);
        }

        if( isCompat ){
            String channelID = getString( R.string.default_notification_channel_id );
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), channelID );

            notificationBuilder.setSmallIcon( R.drawable.ic_notification );
            notificationBuilder.setColor( ContextCompat.getColor( getApplicationContext(), R.color.colorPrimary ) );
            notificationBuilder.setContentTitle( getString(R.string.app_name) );
            notificationBuilder.setContentText(  message.getData().get(ARG_MESSAGE) );

            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE );
            notificationBuilder.setAutoCancel( true );
            notificationBuilder.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0 /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) );

            final int NOTIFY_ID = 1;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from( getApplicationContext() );
            notificationManager.notify( NOTIFY_ID, notificationBuilder.build() );
        }
    }

    /**
     * Mirrors SetNotificationTypeOreoHigher2 except that title and body come from the app name and
     * the data map, not the notification payload.
     */
    void SetDataTypeOreoHigher2( RemoteMessage message ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent intent = createExtra(message);
            String title = getString(R.string.app_name);
            String body  = message.getData().get(ARG_MESSAGE);

            String channelID = getString( R.string.default_notification_channel_id );
            Notification.Builder builder = new Notification.Builder( getApplicationContext(), channelID )
                    .setContentTitle( title ).setContentText( body )
                    .setSmallIcon( R.drawable.ic_notification )
                    .setColor( ContextCompat.getColor( getApplicationContext(), R.color.colorPrimary ) )
                    .setChannelId( channelID )
                    .setAutoCancel( true );

            builder.setContentIntent( PendingIntent.getActivity( getApplicationContext(), 0 /*request code*/, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) );
            NotificationManager notificationManager = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );

            final int NOTIFY_ID = 1;
            notificationManager.notify( null, NOTIFY_ID, builder.build() );
        }
    }


    /**
     * 引数として渡された通知をIntentに設定して返却する
     */
    private Intent createExtra(final RemoteMessage message) {
        // A null message still yields an intent to SplashActivity, just with no extras.
        Intent intent = new Intent(this, SplashActivity.class);
        if(message != null){
            String messageId = null;
            String body = null;
            String url = null;
            String status = null;

            // A notification payload supplies only the body, leaving the other three extras null;
            // a data payload fills all four. For data {message: Hi, id: 7} the intent carries
            // ARG_MESSAGE Hi, ARG_MESSAGEID 7, and null for ARG_URL and ARG_STATUS.
            if (null != message.getNotification()) {
                body = message.getNotification().getBody();
            } else {
                if (null != message.getData()) {
                    body = message.getData().get(ARG_MESSAGE);
                    messageId = message.getData().get(ARG_MESSAGE_ID);
                    url = message.getData().get(ARG_URL);
                    status = message.getData().get(ARG_STATUS);
                }
            }

            intent.putExtra("ARG_MESSAGEID", messageId);
            intent.putExtra("ARG_MESSAGE", body);
            intent.putExtra("ARG_URL", url);
            intent.putExtra("ARG_STATUS", status);
        }
        return intent;
    }
}
