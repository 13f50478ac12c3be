package jp.quatedor.ticket.activity.walkthrough;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.SplashActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.tutorial.TutorialActivity;
import jp.quatedor.ticket.activity.tutorial.TutorialTicketActivity;
import jp.quatedor.ticket.activity.web.DefaultWebActivity;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** The walkthrough of a first start and the tutorials. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    /**
     * Robolectric's application, used by every test for preferences, permission grants and
     * building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The shown button with this text. */
    private static View button(Activity activity, int text) {
        // Searches the whole window from the decor view, so buttons on any pager page are
        // reachable. It returns null when no shown TextView carries the string of that resource.
        return find(activity.getWindow().getDecorView(), activity.getString(text));
    }

    /**
     * Depth-first search that visits children in index order. The first match wins, so when two
     * shown views share a text, the one earlier in the tree is returned.
     */
    private static View find(View root, String text) {
        // isShown is false when the view or any ancestor is not VISIBLE, so hidden copies of a
        // label are skipped. contentEquals compares with the CharSequence as it stands, so styled
        // text still matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) {
            return root;
        }
        // Only containers are descended. A Button is a TextView, so it matches or fails at the
        // check above.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void alternateProviderLoginFromWalkthroughLogsIn() {
        // Kept so the login request can be inspected at the end of the test.
        StandInServer server = TestSupport.server();
        // Set before setup(), because setup runs the activity's onCreate, onStart and onResume
        // straight away.
        PreferenceHelper.saveDeviceToken(app, "device-token-0001");
        Activity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class,
                new Intent(app, WalkthroughActivity.class)).setup().get();
        ViewPager pager = walkthrough.findViewById(R.id.tutorial_pager);
        // Four walkthrough pages in all. Next moves the pager from index 0 to index 1.
        assertEquals(4, pager.getAdapter().getCount());
        button(walkthrough, R.string.label_next).performClick();
        assertEquals(1, pager.getCurrentItem());

        walkthrough.findViewById(R.id.eplus_login).performClick();
        // Taken from the activity shadow rather than from TestSupport, because the login is
        // started for a result and the request code is needed.
        ShadowActivity.IntentForResult started = shadowOf(walkthrough).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4096, started.requestCode);
        // The boolean extra must be present and true. If it were missing, the default false would
        // fail this assertion.
        assertTrue(started.intent.getBooleanExtra("ARG_MODE", false));

        // The partner ID logs in through the stand-in server.
        TestSupport.nextStartedActivity();
        // Granted before the login screen is built, so its setup runs with the permission already
        // held.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        // Built from the captured intent, extras included, exactly as the walkthrough asked for
        // it.
        Activity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        ((TextView) login.findViewById(R.id.login_input_id)).setText("partner01");
        ((TextView) login.findViewById(R.id.login_input_password)).setText("pass0101");
        login.findViewById(R.id.login_button_login).performClick();
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertEquals("eplus", server.state().lastRequest("/api/login").params.get("playguide"));
        // The uuid the server returned for partner01 has been written to preferences.
        assertEquals("uuid-0001", PreferenceHelper.getUuid(app));
    }

    @Test
    public void walkthroughButtonsOpenLoginRegisterAndFaq() {
        // A hand-over deep link given to the walkthrough. It must reach the login screen
        // unchanged.
        Uri link = Uri.parse("quatedorticket://reception/receive?session_id=seed-session-0001");
        Activity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class,
                new Intent(app, WalkthroughActivity.class).putExtra("ARG_URI", link)).setup().get();
        ViewPager pager = walkthrough.findViewById(R.id.tutorial_pager);
        // Jumps to the last page (index 3 of 4). waitUntil then polls until a shown FAQ button
        // exists, so the click below finds one.
        pager.setCurrentItem(3);
        TestSupport.waitUntil(() -> button(walkthrough, R.string.label_faq) != null);

        button(walkthrough, R.string.label_faq).performClick();
        // FAQ starts an intent whose data is the FAQ link resource.
        assertEquals(app.getString(R.string.link_faq), TestSupport.nextStartedActivity().getDataString());

        // The start button takes the link on to the login screen.
        button(walkthrough, R.string.label_start).performClick();
        Intent login = TestSupport.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The same Uri object value arrives as the login's ARG_URI extra.
        assertEquals(link, login.getParcelableExtra("ARG_URI"));

        // Register: the mail page, with a pending hand-over's query.
        TicketApplication.RegisterUserInfoActivity_mDistributionQuery = "session_id=seed-session-0001";
        // The static query set just above is appended to the mail registration URL, which gives
        // input_mail.php?session_id=seed-session-0001 in ARG_URL.
        button(walkthrough, R.string.label_register).performClick();
        Intent register = TestSupport.nextStartedActivity();
        assertEquals(DefaultWebActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("http://localhost:18765/appli/v2/regist/input_mail.php?session_id=seed-session-0001",
                register.getStringExtra("ARG_URL"));
        // The field is static and outlives this test, so it is put back to empty for the tests
        // that follow.
        TicketApplication.RegisterUserInfoActivity_mDistributionQuery = "";
    }

    @Test
    public void tutorialStartButtonMarksSeenAndRestartsWithTheLink() {
        Activity ticketTutorial = Robolectric.buildActivity(TutorialTicketActivity.class,
                new Intent(app, TutorialTicketActivity.class)).setup().get();
        // Check history opens the my-page ticket URL with ?langtype=en appended under the test's
        // locale.
        button(ticketTutorial, R.string.label_check_history).performClick();
        assertEquals(app.getString(R.string.url_mypage_ticket) + "?langtype=en", TestSupport.nextStartedActivity().getDataString());
        button(ticketTutorial, R.string.label_show_help).performClick();
        assertEquals(TutorialActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        // Show help both starts TutorialActivity and finishes the ticket tutorial.
        assertTrue(ticketTutorial.isFinishing());

        Uri link = Uri.parse("quatedorticket://ticket_tkid/3002");
        Activity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(app, TutorialActivity.class).putExtra("ARG_URI", link)).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_pager);
        // The start button is asserted visible only after the pager reaches index 3.
        pager.setCurrentItem(3);
        View start = tutorial.findViewById(R.id.login_button_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();

        Intent splash = TestSupport.nextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(link, splash.getParcelableExtra("ARG_URI"));
        // One tap starts the splash with the link, sets the tutorial-viewed preference and
        // finishes the tutorial screen.
        assertTrue(PreferenceHelper.getTutorialViewed(app));
        assertTrue(tutorial.isFinishing());
    }
}
