/*
 * Tests what screens do when /api/login_check reports that the stored login has ended. Home,
 * Splash and the web screens send the saved uuid, wipe it, and show the logged-out dialog; its OK
 * button opens LoginActivity and finishes the screen. TicketApplication.mLoggedOutDialogShowing is
 * app-wide state, so when two screens both hear the answer only one dialog appears. The last test
 * feeds made-up codes into SplashActivity.onLoadFinished to pin down which codes log out, which
 * bring a retry dialog, and which let the launch go on.
 */
package jp.quatedor.ticket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.web.NotesActivity;
import jp.quatedor.ticket.activity.web.UserInfoActivity;
import jp.quatedor.ticket.api.logincheck.LoginCheckApiResult;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** The session check, and the forced logout when the server has ended the login. */
@RunWith(RobolectricTestRunner.class)
public class SessionCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** fan03 logged in on this device earlier; the server has since ended that login. */
    private void endedSessionOfFan03() {
        // Stores uuid-0003 and T0003 as a logged-in user ready for Home; the server answers the
        // session check for that uuid as an ended login.
        TestSupport.loggedInForHome("uuid-0003", "T0003");
    }

    @Test
    public void sessionEndedOnServerShowsLoggedOutDialogWipesAndOpensLogin() {
        StandInServer server = TestSupport.server();
        endedSessionOfFan03();

        // Home runs the session check from its setup, with no further step from the test.
        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();

        AlertDialog dialog = TestSupport.latestDialog();
        assertEquals(app.getString(R.string.dialog_message_loggedout),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The check carried the uuid that was stored on the device.
        assertEquals("uuid-0003", server.state().lastRequest("/api/login_check").params.get("uuid"));
        // The uuid is already wiped before the user taps OK.
        assertEquals("", PreferenceHelper.getUuid(app));
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void launchWithEndedSessionGoesToLogin() {
        TestSupport.server();
        endedSessionOfFan03();

        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        TestSupport.waitUntil(() -> TestSupport.grantRequestedPermissions(splash));

        // With the login ended, the launch goes to LoginActivity, not to Home.
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferenceHelper.getUuid(app));
    }

    @Test
    public void screensCheckingTheSessionShowOneLoggedOutDialogAndWipe() {
        StandInServer server = TestSupport.server();
        endedSessionOfFan03();

        Activity notes = Robolectric.buildActivity(NotesActivity.class, new Intent(app, NotesActivity.class)).setup().get();
        Activity userInfo = Robolectric.buildActivity(UserInfoActivity.class, new Intent(app, UserInfoActivity.class)).setup().get();
        // Both screens hear 804; the second answer shows no second dialog.
        assertTrue(TestSupport.waitUntil(() -> server.state().requests("/api/login_check").size() == 2));
        // Half a second more for both answers to be handled; a second dialog would appear within
        // this window.
        long settled = System.currentTimeMillis() + 500;
        TestSupport.waitUntil(() -> System.currentTimeMillis() > settled);
        // Exactly one dialog across both screens, even though both were told the login had ended.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        assertEquals("", PreferenceHelper.getUuid(app));

        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        // Either screen may own the dialog, so it is enough for one of them to finish.
        assertTrue(notes.isFinishing() || userInfo.isFinishing());
        // The app-wide flag is cleared after the tap, so a later ended session can show the dialog
        // again.
        assertFalse(TicketApplication.mLoggedOutDialogShowing);
    }

    /** Answers of the session check the stand-in server does not give, as LoginCheckApi parses them. */
    @Test
    public void logoutCodesEndTheLoginRetryCodesAskAgainOthersPass() {
        TestSupport.server();
        PreferenceHelper.saveDeviceToken(app, "device-token-0001");
        PreferenceHelper.saveUuid(app, "uuid-0001");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The test only waits for the permission request and never answers it, so the splash stays
        // where it is while answers are fed in.
        TestSupport.waitUntil(() -> shadowOf(splash).getLastRequestedPermission() != null);

        for (int code : new int[] {804, 805, 806, 807, 808, 809, 810, 813, 801, 811, 812, 802, 803, 815}) {
            // The uuid is stored again on every round, because a logout code wipes it.
            PreferenceHelper.saveUuid(app, "uuid-0001");
            // The dialog count before this code, so that only a dialog added by this answer is
            // counted.
            int dialogs = ShadowAlertDialog.getShownDialogs().size();
            splash.onLoadFinished(null, LoginCheckApiResult.fromJSON(
                    "{\"status\":false,\"code\":" + code + ",\"message\":\"m\"}", LoginCheckApiResult.class));
            // Idles the main looper so that work posted by onLoadFinished runs before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            // Worked example: 807 lies within 804..810, so it logs out, and so does 813. 802 and
            // 815 are neither logout nor retry codes, so the uuid stays and no dialog is added.
            boolean logout = code >= 804 && code <= 810 || code == 813;
            boolean retry = code == 801 || code == 811 || code == 812;
            assertEquals("code " + code, logout ? "" : "uuid-0001", PreferenceHelper.getUuid(app));
            // A retry code adds exactly one dialog; every other code adds none.
            assertEquals("code " + code, retry ? dialogs + 1 : dialogs, ShadowAlertDialog.getShownDialogs().size());
            if (retry) {
                // The retry dialog is dismissed so that it is not left showing for the next code.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        }
    }
}
