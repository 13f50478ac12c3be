/*
 * Opens reception and group-transfer links through SplashActivity, then builds the HomeActivity
 * the splash starts. It checks what Home sends to /api/distribution/receive, which tid the server
 * records as each ticket's holder afterwards, and which screen opens. homeFromLink seeds login
 * preferences, waits until the splash's permission requests are granted, and builds Home from the
 * splash's next started intent. openedTicket then polls Home's result-start queue for the first
 * screen that is not Home. One test seeds no login and follows the link through LoginActivity's
 * sign-up button instead.
 */
package jp.quatedor.ticket.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.SplashActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity2;
import jp.quatedor.ticket.db.ConcertInboundTable;
import standin.server.StandInServer;
import standin.server.State;

/**
 * Accepting a ticket handed over by a friend: the reception link goes through the splash to
 * Home, which receives the hand-over from the stand-in server, reloads and opens the ticket.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // A static flag that keeps its value between tests in the same class loader, so it is
        // cleared before each one.
        TicketApplication.mLoggedOutDialogShowing = false;
        // Granted on the application shadow before any activity starts; the splash's own requests
        // are still granted through TestSupport.grantRequestedPermissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Test
    public void aFriendsTicketIsAcceptedAndOpens() {
        HomeActivity home = homeFromLink("uuid-0001", "T0001", "quatedorticket://reception/receive?session_id=seed-session-0001");

        ShadowActivity.IntentForResult ticket = openedTicket(home);
        // lastRequest gives the newest receive call, which here is the only one.
        State.Recorded receive = server.state().lastRequest("/api/distribution/receive");
        assertEquals("seed-session-0001", receive.params.get("session_id"));
        assertEquals("uuid-0001", receive.params.get("uuid"));
        assertEquals("T0001", receive.params.get("tid"));
        // After the call, the server records tid T0001 as the holder of ticket 3101.
        assertEquals("T0001", server.state().ticketHolder("3101"));
        assertEquals(TicketActivity.class.getName(), ticket.intent.getComponent().getClassName());
        // A received ticket is looked up in ConcertInboundTable rather than ConcertTable, and the
        // intent carries its local record id.
        assertEquals(new ConcertInboundTable().getByItemId(app, "1001").getRecordId(), ticket.intent.getLongExtra("ARG_CONCERT_ID", -1));
        assertEquals("B0001", ticket.intent.getStringExtra("ARG_ORDER_NO"));
    }

    @Test
    public void aGroupTransferIsAcceptedByAFanClubMember() {
        HomeActivity home = homeFromLink("uuid-0006", "T0006", "quatedorticket://grouptransfer/receive?session_id=seed-group-0001");

        ShadowActivity.IntentForResult ticket = openedTicket(home);
        // Both tickets of the group, 3102 and 3103, move to T0006.
        assertEquals("T0006", server.state().ticketHolder("3102"));
        assertEquals("T0006", server.state().ticketHolder("3103"));
        assertEquals("B0002", ticket.intent.getStringExtra("ARG_ORDER_NO"));
    }

    @Test
    public void aGroupTransferForFanClubMembersAsksForTheFanClubPage() {
        HomeActivity home = homeFromLink("uuid-0001", "T0001", "quatedorticket://grouptransfer/receive?session_id=seed-group-0001");

        ShadowActivity.IntentForResult page = openedTicket(home);
        assertEquals(DefaultWebActivity2.class.getName(), page.intent.getComponent().getClassName());
        // The page URL carries the group's session as s, and the user's tid.
        assertEquals("http://localhost:18765/appli/v2/fc_auth.php?s=seed-group-0001&tid=T0001", page.intent.getStringExtra("ARG_URL"));
        // Ticket 3102 still belongs to T0002, so this user did not receive the group.
        assertEquals("T0002", server.state().ticketHolder("3102"));
    }

    @Test
    public void aHandOverThatCannotBeReceivedOffersToRetry() {
        HomeActivity home = homeFromLink("uuid-0001", "T0001", "quatedorticket://reception/receive?session_id=no-such-session");

        TextView message = TestSupport.latestDialog().findViewById(android.R.id.message);
        assertEquals("受け取れるチケットが見つかりません。", message.getText().toString());
        // The positive button retries: it must lead to a second receive call with the same session
        // id.
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.waitUntil(() -> server.state().requests("/api/distribution/receive").size() == 2));
        assertEquals("no-such-session", server.state().lastRequest("/api/distribution/receive").params.get("session_id"));
        // The reload that follows ends within the test.
        assertTrue(TestSupport.waitUntil(() -> !home.getSupportLoaderManager().hasRunningLoaders()));
    }

    @Test
    public void beforeLoginTheLinkWaitsInTheLoginScreenAndTheSignUp() {
        Uri link = Uri.parse("quatedorticket://reception/receive?session_id=seed-session-0001");
        // No login preferences are seeded here, so the splash starts LoginActivity instead of
        // Home.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertTrue(TestSupport.waitUntil(() -> TestSupport.grantRequestedPermissions(splash)));
        Intent login = TestSupport.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The link is passed on in ARG_URI, so it is still at hand after the login screen.
        assertEquals(link, login.getParcelableExtra("ARG_URI"));

        // Not yet a member: the sign-up page carries the hand-over.
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        screen.findViewById(R.id.login_button_register).performClick();
        // The sign-up URL takes its session_id from the link held by the login screen.
        assertEquals("http://localhost:18765/appli/v2/regist/input_mail.php?session_id=seed-session-0001",
                shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("ARG_URL"));
    }

    /** As fan's login leaves it, the link is opened: it goes through the splash to Home. */
    private HomeActivity homeFromLink(String uuid, String tid, String link) {
        TestSupport.loggedInForHome(uuid, tid);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // waitUntil polls the grant helper until it reports the splash's requests granted; the
        // splash's next started screen is read only after that.
        assertTrue(TestSupport.waitUntil(() -> TestSupport.grantRequestedPermissions(splash)));
        Intent home = TestSupport.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is built from the splash's own intent, so whatever the splash put in it reaches
        // Home.
        return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
    }

    /** The screen Home opens (the splash's permission prompt and its start of Home are passed over). */
    private static ShadowActivity.IntentForResult openedTicket(HomeActivity home) {
        // A one-element array, because the lambda below cannot assign a local variable.
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        assertTrue(TestSupport.waitUntil(() -> {
            // Each poll takes one entry off the queue; entries with no component, or naming
            // HomeActivity, are dropped and polling goes on.
            opened[0] = shadowOf(home).getNextStartedActivityForResult();
            return opened[0] != null && opened[0].intent.getComponent() != null
                    && !opened[0].intent.getComponent().getClassName().equals(HomeActivity.class.getName());
        }));
        return opened[0];
    }
}
