/*
 * Runs each job reachable from TicketActivity against the local server. The jobs are hand-over by
 * mail, chat and QR through DistributionActivity, cancelling a hand-over or group share, giving a
 * received ticket back, resale through TradeActivity, return to the seller, the extras page, the
 * memorial collection from Home's list, and the companion mirror and send buttons, plus error
 * paths where the server refuses. openTicket logs a seed user in, copies their contents into the
 * local tables and waits for the ticket page to exist. Web jobs read the HTML loaded into the
 * WebView, take a link by id with hook, pass it to the WebViewClient, and use returnTo to carry
 * the web screen's result back to the ticket screen. Success is checked in three places: the
 * server state, the ticket screen finishing with result 258 and the share_close extra, and the
 * local tables after a fresh contents load.
 */
package jp.quatedor.ticket.activity.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatedor.ticket.R;
import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.web.DistributionActivity;
import jp.quatedor.ticket.activity.web.PrivilegeActivity;
import jp.quatedor.ticket.activity.web.TradeActivity;
import jp.quatedor.ticket.api.distribute.CancelDistributeApi;
import jp.quatedor.ticket.api.returnTicket.ReturnTicketApi;
import jp.quatedor.ticket.api.shareCancel.shareCancelApi;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;

/**
 * The hand-over, resale, return, extras and companion jobs, each run from its button on
 * the ticket screen (the memorial collection from the ticket list) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class HandOverJobsTest {

    /** Every screen a test builds; closed afterwards so no loader of it outlives the test. */
    @Rule
    public final TestSupport.Screens screens = new TestSupport.Screens();

    @Test
    public void handToFriendByMailOffersTheTicketAndMailsTheLink() {
        StandInServer server = TestSupport.server();
        // The controller is kept, not just the activity, because returnTo must pause and resume
        // the ticket screen.
        ActivityController<TicketActivity> screen = openTicket("3801");
        TicketActivity ticket = screen.get();

        // The send button starts DistributionActivity for a result with request code 257.
        ticket.findViewById(R.id.send_ticket_button).performClick();
        Activity page = startedScreen(ticket, DistributionActivity.class, 257);
        String mailHook = hook(pageHtml(page), "mail");
        // The page offered the ticket: the stand-in server holds a pending hand-over of it.
        assertEquals("pending", server.state().handover(mailHook.replaceAll(".*session_id%3D([^&%]+).*", "$1")).status);
        // Tapping the mail link makes the page finish with a result. returnTo hands that result to
        // the ticket screen and returns the mail intent the ticket screen starts in response.
        tapLink(page, mailHook);
        Intent mail = returnTo(screen, page);

        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail body carries the app's reception link with the session id of the hand-over.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("quatedorticket://reception/receive?session_id="));
        assertClosedWithShareClose(ticket);
        // Reloads contents from the server, so the local table shows the ticket as being handed
        // over.
        loadContents();
        assertTrue(new TicketInboundTable().getByItemId(context(), "3801").isDistributing());
    }

    @Test
    public void chatChoiceSendsTheLinkToTheChatApp() {
        TestSupport.server();
        ActivityController<TicketActivity> screen = openTicket("3801");

        screen.get().findViewById(R.id.send_ticket_button).performClick();
        Activity page = startedScreen(screen.get(), DistributionActivity.class, 257);
        tapLink(page, hook(pageHtml(page), "line"));
        Intent chat = returnTo(screen, page);

        assertEquals(Intent.ACTION_SEND, chat.getAction());
        // The chat intent targets one fixed chat app package rather than going through a chooser.
        assertEquals("jp.naver.line.android", chat.getPackage());
        assertTrue(chat.getStringExtra(Intent.EXTRA_TEXT).contains("quatedorticket://reception/receive?session_id="));
        assertClosedWithShareClose(screen.get());
    }

    @Test
    public void qrChoiceShowsTheReceptionLinkAsQrCode() {
        TestSupport.server();
        ActivityController<TicketActivity> screen = openTicket("3801");
        TicketActivity ticket = screen.get();

        ticket.findViewById(R.id.send_ticket_button).performClick();
        Activity page = startedScreen(ticket, DistributionActivity.class, 257);
        tapLink(page, hook(pageHtml(page), "qr"));
        Intent qr = returnTo(screen, page);

        assertEquals(QRShareActivity.class.getName(), qr.getComponent().getClassName());
        // ARG_SESSION_ID holds the whole reception link, not only the session id.
        assertTrue(qr.getStringExtra("ARG_SESSION_ID").startsWith("quatedorticket://reception/receive?session_id=dst"));
        QRShareActivity qrScreen = screens.build(QRShareActivity.class, qr).get();
        Drawable code = ((ImageView) qrScreen.findViewById(R.id.qr_image)).getDrawable();
        // The QR image is drawn at 400 px.
        assertEquals(400, code.getIntrinsicWidth());
        // Back closes the QR screen, and the ticket screen closes after it.
        qrScreen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The two screens are built separately, so the QR screen's result is handed to the ticket
        // screen by hand.
        shadowOf(ticket).receiveResult(qr, shadowOf(qrScreen).getResultCode(), shadowOf(qrScreen).getResultIntent());
        assertClosedWithShareClose(ticket);
    }

    @Test
    public void cancelHandOverEndsTheOfferAndTheTicketComesBack() {
        StandInServer server = TestSupport.server();
        TicketActivity ticket = openTicket("3802").get();

        // The first button inside the distributing view is the cancel button. The first positive
        // tap confirms the cancel, and the second dismisses the returned message.
        findButton(ticket.getCurrentPage().getView().findViewById(R.id.view_distributing_ticket)).performClick();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.confirm_message_returned);
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // The server's seeded hand-over for this ticket now reads cancelled.
        assertEquals("cancelled", server.state().handover("seed-session-0101").status);
        assertClosedWithShareClose(ticket);
        // The force-reload flag is set after the cancel.
        assertTrue(PreferenceHelper.isRequiredForceReload(context()));
        loadContents();
        // After a reload the ticket is no longer marked as being handed over.
        assertFalse(new TicketInboundTable().getByItemId(context(), "3802").isDistributing());
    }

    @Test
    public void giveReceivedTicketBackReturnsItToTheSender() {
        StandInServer server = TestSupport.server();
        TicketActivity ticket = openTicket("3803").get();

        // Confirming the return and dismissing the returned message takes the same two positive
        // taps as the cancel above.
        ticket.findViewById(R.id.return_ticket_button).performClick();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.confirm_message_returned);
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // The ticket's holder on the server is again T0002, the sender.
        assertEquals("T0002", server.state().ticketHolder("3803"));
        assertEquals("returned", server.state().handover("seed-session-0102").status);
        assertClosedWithShareClose(ticket);
        loadContents();
        // The ticket leaves the local table entirely after the reload, so the lookup gives null.
        assertNull(new TicketInboundTable().getByItemId(context(), "3803"));
    }

    @Test
    public void cancelGroupShareEndsTheTransfer() {
        StandInServer server = TestSupport.server();
        TicketActivity ticket = openTicket("3804").get();

        ticket.getCurrentPage().getView().findViewById(R.id.ticket_group_transfer_home_button).performClick();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.share_cancel_message);
        // The share-cancel message is dismissed with its negative button.
        TestSupport.tap(DialogInterface.BUTTON_NEGATIVE);

        assertEquals("cancelled", server.state().handover("seed-group-0101").status);
        assertClosedWithShareClose(ticket);
        loadContents();
        assertFalse(new TicketInboundTable().getByItemId(context(), "3804").isTicketGroupTransferring());
    }

    @Test
    public void resaleListsTheTicketAndClosesTheTicketScreen() throws Exception {
        StandInServer server = TestSupport.server();
        ActivityController<TicketActivity> screen = openTicket("3806");
        TicketActivity ticket = screen.get();

        ticket.findViewById(R.id.trade_ticket_button).performClick();
        // The trade button starts TradeActivity for a result with request code 263.
        Activity page = startedScreen(ticket, TradeActivity.class, 263);
        String exhibit = hook(pageHtml(page), "exhibit");
        // The app lets the WebView load the linked page; the test fetches it as the WebView would.
        assertFalse(tapLink(page, exhibit));
        // The exhibit page is fetched over HTTP through TestSupport.fetch, and its done link is
        // what finishes the listing.
        tapLink(page, hook(TestSupport.fetch(exhibit), "done"));

        assertEquals(1, server.state().ticket("3806").is_trading);
        // The trade page's result names the listed ticket under the key tkid.
        assertEquals("3806", shadowOf(page).getResultIntent().getStringExtra("tkid"));
        returnTo(screen, page);
        assertClosedWithShareClose(ticket);
    }

    @Test
    public void returnToSellerConfirmsAndReportsSuccess() {
        StandInServer server = TestSupport.server();
        TicketActivity ticket = openTicket("3807").get();

        ticket.findViewById(R.id.pia_return_ticket_button).performClick();
        // The confirm dialog shows the title string as its message.
        assertEquals(ticket.getString(R.string.confirm_title_pia_return_ticket), shadowOf(TestSupport.latestDialog()).getMessage().toString());
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(R.string.confirm_message_pia_return_ticket_succeeded);
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // The server marks the ticket returned, and the ticket screen closes like the hand-over
        // paths.
        assertTrue(server.state().ticket("3807").returned);
        assertClosedWithShareClose(ticket);
        assertTrue(PreferenceHelper.isRequiredForceReload(context()));
    }

    @Test
    public void privilegeButtonOpensTheConcertExtras() {
        TestSupport.server();
        TicketActivity ticket = openTicket("3801").get();

        ticket.findViewById(R.id.benefits_button).performClick();
        Intent extras = TestSupport.nextStartedActivity();

        assertEquals(PrivilegeActivity.class.getName(), extras.getComponent().getClassName());
        // The extras screen gets the concert id 1101 and loads that concert's privilege message
        // page from the local server.
        assertEquals("1101", extras.getStringExtra("ARG_CID"));
        PrivilegeActivity page = screens.build(PrivilegeActivity.class, extras).get();
        assertEquals("http://localhost:18765/pages/privilege/message/1101.php",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void memorialCollectionButtonOfTheListOpensTheCollection() {
        TestSupport.server();
        TestSupport.loggedIn("uuid-0010", "T0010");
        HomeActivity home = screens.build(HomeActivity.class, new Intent(context(), HomeActivity.class)).get();

        // A one-element array lets the lambda store the button it finds, since a lambda can only
        // capture effectively final locals.
        View[] button = new View[1];
        // Polled, because Home's list has no rows until its contents load has finished.
        assertTrue(TestSupport.waitUntil(() -> (button[0] = memocolleButton(home.findViewById(android.R.id.list))) != null));
        button[0].performClick();
        Intent collection = TestSupport.nextStartedActivity();

        assertEquals(PrivilegeActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals("http://localhost:18765/pages/privilege/lc/1101.php", collection.getStringExtra("ARG_URL"));
        assertEquals("1101", collection.getStringExtra("ARG_CID"));
    }

    @Test
    public void companionDisplayGrayoutByStaffPasscodeMirrorsTheTicket() {
        StandInServer server = TestSupport.server();
        TicketActivity ticket = openTicket("3808").get();

        ticket.getCurrentPage().getView().findViewById(R.id.deactive_mirror).performClick();
        // The passcode dialog's custom view is the EditText the staff code is typed into, and 1234
        // is the code the server accepts.
        AlertDialog passcode = TestSupport.latestDialog();
        ((EditText) shadowOf(passcode).getView()).setText("1234");
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // Polled, because the local table changes only after the server has answered.
        assertTrue(TestSupport.waitUntil(() -> new TicketTable().getByItemId(context(), "3808").getMirrorStatus() == 1));
        assertEquals(1, server.state().ticket("3808").mirror_status);
        assertTrue(new TicketTable().getByItemId(context(), "3808").isMirror());
    }

    @Test
    public void sendToCompanionOffersTheCompanionMessage() {
        TestSupport.server();
        TicketActivity ticket = openTicket("3809").get();

        ticket.getCurrentPage().getView().findViewById(R.id.send_companion).performClick();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);
        Intent send = TestSupport.nextStartedActivity();

        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The assertion message is the shared text itself, so a failure shows what was actually
        // sent.
        assertTrue(text, text.startsWith("クアテドール・バンド\nクアテドール・バンド ツアー\n会場：スタンドイン・ホール\n"));
        Ticket shared = new TicketTable().getByItemId(context(), "3809");
        // The concert start date is in seconds, so it is multiplied by 1000 for Date. It is then
        // formatted with the Japanese locale and the JVM's default time zone.
        long start = shared.getConcert(context()).getStartDate(shared) * 1000L;
        assertTrue(text, text.contains("日時：" + new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPAN).format(new Date(start)) + "\n"));
    }

    // ------------------------------------------------------------------------ error paths

    @Test
    public void cancelOfAHandOverEndedElsewhereShowsTheServerMessage() {
        StandInServer server = TestSupport.server();
        TicketActivity ticket = openTicket("3802").get();
        // Meanwhile the hand-over is cancelled from another device.
        new CancelDistributeApi("seed-session-0101").request(context());

        // The ticket screen still shows the hand-over, so the cancel goes to the server and comes
        // back refused.
        findButton(ticket.getCurrentPage().getView().findViewById(R.id.view_distributing_ticket)).performClick();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // The server's refusal message is shown as it is, and the ticket screen stays open.
        waitForDialog("取り消せる受け渡しがありません。");
        assertFalse(ticket.isFinishing());
        assertEquals("cancelled", server.state().handover("seed-session-0101").status);
    }

    @Test
    public void groupShareCancelRefusedShowsTheServerMessage() {
        TestSupport.server();
        TicketActivity ticket = openTicket("3804").get();
        // Ends the group share directly through the API before the button is used, so the app's
        // own cancel request finds nothing to cancel.
        new shareCancelApi("H0004", 0).request(context());

        ticket.getCurrentPage().getView().findViewById(R.id.ticket_group_transfer_home_button).performClick();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        waitForDialog("取り消せる共有がありません。");
        assertFalse(ticket.isFinishing());
    }

    @Test
    public void returnToSellerRefusedShowsTheServerMessage() {
        TestSupport.server();
        TicketActivity ticket = openTicket("3807").get();
        // Returns the ticket directly through the API first, so the button's request is refused.
        new ReturnTicketApi("3807").request(context());

        ticket.findViewById(R.id.pia_return_ticket_button).performClick();
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        waitForDialog("返金できるチケットがありません。");
        assertFalse(ticket.isFinishing());
    }

    @Test
    public void wrongStaffPasscodeKeepsTheCompanionState() {
        StandInServer server = TestSupport.server();
        TicketActivity ticket = openTicket("3808").get();

        ticket.getCurrentPage().getView().findViewById(R.id.deactive_mirror).performClick();
        ((EditText) shadowOf(TestSupport.latestDialog()).getView()).setText("0000");
        TestSupport.tap(DialogInterface.BUTTON_POSITIVE);

        // With code 0000 the server rejects the passcode, and mirror status 3 is kept on the
        // server and in the local table.
        waitForDialog("パスコードが正しくありません。");
        assertEquals(3, server.state().ticket("3808").mirror_status);
        assertEquals(3, new TicketTable().getByItemId(context(), "3808").getMirrorStatus());
    }

    // ------------------------------------------------------------------------ helpers

    /**
     * Logs the seed's main user in as the app's login leaves it, saves the user's contents as
     * HomeActivity does, then opens the ticket's screen as the list does.
     */
    private ActivityController<TicketActivity> openTicket(String tkid) {
        // Writes the seed user's login into preferences, which loadContents then reads the uuid
        // from.
        TestSupport.loggedIn("uuid-0010", "T0010");
        loadContents();
        // Built through the Screens rule so the screen is closed after the test.
        ActivityController<TicketActivity> screen = screens.build(TicketActivity.class, TestSupport.ticketIntent(tkid));
        // The current page and its view exist only after the ticket screen has loaded, and every
        // test reaches into getCurrentPage().getView().
        assertTrue(TestSupport.waitUntil(() -> screen.get().getCurrentPage() != null && screen.get().getCurrentPage().getView() != null));
        return screen;
    }

    /** The contents of the logged-in user, saved as HomeActivity saves them. */
    private static void loadContents() {
        // Reads the uuid from preferences, so it always loads contents for whoever loggedIn saved
        // last.
        TestSupport.loadContents(PreferenceHelper.getUuid(context()));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The HTML the web screen shows once its page call has answered. */
    private static String pageHtml(Activity page) {
        WebView webView = page.findViewById(R.id.webview);
        // The wait's result is ignored. If no HTML ever arrives, the next line fails on the null.
        TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The href of the page's link with this id. */
    private static String hook(String html, String id) {
        // Requires the id attribute to come right before href with one space between them, for
        // example id="mail" href="...". The first group is the href.
        Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
        assertTrue(id, m.find());
        // Turns HTML-escaped ampersands back into plain ones, so a=1&amp;b=2 becomes a=1&b=2, as
        // the WebView would pass it.
        return m.group(1).replace("&amp;", "&");
    }

    /** The user taps a link of the page; true when the app takes the URL over. */
    private static boolean tapLink(Activity page, String url) {
        WebView webView = page.findViewById(R.id.webview);
        // Same answer as in the stamp check test: true when the app takes the URL over instead of
        // letting the WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The screen the ticket screen started for a result, built from that intent. */
    private Activity startedScreen(Activity from, Class<? extends Activity> type, int requestCode) {
        // Takes the next activity the screen started for a result, checks its class and request
        // code, and builds it through the rule.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return screens.build(type, started.intent).get();
    }

    /** The closed screen's result goes back to the ticket screen, which resumes; returns what it started next. */
    private static Intent returnTo(ActivityController<TicketActivity> screen, Activity closed) {
        // A screen that has not finished has no final result to send back.
        assertTrue(closed.isFinishing());
        // Pausing, delivering the result, then resuming follows the order in which an activity
        // gets onActivityResult. The ticket screen's handling of the result starts the next
        // activity, which is returned.
        screen.pause();
        shadowOf(screen.get()).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        screen.resume();
        return TestSupport.nextStartedActivity();
    }

    /** The visible memorial-collection button of a list row, built as the list builds its rows. */
    private static View memocolleButton(ListView list) {
        // A missing list or adapter gives null, so a waitUntil around this call keeps polling.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Passing no convertView builds a fresh row each time, as the adapter would for a new
            // row.
            View button = visibleView(adapter.getView(i, null, list), R.id.memocolleLButton);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /** The first visible view with this id inside a view. */
    private static View visibleView(View root, int id) {
        // Searches depth-first. A view with the id that is not visible is passed over, but its
        // children are still searched.
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visibleView(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first button inside a view. */
    private static Button findButton(View root) {
        // Searches depth-first and returns the first Button met, or null when there is none.
        if (root instanceof Button) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until the dialog on screen shows this message. */
    private static void waitForDialog(int messageId) {
        waitForDialog(context().getString(messageId));
    }

    private static void waitForDialog(String message) {
        // Polls until the latest dialog is showing with exactly this message. String.valueOf turns
        // a null message into text, so the comparison never throws.
        assertTrue(message, TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
    }

    /** The ticket screen closed with the result every hand-over path gives its caller. */
    private static void assertClosedWithShareClose(Activity ticket) {
        assertTrue(ticket.isFinishing());
        // Result code 258 is what every successful path leaves on the ticket screen.
        assertEquals(258, shadowOf(ticket).getResultCode());
        // Alongside the code, the result intent carries SHARE_CLOSE set to share_close.
        assertEquals("share_close", shadowOf(ticket).getResultIntent().getStringExtra("SHARE_CLOSE"));
    }
}
