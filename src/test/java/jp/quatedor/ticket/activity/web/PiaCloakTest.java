package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** J10: link a partner account (AppAuth code flow, then NewLoginApi). */
@RunWith(RobolectricTestRunner.class)
public class PiaCloakTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A browser on the device (Robolectric has none): one package that views http and https links. */
    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.signatures = new Signature[] {new Signature("0123456789abcdef")};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName main = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** What the browser does with the sign-in page: the provider redirects to the app's redirect URI. */
    private static Uri signIn(Uri authorizationUrl) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(authorizationUrl.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }

    @Test
    public void partnerLoginHookRunsCodeFlowAndNewLoginLinksAccount() throws Exception {
        StandInServer server = TestSupport.server();
        PreferenceHelper.saveDeviceToken(app, "device-token-0001");
        PreferenceHelper.saveUuid(app, "uuid-0001");
        PreferenceHelper.saveTguardId(app, "T0001");
        installBrowser();

        Activity pia = Robolectric.buildActivity(PiaCloakActivity.class, new Intent(app, PiaCloakActivity.class)).setup().get();
        WebView webView = pia.findViewById(R.id.webview);
        assertEquals("http://localhost:18765/appli/v2/pia_cloak/index.php", shadowOf(webView).getLastLoadedUrl());

        // The page's partner login link starts AppAuth's authorization request.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "quatedorticket://piacloak/login"));
        ShadowActivity.IntentForResult auth = shadowOf(pia).getNextStartedActivityForResult();
        assertEquals(100, auth.requestCode);
        // AppAuth's own activity would open the browser on the authorization URL and return the
        // provider's redirect as its response; the test plays that part with the request and the
        // browser intent AppAuth put into the intent (that AppCompat activity does not start
        // under Robolectric here).
        Intent browser = auth.intent.getParcelableExtra("authIntent");
        assertEquals("com.example.browser", browser.getPackage());
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(auth.intent.getStringExtra("authRequest"));
        Uri redirect = signIn(browser.getData());
        Intent response = new AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();
        shadowOf(pia).receiveResult(auth.intent, Activity.RESULT_OK, response);

        // After the confirmation the code goes to the server, which links the account.
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadedUrl().endsWith("?linked=1")));
        assertEquals("http://localhost:18765/appli/v2/pia_cloak/index.php?linked=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(server.state().user("fan01").partner_linked);

        // The same code a second time: the server refuses it and its message is shown.
        shadowOf(pia).receiveResult(auth.intent, Activity.RESULT_OK, response);
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.waitUntil(() -> server.state().requests("/api/new_login").size() == 2));
        assertEquals("認証コードが正しくありません。",
                ((TextView) TestSupport.latestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
