package jp.quatedor.ticket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.smartticket.SmartTicketActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.db.ConcertInboundTable;
import standin.server.StandInServer;

/**
 * Opening one ticket from a link: the splash finds the ticket in the local data and opens
 * its screen at that ticket; Home's concert link opens it after the load.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.loggedInForHome("uuid-0001", "T0001");
        // The user's tickets are on the device: Home has loaded them.
        TestSupport.homeLoaded(server);
    }

    @Test
    public void aTicketLinkOpensThatTicketOfTheConcert() {
        Intent ticket = throughSplash("quatedorticket://ticket/1001.3002");

        assertEquals(TicketActivity.class.getName(), ticket.getComponent().getClassName());
        assertEquals(new ConcertInboundTable().getByItemId(app, "1001").getRecordId(), ticket.getLongExtra("ARG_CONCERT_ID", -1));
        assertEquals("A0001", ticket.getStringExtra("ARG_ORDER_NO"));
        // 3002 is the second ticket (branch 1) of the order.
        assertEquals(1, ticket.getIntExtra("ARG_PAGER_INDEX", -1));
    }

    @Test
    public void theOtherTicketLinksOpenTheirScreenOrHome() {
        Intent byTicketId = throughSplash("quatedorticket://ticket_tkid/3002");
        assertEquals(TicketActivity.class.getName(), byTicketId.getComponent().getClassName());
        assertEquals(1, byTicketId.getIntExtra("ARG_PAGER_INDEX", -1));

        // Concert 1003 is a swipe ticket (type 5).
        Intent smart = throughSplash("quatedorticket://ticket/1003.3004");
        assertEquals(SmartTicketActivity.class.getName(), smart.getComponent().getClassName());
        assertEquals("A0003", smart.getStringExtra("ARG_ORDER_NO"));

        // No ticket of that concert on the device.
        assertEquals(HomeActivity.class.getName(), throughSplash("quatedorticket://ticket/9999").getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), throughSplash("quatedorticket://ticket_tkid/9999").getComponent().getClassName());
    }

    @Test
    public void homesConcertLinkOpensTheConcertsTicketAfterTheLoad() {
        Intent toHome = throughSplash("quatedorticket://concert/1001");
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        assertTrue(TestSupport.waitUntil(() -> {
            opened[0] = shadowOf(home).getNextStartedActivityForResult();
            return opened[0] != null && opened[0].intent.getComponent() != null
                    && opened[0].intent.getComponent().getClassName().equals(TicketActivity.class.getName());
        }));
        assertEquals("A0001", opened[0].intent.getStringExtra("ARG_ORDER_NO"));
    }

    /** The link opens the splash, which checks the login and routes; the screen it starts. */
    private static Intent throughSplash(String link) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(TestSupport.waitUntil(() -> TestSupport.grantRequestedPermissions(splash)));
        return TestSupport.nextStartedActivity();
    }
}
