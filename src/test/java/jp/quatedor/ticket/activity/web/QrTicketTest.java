/*
 * Checks that QrTicketActivity, started through QrTicketActivity.start from another screen with a
 * ticket id, loads that ticket's QR page and sets the keep-screen-on flag once the page finishes,
 * then clears it on pause.
 */
package jp.quatedor.ticket.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.AbstractBaseActivity;
import jp.quatedor.ticket.util.PreferenceHelper;

/**
 * Web QR ticket: QrTicketActivity as the ticket list opens it for a ticket id.
 */
@RunWith(RobolectricTestRunner.class)
public class QrTicketTest {

    @Test
    public void opensTheQrPageOfTheTicketAndKeepsTheScreenOnWhileShown() {
        TestSupport.server();
        PreferenceHelper.saveUuid(RuntimeEnvironment.getApplication(), "uuid-0001");
        AbstractBaseActivity list = Robolectric.buildActivity(ListHost.class).setup().get();
        // start records its intent on the host instead of launching it, so the next line reads it
        // back and the QR screen is built from exactly what start produced.
        QrTicketActivity.start(list, "3003");
        Intent intent = shadowOf(list).getNextStartedActivity();

        ActivityController<QrTicketActivity> qr = Robolectric.buildActivity(QrTicketActivity.class, intent).setup();

        WebView page = qr.get().findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The ticket id 3003 becomes tkid, and _backlight_=1 follows it.
        assertEquals("http://localhost:18765/appli/v2/qr_ticket.php?tkid=3003&_backlight_=1", url);
        // Robolectric never finishes a load by itself, so onPageFinished is called by hand before
        // the flag is checked.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        assertTrue(keepsScreenOn(qr.get()));
        qr.pause();
        assertFalse(keepsScreenOn(qr.get()));
    }

    /** Stands in for the list screen that starts the QR ticket screen. */
    public static class ListHost extends AbstractBaseActivity {
    }

    /**
     * True when FLAG_KEEP_SCREEN_ON is among the window's layout flags; the mask ignores every
     * other flag.
     */
    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
