/*
 * Robolectric tests of the ticket screen, run against the server that TestSupport.server() starts.
 * Each test first saves a user's contents through loadContents, then opens TicketActivity for a
 * concert and order through showOrder, the way the list starts it. It then checks pages, dialogs,
 * table rows and server state. Stamps are pressed as three-finger touches, passcodes are typed
 * into the auth dialog, and the new-style screens are taken from the ticket screen's
 * started-for-result intent by nextScreen. Log uploads are run by hand, from the alarm
 * SendLogsApiService schedules or from an explicit intent, and asynchronous work is awaited with
 * waitUntil or by idling the main looper.
 */
package jp.quatedor.ticket.activity.ticket;

import static jp.quatedor.ticket.TestSupport.latestDialog;
import static jp.quatedor.ticket.TestSupport.press;
import static jp.quatedor.ticket.TestSupport.tap;
import static jp.quatedor.ticket.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.FaceRecognitionQR.FaceRecognitionQRActivity;
import jp.quatedor.ticket.activity.NewQRTicket.NewQRTicketActivity;
import jp.quatedor.ticket.activity.web.TicketDetailActivity;
import jp.quatedor.ticket.api.contents.ContentsApi;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.api.distribute.DistributeApi;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.loader.DistributeApiLoader;
import jp.quatedor.ticket.loader.FacePictureLoader;
import jp.quatedor.ticket.service.SendLogsApiService;
import jp.quatedor.ticket.stamp.StampView;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.State;
import standin.server.StandInServer;

