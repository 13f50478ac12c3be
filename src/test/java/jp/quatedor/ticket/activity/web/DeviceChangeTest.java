package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.LoginActivity;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.api.devicechange.DeviceChangePageApi;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/** The identity check after a device change limit (login) or a number change limit (sign-up). */
@RunWith(RobolectricTestRunner.class)
public class DeviceChangeTest {

    /**
     * Robolectric's application, used for preferences, permission grants and the telephony
     * service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the identity page the app started and waits for its HTML. */
    private static WebView identityPage(Intent started) {
        // Built from the captured intent, so its extras choose the page. The assertion fails if
        // waitUntil returns false, meaning the WebView never received data with a base URL.
        Activity page = Robolectric.buildActivity(DeviceChangeActivity.class, started).setup().get();
        WebView webView = page.findViewById(R.id.webview);
        assertTrue(TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null));
        return webView;
    }

    @Test
    public void loginLimitOnNewPhoneLeadsThroughIdentityPageToLogin() throws Exception {
        // Kept to read the page request and to follow the server's state.
        StandInServer server = TestSupport.server();
        // A new phone: its push token is not the one the server knows for fan04.
        PreferenceHelper.saveDeviceToken(app, "device-token-new-phone");
        // Granted before the login screen's setup runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Activity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.login_input_id)).setText("fan04");
        ((EditText) login.findViewById(R.id.login_input_password)).setText("pass0404");
        login.findViewById(R.id.login_button_login).performClick();

        // Code 842: the user chooses the identity check.
        TestSupport.latestDialog();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        Intent started = TestSupport.nextStartedActivity();
        assertEquals(DeviceChangeActivity.class.getName(), started.getComponent().getClassName());
        // The intent carries fan04's tid, T0004, and the LOGIN_LIMIT type.
        assertEquals("T0004", started.getStringExtra("ARG_TID"));
        assertEquals(DeviceChangePageApi.Type.LOGIN_LIMIT, started.getSerializableExtra("ARG_TYPE"));

        WebView webView = identityPage(started);
        // The page request sent the tid taken from the extras.
        assertEquals("T0004", server.state().lastRequest("/appli/v2/device/login_limit.php").params.get("tid"));
        TestSupport.fetch("http://localhost:18765/appli/v2/device/login_limit.php?action=confirm&tid=T0004");
        // The completion hook is taken over (true is returned) and finishes the identity screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "quatedorticket://smsauth/complete"));
        assertTrue(((Activity) webView.getContext()).isFinishing());

        // Back on the login screen the same login now passes, as a changed device.
        login.findViewById(R.id.login_button_login).performClick();
        // The retried login reaches Home, and the device-changed preference is now true.
        assertEquals(HomeActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceHelper.isDeviceChanged(app));
    }

    @Test
    public void numberChangeLimitAtSignUpOpensNumberChangePage() {
        StandInServer server = TestSupport.server();
        // fan04's phone with a new number signs up: code 844.
        PreferenceHelper.saveDeviceToken(app, "device-token-0004");
        // The phone-number permission and a line-1 number let the sign-up read a number that
        // differs from the one known for fan04.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("09000000099");
        Activity register = Robolectric.buildActivity(RegisterUserInfoActivity.class,
                new Intent(app, RegisterUserInfoActivity.class)).setup().get();
        WebView registerView = register.findViewById(R.id.webview);
        // The success hook carries the id and password. The first positive tap answers the dialog
        // it raises; the limit dialog then appears and is accepted.
        shadowOf(registerView).getWebViewClient().shouldOverrideUrlLoading(registerView,
                "quatedorticket://registsuccess?emtg_id=E0004&password=pass0404");
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        TestSupport.latestDialog();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        Intent started = TestSupport.nextStartedActivity();
        assertEquals(DeviceChangeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(DeviceChangePageApi.Type.NUMBER_CHANGE_LIMIT, started.getSerializableExtra("ARG_TYPE"));
        identityPage(started);
        // The number-change page was requested with fan04's tid.
        assertEquals("T0004", server.state().lastRequest("/appli/v2/device/number_change_limit.php").params.get("tid"));
        // No uuid is stored when the sign-up ends at the number-change page.
        assertEquals("", PreferenceHelper.getUuid(app));
    }
}
