/*
 * Tests how SplashActivity routes the launcher intent, the app's own links and push extras. The
 * launch helper builds the splash, answers its permission prompt, and returns the intent the
 * splash started next. The link helper first checks that the manifest sends the link to
 * SplashActivity. Preferences saved before launch choose the route: logged in goes to Home or a
 * ticket screen, logged out goes to Login carrying the link. The last test answers the permission
 * prompt by hand to show that denied photos send the user to Settings while denied notifications
 * do not block the launch.
 */
package jp.quatedor.ticket.activity;

import static jp.quatedor.ticket.TestSupport.grantRequestedPermissions;
import static jp.quatedor.ticket.TestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.smartticket.SmartTicketActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.activity.web.TicketReceiveDispNoActivity;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** The launcher and the app's links, routed by SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * The application through which every test sets preferences and looks up strings.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test: the field is static, so a query stored by the logged-out link test
     * would otherwise still be set in later tests.
     */
    @After
    public void forgetPendingHandOver() {
        // Splash keeps a reception link's query app-wide for the registration page.
        TicketApplication.RegisterUserInfoActivity_mDistributionQuery = "";
    }

    /** Starts the splash with this intent, allows its permission prompt, and returns the next screen. */
    private static Intent launch(Intent intent) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The wait's result is not asserted here; nextStartedActivity then returns whatever the
        // splash started.
        TestSupport.waitUntil(() -> grantRequestedPermissions(splash));
        return nextStartedActivity();
    }

    /** A tapped link of the app, delivered to the activity the manifest names for it. */
    private Intent link(String uri) {
        // BROWSABLE is added as it is for a link tapped in a browser, so only manifest entries
        // that accept such links can match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        // Fails, with the URI as the message, if the manifest routes the link anywhere other than
        // SplashActivity.
        assertEquals(uri, SplashActivity.class.getName(), target.activityInfo.name);
        // An explicit class, so the activity that Robolectric builds receives this exact intent.
        return view.setClassName(app, target.activityInfo.name);
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void launcherIntentLoggedInChecksSessionAndOpensHome() {
        StandInServer server = TestSupport.server();
        // What LoginActivity leaves after fan01 logged in on this device.
        TestSupport.loggedIn("uuid-0001", "T0001");
        // Marking the name as entered, together with the stored login, is the state in which the
        // splash opens Home.
        PreferenceHelper.setInputNameStatus(app, true);

        Intent next = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertEquals(HomeActivity.class.getName(), screen(next));
        // Because the default is true, this fails if the extra is missing; the splash has already
        // checked the login, so Home is told not to check it again.
        assertEquals(false, next.getBooleanExtra("ARG_NEED_CHECKLOGIN", true));
        // The version check sends the app's version in the header named v.
        assertEquals("6.3.8", server.state().lastRequest("/api/version_check").headers.get("v"));
        assertEquals("uuid-0001", server.state().lastRequest("/api/login_check").params.get("uuid"));
        // The launch creates the default notification channel.
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
    }

    @Test
    public void loggedOutLinkGoesToLoginWithTheLink() {
        TestSupport.server();
        // With the tutorial marked as seen, a logged-out launch goes to Login instead of the
        // walkthrough that a first start opens.
        PreferenceHelper.saveTutorialViewed(app, true);
        Uri reception = Uri.parse("quatedorticket://reception/receive?session_id=seed-session-0001");

        Intent next = launch(link(reception.toString()));

        assertEquals(LoginActivity.class.getName(), screen(next));
        // The link travels on to Login unchanged as ARG_URI.
        assertEquals(reception, next.getParcelableExtra("ARG_URI"));
        // Kept for the registration page, should the user sign up instead.
        assertEquals("session_id=seed-session-0001", TicketApplication.RegisterUserInfoActivity_mDistributionQuery);
    }

    @Test
    public void loggedInLinksAndPushOpenTheirScreens() {
        TestSupport.server();
        TestSupport.loggedInForHome("uuid-0001", "T0001");
        // The tickets on this device, as Home saved them from the server.
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
        // The links below can only be resolved once concert 1003 is in the local table.
        assertTrue(TestSupport.waitUntil(() -> new ConcertInboundTable().getByItemId(app, "1003") != null));
        // A local row id, read back so it can be compared with the ARG_CONCERT_ID the splash
        // sends.
        long concert1001 = new ConcertInboundTable().getByItemId(app, "1001").getRecordId();

        // The path 1001.3002 names concert 1001 and ticket 3002, which opens at pager index 1 of
        // order A0001.
        Intent ticket = launch(link("quatedorticket://ticket/1001.3002"));
        assertEquals(TicketActivity.class.getName(), screen(ticket));
        assertEquals(concert1001, ticket.getLongExtra("ARG_CONCERT_ID", -1));
        assertEquals("A0001", ticket.getStringExtra("ARG_ORDER_NO"));
        assertEquals(1, ticket.getIntExtra("ARG_PAGER_INDEX", -1));

        // ticket_tkid finds the same ticket from the ticket id alone.
        Intent byTkid = launch(link("quatedorticket://ticket_tkid/3002"));
        assertEquals(TicketActivity.class.getName(), screen(byTkid));
        assertEquals(1, byTkid.getIntExtra("ARG_PAGER_INDEX", -1));

        // Concert 1003 routes to SmartTicketActivity instead of TicketActivity.
        assertEquals(SmartTicketActivity.class.getName(), screen(launch(link("quatedorticket://ticket/1003.3004"))));

        // The order number comes from the path as orderno, and tid is the stored T0001.
        Intent receive = launch(link("quatedorticket://receiveticket/D0001"));
        assertEquals(TicketReceiveDispNoActivity.class.getName(), screen(receive));
        assertEquals("D0001", receive.getStringExtra("orderno"));
        assertEquals("T0001", receive.getStringExtra("tid"));

        Uri fingerprint = Uri.parse("quatedorticket://fingerprintauth");
        // The fingerprint link goes to Home with the link attached as ARG_URI.
        Intent home = launch(link(fingerprint.toString()));
        assertEquals(HomeActivity.class.getName(), screen(home));
        assertEquals(fingerprint, home.getParcelableExtra("ARG_URI"));

        // The push extras are passed on to Home unchanged.
        Intent push = launch(new Intent(app, SplashActivity.class).putExtra("ARG_MESSAGEID", "m1")
                .putExtra("ARG_MESSAGE", "New tickets").putExtra("ARG_URL", "http://localhost:18765/pages/news.php")
                .putExtra("ARG_STATUS", "1"));
        assertEquals(HomeActivity.class.getName(), screen(push));
        assertEquals("New tickets", push.getStringExtra("ARG_MESSAGE"));
        assertEquals("http://localhost:18765/pages/news.php", push.getStringExtra("ARG_URL"));
    }

    /** The user answers the permission prompt: only the permissions in granted are allowed. */
    private static void answerPermissionPrompt(Activity activity, String... granted) {
        TestSupport.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Results line up index by index with the requested permissions. For a request for
        // READ_MEDIA_IMAGES and then POST_NOTIFICATIONS, with only POST_NOTIFICATIONS granted, the
        // array is DENIED, GRANTED.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(granted).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The same request code and permission array are handed back, as the system does when the
        // user answers the prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void deniedPhotosPermissionLoopsToSettingsButDeniedNotificationsDoNotBlock() {
        TestSupport.server();
        PreferenceHelper.saveTutorialViewed(app, true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Only notifications are granted, so the photo permission is denied and the splash shows
        // its dialog.
        answerPermissionPrompt(splash, Manifest.permission.POST_NOTIFICATIONS);
        AlertDialog dialog = TestSupport.latestDialog();
        assertEquals(app.getString(R.string.dialog_title_finish_insufficient_privileges),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page opened is this package's own details page, so the user can allow
        // photos there.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(splash.isFinishing());

        // A second start on which only photos are granted reaches Login, so a denied notification
        // permission does not block the launch.
        Activity again = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        answerPermissionPrompt(again, Manifest.permission.READ_MEDIA_IMAGES);
        assertEquals(LoginActivity.class.getName(), screen(nextStartedActivity()));
    }
}
