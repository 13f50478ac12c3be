/*
 * Tests LoginActivity's ID-and-password form. Each test builds the screen through loginScreen,
 * which first saves a push token and grants the photo permission. The tests then either type into
 * the two fields and tap login against the StandInServer, or feed parsed LoginApiResult answers
 * straight into onLoadFinished. A successful login is checked through the stored preferences, the
 * result intent and the link handed on to Home. Refused logins are checked through the dialog
 * text, the page that each dialog button opens, and the uuid, which stays empty.
 */
package jp.quatedor.ticket.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.api.login.LoginApiResult;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** Log in with ID and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * All helpers save and read preferences through this Robolectric application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The login screen as Splash or the walkthrough opens it, on a phone with this push token. */
    private LoginActivity loginScreen(String deviceToken, Intent intent) {
        // The token is saved before the activity is built, so the login request sends it as
        // device_id; the first test checks this on the server side.
        PreferenceHelper.saveDeviceToken(app, deviceToken);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // setup() runs the whole create-start-resume sequence, so the screen is ready for typing
        // when it returns.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * The login button's enabled state follows the text with no further call, and the enable test
     * relies on that.
     */
    private static void type(LoginActivity login, String id, String password) {
        ((EditText) login.findViewById(R.id.login_input_id)).setText(id);
        ((EditText) login.findViewById(R.id.login_input_password)).setText(password);
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view that holds the body text of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types, taps login and returns the dialog the answer brought up. */
    private static AlertDialog loginAndGetDialog(LoginActivity login, String id, String password) {
        type(login, id, password);
        login.findViewById(R.id.login_button_login).performClick();
        // The returned dialog is whatever TestSupport reports as the latest one, so each call must
        // come after the previous dialog has been tapped away.
        return TestSupport.latestDialog();
    }

    @Test
    public void loginWithIdAndPasswordStoresUserAndOpensHome() {
        StandInServer server = TestSupport.server();
        // The reception link that the splash hands to the login screen; LoginActivity must pass it
        // on to Home unchanged as ARG_URI.
        Uri uri = Uri.parse("quatedorticket://reception/receive?session_id=seed-session-0001");
        LoginActivity login = loginScreen("device-token-0001", new Intent(app, LoginActivity.class).putExtra("ARG_URI", uri));

        type(login, "fan01", "pass0101");
        login.findViewById(R.id.login_button_login).performClick();

        Intent next = TestSupport.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getParcelableExtra("ARG_URI"));
        assertEquals("uuid-0001", PreferenceHelper.getUuid(app));
        assertEquals("T0001", PreferenceHelper.getTguardId(app));
        assertEquals("E0001", PreferenceHelper.getShowEmtgId(app));
        assertTrue(PreferenceHelper.getInputNameStatus(app));
        assertTrue(PreferenceHelper.getTutorialViewed(app));
        assertFalse(PreferenceHelper.isDeviceChanged(app));
        // The screen that opened the login gets LOGIN_RESULT set to Login_finish, and the login
        // screen then finishes itself.
        assertEquals("Login_finish", shadowOf(login).getResultIntent().getStringExtra("LOGIN_RESULT"));
        assertTrue(login.isFinishing());
        // The push token saved by loginScreen is what the server received as device_id.
        assertEquals("device-token-0001", server.state().lastRequest("/api/login").params.get("device_id"));
        // The server's session, for the API calls and the web pages that follow.
        assertFalse(PreferenceHelper.getSessionId(app).isEmpty());
    }

    @Test
    public void loginButtonNeedsBothFieldsWithNonSpaceCharacters() {
        LoginActivity login = loginScreen("device-token-0001", new Intent(app, LoginActivity.class));
        assertFalse(login.findViewById(R.id.login_button_login).isEnabled());

        type(login, "fan01", "");
        assertFalse(login.findViewById(R.id.login_button_login).isEnabled());
        // A password made only of ASCII spaces and the ideographic space U+3000 still counts as
        // empty, so the button stays disabled.
        type(login, "fan01", " \u3000 ");
        assertFalse(login.findViewById(R.id.login_button_login).isEnabled());
        type(login, "fan01", "p");
        assertTrue(login.findViewById(R.id.login_button_login).isEnabled());
        // Emptying the ID disables the button again, which shows the state is worked out again on
        // every change and not only on the way to enabled.
        type(login, "", "p");
        assertFalse(login.findViewById(R.id.login_button_login).isEnabled());
    }

    @Test
    public void refusedLoginsOpenTheirDialogAndKeepTheUserOut() {
        StandInServer server = TestSupport.server();
        // fan04 on a new phone: its push token is not the one the server knows.
        LoginActivity login = loginScreen("device-token-new-phone", new Intent(app, LoginActivity.class));

        // Wrong password (806): the server's message.
        assertEquals("パスワードが正しくありません。", message(loginAndGetDialog(login, "fan04", "wrong")));
        // The wrong-password dialog is closed so that the next loginAndGetDialog picks up the new
        // dialog.
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // Device change limit (842): the second button opens the FAQ (the first: DeviceChangeTest).
        loginAndGetDialog(login, "fan04", "pass0404");
        TestSupport.tap(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.link_faq_change_limit), TestSupport.nextStartedActivity().getDataString());
        // After the refused login no uuid is stored, so the user is still logged out.
        assertEquals("", PreferenceHelper.getUuid(app));

        // Partner login (3002, unknown partner ID): the partner's FAQ.
        LoginActivity partner = loginScreen("device-token-new-phone",
                new Intent(app, LoginActivity.class).putExtra("ARG_MODE", true));
        loginAndGetDialog(partner, "nobody", "pass0101");
        // ARG_MODE set to true turns the screen into the partner login, and the server sees
        // playguide=eplus.
        assertEquals("eplus", server.state().lastRequest("/api/login").params.get("playguide"));
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.eplus_faq_url), TestSupport.nextStartedActivity().getDataString());
        assertEquals("", PreferenceHelper.getUuid(app));
    }

    /** Codes the stand-in server does not produce, as LoginApi parses them. */
    @Test
    public void otherErrorCodesLinkToInquiryHelpOrPartnerFaq() {
        LoginActivity login = loginScreen("device-token-0001", new Intent(app, LoginActivity.class));
        // codes and links are parallel arrays: the dialog for codes[i] must open links[i]. For
        // example, 809 at index 3 pairs with link_help, and 3001 at index 6 pairs with
        // eplus_faq_url.
        int[] codes = {841, 843, 846, 809, 815, 3003, 3001};
        int[] links = {R.string.link_inquiry, R.string.link_inquiry, R.string.link_inquiry, R.string.link_help,
                R.string.link_help, R.string.link_help, R.string.eplus_faq_url};
        for (int i = 0; i < codes.length; i++) {
            // Calling onLoadFinished directly skips the server, so codes the server never sends
            // can still be tested; a null loader is accepted on this path.
            login.onLoadFinished(null, LoginApiResult.fromJSON(
                    "{\"status\":false,\"code\":" + codes[i] + ",\"message\":\"m" + codes[i] + "\"}", LoginApiResult.class));
            // The dialog body is the answer's own message field, "m" followed by the code.
            assertEquals("m" + codes[i], message(TestSupport.latestDialog()));
            TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
            // The browser opens the link (with the language code where the link takes one).
            String opened = TestSupport.nextStartedActivity().getDataString();
            // A prefix match, with the code and the opened URI in the failure text so the case
            // that broke can be seen.
            assertTrue("code " + codes[i] + ": " + opened, opened.startsWith(app.getString(links[i])));
        }

        // No answer at all: the timeout alert.
        login.onLoadFinished(null, null);
        // A null result is the no-answer case and brings up the timeout alert.
        assertEquals(app.getString(R.string.alert_message_login_timeout), message(TestSupport.latestDialog()));
    }
}
