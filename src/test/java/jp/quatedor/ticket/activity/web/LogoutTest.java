package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** Log out from the logout hook of the web screens. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * Robolectric's application, used for preferences, the local table and building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logoutHookSendsPendingLogsLogsOutWipesAndOpensLogin() {
        StandInServer server = TestSupport.server();
        TestSupport.loggedIn("uuid-0001", "T0001");
        // A gate stamp of ticket 3001 not yet sent.
        long usedAt = System.currentTimeMillis();
        // Stored with the current time in milliseconds. The server is later expected to hold it in
        // seconds.
        new UsedTicketInfoTable().insertOrUpdate(app, "3001", usedAt, true, false);

        // The controller is kept so the screen can be driven through pause, stop and destroy once
        // it finishes.
        ActivityController<SupportActivity> settings = Robolectric.buildActivity(SupportActivity.class, new Intent(app, SupportActivity.class)).setup();
        WebView webView = settings.get().findViewById(R.id.webview);
        // The logout hook is taken over and raises a confirmation. The positive tap accepts it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "quatedorticket://support/logout"));
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // The logged-out dialog; OK opens the login screen.
        assertTrue(TestSupport.waitUntil(() -> server.state().lastRequest("/api/logout") != null));
        // The uuid and tid are already empty while the logged-out dialog is showing, before OK is
        // tapped.
        TestSupport.latestDialog();
        assertEquals("", PreferenceHelper.getUuid(app));
        assertEquals("", PreferenceHelper.getTguardId(app));
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        // The settings screen has finished: it goes through pause, stop and destroy.
        assertTrue(settings.get().isFinishing());
        // Runs the rest of the lifecycle, so the screen's teardown happens inside the test.
        settings.pause().stop().destroy();

        assertFalse(server.state().user("fan01").logged_in);
        assertEquals("consume", server.state().receivedLogs().get(0).kind);
        assertEquals("3001", server.state().receivedLogs().get(0).tkid);
        // The stamp is sent in whole seconds through integer division: 12345 ms becomes 12.
        assertEquals(usedAt / 1000, server.state().receivedLogs().get(0).at);
        // Once sent, the row no longer shows up as pending request data.
        assertTrue(new UsedTicketInfoTable().getApiRequestData(app).isEmpty());
        assertTrue(PreferenceHelper.getTutorialViewed(app));
    }

    @Test
    public void logoutHookOfTheOtherScreensLogsOutAndWipes() {
        // Four more screens that share the logout hook.
        List<Class<? extends Activity>> screens = Arrays.asList(
                UserInfoActivity.class, NotesActivity.class, PiaCloakActivity.class, SMSAuthActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // Taken again each round and read for that round's logout request.
            StandInServer server = TestSupport.server();
            PreferenceHelper.saveDeviceToken(app, "device-token-0001");
            PreferenceHelper.saveUuid(app, "uuid-0001");
            PreferenceHelper.saveTguardId(app, "T0001");
            // Each screen gets the tid extra T0001.
            ActivityController<? extends Activity> page = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("tid", "T0001")).setup();
            WebView webView = page.get().findViewById(R.id.webview);

            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "quatedorticket://support/logout"));
            TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

            // These screens finish after the logout. The simple name labels a failing round.
            assertTrue(screen.getSimpleName(), TestSupport.waitUntil(page.get()::isFinishing));
            page.pause().stop().destroy();
            // The logout request sent the uuid saved for this round.
            assertEquals(screen.getSimpleName(), "uuid-0001", server.state().lastRequest("/api/logout").params.get("uuid"));
            assertFalse(server.state().user("fan01").logged_in);
            assertEquals("", PreferenceHelper.getUuid(app));
        }
    }
}
