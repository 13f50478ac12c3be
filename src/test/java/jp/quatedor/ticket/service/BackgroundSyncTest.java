package jp.quatedor.ticket.service;

import static jp.quatedor.ticket.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.List;

import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.api.logout.LogoutApi;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.loader.CheckLoginApiLoader;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.State;
import standin.server.StandInServer;

/**
 * The background jobs Home starts (log upload alarm, contents service in contents mode 2)
 * and the image downloads the contents service starts; then when the log upload retries and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The gate stamp of a ticket, kept as the ticket screens keep it until it is sent. */
    private void stamp(String tkid) {
        new UsedTicketInfoTable().insertOrUpdate(context, tkid, System.currentTimeMillis(), true, false);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The next service the app started, checked to be of this class. */
    private Intent startedService(Class<? extends Service> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the service as Android does for a start, until it has handled the intent. */
    private static void run(Class<? extends Service> type, Intent intent) {
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    /** One tick of the log upload, scheduled as the ticket screens do after a stamp. */
    private void sendLogsNow() {
        SendLogsApiService.start(context, true);
        run(SendLogsApiService.class, new Intent(context, SendLogsApiService.class));
    }

    @Test
    public void homeAlarmUploadsStampedTicketThenStops() {
        StandInServer server = TestSupport.server();
        TestSupport.logIn(server, "fan01", "pass0101");
        stamp("3001");

        Robolectric.buildActivity(HomeActivity.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(2 * 60 * 1000L, alarm.interval);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 60 * 1000L);
        alarms().fireAlarm(alarm);
        run(SendLogsApiService.class, startedService(SendLogsApiService.class));

        List<State.LogEntry> logs = server.state().receivedLogs();
        assertEquals("consume", logs.get(0).kind);
        assertEquals("3001", logs.get(0).tkid);
        assertEquals(1, server.state().ticket("3001").consumption_status);
        assertTrue(new UsedTicketInfoTable().get(context).isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void contentsModeTwoHomeStartsServiceThatSavesAndFetchesImages() {
        StandInServer server = TestSupport.server();
        TestSupport.logIn(server, "fan09", "pass0909");
        // The launch's login check keeps the contents mode the server gives (2 for this user).
        new CheckLoginApiLoader(context).loadInBackground();
        stamp("3901");

        Robolectric.buildActivity(HomeActivity.class).create();
        run(ContentsApiService.class, startedService(ContentsApiService.class));

        // The use went up first, so the contents bring the ticket with its gate stamp.
        assertEquals("consume", server.state().receivedLogs().get(0).kind);
        assertEquals("3", server.state().lastRequest("/api/contents").params.get("function_switch"));
        assertTrue(new TicketInboundTable().getByItemId(context, "3901").isStamped());
        run(ImageDownloadService.class, startedService(ImageDownloadService.class));
        run(StampImageDownloadService.class, startedService(StampImageDownloadService.class));
        assertTrue(new File(context.getFilesDir(), "ticket/bg/3901").length() > 0);
        assertTrue(new File(context.getFilesDir(), "ticket/stamps/21").length() > 0);
        assertNotNull(server.state().lastRequest("/images/ticketbg1002.png"));
        assertNotNull(server.state().lastRequest("/images/stamp21.png"));
    }

    @Test
    public void logUploadKeepsRetryingWhileServerDoesNotTakeTheLog() {
        StandInServer server = TestSupport.server();
        // The server no longer knows this login (it was ended elsewhere): the upload fails.
        TestSupport.logIn(server, "fan01", "pass0101");
        new LogoutApi(PreferenceHelper.getUuid(context)).request(context);
        stamp("3001");
        sendLogsNow();
        assertNotNull(server.state().lastRequest("/api/send_logs"));
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        assertEquals(1, new UsedTicketInfoTable().get(context).size());

        // The ticket is in a pending hand-over: the server asks for the use to be sent again.
        new UsedTicketInfoTable().truncate(context);
        TestSupport.logIn(server, "fan02", "pass0202");
        stamp("3101");
        sendLogsNow();
        assertEquals("rejected", server.state().receivedLogs().get(0).kind);
        assertFalse(alarms().getScheduledAlarms().isEmpty());
        assertEquals("3101", new UsedTicketInfoTable().get(context).get(0).getTicketId());

        // Offline: nothing is sent, the next tick tries again.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        sendLogsNow();
        assertEquals(2, server.state().requests("/api/send_logs").size());
        assertFalse(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void logUploadStopsWithNothingToSendOrNoUser() {
        StandInServer server = TestSupport.server();
        TestSupport.logIn(server, "fan01", "pass0101");
        sendLogsNow();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        stamp("3001");
        PreferenceHelper.saveUuid(context, "");
        sendLogsNow();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(server.state().lastRequest("/api/send_logs"));
    }
}
