/*
 * Checks the stamp check screen from two sides. First, it is reached from the support page's hook
 * link, and the stored result then reaches the server in the next login_check request. Second,
 * StampCheckActivity classifies presses by point count, a press timeout, and a device without
 * multitouch. tapLink hands a hook URL to the page's WebViewClient, press lands points one after
 * another through TestSupport.press, and shownResult reads the text ResultFragment puts into the
 * screen's second child. The multitouch feature flag is set in the shadow package manager before a
 * screen is built, because the unsupported case is shown as soon as the screen opens.
 */
package jp.quatedor.ticket.activity.stampcheck;

import static jp.quatedor.ticket.TestSupport.nextStartedActivity;
import static jp.quatedor.ticket.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.VersionActivity;
import jp.quatedor.ticket.activity.web.SupportActivity;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/**
 * The stamp check, from the settings page hook to the code the server gets with the next
 * login check; then how a press is judged.
 */
@RunWith(RobolectricTestRunner.class)
public class StampCheckTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A tap on a hook link of the page. */
    private static boolean tapLink(Activity activity, int hookId) {
        WebView web = activity.findViewById(R.id.webview);
        // Returns what the WebViewClient answers: true means the app handled the URL itself
        // instead of letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, activity.getString(hookId));
    }

    /** Fingers (or the stamp's feet) land one after another on the screen, then lift. */
    private static void press(Activity activity, int points) {
        float[][] at = new float[points][];
        for (int i = 0; i < points; i++) {
            // Point i lands at (100 + 80i, 300 + 40i), so three points fall at (100,300),
            // (180,340) and (260,380), each apart from the others.
            at[i] = new float[] {100 + 80 * i, 300 + 40 * i};
        }
        TestSupport.press(activity, at);
    }

    /** The result text ResultFragment shows, or null. */
    private static String shownResult(Activity activity) {
        // Depends on the layout: the content root's second child is the container the result
        // fragment goes into.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup container = (ViewGroup) ((ViewGroup) root).getChildAt(1);
        // An empty container means no result has been shown yet.
        return container.getChildCount() == 0 ? null : ((TextView) container.getChildAt(0)).getText().toString();
    }

    private static void multiTouch(boolean supported) {
        // Sets the platform feature for tracking five or more independent fingers.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND, supported);
    }

    @Test
    public void supportHookChecksStampAndNextLoginCheckSendsResult() {
        StandInServer server = TestSupport.server();
        // Logs in as fan01, whose server record is read at the end of the test.
        TestSupport.logIn(server, "fan01", "pass0101");
        multiTouch(true);
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();

        // The hook returns true, meaning the app opened StampCheckActivity itself.
        assertTrue(tapLink(support, R.string.url_fook_support_stamp_check));
        Intent started = nextStartedActivity();
        assertEquals(StampCheckActivity.class.getName(), started.getComponent().getClassName());
        StampCheckActivity check = Robolectric.buildActivity(StampCheckActivity.class, started).setup().get();
        press(check, 3);
        // Waited for rather than checked at once, because three points are expected to give the
        // success text.
        assertTrue(waitUntil(() -> check.getString(R.string.stamp_check_result_success).equals(shownResult(check))));
        // The same result is also kept in preferences, and the next login check reads it from
        // there.
        assertEquals(ResultFragment.ResultType.SUCCESS, PreferenceHelper.getStampResult(context));

        // Back on the settings page the version link opens a screen that checks the login.
        assertTrue(tapLink(support, R.string.url_fook_support_version_info));
        Intent version = nextStartedActivity();
        assertEquals(VersionActivity.class.getName(), version.getComponent().getClassName());
        // Building VersionActivity is enough to make it send a login_check request.
        Robolectric.buildActivity(VersionActivity.class, version).setup();
        assertTrue(waitUntil(() -> server.state().lastRequest("/api/login_check") != null));
        // After a successful check the request carries "0", and the server stores 0 for the user.
        assertEquals("0", server.state().lastRequest("/api/login_check").params.get("stamp_check_status"));
        assertEquals(0, server.state().user("fan01").stamp_check_status);
    }

    @Test
    public void pressIsJudgedByItsPointCount() {
        multiTouch(true);
        // Two points give FAILURE and one gives NO_TOUCH. Preferences are read without waiting, so
        // the result is stored as the press ends.
        press(Robolectric.buildActivity(StampCheckActivity.class).setup().get(), 2);
        assertEquals(ResultFragment.ResultType.FAILURE, PreferenceHelper.getStampResult(context));

        press(Robolectric.buildActivity(StampCheckActivity.class).setup().get(), 1);
        assertEquals(ResultFragment.ResultType.NO_TOUCH, PreferenceHelper.getStampResult(context));

        // Nobody presses within the time limit.
        StampCheckActivity idle = Robolectric.buildActivity(StampCheckActivity.class).setup().get();
        // Advancing the looper by the screen's own timeout constant lets its no-touch timer fire.
        ShadowLooper.idleMainLooper(StampCheckActivity.NO_TOUCH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(idle.getString(R.string.stamp_check_result_no_touch), shownResult(idle));

        // A screen that takes no more than two touches cannot read a stamp.
        multiTouch(false);
        StampCheckActivity unsupported = Robolectric.buildActivity(StampCheckActivity.class).setup().get();
        // With multitouch off, the unsupported text is shown right after setup, with no press at
        // all, and the result is stored too.
        assertEquals(unsupported.getString(R.string.stamp_check_result_unsupported), shownResult(unsupported));
        assertEquals(ResultFragment.ResultType.UNSUPPORTED, PreferenceHelper.getStampResult(context));
    }
}
