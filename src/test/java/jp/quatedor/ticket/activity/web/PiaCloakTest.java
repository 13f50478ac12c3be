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

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** Link a partner account (AppAuth code flow, then NewLoginApi). */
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

        ActivityController<PiaCloakActivity> page = Robolectric.buildActivity(PiaCloakActivity.class, new Intent(app, PiaCloakActivity.class)).setup();
        PiaCloakActivity pia = page.get();
        WebView webView = pia.findViewById(R.id.webview);
        assertEquals("http://localhost:18765/appli/v2/pia_cloak/index.php", shadowOf(webView).getLastLoadedUrl());

        // The page's partner login link starts AppAuth's authorization request: AppAuth's screen
        // comes up over the page and opens the browser on the provider's sign-in page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "quatedorticket://piacloak/login"));
        ShadowActivity.IntentForResult auth = shadowOf(pia).getNextStartedActivityForResult();
        assertEquals(100, auth.requestCode);
        page.pause();
        ActivityController<AuthorizationManagementActivity> appAuth = Robolectric.buildActivity(AuthorizationManagementActivity.class, auth.intent).setup();
        page.stop();
        Intent browser = shadowOf(appAuth.get()).getNextStartedActivity();
        assertEquals("com.example.browser", browser.getPackage());
        appAuth.pause().stop();

        // The provider redirects to the app's redirect URI, which the browser hands to the app's
        // screen for it: AppAuth's receiver, which passes it on to AppAuth's screen.
        Intent redirect = new Intent(Intent.ACTION_VIEW, signIn(browser.getData())).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(RedirectUriReceiverActivity.class.getName(), app.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        ActivityController<RedirectUriReceiverActivity> receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class, redirect).setup();
        Intent handOver = shadowOf(receiver.get()).getNextStartedActivity();
        receiver.pause().stop().destroy();
        assertEquals(AuthorizationManagementActivity.class.getName(), handOver.getComponent().getClassName());

        // AppAuth's screen returns the response to the page and closes.
        appAuth.newIntent(handOver).restart().resume();
        assertTrue(appAuth.get().isFinishing());
        appAuth.pause();
        page.restart();
        shadowOf(pia).receiveResult(auth.intent, shadowOf(appAuth.get()).getResultCode(), shadowOf(appAuth.get()).getResultIntent());
        page.resume();
        appAuth.stop().destroy();

        // After the confirmation the code goes to the server, which links the account.
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadedUrl().endsWith("?linked=1")));
        assertEquals("http://localhost:18765/appli/v2/pia_cloak/index.php?linked=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(server.state().user("fan01").partner_linked);

        // The same code a second time: the server refuses it and its message is shown.
        shadowOf(pia).receiveResult(auth.intent, Activity.RESULT_OK, shadowOf(appAuth.get()).getResultIntent());
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.waitUntil(() -> server.state().requests("/api/new_login").size() == 2));
        assertEquals("認証コードが正しくありません。",
                ((TextView) TestSupport.latestDialog().findViewById(android.R.id.message)).getText().toString());
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // The user leaves the page.
        pia.finish();
        page.pause().stop().destroy();
    }
}
