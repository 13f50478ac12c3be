/*
 * Tests how the server's version answer is handled at launch in SplashActivity and again on Home.
 * When both values passed to setVersions are 9.0.0 the update is forced: the dialog opens the
 * store and the splash finishes. With 0.1.0 as the second value the update is optional, and its
 * Later button lets the launch carry on. AbstractBaseActivity.mIsMyAppCall is static state shared
 * by the splash and Home, so it is reset between steps and after each test.
 */
package jp.quatedor.ticket.activity;

import static jp.quatedor.ticket.TestSupport.grantRequestedPermissions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.walkthrough.WalkthroughActivity;
import standin.server.StandInServer;

/** The version answer of the server, at launch (SplashActivity) and on Home. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The flag is static and outlives the test, so it is reset here so that a later test's Home
     * runs its own check.
     */
    @After
    public void forgetUpdateDialog() {
        // The update dialogs set this app-wide flag; Home clears it when it pauses.
        AbstractBaseActivity.mIsMyAppCall = false;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Activity launch() {
        return Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    @Test
    public void forcedUpdateOpensStoreAndCloses() {
        StandInServer server = TestSupport.server();
        // Both values are 9.0.0, so the update is forced.
        server.state().setVersions("9.0.0", "9.0.0");

        Activity splash = launch();

        AlertDialog dialog = TestSupport.latestDialog();
        assertEquals(app.getString(R.string.message_get_newversion), message(dialog));
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        Intent store = TestSupport.nextStartedActivity();
        // The positive button opens the store page from url_googleplay as a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.url_googleplay), store.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalUpdateLetsLaunchGoOnAndHomeAsksToo() {
        StandInServer server = TestSupport.server();
        // The second value is 0.1.0, so the update is optional and the launch can go on.
        server.state().setVersions("9.0.0", "0.1.0");

        // Splash: "Later" goes on with the launch (a first start: the walkthrough).
        Activity splash = launch();
        // The result is unused; the call only waits until the update dialog is showing.
        TestSupport.latestDialog();
        TestSupport.tap(DialogInterface.BUTTON_NEGATIVE);
        // After Later, the splash goes on to its permission prompt.
        TestSupport.waitUntil(() -> grantRequestedPermissions(splash));
        assertEquals(WalkthroughActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());

        // Home checks again on a later resume (Splash's dialog made the first one skip the check).
        AbstractBaseActivity.mIsMyAppCall = false;
        // Stores a login ready for Home, so that Home's setup reaches its own version check.
        TestSupport.loggedInForHome("uuid-0001", "T0001");
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        AlertDialog dialog = TestSupport.latestDialog();
        assertEquals(app.getString(R.string.message_get_newversion), message(dialog));
        // The negative button is labelled Later, which marks this dialog as the optional one.
        assertEquals(app.getString(R.string.button_later), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