/**
 * Showing and using a ticket: TicketActivity started from the list with its extras,
 * over the logged-in user's contents from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    /** The seed's stamp coordinates of group 1 (concert 1001), as screen pixels. */
    private static final float[][] STAMP_1 = {{200, 300}, {500, 800}, {800, 300}};

    /**
     * The application context that every test and helper reads preferences and tables through, so
     * data saved by loadContents is what the screens later read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // ------------------------------------------------------------------ show a ticket

    @Test
    public void showsAPagePerTicketOfTheOrderInTheConcertsColoursAndOpensTheDetail() {
        // The server is started before loadContents, because loadContents requests the contents
        // from it.
        TestSupport.server();
        loadContents(context, "uuid-0001", "T0001", true);

        // showOrder has already idled the looper past the page setup, so the pager and its current
        // page can be read right away.
        TicketActivity ticket = showOrder("1001", "A0001").get();

        // Order A0001 of concert 1001 holds two tickets, so the pager's adapter reports two pages.
        assertEquals(2, ((ViewPager) ticket.findViewById(R.id.ticket_pager)).getAdapter().getCount());
        View page = ticket.getCurrentPage().getView();
        assertEquals("クアテドール・バンド", ((TextView) page.findViewById(R.id.ticket_page_artist)).getText().toString());
        assertEquals("1階 A列 1番", ((TextView) page.findViewById(R.id.ticket_page_seat)).getText().toString());
        // The concert's label colour, not the layout's.
        assertEquals(Color.parseColor("#01a5ac"), ((TextView) page.findViewById(R.id.ticket_page_label_artist)).getCurrentTextColor());

        // The forward button on the navigation bar starts the detail screen without waiting for a
        // result, so getNextStartedActivity picks up its intent.
        ticket.findViewById(R.id.nav_bar_right_button_forward).performClick();
        Intent detail = shadowOf(ticket).getNextStartedActivity();
        assertEquals(TicketDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail URL is built from the concert id 1001 and the ticket id 3001 of the page
        // shown first.
        assertEquals("http://localhost:18765/pages/concert/1001.php?tkid=3001", detail.getStringExtra("ARG_URL"));
    }

    @Test
    public void ticketReceivedSinceTheLastLoadIsLoggedAsViewedOnceShownAndTheServerRecordsTheView() {
        // The server is kept here so that the ticket's viewed flag can be read from its state at
        // the end.
        StandInServer server = TestSupport.server();
        loadContents(context, "uuid-0001", "T0001", true);
        // A friend's ticket accepted from the reception link as Home accepts it, then the reload.
        new DistributeApiLoader(context, DistributeApi.Type.RECEIVE, "session_id=seed-session-0001").loadInBackground();
        // The second load is needed so that the received ticket 3101 lands in the tables and is
        // marked new before the screen opens.
        loadContents(context, "uuid-0001", "T0001", true);
        assertTrue(new TicketInboundTable().getByItemId(context, "3101").getIsNew());

        // Opening order B0001, which holds the received ticket, is what clears the new mark and
        // writes the viewed-log row.
        showOrder("1001", "B0001");

        assertFalse(new TicketInboundTable().getByItemId(context, "3101").getIsNew());
        assertEquals("3101", new ViewedTicketInfoTable().get(context).get(0).getTicketId());
        // The upload runs from an explicit intent rather than from a scheduled alarm, and it waits
        // until the service stops itself before the server state is read.
        upload(new Intent(context, SendLogsApiService.class));
        assertTrue(server.state().ticket("3101").viewed);
    }

    @Test
    public void facePictureStateOfTheTourIsReloadedAndLabelsThePage() {
        StandInServer server = TestSupport.server();
        loadContents(context, "uuid-0001", "T0001", true);

        // Concert 1002's tour has no saved face-picture state, so the screen shows a reload offer
        // as soon as it opens.
        TicketActivity ticket = showOrder("1002", "A0002").get();
        // No state for the tour's face picture yet: the screen offers to reload it.
        tap(DialogInterface.BUTTON_POSITIVE);

        // The screen's other face picture calls may come in between: the one for the tour is looked for.
        assertTrue(waitUntil(() -> server.state().requests("/api/face_picture").stream()
                .anyMatch(r -> "fp202".equals(r.params.get("fpid")))));
        // The label is read from the page shown once the reload has been accepted.
        TextView label = ticket.getCurrentPage().getView().findViewById(R.id.ticket_emtg_label);
        // The label's text is polled, because it is set only after the face-picture answer comes
        // back.
        assertTrue(waitUntil(() -> label.getText().toString().equals(context.getString(R.string.ticket_page_label_face_under_concerning))));
    }

    @Test
    public void stampDataMissingInTheOfflineTermIsFetchedThroughStampInfo() {
        // The server is kept so that the stampinfo request's parameters can be checked.
        StandInServer server = TestSupport.server();
        // Contents saved before the server had given the tickets their stamps.
        loadContents(context, "uuid-0001", "T0001", false);

        // With no stamp relations saved, the screen asks to fetch the ticket information and shows
        // the confirmation dialog read on the next line.
        TicketActivity ticket = showOrder("1001", "A0001").get();
        assertEquals(context.getString(R.string.confirm_message_ticket_information), shadowOf(latestDialog()).getMessage().toString());
        tap(DialogInterface.BUTTON_POSITIVE);

        // Both the stamp setup and the current page's stamp must be ready, so both are polled
        // together.
        assertTrue(waitUntil(() -> ticket.isStampInitialized() && ticket.getCurrentPage().isStampAvailable()));
        // The fetch asks for every ticket of the order at once: the ids 3001 and 3002 are joined
        // with a comma.
        assertEquals("3001,3002", server.state().lastRequest("/api/stampinfo").params.get("tkids"));
    }

    // ------------------------------------------------------------------ use a ticket at the gate

    @Test
    public void stampPressedOnTheTicketMarksItUsedAndTheServerRecordsTheUse() {
        StandInServer server = TestSupport.server();
        // The default locale is kept so that the finally block can put it back for later tests,
        // because showOrder and the screen pick their tables from it.
        Locale locale = Locale.getDefault();
        // Japanese: the pages come from the ticket tables of the ja path.
        Locale.setDefault(Locale.JAPAN);
        try {
            loadContents(context, "uuid-0001", "T0001", true);
            TicketActivity ticket = showOrder("1001", "A0001").get();
            assertTrue(waitUntil(() -> ticket.isStampInitialized() && ticket.getCurrentPage().isStampAvailable()));

            // STAMP_1 is pressed as a three-finger touch on the page's stamp area.
            press(ticket.getCurrentPage().getView().findViewById(R.id.ticket_page_main), STAMP_1);
            // One second of main-looper time lets the stamp's handling and the page change run.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

            // Under Japanese the ticket is read from TicketTable, whereas the tests in the default
            // locale read TicketInboundTable.
            assertTrue(new TicketTable().getByItemId(context, "3001").isStamped());
            assertTrue(new UsedTicketInfoTable().getUsedIds(context).contains("3001"));
            // The screen moves on to the next ticket that can still be stamped.
            assertEquals(1, ((ViewPager) ticket.findViewById(R.id.ticket_pager)).getCurrentItem());
        } finally {
            Locale.setDefault(locale);
        }
        // The upload runs after the locale has been put back; it takes the intent from the alarm
        // the stamp scheduled.
        runScheduledLogUpload();
        assertEquals(1, server.state().ticket("3001").consumption_status);
        State.LogEntry log = server.state().receivedLogs().get(0);
        assertEquals("consume", log.kind);
        assertEquals("3001", log.tkid);
        // A stamp press is logged as not manual, whereas the passcode path in the next test logs
        // manual true.
        assertFalse(log.manual);
    }

    @Test
    public void staffPasscodeStampsAndUnstampsTheTicketAndAWrongOneIsRefused() {
        // The same ticket, 3001, is passed through a wrong code, a stamp and an unstamp in turn,
        // so the order of the steps matters.
        StandInServer server = TestSupport.server();
        loadContents(context, "uuid-0001", "T0001", true);
        TicketActivity ticket = showOrder("1001", "A0001").get();
        assertTrue(waitUntil(() -> ticket.isStampInitialized() && ticket.getCurrentPage().isStampAvailable()));

        // 9999 is not the staff code, so a mismatch alert appears and the ticket stays unstamped.
        enterPasscode(ticket, "9999");
        assertEquals(context.getString(R.string.alert_consumption_passcode_mismatch), shadowOf(latestDialog()).getMessage().toString());
        // The mismatch alert must be dismissed before the next passcode dialog, because
        // latestDialog would otherwise still return it.
        tap(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new TicketInboundTable().getByItemId(context, "3001").isStamped());

        // The right code on an unstamped ticket stamps it.
        enterPasscode(ticket, "1234");
        assertTrue(new TicketInboundTable().getByItemId(context, "3001").isStamped());
        runScheduledLogUpload();
        assertEquals(1, server.state().ticket("3001").consumption_status);
        // Logs pile up on the server across uploads, so the stamp is entry 0 here and the cancel
        // is entry 1 below.
        assertTrue(server.state().receivedLogs().get(0).manual);

        // The same code on a ticket that is already stamped reverses the stamp, so the status goes
        // back to 0 and a cancel log follows.
        enterPasscode(ticket, "1234");
        assertFalse(new TicketInboundTable().getByItemId(context, "3001").isStamped());
        runScheduledLogUpload();
        assertEquals(0, server.state().ticket("3001").consumption_status);
        assertEquals("cancel", server.state().receivedLogs().get(1).kind);
    }

    // ------------------------------------------------------------------ new-style ticket screens

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void qrTicketInItsImprintTermOpensTheNewQrScreenWithTheTicketsQrCode() throws Exception {
        // This test runs with a fixed 360x640 dp xxhdpi screen, set by its Config qualifiers.
        TestSupport.server();
        loadContents(context, "uuid-0007", "T0007", true);
        // This user's tickets are in their imprint term, and with this preference saved the ticket
        // screen opens the new-style screen by itself.
        PreferenceHelper.saveNewTicketFirstViewed(context, "1");

        // Concert 1005's order G0001 is a QR ticket, so the ticket screen starts
        // NewQRTicketActivity with request code 288.
        Intent next = nextScreen(showOrder("1005", "G0001").get(), NewQRTicketActivity.class, 288);
        // The QR screen is built from the exact intent the ticket screen started, so it gets the
        // same extras.
        ActivityController<NewQRTicketActivity> qrScreen = Robolectric.buildActivity(NewQRTicketActivity.class, next).setup();

        ImageView qr = qrScreen.get().findViewById(R.id.qr_code);
        // The QR image is drawn asynchronously, so it is polled before it is decoded.
        assertTrue(waitUntil(() -> qr.getDrawable() != null));
        // decodeQr reads the drawn bitmap back through ZXing, so the check is on the encoded text,
        // not on the pixels.
        assertEquals("QRD-3701", decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));

        // Turned, the screen comes back from its saved state with the same ticket.
        qrScreen.recreate();
        // After the recreate, the screen must still be running and must redraw the same code from
        // its saved state.
        assertFalse(qrScreen.get().isFinishing());
        ImageView qrAgain = qrScreen.get().findViewById(R.id.qr_code);
        assertTrue(waitUntil(() -> qrAgain.getDrawable() != null));
        assertEquals("QRD-3701", decodeQr(((BitmapDrawable) qrAgain.getDrawable()).getBitmap()));
    }

    @Test
    public void stampTicketInItsImprintTermOpensTheNewStampScreenWhichTakesTheStamp() {
        StandInServer server = TestSupport.server();
        loadContents(context, "uuid-0007", "T0007", true);
        PreferenceHelper.saveNewTicketFirstViewed(context, "1");

        // Concert 1006's order G0002 is a stamp ticket, so request code 260 opens
        // NewTicketActivity.
        Intent next = nextScreen(showOrder("1006", "G0002").get(), NewTicketActivity.class, 260);
        // Opening the new stamp screen has stored a non-empty blur value in the preferences.
        assertTrue(PreferenceHelper.getNewTicketBlur(context).length() > 0);
        NewTicketActivity stampScreen = Robolectric.buildActivity(NewTicketActivity.class, next).setup().get();
        // On the new screen the stamp area has the same id as on the ticket page, and it is a
        // StampView.
        View stampView = stampScreen.findViewById(R.id.ticket_page_main);
        assertTrue(waitUntil(() -> ((StampView) stampView).isStampAvailable()));

        // The same STAMP_1 shape as on the old screen stamps ticket 3702 here.
        press(stampView, STAMP_1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(new TicketInboundTable().getByItemId(context, "3702").isStamped());
        runScheduledLogUpload();
        assertEquals(1, server.state().ticket("3702").consumption_status);
    }

    @Test
    public void withoutNetworkTheNewStampScreenOutsideItsOfflineTermShowsTheAlertAndKeepsItsOrderWhenTurned() {
        // The new stamp screen is reached first while the network is still up.
        TestSupport.server();
        loadContents(context, "uuid-0007", "T0007", true);
        PreferenceHelper.saveNewTicketFirstViewed(context, "1");
        Intent next = nextScreen(showOrder("1006", "G0002").get(), NewTicketActivity.class, 260);
        // Only after that is the offline term of concert 1006 moved later and the network removed,
        // so that the new screen opens outside its offline term.
        TestSupport.offlineTermStartsLater("1006");
        // A null active network makes the app see no connection.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        ActivityController<NewTicketActivity> stampScreen = Robolectric.buildActivity(NewTicketActivity.class, next).setup();
        // The network-error alert is up right after setup.
        assertEquals(context.getString(R.string.alert_message_network_error), shadowOf(latestDialog()).getMessage().toString());
        Bundle saved = new Bundle();
        stampScreen.saveInstanceState(saved);
        // The saved state still holds the order number, so a recreated screen would reopen order
        // G0002.
        assertEquals("G0002", saved.getString("ARG_ORDER_NO"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void faceTicketInItsImprintTermOpensTheFaceScreenWithQrCodeAndFacePicture() throws Exception {
        StandInServer server = TestSupport.server();
        loadContents(context, "uuid-0007", "T0007", true);
        PreferenceHelper.saveNewTicketFirstViewed(context, "1");

        // Concert 1007's order G0003 is a face ticket, so request code 262 opens
        // FaceRecognitionQRActivity.
        Intent next = nextScreen(showOrder("1007", "G0003").get(), FaceRecognitionQRActivity.class, 262);
        ActivityController<FaceRecognitionQRActivity> faceController = Robolectric.buildActivity(FaceRecognitionQRActivity.class, next).setup();
        Activity faceScreen = faceController.get();
        // The picture for the tour's face picture id is not fetched yet: the screen reloads it.
        tap(DialogInterface.BUTTON_POSITIVE);
        // Only the face-picture request for fp202 is polled for, because lastRequest returns the
        // latest call to that path.
        assertTrue(waitUntil(() -> "fp202".equals(server.state().lastRequest("/api/face_picture").params.get("fpid"))));

        ImageView qr = faceScreen.findViewById(R.id.qr_code);
        assertTrue(waitUntil(() -> qr.getDrawable() != null));
        // The face screen's QR code encodes QRC-3703, a different text from the QR ticket's.
        assertEquals("QRC-3703", decodeQr(((BitmapDrawable) qr.getDrawable()).getBitmap()));
        // The user's registered picture (the seed's 16x16 image), not the default silhouette.
        ImageView face = faceScreen.findViewById(R.id.face_picture);
        // A 16-pixel-wide bitmap tells the downloaded picture apart from the default image.
        assertTrue(waitUntil(() -> face.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 16));

        // Turned, the screen comes back from its saved state with the same ticket.
        faceController.recreate();
        // The face screen must also survive a recreate and redraw the same QR code.
        assertFalse(faceController.get().isFinishing());
        ImageView qrAgain = faceController.get().findViewById(R.id.qr_code);
        assertTrue(waitUntil(() -> qrAgain.getDrawable() != null));
        assertEquals("QRC-3703", decodeQr(((BitmapDrawable) qrAgain.getDrawable()).getBitmap()));
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void stampMatchingTakesTheSavedShapeScaledAndTurnedButNotAnotherShape() {
        TestSupport.server();
        loadContents(context, "uuid-0001", "T0001", true);
        // These rule checks use order A0001, which has stamps, and they wait for the stamp before
        // pressing.
        TicketActivity ticket = showOrder("1001", "A0001").get();
        assertTrue(waitUntil(() -> ticket.isStampInitialized() && ticket.getCurrentPage().isStampAvailable()));
        View stampView = ticket.getCurrentPage().getView().findViewById(R.id.ticket_page_main);

        // Group 2's triangle is not group 1's.
        press(stampView, new float[][]{{300, 200}, {700, 200}, {500, 700}});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // getTicket(0) is the ticket of the first page, the one under the stamp area.
        assertFalse(ticket.getTicket(0).isStamped());

        // Group 1's triangle at half size, turned a quarter turn, in another order.
        press(stampView, new float[][]{{250, 400}, {500, 250}, {250, 100}});
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ticket.getTicket(0).isStamped());
    }

    @Test
    public void displayLimitOfOneHourEndsTheScreenWithTheReloadAlertUnlessEveryPageIsOfflineShowable() {
        TestSupport.server();
        loadContents(context, "uuid-0001", "T0001", true);

        // An order outside its offline term may be shown for one hour from its first display.
        ActivityController<TicketActivity> shown = showOrder("1002", "A0002");
        Bundle saved = new Bundle();
        // The expiry time is read from the saved instance state, under ARG_EXPIRE_TIME.
        shown.saveInstanceState(saved);
        long left = saved.getLong("ARG_EXPIRE_TIME") - System.currentTimeMillis();
        // One hour is 3600000 ms; the lower bound of 3590000 leaves ten seconds for the time
        // between the first display and this read.
        assertTrue(left > 3590000L && left <= 3600000L);

        // Shown again (recreated) once the hour is as good as over: the alert, and the screen ends.
        saved.putLong("ARG_EXPIRE_TIME", System.currentTimeMillis() + 2000);
        // The rebuilt screen uses the first screen's intent and the edited bundle, as a restore
        // after a turn would.
        TicketActivity again = Robolectric.buildActivity(TicketActivity.class, shown.getIntent()).setup(saved).get();
        assertEquals(context.getString(R.string.alert_message_ticket_reload), shadowOf(latestDialog()).getMessage().toString());
        tap(DialogInterface.BUTTON_POSITIVE);
        // Accepting the reload alert finishes the screen.
        assertTrue(again.isFinishing());

        // Recreated after the hour: it ends at once.
        saved.putLong("ARG_EXPIRE_TIME", System.currentTimeMillis() - 1);
        // With the expiry already past, create alone is enough for the screen to finish.
        assertTrue(Robolectric.buildActivity(TicketActivity.class, shown.getIntent()).create(saved).get().isFinishing());

        // An order whose every page can be shown offline now has no limit.
        ActivityController<TicketActivity> offline = showOrder("1001", "A0001");
        offline.saveInstanceState(saved);
        // When every page can be shown offline, the expiry is Long.MAX_VALUE, so the limit never
        // runs out.
        assertEquals(Long.MAX_VALUE, saved.getLong("ARG_EXPIRE_TIME"));
    }

    @Test
    public void offlineTermLetsTheTicketShowWithoutNetworkOtherwiseTheNetworkErrorShows() {
        TestSupport.server();
        loadContents(context, "uuid-0001", "T0001", true);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // With no active network, only orders inside their offline term can be shown.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        TicketActivity inTerm = showOrder("1001", "A0001").get();
        assertTrue(waitUntil(() -> inTerm.isStampInitialized()));
        // The order of concert 1001 is inside its offline term, so no alert is shown and the
        // screen stays open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(inTerm.isFinishing());

        showOrder("1002", "A0002");
        // The order of concert 1002 is outside its offline term, so the ticket network error
        // shows.
        assertEquals(context.getString(R.string.ticket_network_error), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void imprintTermKeepsTheScreenOnAtFullBrightnessUntilTheScreenPauses() {
        TestSupport.server();
        loadContents(context, "uuid-0001", "T0001", true);
        // A brightness of 80 is set in the system settings first, so that the value the screen
        // puts back can be checked.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 80);

        ActivityController<TicketActivity> inTerm = showOrder("1001", "A0001");
        assertTrue(keepsScreenOn(inTerm.get()));
        // In the imprint term the screen keeps the display on and raises the brightness setting to
        // 255.
        assertEquals(255, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        inTerm.pause();
        // Pausing the screen clears the keep-on flag and puts the brightness back to the value
        // from before, 80.
        assertFalse(keepsScreenOn(inTerm.get()));
        assertEquals(80, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        // The order of concert 1002 is not in its imprint term, so its screen does not keep the
        // display on.
        assertFalse(keepsScreenOn(showOrder("1002", "A0002").get()));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The logged-in user's contents from the stand-in server, saved as HomeActivity saves them,
     * then the account's face picture as Home fetches it. Without stampRelations, the tickets'
     * stamp relations are left out of the save.
     */
    private static void loadContents(Context context, String uuid, String tid, boolean stampRelations) {
        // The uuid, tguard id, unchanged-device flag and tutorial flag are saved before the
        // request, so the request and the screens find a logged-in, set-up user.
        PreferenceHelper.saveUuid(context, uuid);
        PreferenceHelper.saveTguardId(context, tid);
        PreferenceHelper.setDeviceChanged(context, false);
        PreferenceHelper.saveTutorialViewed(context, true);
        // The request's last argument, 1, is passed as it stands to ContentsApi.
        ContentsApiResult result = new ContentsApi(uuid, null, 1).request(context);
        if (!stampRelations) {
            // The relations list of the answer is cleared before it is saved, so the tables get
            // tickets without stamp relations.
            result.getStampRelations().clear();
        }
        TestSupport.saveContents(result);
        // The face picture is fetched after the contents are saved, in the same order Home uses.
        new FacePictureLoader(context).loadInBackground();
    }

    /** TicketActivity for an order, started as the ticket list starts it. */
    private ActivityController<TicketActivity> showOrder(String cid, String orderNo) {
        // Japanese looks the concert up in ConcertTable and any other locale in
        // ConcertInboundTable. Its record id, not the concert id, is what TicketActivity.start
        // takes.
        long concert = (LanguageUltility.isJa() ? new ConcertTable().getByItemId(context, cid)
                : new ConcertInboundTable().getByItemId(context, cid)).getRecordId();
        // A bare list host is needed because TicketActivity.start takes an AbstractBaseActivity to
        // start from.
        AbstractBaseActivity list = Robolectric.buildActivity(ListHost.class).setup().get();
        TicketActivity.start(list, concert, orderNo, null);
        // TicketActivity.start starts the screen for a result, so the intent is taken from the
        // started-for-result record.
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        ActivityController<TicketActivity> controller = Robolectric.buildActivity(TicketActivity.class, intent).setup();
        // The pages settle a second after the screen opens (TicketActivity.bindData).
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        return controller;
    }

    /** Stands in for the list screen that starts the ticket screen. */
    public static class ListHost extends AbstractBaseActivity {
    }

    /** The new-style screen the ticket screen opens by itself (checkNewStamp waits 2 s). */
    private static Intent nextScreen(TicketActivity ticket, Class<?> screen, int requestCode) {
        // Three seconds of looper time covers the 2 s wait, and waitUntil then covers any work
        // still in flight.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(waitUntil(() -> shadowOf(ticket).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult next = shadowOf(ticket).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        // The request code tells the new-style screens apart: 288 for QR, 260 for stamp and 262
        // for face.
        assertEquals(requestCode, next.requestCode);
        return next.intent;
    }

    /** Opens the staff passcode dialog with the auth button and enters the code. */
    private static void enterPasscode(TicketActivity ticket, String code) {
        // The auth button is driven by raw touch events rather than by performClick.
        View auth = ticket.findViewById(R.id.ticket_auth_button);
        long t = SystemClock.uptimeMillis();
        // The down and up events are sent at the same point (1,1) and the same time, a zero-length
        // press.
        auth.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        auth.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        ((EditText) shadowOf(latestDialog()).getView()).setText(code);
        tap(DialogInterface.BUTTON_POSITIVE);
    }

    /** Runs the upload SendLogsApiService's alarm starts. */
    private void runScheduledLogUpload() {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The intent is taken from the PendingIntent of the next scheduled alarm, so the test
        // needs an alarm to have been scheduled first.
        Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // The check that the alarm targets the log service keeps the test from running some other
        // scheduled job.
        assertEquals(SendLogsApiService.class.getName(), intent.getComponent().getClassName());
        upload(intent);
    }

    /** SendLogsApiService run with the intent, until it has stopped itself. */
    private static void upload(Intent intent) {
        // The service is created and given one start command with flags 0 and start id 1.
        SendLogsApiService service = Robolectric.buildService(SendLogsApiService.class, intent).create().startCommand(0, 1).get();
        // The upload is asynchronous, so the wait lasts until the service calls stopSelf.
        assertTrue(waitUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    private static boolean keepsScreenOn(Activity activity) {
        // The window's layout flags are masked with FLAG_KEEP_SCREEN_ON, and any set bit means the
        // display is kept on.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        // The bitmap is copied row by row into an int array, with the width as the stride, which
        // is the ARGB form RGBLuminanceSource takes.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white for QRCodeReader. If no QR code
        // is found, ZXing throws, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
