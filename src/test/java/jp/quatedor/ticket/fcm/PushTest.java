/*
 * Feeds push payloads to FCMMessagingService as Bundles wrapped in RemoteMessage, then follows
 * what the app does with them: the single notification and its tap intent, SplashActivity passing
 * that intent on to HomeActivity, and the dialog Home shows with its buttons. Home is also built
 * directly with the extras the splash would pass, to check each status value. setUp sets up the
 * login state for uuid-0001, so token updates reach the server and show in its recorded state.
 */
package jp.quatedor.ticket.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.SplashActivity;
import jp.quatedor.ticket.activity.feed.TopFragment;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.web.PushNotificationWebActivity;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/**
 * Push: a message becomes one notification that opens the app with the message; Home shows
 * it and opens its page or the news tab; a new token is stored and sent for the logged-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read for the recorded requests and user state that the assertions check.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // The token test relies on this login state until it clears the uuid.
        TestSupport.loggedInForHome("uuid-0001", "T0001");
    }

    @Test
    public void aMessageIsNotifiedAndItsTapShowsItInHome() {
        received(dataMessage("新しいお知らせがあります", "http://localhost:18765/pages/push/1.php", "1"));

        Notification notification = onlyNotification();
        assertEquals("電子チケット", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("新しいお知らせがあります", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, PreferenceHelper.getNewInfoCount(app));
        // getSavedIntent returns the intent inside the PendingIntent. The tap opens the splash,
        // not Home, and carries the payload's id as ARG_MESSAGEID.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m1", tap.getStringExtra("ARG_MESSAGEID"));

        // The user taps it: the splash hands the message to Home, which shows it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
        // waitUntil repeats the grant until it reports true; only then does the splash start Home.
        assertTrue(TestSupport.waitUntil(() -> TestSupport.grantRequestedPermissions(splash)));
        // Home is built from the intent the splash started, so the message reaches it along the
        // same path a real tap takes.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, TestSupport.nextStartedActivity()).setup().get();
        assertEquals("新しいお知らせがあります", messageOf(TestSupport.latestDialog()));

        // "Detail" opens the message's page.
        TestSupport.tap(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult page = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PushNotificationWebActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("http://localhost:18765/pages/push/1.php", page.intent.getStringExtra("ARG_URL"));
        // The page is opened for a result under request code 258, as the web screens in
        // WebHooksTest are.
        assertEquals(258, page.requestCode);
    }

    @Test
    public void aNotificationMessageReplacesThePreviousOne() {
        received(dataMessage("一つ目", "", "1"));
        Bundle payload = new Bundle();
        // The gcm.n.* keys make this a notification message rather than a data message; its title
        // and body come from them.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "公演のお知らせ");
        payload.putString("gcm.n.body", "開場時間が変わりました");
        received(payload);

        // Still exactly one notification: the second message replaced the first, and both are
        // looked up under id 1.
        Notification notification = onlyNotification();
        assertEquals("公演のお知らせ", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("開場時間が変わりました", tap.getStringExtra("ARG_MESSAGE"));
        // A notification message carries no status, so the tap intent has no ARG_STATUS; the last
        // case of the next test shows that means no dialog in Home.
        assertNull(tap.getStringExtra("ARG_STATUS"));
    }

    @Test
    public void thePushDialogFollowsTheMessagesStatus() {
        // Status "2": "detail" opens the news tab (tapped once the list has loaded, whose end
        // shows the My Tickets tab).
        HomeActivity home = homeFromPush("ライブ映像を公開しました", "", "2");
        // The tap has to wait until the contents call has been made and no loader is still
        // running; otherwise the end of the list load switches to My Tickets after the news tab
        // opens.
        assertTrue(TestSupport.waitUntil(() -> server.state().lastRequest("/api/contents") != null
                && !home.getSupportLoaderManager().hasRunningLoaders()));
        TestSupport.tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(TestSupport.waitUntil(() -> home.getSupportFragmentManager().findFragmentById(jp.quatedor.ticket.R.id.main_frame) instanceof TopFragment));

        // No URL: a close button alone.
        homeFromPush("メンテナンスは終了しました", "", "1");
        // With an empty URL the detail button is hidden, not removed.
        assertEquals(View.GONE, TestSupport.latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // An external link: the browser, without a question.
        HomeActivity external = homeFromPush("特設サイト", "http://localhost:18765/site/special.php?_nb_=1", "1");
        TestSupport.tap(DialogInterface.BUTTON_NEGATIVE);
        // As in WebHooksTest, _nb_=1 is swapped for langtype=en, but here no confirmation dialog
        // comes first.
        assertEquals("http://localhost:18765/site/special.php?langtype=en", shadowOf(external).getNextStartedActivity().getDataString());

        // No status: no dialog.
        ShadowAlertDialog.reset();
        homeFromPush("ステータスなし", "", null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewTokenIsKeptAndSentForTheLoggedInUser() {
        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        // onNewToken saves the token and, with a uuid stored, sends it in a login_check call; the
        // wait covers that call finishing asynchronously.
        service.onNewToken("device-token-new");

        assertEquals("device-token-new", PreferenceHelper.getDeviceToken(app));
        assertTrue(TestSupport.waitUntil(() -> "device-token-new".equals(server.state().user("fan01").device_token)));
        assertEquals("uuid-0001", server.state().lastRequest("/api/login_check").params.get("uuid"));

        // Before any login the token is only kept.
        PreferenceHelper.saveUuid(app, "");
        // Comparing the login_check count before and after shows that no call was made while the
        // uuid was empty.
        int checks = server.state().requests("/api/login_check").size();
        service.onNewToken("device-token-newer");
        // Runs queued main-thread work before the count is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("device-token-newer", PreferenceHelper.getDeviceToken(app));
        assertEquals(checks, server.state().requests("/api/login_check").size());
    }

    // ------------------------------------------------------------------ helpers

    private static Bundle dataMessage(String message, String url, String status) {
        // Every data message gets id m1, which the tap intent carries as ARG_MESSAGEID; a null
        // status is stored as a key with a null value.
        Bundle data = new Bundle();
        data.putString("id", "m1");
        data.putString("message", message);
        data.putString("url", url);
        data.putString("status", status);
        return data;
    }

    private static void received(Bundle message) {
        // Each message gets a new service instance, so anything one message leaves for the next
        // has to live outside the service, as the notification does.
        Robolectric.buildService(FCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    private Notification onlyNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Fails unless exactly one notification is posted, then reads it under id 1 with no tag.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getNotification(null, 1);
    }

    /** Home as the splash starts it for a tapped push message. */
    private HomeActivity homeFromPush(String message, String url, String status) {
        // Builds the extras the splash passes. A null status leaves the ARG_STATUS key out
        // entirely, unlike dataMessage, which stores a null value.
        Intent intent = new Intent(app, HomeActivity.class).putExtra("ARG_MESSAGE", message).putExtra("ARG_URL", url);
        if (status != null) {
            intent.putExtra("ARG_STATUS", status);
        }
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static String messageOf(AlertDialog dialog) {
        // Reads the text of the dialog's standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
