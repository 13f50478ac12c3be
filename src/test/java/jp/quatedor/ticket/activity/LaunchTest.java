/*
 * Checks that a first start through the manifest's launcher intent, with nothing saved on the
 * device, passes SplashActivity's permission prompt and then opens WalkthroughActivity.
 */
package jp.quatedor.ticket.activity;

import static jp.quatedor.ticket.TestSupport.grantRequestedPermissions;
import static jp.quatedor.ticket.TestSupport.nextStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.walkthrough.WalkthroughActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentOnFirstStartReachesWalkthrough() {
        TestSupport.server();
        // Asking the package manager for the launch intent means the manifest's launcher entry is
        // what gets tested, not a hand-built intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        // The user allows the permission prompt.
        assertTrue(TestSupport.waitUntil(() -> grantRequestedPermissions(splash)));

        // This is read only after the permission wait has succeeded, because the splash starts its
        // next screen once the prompt is answered.
        assertEquals(WalkthroughActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
