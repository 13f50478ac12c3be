/*
 * Robolectric tests of the vaccination features, run against the server from TestSupport.server():
 * storing the certificate at home start, the certificate dialog opened from a ticket's vaccine
 * icon, and the lock screen unlocked by stamp or by staff passcode. Most tests log in, fetch the
 * certificate and contents, and open TicketActivity through openTicket, then click the vaccine
 * icon and build the lock screen from the intent the ticket screen started, through startedLock.
 * Every screen is built through the Screens rule, which closes it after the test. Results are
 * checked in the preferences and in both ticket tables through assertVaccineChecked.
 */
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
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.api.vaccinecertificate.VaccineCertificateApi;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.file.StampImageManager;
import jp.quatedor.ticket.stamp.UnlockStampView;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * The vaccination job: the certificate fetched at home start, the certificate dialog of a
 * ticket, and the lock screen unlocked by stamp or by passcode, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class VaccinationJobsTest {

    /** Every screen a test builds; closed afterwards so no loader of it outlives the test. */
    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();

    @Test
    public void homeStartStoresTheCertificate() {
        TestSupport.server();
        // Only the login is saved here, so the certificate must come from the home screen's own
        // start.
        TestSupport.loggedIn("uuid-0001", "T0001");

        // Building HomeActivity starts the certificate fetch; the test then waits on the
        // inoculation date, the field stored last.
        screens.build(HomeActivity.class, new Intent(context(), HomeActivity.class));

        // The inoculation date is the last of the four fields the API's parse() stores.
        TestSupport.waitUntil(() -> !PreferenceHelper.getVaccineInoculationDate(context()).isEmpty());
        // This user's certificate has status 2 in the answer, and it is stored as given.
        assertEquals(2, PreferenceHelper.getVaccineStatus(context()));
        assertTrue(PreferenceHelper.getVaccineImage(context()).startsWith("iVBORw0KGgo"));
        assertEquals("2099-12-31 23:59:59", PreferenceHelper.getVaccineExpiredAt(context()));
        assertEquals("2021-10-01 00:00:00", PreferenceHelper.getVaccineInoculationDate(context()));
    }

    @Test
    public void vaccineIconShowsTheCertificate() {
        TestSupport.server();
        // openTicket already waits until the vaccine icon has its click listener, so the click
        // below reaches it.
        TicketActivity ticket = openTicket("uuid-0010", "T0010", "3810").get();

        ticket.findViewById(R.id.vaccine_status).performClick();

        // The certificate is shown as a dialog, so it is taken from ShadowDialog rather than from
        // the started activities.
        Dialog certificate = ShadowDialog.getLatestDialog();
        assertTrue(certificate.isShowing());
        assertNotNull(((ImageView) certificate.findViewById(R.id.vaccine_certificate)).getDrawable());
        // The certificate's text view shows the last inoculation date in Japanese, with the date
        // formatted from the stored value.
        assertEquals("最終接種日：2021年10月01日", ((TextView) certificate.findViewById(R.id.vaccine_expired_at)).getText().toString());
    }

    @Test
    public void stampUnlocksTheTicketAndReturnsToTheTicketScreen() {
        TestSupport.server();
        // The controller is kept so that the ticket screen can be paused and resumed around the
        // delivered result.
        ActivityController<TicketActivity> screen = openTicket("uuid-0008", "T0008", "3811");

        screen.get().findViewById(R.id.vaccine_status).performClick();
        VaccineLockActivity lock = startedLock(screen.get());
        UnlockStampView stampView = lock.findViewById(R.id.unlock_page_main);
        // Three fingers in the shape of the stamp group's coordinates (0.2,0.3) (0.5,0.8) (0.8,0.3).
        TestSupport.press(stampView, new float[][] {{100, 150}, {250, 400}, {400, 150}});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The lock screen finishes by itself once the stamp matches, so the test waits for that.
        TestSupport.waitUntil(lock::isFinishing);

        assertVaccineChecked("3811");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        // The result intent carries the unlocked ticket's id under CURRENT_TICKET.
        assertEquals("3811", shadowOf(lock).getResultIntent().getStringExtra("CURRENT_TICKET"));
        screen.pause();
        // The result is delivered between pause and resume, the way the ticket screen would
        // receive it on coming back to the front.
        shadowOf(screen.get()).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        screen.resume();
        // After an OK result the ticket screen stays open.
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void staffPasscodeUnlocksTheTicket() {
        TestSupport.server();
        TicketActivity ticket = openTicket("uuid-0008", "T0008", "3811").get();

        ticket.findViewById(R.id.vaccine_status).performClick();
        VaccineLockActivity lock = startedLock(ticket);
        // The auth control opens the passcode dialog, and 1234 is the staff code.
        lock.findViewById(R.id.ticket_auth).performClick();
        AlertDialog passcode = TestSupport.latestDialog();
        ((EditText) shadowOf(passcode).getView()).setText("1234");
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        // Closing with the navigation button after the right code ends the lock screen with
        // RESULT_OK.
        lock.findViewById(R.id.nav_bar_right_button_close).performClick();

        assertVaccineChecked("3811");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
    }

    @Test
    public void withoutNetworkTheLockScreenShowsTheAlertAndKeepsItsOrderWhenTurned() {
        TestSupport.server();
        TicketActivity ticket = openTicket("uuid-0008", "T0008", "3811").get();
        ticket.findViewById(R.id.vaccine_status).performClick();
        // The lock intent is taken while the network is still up, and only then is the term moved
        // and the network removed.
        Intent lockIntent = shadowOf(ticket).getNextStartedActivityForResult().intent;
        // Concert 1102's offline term is moved later, so the lock screen opens outside it with no
        // network.
        TestSupport.offlineTermStartsLater("1102");
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        ActivityController<VaccineLockActivity> lock = screens.build(VaccineLockActivity.class, lockIntent);
        assertEquals(context().getString(R.string.alert_message_network_error),
                shadowOf(TestSupport.latestDialog()).getMessage().toString());
        Bundle saved = new Bundle();
        lock.saveInstanceState(saved);
        // The saved state keeps the order number from the lock intent, so a turned screen reopens
        // the same order.
        assertEquals(lockIntent.getStringExtra("ARG_ORDER_NO"), saved.getString("ARG_ORDER_NO"));
    }

    // ------------------------------------------------------------------------ rules

    @Test
    public void certificateAnswerRules() {
        TestSupport.server();
        // No certificate in the answer: what is stored stays.
        PreferenceHelper.saveVaccineStatus(context(), 1);
        // The answer for T0002 has no certificate, so the status stays 1 and no image is stored.
        new VaccineCertificateApi("T0002").request(context());
        assertEquals(1, PreferenceHelper.getVaccineStatus(context()));
        assertEquals("", PreferenceHelper.getVaccineImage(context()));

        // Once the stored expiry has passed, the answer's image is not kept; the rest is.
        PreferenceHelper.saveVaccineExpiredAt(context(), "2020-01-01 00:00:00");
        new VaccineCertificateApi("T0001").request(context());
        assertEquals(2, PreferenceHelper.getVaccineStatus(context()));
        assertEquals("", PreferenceHelper.getVaccineImage(context()));
        assertEquals("2099-12-31 23:59:59", PreferenceHelper.getVaccineExpiredAt(context()));

        // A certificate without an image: its dates are kept all the same.
        new VaccineCertificateApi("T0009").request(context());
        assertEquals("2030-03-31 23:59:59", PreferenceHelper.getVaccineExpiredAt(context()));
        assertEquals("2022-01-01 00:00:00", PreferenceHelper.getVaccineInoculationDate(context()));
    }

    // ------------------------------------------------------------------------ helpers

    private static Context context() {
        // Every helper and test reads and writes the preferences of this one application context.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in, fetches the certificate and the contents as HomeActivity's start does (contents
     * saved as HomeActivity saves them, then the stamp images), and opens the ticket's screen as
     * the list does.
     */
    private ActivityController<TicketActivity> openTicket(String uuid, String tid, String tkid) {
        TestSupport.loggedIn(uuid, tid);
        // The certificate is fetched before the contents, the same order as at home start, so the
        // ticket page finds it stored when it binds the vaccine icon.
        new VaccineCertificateApi(tid).request(context());
        TestSupport.loadContents(uuid);
        // The stamp images are written after the contents are saved, because the stamp views of
        // the lock screen draw from them.
        StampImageManager.updateAll(context());

        ActivityController<TicketActivity> screen = screens.build(TicketActivity.class, TestSupport.ticketIntent(tkid));
        // The page binds its vaccine icon once the pager has laid it out.
        assertTrue(TestSupport.waitUntil(() -> screen.get().findViewById(R.id.vaccine_status) != null
                && screen.get().findViewById(R.id.vaccine_status).hasOnClickListeners()));
        return screen;
    }

    /** The lock screen the ticket screen started (request code 264), built from that intent. */
    private VaccineLockActivity startedLock(Activity ticket) {
        // The started-for-result record is taken, rather than peeked at, so each call reads the
        // next screen started.
        ShadowActivity.IntentForResult started = shadowOf(ticket).getNextStartedActivityForResult();
        assertEquals(VaccineLockActivity.class.getName(), started.intent.getComponent().getClassName());
        // 264 is the request code the ticket screen uses for the lock screen.
        assertEquals(264, started.requestCode);
        VaccineLockActivity lock = screens.build(VaccineLockActivity.class, started.intent).get();
        // The test waits until the stamp area exists, so that callers can press it.
        assertTrue(TestSupport.waitUntil(() -> lock.findViewById(R.id.unlock_page_main) != null));
        return lock;
    }

    private static void assertVaccineChecked(String tkid) {
        // Both TicketTable and TicketInboundTable must carry the vaccine-check flag, so the unlock
        // is checked in both tables.
        assertTrue(new TicketTable().getByItemId(context(), tkid).getVaccineCheckFlag());
        assertTrue(new TicketInboundTable().getByItemId(context(), tkid).getVaccineCheckFlag());
    }
}
