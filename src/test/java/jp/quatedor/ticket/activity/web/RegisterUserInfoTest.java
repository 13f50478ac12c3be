/*
 * Drives web sign-up from both sides. The test asks the server for the sign-up mail, reads the
 * issued token from server state, opens the mail's link through SplashActivity, and feeds the
 * page's success link to RegisterUserInfoActivity's web view client. The first test checks that
 * success logs in, stores the server's uuid and sends the line number. The second test checks that
 * with an empty line number the success hook offers the FAQ and makes no login request.
 * registerPage and success skip Splash by building the page directly and calling the hook.
 */
package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.SplashActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** Sign up on the web and log in automatically. */
@RunWith(RobolectricTestRunner.class)
public class RegisterUserInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The target of the page's link with this id. */
    private static String link(String page, String id) {
        // Matches an anchor whose id attribute comes directly before href, both in double quotes;
        // the target is group 1.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        // On no match the whole page becomes the failure message, so the markup can be read in the
        // report.
        assertTrue(page, m.find());
        // Attribute values escape ampersands. Undoing &amp; gives the URL the web view would
        // follow: a?x=1&amp;y=2 becomes a?x=1&y=2.
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void registerLinkPasswordPageAndSuccessHookLogInToHome() throws Exception {
        StandInServer server = TestSupport.server();
        PreferenceHelper.saveDeviceToken(app, "device-token-new-user");
        // READ_PHONE_NUMBERS lets the line number set next be read, and that number is later
        // expected in the server's record of the new user.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("09000000077");
        // Invited by a friend's hand-over, the user asked for the sign-up mail.
        TestSupport.fetch("http://localhost:18765/appli/v2/regist/send_mail.php?mail=new%40example.com&session_id=seed-session-0001");
        // The token the server issued for this address builds the mail's link below.
        String token = server.state().signupToken("new@example.com");

        // The mail's link: Splash opens the password page.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("quatedorticket://regist?token=" + token + "&session_id=seed-session-0001"))).setup().get();
        // Splash's permission requests are answered inside the wait, and the screen Splash started
        // is read only after that.
        TestSupport.waitUntil(() -> TestSupport.grantRequestedPermissions(splash));
        Intent register = TestSupport.nextStartedActivity();
        assertEquals(RegisterUserInfoActivity.class.getName(), register.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(RegisterUserInfoActivity.class, register).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertEquals("http://localhost:18765/appli/v2/regist/input_password.php?token=" + token
                + "&session_id=seed-session-0001", shadowOf(webView).getLastLoadedUrl());

        // The user sets a password; the page ends on the success hook with the new account.
        String complete = TestSupport.fetch("http://localhost:18765/appli/v2/regist/complete.php?token=" + token
                + "&session_id=seed-session-0001&name=Taro&password=pw123");
        // Fetching complete.php registers the account on the server. Its success link then goes to
        // the web view client, which must claim it by returning true.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(complete, "success")));
        // Confirms the dialog the success hook shows before Home is checked.
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        Intent home = TestSupport.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The session_id from the mail link reaches Home as a reception URI in ARG_URI.
        assertEquals(Uri.parse("quatedorticket://reception/receive?session_id=seed-session-0001"), home.getParcelableExtra("ARG_URI"));
        // The uuid stored on the device must equal the one the server gave the new account.
        assertEquals(server.state().user("new@example.com").uuid, PreferenceHelper.getUuid(app));
        assertEquals("09000000077", server.state().user("new@example.com").phone_number);
    }

    /** The page as Splash opens it for the register link, on a phone with this push token and number. */
    private Activity registerPage(String deviceToken, String lineNumber) {
        PreferenceHelper.saveDeviceToken(app, deviceToken);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(lineNumber);
        // ARG_URL is set directly as Splash would set it, so this path skips Splash and its
        // permission prompts.
        Intent intent = new Intent(app, RegisterUserInfoActivity.class)
                .putExtra("ARG_URL", "http://localhost:18765/appli/v2/regist/input_password.php?token=reg1");
        return Robolectric.buildActivity(RegisterUserInfoActivity.class, intent).setup().get();
    }

    /**
     * Passes a registsuccess hook URL with the given query to the page's web view client, as the
     * page's own link would.
     */
    private static void success(Activity page, String query) {
        WebView webView = page.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "quatedorticket://registsuccess?" + query);
    }

    @Test
    public void noPhoneNumberOffersFaqAndDoesNotLogIn() {
        StandInServer server = TestSupport.server();
        // An empty line number gives the page no phone number to send.
        Activity page = registerPage("device-token-0001", "");

        success(page, "emtg_id=E0001&password=pass0101");
        AlertDialog dialog = TestSupport.latestDialog();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // Confirming opens the phone-number FAQ link from resources instead of logging in.
        assertEquals(app.getString(R.string.link_faq_phonenumber), TestSupport.nextStartedActivity().getDataString());
        // No login request reached the server.
        assertEquals(null, server.state().lastRequest("/api/login"));
    }
}
