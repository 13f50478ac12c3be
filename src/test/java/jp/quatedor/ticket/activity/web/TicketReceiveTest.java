/*
 * Tests the two ticket receive screens, whose pages are sent by POST. A shadow replaces the web
 * view's postUrl so each POST is recorded and also sent to the test server. This lets the tests
 * check both the body the app built and its effect on the server. The first test opens the receive
 * page from Home's add button and follows the phone hooks that post the line number, then the
 * activation code and pin. It also checks that returning to Home reloads the contents. The other
 * two tests send a receiveticket link through Splash, with and without a display number.
 */
package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.quatedor.ticket.ContentReloadFlag;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.SplashActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import standin.server.StandInServer;

/**
 * Receiving tickets in the web view (from the Home button) and by display number (from
 * the receiveticket link): the pages are posted to the stand-in server as a web view would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TicketReceiveTest.ShadowPostingWebView.class)
public class TicketReceiveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    /** The stock web view shadow records no POST: this one records it and posts it to the server. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        /**
         * URL and UTF-8 body of the latest post. Each post overwrites them, so tests read them
         * right after the step that posts.
         */
        String postedUrl;
        String postedBody;
        /**
         * The server's reply to the latest post, decoded as UTF-8.
         */
        String answer;

        @Implementation
        protected void postUrl(String url, byte[] postData) throws Exception {
            postedUrl = url;
            postedBody = new String(postData, StandardCharsets.UTF_8);
            // setDoOutput makes HttpURLConnection send a POST, and the body bytes are written
            // unchanged.
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(postData);
            }
            // Reading the input stream sends the request and waits for the reply. An error status
            // makes getInputStream throw, which fails the calling step.
            answer = new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Before
    public void setUp() {
        // Every test starts logged in as uuid-0001 and T0001 against a fresh server.
        server = TestSupport.server();
        TestSupport.loggedInForHome("uuid-0001", "T0001");
    }

    @Test
    public void ticketsAreReceivedThroughThePhoneHooksAndTheListReloads() {
        // The line number that the phone hooks post as phone_number.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("09000000001");
        ActivityController<HomeActivity> homeController = TestSupport.homeLoaded(server);
        HomeActivity home = homeController.get();

        home.findViewById(R.id.fab_add).performClick();
        ShadowActivity.IntentForResult receive = shadowOf(home).getNextStartedActivityForResult();
        // Home opens the receive page for a result with request code 258.
        assertEquals(258, receive.requestCode);
        TicketReceiveWebActivity page = Robolectric.buildActivity(TicketReceiveWebActivity.class, receive.intent).setup().get();
        // Shadow.extract returns this class's shadow, whose fields already hold the post the page
        // made on load.
        ShadowPostingWebView web = Shadow.extract(page.mWebView);
        assertEquals("http://localhost:18765/appli/v2/ticket_receive/index.php", web.postedUrl);
        // The first load is a POST carrying only the uuid.
        assertEquals("uuid=uuid-0001", web.postedBody);

        // The page's links: the line number, then the delivery's code and pin.
        assertEquals(true, web.getWebViewClient().shouldOverrideUrlLoading(page.mWebView, "quatedorticket://receive/getphone1/uuid-0001/emtg/0"));
        // The getphone1 path segments uuid-0001/emtg/0 become uuid, type and is_auth, and the
        // device's line number is appended as phone_number.
        assertEquals("http://localhost:18765/appli/v2/ticket_receive/getphone1.php", web.postedUrl);
        assertEquals("uuid=uuid-0001&type=emtg&is_auth=0&phone_number=09000000001", web.postedBody);
        // The last two getphone2 segments, ACT001 and 1234, are posted as activation_code and
        // password after the phone number.
        web.getWebViewClient().shouldOverrideUrlLoading(page.mWebView, "quatedorticket://receive/getphone2/uuid-0001/emtg/ACT001/1234");
        assertEquals("uuid=uuid-0001&type=emtg&phone_number=09000000001&activation_code=ACT001&password=1234", web.postedBody);
        // That post makes the server assign ticket 3201 to T0001.
        assertEquals("T0001", server.state().ticketHolder("3201"));

        // When the complete page finishes, the receive screen's result becomes RESULT_OK.
        web.getWebViewClient().onPageFinished(page.mWebView, "http://localhost:18765/appli/v2/ticket_receive/complete.php?count=1");
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // "My tickets" on the complete page: Home comes back and reloads the list.
        web.getWebViewClient().shouldOverrideUrlLoading(page.mWebView, "http://localhost:18765/appli/v2/mytickets.php?_mytk_=1");
        // The mytickets link with _mytk_=1 is caught and turned into an intent back to Home with
        // display_frame=myticket.
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals("myticket", back.getStringExtra("display_frame"));
        // Counts the contents requests before Home handles the intent, so the wait below can tell
        // that a new request was made.
        int before = server.state().requests("/api/contents").size();
        // Home gets the intent as a running activity would: it is paused, handed the new intent,
        // then resumed.
        homeController.pause().newIntent(back).resume();
        assertTrue(TestSupport.waitUntil(() -> server.state().requests("/api/contents").size() > before
                && new jp.quatedor.ticket.db.TicketInboundTable().getByItemId(app, "3201") != null));
        // After Home's reload the static reload flag is cleared.
        assertEquals(false, ContentReloadFlag.contentReloadFlag);
    }

    @Test
    public void aDisplayNumberLinkPostsTheReceiveForm() {
        // The path segment after receiveticket/ is the display number D0001.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("quatedorticket://receiveticket/D0001"));
        Intent started = throughSplash(link);
        assertEquals(TicketReceiveDispNoActivity.class.getName(), started.getComponent().getClassName());

        TicketReceiveDispNoActivity page = Robolectric.buildActivity(TicketReceiveDispNoActivity.class, started).setup().get();
        ShadowPostingWebView web = Shadow.extract(page.mWebView);
        assertEquals("http://localhost:18765/appli/v2/ticket_receive/form.php", web.postedUrl);
        // The form post combines the stored uuid and tid with type emtg and the display number as
        // orderno.
        assertEquals("uuid=uuid-0001&tid=T0001&type=emtg&orderno=D0001", web.postedBody);
        // The server's reply names the display number and the ticket count.
        assertTrue(web.answer.contains("受付番号 D0001 のチケット 1 枚"));

        web.getWebViewClient().shouldOverrideUrlLoading(page.mWebView, "http://localhost:18765/appli/v2/mytickets.php?_mytk_=1");
        assertEquals("myticket", shadowOf(page).getNextStartedActivity().getStringExtra("display_frame"));
        // The mytickets link sets the static reload flag. No Home handles the intent here, so the
        // flag stays set.
        assertTrue(ContentReloadFlag.contentReloadFlag);
    }

    @Test
    public void aReceiveLinkWithoutANumberOpensHome() {
        // An empty number after the slash routes the link to Home instead of the receive form.
        Intent started = throughSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("quatedorticket://receiveticket/")));
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The link opens the app's splash, which checks the login and routes; the screen it starts. */
    private Intent throughSplash(Intent link) {
        // The link intent goes to Splash as an outside VIEW link would.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        // Splash's permission prompts are answered inside the wait, before the screen it started
        // is read.
        assertTrue(TestSupport.waitUntil(() -> TestSupport.grantRequestedPermissions(splash)));
        return TestSupport.nextStartedActivity();
    }
}
