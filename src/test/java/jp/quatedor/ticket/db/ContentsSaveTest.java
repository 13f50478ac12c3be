/*
 * Builds contents answers as JSON text, saves them through TestSupport.saveContents, and reads the
 * result back through the table classes and DBProvider's ticket-list views. Each test starts from
 * TestSupport.freshInstall, so no rows from an earlier test are present. Within a test, a second
 * save shows which rows a resave drops or replaces and which local flags it keeps.
 */
package jp.quatedor.ticket.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.db.base.DBProvider;
import jp.quatedor.ticket.model.Concert;
import jp.quatedor.ticket.util.DateUtil;

/**
 * The contents save job: a contents answer saved through the tables in the order
 * HomeActivity.saveContents uses, then listed through DBProvider's ticket-list views.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsSaveTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshInstall();
    }

    /** A tour with a concert today (cid 101, ticket firstTicket) and, unless dropped, one next month (102, ticket 9002). */
    static String contentsJson(boolean withSecondConcert, int firstTicket) {
        // Dates are in seconds; 86400 seconds is one day, so the second concert falls 30 days
        // after today.
        long today = DateUtil.zeroAdjust(System.currentTimeMillis()) / 1000;
        String concerts = concert(101, today, today) + (withSecondConcert ? "," + concert(102, today + 30 * 86400, today + 30 * 86400) : "");
        String tickets = ticket(firstTicket, 101) + (withSecondConcert ? "," + ticket(9002, 102) : "");
        // The same tour list fills both the plain and the inbound tour arrays, so both table
        // families get matching rows.
        String tours = "[{\"id\":1,\"tour_id\":\"55\",\"title\":\"Tour\",\"artist_id\":\"7\",\"artist_name\":\"Artist\",\"default_flag\":1,\"group_tour\":0}]";
        // Each array appears twice, plain and _inbound, feeding the two table families behind the
        // two ticket-list views.
        return "{\"status\":true,\"code\":200,\"message\":\"\","
                + "\"app_artists\":[{\"id\":7,\"name\":\"Artist\"}],\"app_artists_inbound\":[{\"id\":7,\"name\":\"Artist\"}],"
                + "\"app_banners\":[{\"id\":3,\"image_url\":\"b.png\",\"link_url\":\"l\",\"link_type\":\"1\"}],"
                + "\"app_concert_tours\":" + tours + ",\"app_concert_tours_inbound\":" + tours + ","
                + "\"app_concerts\":[" + concerts + "],\"app_concerts_inbound\":[" + concerts + "],"
                + "\"app_tickets\":[" + tickets + "],\"app_tickets_inbound\":[" + tickets + "]}";
    }

    private static String concert(int cid, long start, long end) {
        // cid appears both as the numeric id and as the string cid; tour_id 55 matches the tour so
        // the concert joins to it.
        return "{\"id\":" + cid + ",\"cid\":\"" + cid + "\",\"tour_id\":\"55\",\"type\":\"1\",\"start_date\":" + start
                + ",\"end_date\":" + end + ",\"st_time\":\"18:00\",\"place_name\":\"Hall\",\"warning_message\":\"Note\"}";
    }

    private static String ticket(int tkid, int cid) {
        // order_no is O plus the concert id, so ticket 9001 of concert 101 gets O101.
        return "{\"id\":" + tkid + ",\"tkid\":\"" + tkid + "\",\"cid\":\"" + cid + "\",\"order_no\":\"O" + cid
                + "\",\"branch_no\":1,\"kenri_flg\":1,\"seat\":\"A-1\"}";
    }

    /** A contents answer saved as HomeActivity.saveContents saves it for a full load. */
    static void save(String json) {
        // fromJSON parses the text into the same result type the API returns, so the save runs on
        // the same kind of object a real answer produces.
        TestSupport.saveContents(ContentsApiResult.fromJSON(json, ContentsApiResult.class));
    }

    private int countRows(String view) {
        // Queries the whole view with no projection or filter; try-with-resources closes the
        // cursor even if getCount throws.
        try (Cursor c = context.getContentResolver().query(DBProvider.getUri(view), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void savedContentsAreListedTodayAndFuture() {
        save(contentsJson(true, 9001));

        // One tour, one row for its concert today and one for its future concert.
        assertEquals(2, countRows(DBProvider.PATH_TICKET_LIST));
        assertEquals(2, countRows(DBProvider.PATH_TICKET_LIST_INBOUND));
        Concert concert = new ConcertTable().getByItemId(context, "101");
        assertEquals("55", concert.getTourId());
        // getByCid returns a list; the first ticket of concert 101 is the firstTicket argument.
        assertEquals("9001", new TicketTable().getByCid(context, "101").get(0).getItemId());
        // The same concert has the same record id in both language tables.
        assertEquals(concert.getRecordId(), new ConcertInboundTable().getByItemId(context, "101").getRecordId());
    }

    @Test
    public void resaveDropsWhatTheNewListNoLongerHas() {
        save(contentsJson(true, 9001));
        // The second answer has no concert 102 and swaps ticket 9001 for 9003, so the saved rows
        // must shrink and change to match.
        save(contentsJson(false, 9003));

        assertNull(new ConcertTable().getByItemId(context, "102"));
        assertNull(new TicketTable().getByItemId(context, "9001"));
        assertEquals("9003", new TicketTable().getByCid(context, "101").get(0).getItemId());
        // One concert left means one ticket-list row.
        assertEquals(1, countRows(DBProvider.PATH_TICKET_LIST));
    }

    @Test
    public void localFlagsSurviveResave() {
        save(contentsJson(true, 9001));
        ConcertTable table = new ConcertTable();
        Concert concert = table.getByItemId(context, "101");
        // Both flags are set only locally; the contents JSON has no field for them, so the resave
        // has to carry them over.
        table.updateReadFlag(context, concert);
        concert.setWarningMessageShowed(true);
        table.updateWarningMessageShowed(context, concert);

        // The same answer again rewrites the rows from JSON, yet both flags must come back set.
        save(contentsJson(true, 9001));

        Concert again = table.getByItemId(context, "101");
        assertTrue(again.getIsRead());
        assertTrue(again.getWarningMessageShowed());
    }
}
