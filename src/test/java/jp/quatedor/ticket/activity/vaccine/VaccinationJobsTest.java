package jp.quatedor.ticket.activity.vaccine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.api.contents.ContentsApi;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.api.vaccinecertificate.VaccineCertificateApi;
import jp.quatedor.ticket.db.ArtistInboundTable;
import jp.quatedor.ticket.db.ArtistTable;
import jp.quatedor.ticket.db.BannerTable;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.StampCoordinatesTable;
import jp.quatedor.ticket.db.StampGroupRelationsTable;
import jp.quatedor.ticket.db.StampGroupsTable;
import jp.quatedor.ticket.db.StampRelationsTable;
import jp.quatedor.ticket.db.StampsTable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.db.base.DBProvider;
import jp.quatedor.ticket.file.StampImageManager;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.stamp.UnlockStampView;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * The vaccination job (J33): the certificate fetched at home start, the certificate dialog of a
 * ticket, and the lock screen unlocked by stamp or by passcode, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class VaccinationJobsTest {

    /** Every screen a test builds; closed afterwards so no loader of it outlives the test. */
    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    /**
     * Each test starts as a fresh install: the process-wide database helper (a static of the app)
     * would otherwise keep the database of an earlier test of this JVM.
     */
    @Before
    public void freshDatabase() throws Exception {
        Field helper = DBOpenHelper.class.getDeclaredField("sDBOpenHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : mScreens) {
            screen.close();
        }
    }

    @Test
    public void homeStartStoresTheCertificate() {
        TestSupport.server();
        logIn("uuid-0001", "T0001");

        build(HomeActivity.class, new Intent(context(), HomeActivity.class));

        assertTrue(TestSupport.waitUntil(() -> PreferenceHelper.getVaccineStatus(context()) == 2));
        assertTrue(PreferenceHelper.getVaccineImage(context()).startsWith("iVBORw0KGgo"));
        assertEquals("2099-12-31 23:59:59", PreferenceHelper.getVaccineExpiredAt(context()));
        assertEquals("2021-10-01 00:00:00", PreferenceHelper.getVaccineInoculationDate(context()));
    }

    @Test
    public void vaccineIconShowsTheCertificate() {
        TestSupport.server();
        TicketActivity ticket = openTicket("uuid-0010", "T0010", "3810").get();

        ticket.findViewById(R.id.vaccine_status).performClick();

        Dialog certificate = ShadowDialog.getLatestDialog();
        assertTrue(certificate.isShowing());
        assertNotNull(((ImageView) certificate.findViewById(R.id.vaccine_certificate)).getDrawable());
        assertEquals("最終接種日：2021年10月01日", ((TextView) certificate.findViewById(R.id.vaccine_expired_at)).getText().toString());
    }

    @Test
    public void stampUnlocksTheTicketAndReturnsToTheTicketScreen() {
        TestSupport.server();
        ActivityController<TicketActivity> screen = openTicket("uuid-0008", "T0008", "3811");

        screen.get().findViewById(R.id.vaccine_status).performClick();
        VaccineLockActivity lock = startedLock(screen.get());
        UnlockStampView stampView = lock.findViewById(R.id.unlock_page_main);
        // Three fingers in the shape of the stamp group's coordinates (0.2,0.3) (0.5,0.8) (0.8,0.3).
        stamp(stampView, new float[][] {{100, 150}, {250, 400}, {400, 150}});
        TestSupport.waitUntil(lock::isFinishing);

        assertVaccineChecked("3811");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals("3811", shadowOf(lock).getResultIntent().getStringExtra("CURRENT_TICKET"));
        screen.pause();
        shadowOf(screen.get()).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        screen.resume();
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void staffPasscodeUnlocksTheTicket() {
        TestSupport.server();
        TicketActivity ticket = openTicket("uuid-0008", "T0008", "3811").get();

        ticket.findViewById(R.id.vaccine_status).performClick();
        VaccineLockActivity lock = startedLock(ticket);
        lock.findViewById(R.id.ticket_auth).performClick();
        AlertDialog passcode = TestSupport.latestDialog();
        ((EditText) shadowOf(passcode).getView()).setText("1234");
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        lock.findViewById(R.id.nav_bar_right_button_close).performClick();

        assertVaccineChecked("3811");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    // ------------------------------------------------------------------------ rules

    @Test
    public void certificateAnswerRules() {
        TestSupport.server();
        // No certificate in the answer: what is stored stays.
        PreferenceHelper.saveVaccineStatus(context(), 1);
        new VaccineCertificateApi("T0002").request(context());
        assertEquals(1, PreferenceHelper.getVaccineStatus(context()));
        assertEquals("", PreferenceHelper.getVaccineImage(context()));

        // Once the stored expiry has passed, the answer's image is not kept; the rest is.
        PreferenceHelper.saveVaccineExpiredAt(context(), "2020-01-01 00:00:00");
        new VaccineCertificateApi("T0001").request(context());
        assertEquals(2, PreferenceHelper.getVaccineStatus(context()));
        assertEquals("", PreferenceHelper.getVaccineImage(context()));
        assertEquals("2099-12-31 23:59:59", PreferenceHelper.getVaccineExpiredAt(context()));
    }

    // ------------------------------------------------------------------------ helpers

    /** A screen started with this intent, as the system starts it. */
    private <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        mScreens.add(screen);
        return screen.setup();
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Preferences as the app's login leaves them (with the push token Firebase delivered). */
    private static void logIn(String uuid, String tid) {
        PreferenceHelper.saveUuid(context(), uuid);
        PreferenceHelper.saveTguardId(context(), tid);
        PreferenceHelper.saveTutorialViewed(context(), true);
        PreferenceHelper.saveDeviceToken(context(), "device-token-" + uuid.substring(5));
    }

    /**
     * Logs in, fetches the certificate and the contents as HomeActivity's start does (contents
     * saved through the tables in the order HomeActivity.saveContents uses, then the stamp images),
     * and opens the ticket's screen as the list does.
     */
    private ActivityController<TicketActivity> openTicket(String uuid, String tid, String tkid) {
        logIn(uuid, tid);
        new VaccineCertificateApi(tid).request(context());
        ContentsApiResult result = new ContentsApi(uuid, null, 1).request(context());
        SQLiteDatabase db = DBOpenHelper.getInstance(context()).getWritableDatabase();
        db.beginTransaction();
        try {
            DBProvider.preClearExtraneousContents(db);
            db.delete("app_banners", null, null);
            new ArtistTable().saveWithRollback(context(), db, result.getArtists());
            new ArtistInboundTable().saveWithRollback(context(), db, result.getArtistsInbound());
            new BannerTable().saveWithRollback(context(), db, result.getBanners());
            new TourTable().saveAllTourList(context(), db, result.getTours());
            new TourInboundTable().saveAllTourList(context(), db, result.getToursInbound());
            List<String> ids = new ArrayList<>();
            for (Tour tour : new TourInboundTable().getFutureTours(context())) {
                ids.add(tour.getItemId());
            }
            new ConcertTable().saveBelongToTourIds(context(), db, result.getConcerts(), ids);
            new ConcertInboundTable().saveBelongToTourIds(context(), db, result.getConcertsInbound(), ids);
            new TicketTable().saveBelongToConcertIds(context(), db, result.getTickets(), result.getConcertIds(), PreferenceHelper.hasLoadedContents(context()));
            new TicketInboundTable().saveBelongToConcertIds(context(), db, result.getTicketsInbound(), result.getConcertIds(), PreferenceHelper.hasLoadedContents(context()));
            new StampGroupRelationsTable().saveWithRollback(context(), db, result.getStampGroupRelations());
            new StampGroupsTable().saveWithRollback(context(), db, result.getStampGroups());
            new StampCoordinatesTable().saveWithRollback(context(), db, result.getStampCoordinates());
            new StampRelationsTable().saveWithRollback(context(), db, result.getStampRelations());
            new StampsTable().saveWithRollback(context(), db, result.getStamps());
            db.setTransactionSuccessful();
            PreferenceHelper.setHasLoadedContents(context());
        } finally {
            db.endTransaction();
        }
        StampImageManager.updateAll(context());

        Ticket ticket = new TicketInboundTable().getByItemId(context(), tkid);
        Intent intent = new Intent(context(), TicketActivity.class)
                .putExtra("ARG_CONCERT_ID", new ConcertInboundTable().getByItemId(context(), ticket.getCId()).getRecordId())
                .putExtra("ARG_ORDER_NO", ticket.getOrderNo())
                .putExtra("ARG_PAGER_INDEX", 0);
        ActivityController<TicketActivity> screen = build(TicketActivity.class, intent);
        // The page binds its vaccine icon once the pager has laid it out.
        assertTrue(TestSupport.waitUntil(() -> screen.get().findViewById(R.id.vaccine_status) != null
                && screen.get().findViewById(R.id.vaccine_status).hasOnClickListeners()));
        return screen;
    }

    /** The lock screen the ticket screen started (request code 264), built from that intent. */
    private VaccineLockActivity startedLock(Activity ticket) {
        ShadowActivity.IntentForResult started = shadowOf(ticket).getNextStartedActivityForResult();
        assertEquals(VaccineLockActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(264, started.requestCode);
        VaccineLockActivity lock = build(VaccineLockActivity.class, started.intent).get();
        assertTrue(TestSupport.waitUntil(() -> lock.findViewById(R.id.unlock_page_main) != null));
        return lock;
    }

    /** Fingers land one after another at these points, then lift. */
    private static void stamp(View view, float[][] points) {
        long down = SystemClock.uptimeMillis();
        int n = points.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i < n; i++) {
            int action = MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, action, i + 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void assertVaccineChecked(String tkid) {
        assertTrue(new TicketTable().getByItemId(context(), tkid).getVaccineCheckFlag());
        assertTrue(new TicketInboundTable().getByItemId(context(), tkid).getVaccineCheckFlag());
    }
}
