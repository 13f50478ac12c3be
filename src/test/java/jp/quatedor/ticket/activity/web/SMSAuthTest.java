/*
 * Covers the SMS screen that LoginActivity opens for a result when a login needs verification. The
 * first test logs in as a user who needs SMS and builds SMSAuthActivity from the recorded intent.
 * It then verifies the code on the server, feeds the complete hook, and returns the result to
 * LoginActivity, which logs in again and opens Home. The second test starts the SMS screen through
 * SMSAuthActivity.start. It checks that the close button returns close and that LoginActivity then
 * opens a new login screen.
 */
package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** SMS verification after a login that needs it. */
@RunWith(RobolectricTestRunner.class)
public class SMSAuthTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginNeedingSmsShowsSmsPageAndCompleteHookLogsIn() throws Exception {
        StandInServer server = TestSupport.server();
        PreferenceHelper.saveDeviceToken(app, "device-token-0003");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.login_input_id)).setText("fan03");
        ((EditText) login.findViewById(R.id.login_input_password)).setText("pass0303");
        login.findViewById(R.id.login_button_login).performClick();

        // Code 847: the SMS page for the user's tid.
        TestSupport.nextStartedActivity();
        // LoginActivity opens the SMS page for a result with request code 258 and the user's tid
        // T0003 as the tid extra. The same intent later builds the screen and carries its result
        // back.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SMSAuthActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(258, started.requestCode);
        assertEquals("T0003", started.intent.getStringExtra("tid"));

        Activity sms = Robolectric.buildActivity(SMSAuthActivity.class, started.intent).setup().get();
        WebView webView = sms.findViewById(R.id.webview);
        // The page is loaded as data with a base URL rather than by URL, so the test waits until
        // such a load is recorded.
        assertTrue(TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null));
        // The loaded HTML contains the user's phone number.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("09000000003"));

        // The user enters the code sent by SMS; the page then links to the complete hook.
        TestSupport.fetch("http://localhost:18765/appli/v2/sms_auth/index.php?action=verify&tid=T0003&code=" + server.state().smsCode("T0003"));
        // The code from server state is verified on the server first. The complete hook must then
        // be claimed by the client and must finish the screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "quatedorticket://smsauth/complete"));
        assertTrue(sms.isFinishing());
        Intent result = shadowOf(sms).getResultIntent();
        // On completion the SMSAuth result extra is phone_number; the close test expects close.
        assertEquals("phone_number", result.getStringExtra("SMSAuth"));

        // LoginActivity sends the login again, now accepted.
        shadowOf(login).receiveResult(started.intent, shadowOf(sms).getResultCode(), result);
        // Given that result, LoginActivity logs in again. The accepted login opens Home and stores
        // uuid-0003.
        Intent home = TestSupport.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("uuid-0003", PreferenceHelper.getUuid(app));
    }

    @Test
    public void closeButtonReturnsCloseAndLoginOpensAFreshLoginScreen() {
        TestSupport.server();
        PreferenceHelper.saveDeviceToken(app, "device-token-0003");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        // As LoginActivity opens it on code 847.
        SMSAuthActivity.start(login, "T0003");
        // start records its intent, and the screen is built from it so that its result returns
        // through the same intent.
        Intent intent = TestSupport.nextStartedActivity();
        Activity sms = Robolectric.buildActivity(SMSAuthActivity.class, intent).setup().get();

        sms.findViewById(R.id.nav_bar_right_button_close).performClick();
        assertTrue(sms.isFinishing());
        assertEquals("close", shadowOf(sms).getResultIntent().getStringExtra("SMSAuth"));

        shadowOf(login).receiveResult(intent, shadowOf(sms).getResultCode(), shadowOf(sms).getResultIntent());
        // After close, LoginActivity starts another LoginActivity rather than Home.
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }
}
