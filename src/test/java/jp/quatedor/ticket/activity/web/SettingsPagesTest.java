/*
 * Checks the web pages reached from Home's settings tab, side menu and info button, plus the
 * fingerprintauth link. Each test starts from a Home loaded for a logged-in user in setUp and
 * clicks a control. It then builds the screen Home recorded as started and checks the URL its web
 * view loaded and what its hook URLs start. The helpers find that screen among Home's recorded
 * starts, tap a side-menu entry by its label text, and confirm the dialog shown before an outside
 * link opens.
 */
package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.TicketApplication;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.SplashActivity;
import jp.quatedor.ticket.activity.VersionActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.stampcheck.StampCheckActivity;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/**
 * Settings, account and help pages: the settings tab's support page with its hooks, the
 * side menu's pages and links, and the user it names.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private HomeActivity home;

    @Before
    public void setUp() {
        // A fresh server for each test; the state checks below read from it.
        server = TestSupport.server();
        // This static flag lives as long as the JVM, not the test, so it is cleared before each
        // test.
        TicketApplication.mLoggedOutDialogShowing = false;
        // Stores the login for uuid-0001 and T0001 before Home is built, so the pages below carry
        // uuid-0001.
        TestSupport.loggedInForHome("uuid-0001", "T0001");
        home = TestSupport.homeLoaded(server).get();
    }

    @Test
    public void theSettingsTabShowsTheSupportPageAndItsHooks() {
        home.findViewById(R.id.btnSettings).performClick();
        // Skips any other starts Home recorded until it reaches the support screen's intent, and
        // builds that screen.
        SupportActivity support = started(home, SupportActivity.class);

        ShadowWebView web = shadowOf(support.mWebView);
        // The support URL carries the stored uuid as a query parameter.
        assertEquals("http://localhost:18765/appli/v2/support.php?uuid=uuid-0001", web.getLastLoadedUrl());
        // The header name is matched exactly as the app sends it, spelling included; the value is
        // the language code en.
        assertEquals("en", web.getLastAdditionalHttpHeaders().get("X-Emtg-Languange-Code"));
        // Each support hook is claimed by the client (returns true) and starts the matching native
        // screen.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(support.mWebView, "quatedorticket://support/version"));
        assertEquals(VersionActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(support.mWebView, "quatedorticket://support/stampcheck"));
        assertEquals(StampCheckActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFingerprintLinkOpensTheSupportPageFromHome() {
        // The link goes through Splash like any outside link. Splash routes it to Home, and Home
        // is expected to open the support page for a result.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("quatedorticket://fingerprintauth"))).setup().get();
        assertTrue(TestSupport.waitUntil(() -> TestSupport.grantRequestedPermissions(splash)));
        Intent toHome = TestSupport.nextStartedActivity();
        HomeActivity linked = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();

        // The splash's own starts (its permission prompt, Home) come first in the record.
        ShadowActivity.IntentForResult support = shadowOf(linked).getNextStartedActivityForResult();
        // Walks the for-result record past intents with no component or another class. If the
        // record runs out, support is null and the assertion below throws.
        while (support != null && !SupportActivity.class.getName().equals(
                support.intent.getComponent() == null ? null : support.intent.getComponent().getClassName())) {
            support = shadowOf(linked).getNextStartedActivityForResult();
        }
        // Home opens the support page with request code 258, the same code it uses for the ticket
        // receive page.
        assertEquals(258, support.requestCode);
    }

    @Test
    public void theLogoutHookLogsOutOnTheServerAndHere() {
        home.findViewById(R.id.btnSettings).performClick();
        SupportActivity support = started(home, SupportActivity.class);

        // The logout hook asks for confirmation first, and the next line answers it.
        shadowOf(support.mWebView).getWebViewClient().shouldOverrideUrlLoading(support.mWebView, "quatedorticket://support/logout");
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        // Waits until the server marks fan01 logged out; the request must carry the stored uuid.
        assertTrue(TestSupport.waitUntil(() -> !server.state().user("fan01").logged_in));
        assertEquals("uuid-0001", server.state().lastRequest("/api/logout").params.get("uuid"));
        // A second dialog follows. Confirming it opens LoginActivity, and the stored uuid is then
        // empty.
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferenceHelper.getUuid(app));
    }

    @Test
    public void theMenusPagesLoadTheirPages() {
        // Side-menu entries are found by their visible label and clicked.
        menu(R.string.label_menu_user_info);
        UserInfoActivity userInfo = started(home, UserInfoActivity.class);
        assertEquals("http://localhost:18765/appli/v2/user_info.php", shadowOf(userInfo.mWebView).getLastLoadedUrl());
        // User info accepts the same version hook as the support page.
        assertTrue(shadowOf(userInfo.mWebView).getWebViewClient().shouldOverrideUrlLoading(userInfo.mWebView, "quatedorticket://support/version"));
        assertEquals(VersionActivity.class.getName(), shadowOf(userInfo).getNextStartedActivity().getComponent().getClassName());

        menu(R.string.label_menu_notes);
        NotesActivity notes = started(home, NotesActivity.class);
        assertEquals("http://localhost:18765/appli/v2/notes.php", shadowOf(notes.mWebView).getLastLoadedUrl());

        // Information is reached from the nav bar button, not from the menu.
        home.findViewById(R.id.nav_bar_button_info).performClick();
        InformationActivity information = started(home, InformationActivity.class);
        assertEquals("http://localhost:18765/appli/v2/information.php", shadowOf(information.mWebView).getLastLoadedUrl());

        menu(R.string.label_menu_privilege);
        // The privilege entry opens the generic DefaultWebActivity on its list page.
        DefaultWebActivity privilege = started(home, DefaultWebActivity.class);
        assertEquals("http://localhost:18765/appli/v2/privilege/memorial_collection_lc_list.php", shadowOf(privilege.mWebView).getLastLoadedUrl());

        menu(R.string.label_menu_version);
        // Version is a native screen, so only its intent is checked and the screen is not built.
        assertEquals(VersionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuNamesTheUserAndOpensTheServicesSites() {
        home.findViewById(R.id.nav_bar_Image_button).performClick();
        // The id and name come from the login check Home made.
        assertEquals("ID: E0001", ((TextView) home.findViewById(R.id.show_emtg_id)).getText().toString());
        assertEquals("山田 花子 様", ((TextView) home.findViewById(R.id.show_user_name)).getText().toString());

        // Each site link asks for confirmation first. The top and guide URLs carry langtype=en and
        // the FAQ URL does not.
        assertEquals("http://localhost:18765/site/index.php?langtype=en", browserAfterConfirm(R.string.label_menu_top));
        assertEquals("http://localhost:18765/site/guide.php?from=menu&langtype=en", browserAfterConfirm(R.string.label_menu_guide));
        assertEquals("http://localhost:18765/site/faq.php?from=menu", browserAfterConfirm(R.string.label_menu_faq));
    }

    // ------------------------------------------------------------------ helpers

    /** The user taps the side menu's entry with this label. */
    private void menu(int label) {
        // Searches the window's whole view tree for the label's text, so an entry is found by what
        // the user reads rather than by id.
        View item = TestSupport.withText(home.getWindow().getDecorView(), home.getString(label));
        // performClick returns false when no click listener ran, so this also checks that the
        // entry responds.
        assertTrue(item.performClick());
    }

    /**
     * Taps a menu entry that leads out of the app, confirms the dialog it shows, and returns the
     * URL of the VIEW intent Home then starts.
     */
    private String browserAfterConfirm(int label) {
        menu(label);
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        return browser.getDataString();
    }

    /** The screen the activity started, built from its intent. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Skips implicit intents (no component) and other classes, so the order of Home's other
        // starts does not matter.
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        // Fails if Home started no screen of this type.
        assertFalse(intent == null);
        // setup runs create, start and resume, so the screen's web view has been asked to load
        // before it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
