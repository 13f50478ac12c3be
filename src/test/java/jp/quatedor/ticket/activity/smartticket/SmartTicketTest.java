/*
 * Follows one order from the smart ticket list into the gate pass screen. It checks that a
 * two-finger swipe stamps the selected tickets locally and that the log upload service then
 * reports them to the server. The test saves login state and contents straight into preferences
 * and the local tables, uses ListHost as a bare activity to launch from, and builds each later
 * screen from the intent the one before it started. swipeWithTwoFingers and fingers build the
 * touch sequence by hand, and the main looper is idled between steps so that delayed work on the
 * main thread runs.
 */
package jp.quatedor.ticket.activity.smartticket;

import static jp.quatedor.ticket.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.gatepass.GatepassActivity;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/**
 * Smart ticket and swipe entry: the smart ticket list for a type "5" concert, then the gate
 * pass screen where the selected tickets are used with a two-finger swipe.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SmartTicketTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void smartTicketListOpensTheGatePassWhereASwipeUsesEverySelectedTicket() {
        // Kept to read the server-side consumption status after the upload.
        StandInServer server = TestSupport.server();
        // The logged-in user's contents from the stand-in server, saved as Home saves them.
        PreferenceHelper.saveUuid(context, "uuid-0007");
        PreferenceHelper.saveTguardId(context, "T0007");
        PreferenceHelper.setDeviceChanged(context, false);
        // Copies this user's contents from the server into the local tables, which is where the
        // concert and tickets below are read from.
        TestSupport.loadContents("uuid-0007");
        // SmartTicketActivity.start takes the local record id, so the concert is looked up by its
        // item id 1003 first.
        long concert = new ConcertInboundTable().getByItemId(context, "1003").getRecordId();
        // ListHost goes through the full lifecycle so it can start activities whose intents the
        // shadow then records.
        AbstractBaseActivity list = Robolectric.buildActivity(ListHost.class).setup().get();
        SmartTicketActivity.start(list, concert, "G0004", null);
        SmartTicketActivity smart = Robolectric.buildActivity(SmartTicketActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        // Advances the main looper clock by 1.1 seconds, so work the screen posts with a delay up
        // to then has run before the list is read.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);

        // The header and one row per ticket of the order.
        assertEquals(3, ((ListView) smart.findViewById(R.id.smarttikcet_list)).getAdapter().getCount());

        // The enter button starts GatepassActivity for a result with request code 261, which both
        // assertions below check.
        smart.findViewById(R.id.gatepass_enter_button).performClick();
        ShadowActivity.IntentForResult next = shadowOf(smart).getNextStartedActivityForResult();
        assertEquals(GatepassActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(261, next.requestCode);
        GatepassActivity gate = Robolectric.buildActivity(GatepassActivity.class, next.intent).setup().get();
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        ListView tickets = gate.findViewById(R.id.gatepass_list);
        // Clicking rows 0 and 1 selects the two tickets whose item ids, 3704 and 3705, are checked
        // after the swipe.
        shadowOf(tickets).performItemClick(0);
        shadowOf(tickets).performItemClick(1);
        swipeWithTwoFingers(gate.findViewById(R.id.gatepass_view));

        // The stamp is written to the local table as soon as the swipe ends, before any upload has
        // happened.
        assertTrue(new TicketInboundTable().getByItemId(context, "3704").isStamped());
        assertTrue(new TicketInboundTable().getByItemId(context, "3705").isStamped());
        // Robolectric only records a started service without running it, so the test builds and
        // starts SendLogsApiService itself from the recorded intent.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SendLogsApiService.class.getName(), upload.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1.
        SendLogsApiService service = Robolectric.buildService(SendLogsApiService.class, upload).create().startCommand(0, 1).get();
        // The service stopping itself marks the end of the upload, after which the server shows
        // consumption_status 1 for each ticket.
        assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));
        assertEquals(1, server.state().ticket("3704").consumption_status);
        assertEquals(1, server.state().ticket("3705").consumption_status);
    }

    /** Stands in for the list screen that starts the smart ticket screen. */
    public static class ListHost extends AbstractBaseActivity {
    }

    /** Two fingers put on the swipe strip, moved right across it, and lifted. */
    private static void swipeWithTwoFingers(RecyclerView strip) {
        // Starts 50 px in from the strip's left edge, at its vertical middle.
        float x = 50;
        float y = strip.getHeight() / 2f;
        // Every event of the gesture shares this down time, as MotionEvent expects within one
        // gesture.
        long down = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, x, y));
        // ACTION_POINTER_DOWN with index 1 shifted into the pointer-index bits reports that the
        // second pointer went down while the first stays down.
        strip.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y));
        // Lets 50 ms pass with both fingers down before they move.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Thirty moves of 20 px each carry both fingers 600 px to the right, with 16 ms of looper
        // time per step, or 480 ms in all.
        for (int step = 1; step <= 30; step++) {
            strip.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, x + step * 20, y));
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        // The second finger lifts at x + 600, that is 650, where the last move left it; then the
        // first lifts at the same place.
        strip.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x + 600, y));
        strip.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1, x + 600, y));
        // Lets work the swipe posted up to two seconds ahead run before the test checks the
        // stamps.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Builds an event with count pointers, ids 0 to count - 1, all at x and each 10 px lower than
     * the one before, so two fingers at y = 100 sit at 100 and 110.
     */
    private static MotionEvent fingers(long downTime, int action, int count, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            coords[i].y = y + i * 10;
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, device id
        // 0, edge flags 0, source 0 and flags 0; the event time is the current uptime.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
