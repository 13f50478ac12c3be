/*
 * Drives HomeActivity under Robolectric against the server that TestSupport.server() returns,
 * whose recorded requests and concert catalogue the tests read or edit before launch. Each test
 * builds Home through loggedInHome. That helper seeds login preferences and counts the
 * /api/contents calls made so far. Unless told not to, it then waits for a new call, no running
 * loader and at least two ticket cells. The rows and subRows helpers build cells straight from the
 * list adapter and the sub-cell container, so assertions need no scrolling. Static dialog flags
 * are cleared before each test, and the default locale and zone are restored after it.
 */
package jp.quatedor.ticket.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.home.tickets.TicketCell;
import jp.quatedor.ticket.activity.home.tickets.TicketListFragment;
import jp.quatedor.ticket.activity.home.tickets.TicketSubCell;
import jp.quatedor.ticket.activity.smartticket.SmartTicketActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.activity.web.PrivilegeActivity;
import jp.quatedor.ticket.activity.web.QrTicketActivity;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.loader.CheckLoginApiLoader;
import jp.quatedor.ticket.util.DateUtil;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;
import standin.server.State;

/**
 * My tickets: HomeActivity fetches the user's contents from the stand-in server, saves them
 * and lists them through the ticket-list views; then the rules the list rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default locale and zone are read when the test instance is built, before any test method
     * changes them, so tearDown can put them back.
     */
    private final Locale locale = Locale.getDefault();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * The zone the expected concert day is computed in, kept apart from the phone's default zone
     * that one test changes.
     */
    private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // Static fields keep their value from one test to the next in the same class loader, so
        // each test starts with both flags false.
        TicketApplication.mNoticeDialogShowing = false;
        TicketApplication.mLoggedOutDialogShowing = false;
    }

    @After
    public void tearDown() {
        // Tests set Locale.JAPAN or a Los Angeles zone, and later tests would otherwise inherit
        // them.
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void myTicketsAreFetchedSavedListedAndOpen() {
        // Set before Home is built, so the activity already has it during setup.
        Locale.setDefault(Locale.JAPAN);
        HomeActivity home = loggedInHome("uuid-0001", "T0001");

        // The first recorded contents call is the launch load, sent with banner=1; the tour-page
        // call checked in a later test sends banner=0.
        State.Recorded contents = server.state().requests("/api/contents").get(0);
        assertEquals("uuid-0001", contents.params.get("uuid"));
        assertEquals("1", contents.params.get("banner"));
        // The load saved both tickets of concert 1001 into the local table.
        assertEquals(2, new TicketTable().getByCid(app, "1001").size());
        // The tour that ends last comes first: tour 202 (concerts 1003 and 1002), then 201 (concert 1001).
        List<TicketCell> rows = rows(home);
        assertEquals("ミラー・シンガーズ ライブ", text(rows.get(0), R.id.cell_ticket_tour_name));
        assertEquals("クアテドール・バンド ツアー", text(rows.get(1), R.id.cell_ticket_tour_name));

        // One sub row: tapping the cell opens that concert's tickets.
        rows.get(1).performClick();
        // getNextStartedActivityForResult takes the entry off the shadow's queue, so each call
        // returns the next screen started.
        ShadowActivity.IntentForResult opened = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(TicketActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(273, opened.requestCode);
        // The intent carries the concert's local database record id, not its server cid, so the
        // expected value is read back from ConcertTable.
        assertEquals(new ConcertTable().getByItemId(app, "1001").getRecordId(), opened.intent.getLongExtra("ARG_CONCERT_ID", -1));
        assertEquals("A0001", opened.intent.getStringExtra("ARG_ORDER_NO"));
    }

    @Test
    public void eachKindOfRowOpensItsScreen() throws Exception {
        // serverConcert returns the live JSON the server answers with, so these edits change what
        // Home fetches; they must come before loggedInHome.
        serverConcert("1002").addProperty("type", "3");
        serverConcert("1001").addProperty("is_new_memocolle", true);
        HomeActivity home = loggedInHome("uuid-0001", "T0001");
        List<TicketCell> rows = rows(home);

        // Tour 202: concert 1003 is a swipe ticket (type 5), 1002 a QR ticket.
        List<TicketSubCell> subRows = subRows(rows.get(0));
        subRows.get(0).performClick();
        // The swipe ticket is started for a result, while the QR ticket below is started with a
        // plain start, so each is read from its own shadow queue.
        Intent smart = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(SmartTicketActivity.class.getName(), smart.getComponent().getClassName());
        assertEquals("A0003", smart.getStringExtra("ARG_ORDER_NO"));
        subRows.get(1).performClick();
        Intent qr = shadowOf(home).getNextStartedActivity();
        assertEquals(QrTicketActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("3003", qr.getStringExtra("ARG_ID"));

        // Concert 1001 has a memorial collection: its button opens the privilege page.
        subRows(rows.get(1)).get(0).findViewById(R.id.memocolleLButton).performClick();
        Intent privilege = shadowOf(home).getNextStartedActivity();
        assertEquals(PrivilegeActivity.class.getName(), privilege.getComponent().getClassName());
        assertEquals("http://localhost:18765/pages/privilege/lc/1001.php", privilege.getStringExtra("ARG_URL"));
        assertEquals("1001", privilege.getStringExtra("ARG_CID"));
    }

    @Test
    public void todaysConcertHeadsTheListAboveTheComingOnes() throws Exception {
        // The current millis are passed through DateUtil.zeroAdjust and divided by 1000 into epoch
        // seconds, like the other server dates; start and end on this value make 1003 a concert of
        // today.
        long today = DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000;
        serverConcert("1003").addProperty("start_date", today);
        serverConcert("1003").addProperty("end_date", today);
        HomeActivity home = loggedInHome("uuid-0001", "T0001");
        List<TicketCell> rows = rows(home);

        // Tour 202 is listed twice: today's concert 1003 under "today", then 1002 under "coming".
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.cell_ticket_section_top1).getVisibility());
        assertEquals(1, subRows(rows.get(0)).size());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.cell_ticket_section_top2).getVisibility());
        assertEquals("ミラー・シンガーズ ライブ", text(rows.get(1), R.id.cell_ticket_tour_name));
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.cell_ticket_section_top3).getVisibility());
        // The fragment's own today flag agrees with the section headers shown above.
        assertTrue(ticketList(home).getWhetherTodayTicket());
    }

    @Test
    public void aRowShowsTheConcertsDayInJapanOnAPhoneInAnotherZone() throws Exception {
        // 10:00 in Japan is the evening before in Los Angeles.
        ZonedDateTime start = LocalDate.now(TOKYO).plusDays(3).atTime(10, 0).atZone(TOKYO);
        // start is 10:00 three days ahead by Tokyo's calendar, sent to the server as epoch seconds
        // of that instant.
        serverConcert("1001").addProperty("start_date", start.toEpochSecond());
        serverConcert("1001").addProperty("end_date", start.toEpochSecond());
        Locale.setDefault(Locale.JAPAN);
        // The zone changes after start is computed and before Home is built, so only the app's
        // display is affected by it.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        HomeActivity home = loggedInHome("uuid-0001", "T0001");

        String date = text(subRows(rows(home).get(1)).get(0), R.id.cell_sub_ticket_date).trim();
        // The expected text is formatted from start, which is still in Tokyo's zone; a day taken
        // from the Los Angeles zone would be one earlier and fail here.
        assertEquals(DateTimeFormatter.ofPattern("M.d (E)", Locale.JAPAN).format(start), date);
    }

    @Test
    public void theNextPageOfToursIsFetchedByTourIdsAndAppended() {
        HomeActivity home = loggedInHome("uuid-0001", "T0001");

        // The two future tours come first; the past tour 203 is the next page.
        assertTrue(TestSupport.waitUntil(() -> rows(home).size() == 3));
        // Keeps the last contents call that sent tour_ids; a call without it leaves the earlier
        // match in place.
        State.Recorded page = null;
        for (State.Recorded contents : server.state().requests("/api/contents")) {
            page = contents.params.containsKey("tour_ids") ? contents : page;
        }
        assertEquals("203", page.params.get("tour_ids"));
        assertEquals("0", page.params.get("banner"));
        assertEquals("クアテドール・バンド 昨年のツアー", text(rows(home).get(2), R.id.cell_ticket_tour_name));
    }

    @Test
    public void contentsModeTwoListsTheServersGroupsAndStopsLoading() {
        // fan09's tickets are of two tours at one hall; the launch's login check keeps mode 2.
        TestSupport.logIn(server, "fan09", "pass0909");
        // loadInBackground is called directly, so the check finishes on the test thread before
        // Home is built.
        new CheckLoginApiLoader(app).loadInBackground();
        // false: the default wait needs at least two rows, and this list has one, so the test
        // waits on its own condition below.
        HomeActivity home = loggedInHome("uuid-0009", "T0009", false);

        // A single row for the hall, holding two sub rows, one per tour.
        assertTrue(TestSupport.waitUntil(() -> rows(home).size() == 1 && subRows(rows(home).get(0)).size() == 2));
        assertEquals("スタンドイン・ホール", text(rows(home).get(0), R.id.cell_ticket_artist_name));
        List<TicketSubCell> subRows = subRows(rows(home).get(0));
        assertEquals("ミラー・シンガーズ ライブ", text(subRows.get(0), R.id.cell_sub_ticket_name));
        assertEquals("クアテドール・バンド ツアー", text(subRows.get(1), R.id.cell_sub_ticket_name));
        assertEquals("S席", text(subRows.get(1), R.id.cell_sub_ticket_row_name));
        // Mode 2 has no tour pages: Home left open calls the server no more.
        int loads = server.state().requests("/api/contents").size();
        // assertFalse on waitUntil: the wait must run out with no new contents call, so this line
        // takes waitUntil's whole time limit.
        assertFalse(TestSupport.waitUntil(() -> server.state().requests("/api/contents").size() > loads));
    }

    @Test
    public void pullToRefreshShowsWhatChangedOnTheServer() throws Exception {
        HomeActivity home = loggedInHome("uuid-0001", "T0001");
        // Before the hand-over, the second row (concert 1001) has one sub row.
        assertEquals(1, subRows(rows(home).get(1)).size());

        // Meanwhile the user accepted a hand-over of a ticket for concert 1001 elsewhere.
        serverPost("/api/distribution/receive", "uuid=uuid-0001&session_id=seed-session-0001");
        // A pull while the list's next page (tour 203) is loading is passed over.
        assertTrue(TestSupport.waitUntil(() -> rows(home).size() == 3 && !ticketList(home).isRefreshing()));
        // onRefresh is called straight on the fragment, and only after the third row is listed and
        // refreshing is off, so the pull cannot be dropped while tour 203 loads.
        ticketList(home).onRefresh();

        assertTrue(TestSupport.waitUntil(() -> subRows(rows(home).get(1)).size() == 2));
        // The received ticket is saved locally under order B0001 with item id 3101.
        assertEquals("3101", new TicketTable().getByCidAndOrderNo(app, "1001", "B0001").get(0).getItemId());
    }

    @Test
    public void aFullRefreshIsStampedOnlyAfterSixtyMinutes() {
        // Fifty minutes back is under the sixty-minute limit, so launching Home must leave the
        // stored stamp unchanged.
        long fiftyMinutesAgo = System.currentTimeMillis() - 50 * 60 * 1000L;
        PreferenceHelper.setLastContentsApiRefreshTime(app, fiftyMinutesAgo);
        loggedInHome("uuid-0001", "T0001");
        assertEquals(fiftyMinutesAgo, PreferenceHelper.getLastContentsApiRefreshTime(app));

        // Seventy minutes back passes the limit; the new stamp must exceed seventyMinutesAgo plus
        // sixty minutes, that is, be later than ten minutes ago, which only a fresh stamp near now
        // meets.
        long seventyMinutesAgo = System.currentTimeMillis() - 70 * 60 * 1000L;
        PreferenceHelper.setLastContentsApiRefreshTime(app, seventyMinutesAgo);
        loggedInHome("uuid-0001", "T0001");
        assertTrue(PreferenceHelper.getLastContentsApiRefreshTime(app) > seventyMinutesAgo + 60 * 60 * 1000L);
    }

    @Test
    public void aNoticeFromTheServerIsShown() {
        // The notice is set on the server before launch, so the launch load returns it.
        server.state().setNoticeText("メンテナンスのお知らせ");
        loggedInHome("uuid-0001", "T0001");

        TextView message = TestSupport.latestDialog().findViewById(android.R.id.message);
        assertEquals("メンテナンスのお知らせ", message.getText().toString());
    }

    @Test
    public void anEndedLoginLogsOutToTheLoginScreen() {
        // fan03 is not logged in on the server: the login check answers 804.
        HomeActivity home = loggedInHome("uuid-0003", "T0003", false);

        // Confirming the dialog must start LoginActivity, finish Home and clear the stored uuid.
        TestSupport.tap(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertEquals("", PreferenceHelper.getUuid(app));
    }

    // ------------------------------------------------------------------ helpers

    /** Preferences as the user's login leaves them, then Home; waits for its load and its list. */
    private HomeActivity loggedInHome(String uuid, String tid) {
        return loggedInHome(uuid, tid, true);
    }

    private HomeActivity loggedInHome(String uuid, String tid, boolean waitForList) {
        // Preferences are written before the activity is built, since Home reads them during
        // setup.
        TestSupport.loggedInForHome(uuid, tid);
        // Counted before launch, so the wait sees this launch's own call even when an earlier Home
        // in the same test already called.
        int loads = server.state().requests("/api/contents").size();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        if (waitForList) {
            // All three must hold: a new contents call, no loader still running, and at least two
            // ticket cells built.
            assertTrue(TestSupport.waitUntil(() -> server.state().requests("/api/contents").size() > loads
                    && !home.getSupportLoaderManager().hasRunningLoaders() && rows(home).size() >= 2));
        }
        return home;
    }

    private static TicketListFragment ticketList(HomeActivity home) {
        // Returns the first TicketListFragment attached, or null when none is attached yet.
        for (androidx.fragment.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof TicketListFragment) {
                return (TicketListFragment) f;
            }
        }
        return null;
    }

    /** The list's ticket cells as the list adapter builds them. */
    private static List<TicketCell> rows(HomeActivity home) {
        List<TicketCell> rows = new ArrayList<>();
        TicketListFragment list = ticketList(home);
        // Empty while the fragment or its view is missing, so waitUntil can poll before the list
        // exists.
        if (list == null || list.getView() == null) {
            return rows;
        }
        ListView view = list.getListView();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Builds a fresh view for each position with no recycled view; positions whose view is
            // not a TicketCell are skipped.
            View row = view.getAdapter().getView(i, null, view);
            if (row instanceof TicketCell) {
                rows.add((TicketCell) row);
            }
        }
        return rows;
    }

    private static List<TicketSubCell> subRows(TicketCell row) {
        List<TicketSubCell> cells = new ArrayList<>();
        // Sub cells are the TicketSubCell children of subcell_container; any other child is
        // skipped.
        ViewGroup container = row.findViewById(R.id.subcell_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TicketSubCell) {
                cells.add((TicketSubCell) container.getChildAt(i));
            }
        }
        return cells;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The stand-in server's record of a concert (its catalogue is kept as the JSON it answers). */
    @SuppressWarnings("unchecked")
    private JsonObject serverConcert(String cid) throws Exception {
        // Reads State's private data field, then that object's concerts list, through reflection;
        // the JsonObjects are handed back as they are, not copied.
        Field data = State.class.getDeclaredField("data");
        data.setAccessible(true);
        Object seed = data.get(server.state());
        Field concerts = seed.getClass().getDeclaredField("concerts");
        concerts.setAccessible(true);
        for (JsonObject concert : (List<JsonObject>) concerts.get(seed)) {
            if (cid.equals(concert.get("cid").getAsString())) {
                return concert;
            }
        }
        // A cid missing from the catalogue fails the test instead of returning null.
        throw new AssertionError("no concert " + cid);
    }

    /** A call to the stand-in server made elsewhere (another device of the user). */
    private void serverPost(String path, String body) throws Exception {
        // Posts straight to the server over HTTP, outside the app, so the app sees the change only
        // when it loads again.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response body makes the request complete before the test goes on.
        assertNotNull(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
