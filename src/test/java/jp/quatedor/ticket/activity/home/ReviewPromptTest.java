/*
 * Drives HomeActivity under Robolectric to check when it raises the store-review dialog. Each test
 * writes a last-stamp time, and sometimes a last-asked time, into PreferenceHelper. It then builds
 * Home through TestSupport.homeLoaded against the server set up before each test, and reads the
 * latest AlertDialog and the preferences. Stamp times come from ago(), so they are offsets back
 * from the wall clock at the moment the test runs.
 */
package jp.quatedor.ticket.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/**
 * The store-review prompt: Home asks for a review when the last stamp is three hours old.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    /**
     * One hour in milliseconds. The long literal makes every product with it long, so 100 * 24 *
     * HOUR, which is 8,640,000,000, does not overflow int.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        // Kept for home(), which passes it to TestSupport.homeLoaded.
        server = TestSupport.server();
        // Runs before every test, so each test starts logged in for Home with these two
        // identifiers.
        TestSupport.loggedInForHome("uuid-0001", "T0001");
    }

    @Test
    public void aStampThreeHoursAgoAsksForAReviewInTheStore() {
        // Four hours back is past the three-hour threshold, so Home should ask.
        PreferenceHelper.saveLastStamp(app, ago(4 * HOUR));
        HomeActivity home = home();

        AlertDialog dialog = reviewDialog();
        assertEquals("アプリの評価", shadowOf(dialog).getTitle().toString());
        // Showing the prompt empties the saved stamp time and leaves a non-empty open-review value
        // behind.
        assertEquals("", PreferenceHelper.getLastStamp(app));
        assertFalse(PreferenceHelper.getOpenReview(app).isEmpty());

        // The positive button opens the store page for the app's own package with a plain
        // ACTION_VIEW intent.
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=jp.quatedor.ticket", store.getDataString());
    }

    @Test
    public void laterClosesAndContactOpensTheSupportPage() {
        PreferenceHelper.saveLastStamp(app, ago(4 * HOUR));
        HomeActivity home = home();
        reviewDialog();
        // The negative button only closes the dialog and starts nothing.
        TestSupport.tap(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(home).getNextStartedActivity());

        // Empties the open-review value the first prompt left, so the second Home is judged on the
        // fresh stamp alone and not on the recent ask.
        PreferenceHelper.saveOpenReview(app, "");
        PreferenceHelper.saveLastStamp(app, ago(4 * HOUR));
        home = home();
        reviewDialog();
        // The neutral button opens DefaultWebActivity for a result, with the local server's
        // contact page in ARG_URL.
        TestSupport.tap(DialogInterface.BUTTON_NEUTRAL);
        Intent contact = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(DefaultWebActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals("http://localhost:18765/site/contact.php", contact.getStringExtra("ARG_URL"));
    }

    @Test
    public void noPromptForAYoungStampOrWithinHalfAYearOfTheLast() {
        // Two hours is under the three-hour threshold.
        String twoHoursAgo = ago(2 * HOUR);
        PreferenceHelper.saveLastStamp(app, twoHoursAgo);
        home();
        // Robolectric resets shadow state between tests, so null here means no dialog was shown in
        // this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A stamp that is too young is left exactly as saved.
        assertEquals(twoHoursAgo, PreferenceHelper.getLastStamp(app));

        // Asked 100 days ago: the old stamp is dropped without asking again.
        PreferenceHelper.saveOpenReview(app, ago(100 * 24 * HOUR));
        PreferenceHelper.saveLastStamp(app, ago(4 * HOUR));
        home();
        // One hundred days is within half a year, so no dialog appears even though the stamp is
        // four hours old.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", PreferenceHelper.getLastStamp(app));
    }

    private static String ago(long millis) {
        // The form the ticket screens store the stamp time in.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
    }

    /** Home; the prompt is decided in its onResume (its contents load is let finish). */
    private HomeActivity home() {
        return TestSupport.homeLoaded(server).get();
    }

    private static AlertDialog reviewDialog() {
        // Fails with a NullPointerException, not an assertion, when no dialog was shown, because
        // the null is dereferenced on the next line.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
