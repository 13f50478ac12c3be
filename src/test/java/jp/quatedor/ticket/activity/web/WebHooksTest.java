/*
 * Drives web screens under Robolectric against the server from TestSupport.server(). The shadow
 * WebView loads nothing, so loadPage fetches the page itself, while tapLink and onPageStarted hand
 * URLs straight to the screen's WebViewClient. Each test then reads what the screen did through
 * shadows: started intents, window attributes, requested orientation, dialogs and, for the upload,
 * the server's recorded requests. Cookies pass through the process-wide CookieManager, which
 * loadPage both reads and fills, so a session cookie set by one fetch is visible to the screen
 * afterwards.
 */
package jp.quatedor.ticket.activity.web;

import static jp.quatedor.ticket.TestSupport.latestDialog;
import static jp.quatedor.ticket.TestSupport.tap;
import static jp.quatedor.ticket.TestSupport.waitUntil;
import static jp.quatedor.ticket.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.activity.VersionActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import standin.server.State;
import standin.server.StandInServer;

/**
 * The hooks every web screen shares (image upload, movies, brightness, landscape zoom,
 * external links, offline, bottom bar and side menu) and the plain web screens loading their URL.
 */
@RunWith(RobolectricTestRunner.class)
public class WebHooksTest {

    /**
     * Application context, used to read string resources such as the API domain that page and link
     * URLs are built from.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * What the WebView engine does with the page the screen asked for (Robolectric's WebView loads
     * nothing): fetches it with the screen's headers and cookies, keeps the cookies it sets and
     * returns the HTML.
     */
    private static String loadPage(WebView web) throws IOException {
        // URL and headers come from the shadow's record of the screen's last loadUrl call, so this
        // must run after the screen has loaded; with no load the URL is null and new URL throws.
        String url = shadowOf(web).getLastLoadedUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : shadowOf(web).getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Cookies are sent the way the WebView would send them: whatever CookieManager holds for
        // this URL, joined into one header.
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        // Reading the body performs the request; an error status of 400 or above makes
        // getInputStream throw IOException, which fails the test.
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // Header names are compared ignoring case; the status line's null key never matches.
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                // Each Set-Cookie value is stored against the page URL, so later CookieManager
                // reads for that URL, as in the upload test, see the session the page set.
                header.getValue().forEach(cookie -> CookieManager.getInstance().setCookie(url, cookie));
            }
        }
        return html;
    }

    /** The href of a link of the page. */
    private static String link(String html, String id) {
        // Needs the id attribute directly before href. For example, id="upload"
        // href="/x?a=1&amp;b=2" gives /x?a=1&b=2 once the entity is unescaped. assertTrue fails
        // the test when no such link exists.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(m.find());
        return m.group(1).replace("&amp;", "&");
    }

    /** A tap on a link of the page. */
    private static boolean tapLink(Activity activity, String url) {
        WebView web = activity.findViewById(R.id.webview);
        // Calls the client the way the WebView does for a navigation: true means the screen
        // handled the URL itself and the WebView must not load it; false lets the page load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static Intent nextStarted(Activity activity) {
        // Takes the next recorded started intent, so tests read them in the order the clicks
        // happened.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static DefaultWebActivity page(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultWebActivity.class)
                .putExtra(AbstractBaseActivity.ARG_URL, url);
        // setup() runs create, start, post-create, resume and visible, so by the time this returns
        // the screen has acted on its ARG_URL extra.
        return Robolectric.buildActivity(DefaultWebActivity.class, intent).setup().get();
    }

    @Test
    public void uploadLinkSendsPickedPictureAndReloads() throws IOException {
        StandInServer server = TestSupport.server();
        TestSupport.logIn(server, "fan01", "pass0101");
        UserInfoActivity screen = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        // Fetching the page puts its session cookie into CookieManager; the skey assertion below
        // reads it back.
        String html = loadPage(web);

        // The screen must take the upload link itself (true) and ask for a picture instead of
        // letting the WebView navigate.
        assertTrue(tapLink(screen, link(html, "upload")));
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The user picks a picture in the gallery.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13};
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(picture));
        // Delivers the gallery result as the system would; the screen reads the picture through
        // the content resolver from the stream registered above.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The upload finishes asynchronously, so the test polls for exactly one WebView reload;
        // waitUntil returns false if the reload never comes, and the test fails here.
        assertTrue(waitUntil(() -> shadowOf(web).getReloadInvocations() == 1));
        State.Recorded upload = server.state().lastRequest("/api/upload_image");
        assertTrue(upload.files.contains("image_file"));
        assertEquals("T0001", upload.params.get("tid"));
        // The skey parameter sent with the upload must equal the session value in the page's
        // cookie, which ties the upload to the WebView's session.
        assertTrue(CookieManager.getInstance().getCookie(web.getUrl()).contains("CAKEPHP=" + upload.params.get("skey")));
        // The server keeps the uploaded bytes Base64-encoded, so equal strings mean the picture
        // arrived byte for byte.
        assertEquals(Base64.getEncoder().encodeToString(picture), server.state().user("fan01").faces.get("").image);
    }

    @Test
    public void pageLinksOpenPlayerBrowserAndChangeTheWindow() {
        TestSupport.server();
        String base = context.getString(R.string.emtg_api_domain);
        DefaultWebActivity screen = page(base + "/pages/news.php");
        WebView web = screen.findViewById(R.id.webview);

        // A .mp4 link goes to a player: the screen consumes it and starts ACTION_VIEW with a video
        // type instead of loading it.
        assertTrue(tapLink(screen, base + "/movies/live.mp4"));
        Intent movie = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, movie.getAction());
        assertEquals("video/*", movie.getType());

        // The brightness link is still loaded by the page itself.
        assertFalse(tapLink(screen, base + "/pages/gate.php?_brightness_=1"));
        // 1f is full brightness; a delta of 0f demands the exact value the _brightness_ hook set.
        assertEquals(1f, screen.getWindow().getAttributes().screenBrightness, 0f);

        // Landscape is applied when a page starts loading, not on a tap, so onPageStarted is
        // called directly; null is the favicon argument.
        shadowOf(web).getWebViewClient().onPageStarted(web, base + "/pages/seat.php?_landscape_=1", null);
        // SENSOR lets the page follow the device's rotation, and zoom is switched on with it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, screen.getRequestedOrientation());
        assertTrue(web.getSettings().supportZoom());

        // An _nb_ link is consumed, and the screen asks before leaving the app; the positive
        // button confirms.
        assertTrue(tapLink(screen, base + "/site/guide.php?_nb_=1"));
        latestDialog();
        tap(DialogInterface.BUTTON_POSITIVE);
        Intent browser = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the URL with _nb_=1 removed and langtype=en added, so
        // /site/guide.php?_nb_=1 becomes /site/guide.php?langtype=en.
        assertEquals(base + "/site/guide.php?langtype=en", browser.getDataString());

        // With no active network, the next ordinary link is consumed and an error dialog shows in
        // place of the load.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(tapLink(screen, base + "/pages/other.php"));
        assertEquals(context.getString(R.string.alert_message_network_error),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void bottomBarAndSideMenuOpenTheirScreens() {
        TestSupport.logIn(TestSupport.server(), "fan01", "pass0101");
        DefaultWebActivity screen = page(context.getString(R.string.emtg_api_domain) + "/pages/news.php");

        // Each click starts one activity; reading it right after the click keeps every intent
        // paired with its button.
        screen.findViewById(R.id.btnMyticket).performClick();
        Intent home = nextStarted(screen);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // My Tickets and Info both open HomeActivity and differ only in the display_frame extra.
        assertEquals("myticket", home.getStringExtra("display_frame"));
        screen.findViewById(R.id.btnInfo).performClick();
        assertEquals("info", nextStarted(screen).getStringExtra("display_frame"));
        screen.findViewById(R.id.btnHome).performClick();
        assertEquals(TicketReceiveWebActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        screen.findViewById(R.id.btnSettings).performClick();
        // Settings is started for a result, so it shows up in the for-result queue with request
        // code 258, the same code assertLoads expects of web screens.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SupportActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(258, settings.requestCode);

        // Menu items are found by their label text inside the menu layout, so withText depends on
        // these label strings.
        View menu = screen.findViewById(R.id.layoutMenuApp);
        withText(menu, screen.getString(R.string.label_menu_user_info)).performClick();
        ShadowActivity.IntentForResult userInfo = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UserInfoActivity.class.getName(), userInfo.intent.getComponent().getClassName());
        // User info is also started for a result, but under the base activity's
        // REQUEST_CODE_MYAPP_CALL rather than 258.
        assertEquals(AbstractBaseActivity.REQUEST_CODE_MYAPP_CALL, userInfo.requestCode);
        withText(menu, screen.getString(R.string.label_menu_notes)).performClick();
        assertEquals(NotesActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        withText(menu, screen.getString(R.string.label_menu_receive)).performClick();
        assertEquals(TicketReceiveWebActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        withText(menu, screen.getString(R.string.label_menu_version)).performClick();
        assertEquals(VersionActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void plainWebScreensLoadTheirUrl() {
        TestSupport.server();
        String base = context.getString(R.string.emtg_api_domain);
        // Any built web screen can serve as the host whose start calls are recorded.
        DefaultWebActivity host = page(base + "/pages/news.php");

        // Each start method launches its screen for a result; assertLoads then builds the screen
        // from that same recorded intent.
        DefaultWebActivity.start(host, base + "/pages/banner.php");
        assertLoads(DefaultWebActivity.class, shadowOf(host).getNextStartedActivityForResult(), base + "/pages/banner.php");
        DefaultWebActivity2.start(host, base + "/pages/feed.php");
        assertLoads(DefaultWebActivity2.class, shadowOf(host).getNextStartedActivityForResult(), base + "/pages/feed.php");
        PushNotificationWebActivity.start(host, base + "/pages/push.php");
        assertLoads(PushNotificationWebActivity.class, shadowOf(host).getNextStartedActivityForResult(), base + "/pages/push.php");
        // This screen takes a relative path and puts the API domain and a slash in front, so
        // pages/tguard.php becomes base + /pages/tguard.php.
        DefaultTguardWebActivity.start(host, "pages/tguard.php");
        assertLoads(DefaultTguardWebActivity.class, shadowOf(host).getNextStartedActivityForResult(), base + "/pages/tguard.php");
    }

    /**
     * Checks one started web screen: request code 258, then, after building it from the recorded
     * intent, that its WebView loaded exactly the expected URL with the en language header.
     */
    private static <T extends AbstractBaseWebActivity> void assertLoads(Class<T> type, ShadowActivity.IntentForResult started, String url) {
        assertEquals(258, started.requestCode);
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("en", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Emtg-Languange-Code"));
    }
}
