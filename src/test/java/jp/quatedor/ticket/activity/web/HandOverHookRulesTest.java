/*
 * Feeds hook URLs to the WebViewClient of the distribution and trade page screens and checks which
 * URLs each screen takes over and what result it finishes with. The page helper stores the main
 * user's uuid and tid, builds the screen with the ticket extras through the Screens rule, and
 * waits for its HTML. tap then asks shouldOverrideUrlLoading about one URL. On the distribution
 * screen, a distribute URL with a channel path finishes with the selected, subject, text and tkid
 * extras. On the trade screen, a quatedorticket URL finishes with only cancelled and tkid.
 */
package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatedor.ticket.ContentReloadFlag;
import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * The rules of the hand-over and resale hook URLs: which URLs the page screens take over, and
 * what they hand back to the ticket screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HandOverHookRulesTest {

    /** Every screen a test builds; closed afterwards so no loader of it outlives the test. */
    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();

    @Test
    public void distributeHookPathNamesTheChannelAndQueryGivesSubjectTextAndTkid() {
        // Percent-encoded values, including an encoded colon, ampersand and equals sign, must
        // arrive decoded in the extras. The extra parameter other=1 must be dropped.
        String query = "?subject=%E5%8F%97%E3%81%91%E6%B8%A1%E3%81%97&text=Get%20it%3A%20a%26b%3Dc&tkid=3801&other=1";
        // Each path pairs with its channel name. /close finishes with no selected extra, so
        // getStringExtra returns null for it.
        String[][] cases = {{"/mail", "mail"}, {"/line", "line"}, {"/qr", "qr"}, {"/close", null}};
        for (String[] c : cases) {
            // Cleared each round, so the last assertion shows that this round's tap set the reload
            // flag.
            ContentReloadFlag.contentReloadFlag = false;
            Activity page = page(DistributionActivity.class, "H0001", "3801");

            assertTrue(tap(page, "quatedorticket://distribute" + c[0] + query));

            assertTrue(page.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
            Intent result = shadowOf(page).getResultIntent();
            assertEquals(c[1], result.getStringExtra("selected"));
            assertEquals("受け渡し", result.getStringExtra("subject"));
            assertEquals("Get it: a&b=c", result.getStringExtra("text"));
            assertEquals("3801", result.getStringExtra("tkid"));
            assertFalse(result.hasExtra("other"));
            assertTrue(ContentReloadFlag.contentReloadFlag);
        }
    }

    @Test
    public void distributeSchemeWithAnotherHostIsSwallowedAndOtherUrlsLoad() {
        Activity page = page(DistributionActivity.class, "H0001", "3801");

        // A quatedorticket URL with another host is still taken over (true) but leaves the screen
        // open.
        assertTrue(tap(page, "quatedorticket://trade/mail?text=x"));
        assertFalse(page.isFinishing());
        // An http URL is not taken over, so the WebView loads it itself.
        assertFalse(tap(page, "http://localhost:18765/pages/help.php"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void tradeSchemeOfAnyHostClosesWithCancelledAndTkid() {
        Activity page = page(TradeActivity.class, "H0005", "3806");

        // The trade page's own http link is left to the WebView.
        assertFalse(tap(page, "http://localhost:18765/appli/v2/trade/index.php?tkid=3806&action=exhibit"));
        // On the trade screen even the distribute host with an unrelated path closes it.
        assertTrue(tap(page, "quatedorticket://distribute/elsewhere?cancelled=1&tkid=3806&text=x"));

        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals("1", result.getStringExtra("cancelled"));
        assertEquals("3806", result.getStringExtra("tkid"));
        // text is in the query but is not copied into the trade result.
        assertNull(result.getStringExtra("text"));
    }

    // ------------------------------------------------------------------------ helpers

    /**
     * A page screen for a ticket of the seed's main user (logged in), started with the extras
     * DistributionActivity.start / TradeActivity.start put, once its page is shown.
     */
    private Activity page(Class<? extends Activity> type, String orderNo, String tkid) {
        // The returned server handle is not used here; only the call is needed.
        TestSupport.server();
        // The uuid and tid are saved before the screen is built, so its setup sees a logged-in
        // user.
        PreferenceHelper.saveUuid(RuntimeEnvironment.getApplication(), "uuid-0010");
        PreferenceHelper.saveTguardId(RuntimeEnvironment.getApplication(), "T0010");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra("ARG_CID", "1101")
                .putExtra("ARG_ORDER_NO", orderNo)
                .putExtra("ARG_TICKET_ID", tkid)
                .putExtra("ARG_AUCTION_LEVEL", 100);
        // Built through the rule, so the rule closes the screen after the test.
        Activity page = screens.build(type, intent).get();
        WebView webView = page.findViewById(R.id.webview);
        // The assertion fails if the WebView is never given its HTML.
        assertTrue(TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null));
        return page;
    }

    /** The user taps a link of the page; true when the screen takes the URL over. */
    private static boolean tap(Activity page, String url) {
        WebView webView = page.findViewById(R.id.webview);
        // Returns the client's own answer: true when the screen handles the URL instead of the
        // WebView.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
