package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** Register a display name from Home. */
@RunWith(RobolectricTestRunner.class)
public class InputNameWebTest {

    /**
     * Robolectric's application, used for preferences and building intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void homeAsksForNameAndRegisteredHookMarksIt() throws Exception {
        StandInServer server = TestSupport.server();
        // fan02 logged in on this device; the server answered is_kana_fullname_ok=false.
        TestSupport.loggedInForHome("uuid-0002", "T0002");
        // With the status false, Home starts the name page after setup.
        PreferenceHelper.setInputNameStatus(app, false);

        Activity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        // Polls until Home has started an activity for a result, then takes that intent.
        assertTrue(TestSupport.waitUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(InputNameWebActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(272, started.requestCode);

        Activity page = Robolectric.buildActivity(InputNameWebActivity.class, started.intent).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        // The loaded URL carries the uuid and tid taken from the intent's extras.
        assertEquals("http://localhost:18765/appli/v2/input_name.php?uuid=uuid-0002&tid=T0002", shadowOf(webView).getLastLoadedUrl());

        TestSupport.fetch("http://localhost:18765/appli/v2/input_name.php?uuid=uuid-0002&tid=T0002&name=Sato");
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "quatedorticket://registedname?result=1"));
        assertTrue(page.isFinishing());
        // result=1 becomes result code 1, which equals RESULT_FIRST_USER and not RESULT_OK (-1).
        assertEquals(1, shadowOf(page).getResultCode());

        // Hands the page's code back to Home through its result callback. Home then stores the
        // name status.
        shadowOf(home).receiveResult(started.intent, shadowOf(page).getResultCode(), null);
        assertTrue(PreferenceHelper.getInputNameStatus(app));
        assertTrue(server.state().user("fan02").is_kana_fullname_ok);
    }

    @Test
    public void laterOrForeignHookClosesWithResultZero() {
        TestSupport.server();
        // result=0, and an http URL whose query merely contains the hook, are both taken over and
        // both end with code 0.
        for (String hook : new String[] {"quatedorticket://registedname?result=0",
                "http://localhost:18765/appli/v2/input_name.php?next=quatedorticket://registedname?result=1"}) {
            Intent intent = new Intent(app, InputNameWebActivity.class).putExtra("ARG_UUID", "uuid-0002").putExtra("ARG_TID", "T0002");
            Activity page = Robolectric.buildActivity(InputNameWebActivity.class, intent).setup().get();
            WebView webView = page.findViewById(R.id.webview);
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, hook));
            assertTrue(page.isFinishing());
            // The hook is the assertion message, so a failure names the case.
            assertEquals(hook, 0, shadowOf(page).getResultCode());
        }
    }
}
