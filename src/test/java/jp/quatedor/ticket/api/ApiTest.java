/*
 * Calls each API class directly with the application context against the server from
 * TestSupport.server(), then checks both the parsed result object and what the server recorded.
 * Most tests first write a seed user's uuid and tguard id into the preferences with loggedInAs, so
 * calls run as that user without a login round trip. Tests that need asynchronous work, such as
 * the token task, poll with TestSupport.waitUntil.
 */
package jp.quatedor.ticket.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;
import android.webkit.CookieSyncManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jp.quatedor.ticket.TestSupport;
import jp.quatedor.ticket.activity.stampcheck.ResultFragment;
import jp.quatedor.ticket.api.contents.ContentsApi;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.api.distribute.DistributeApi;
import jp.quatedor.ticket.api.distribute.DistributeApiResult;
import jp.quatedor.ticket.api.distribute.ReturnDistributeApi;
import jp.quatedor.ticket.api.facepicture.FacePictureApi;
import jp.quatedor.ticket.api.feed.FeedApi;
import jp.quatedor.ticket.api.feed.FeedApiResult;
import jp.quatedor.ticket.api.login.LoginApi;
import jp.quatedor.ticket.api.login.LoginApiResult;
import jp.quatedor.ticket.api.logincheck.LoginCheckApi;
import jp.quatedor.ticket.api.logout.LogoutApi;
import jp.quatedor.ticket.api.logout.LogoutApiResult;
import jp.quatedor.ticket.api.sendlogs.SendLogsApi;
import jp.quatedor.ticket.api.sendlogs.SendLogsApiResult;
import jp.quatedor.ticket.api.uploadimage.UploadImageApi;
import jp.quatedor.ticket.db.UsedTicketInfoTable;
import jp.quatedor.ticket.db.ViewedTicketInfoTable;
import jp.quatedor.ticket.file.FacePictureManager;
import jp.quatedor.ticket.model.ViewedTicketInfo;
import jp.quatedor.ticket.service.UpdateFCMDeviceTokenTask;
import jp.quatedor.ticket.util.PreferenceHelper;
import standin.server.StandInServer;
import standin.server.State;

/**
 * The app's API classes against the stand-in server: one call family a test, each checked by its
 * parsed result and by the server's state; then the error answers the app acts on.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    /** A 16x16 PNG. */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGM40OBA"
            + "EmIY1TCqYfhqAAClhIAQiJ/oyQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp, so each test reads the recorded state of the same server the API classes call.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // What AbstractBaseActivity.onCreate does before the screens call any API.
        CookieSyncManager.createInstance(context);
    }

    /** What a login leaves in the preferences, for a seed user the server has logged in. */
    private void loggedInAs(String uuid, String tguardId) {
        // Makes no request. A uuid the server no longer counts as logged in gets a not-logged-in
        // answer on the next call, as afterLogoutTheNextCallIsNotLoggedIn shows.
        PreferenceHelper.saveUuid(context, uuid);
        PreferenceHelper.saveTguardId(context, tguardId);
    }

    @Test
    public void loginOpensSessionTheNextCallsCarry() {
        // The fourth argument is the device token; the server stores it for fan01, as the
        // device_token assertion shows.
        LoginApiResult result = new LoginApi("fan01", "pass0101", "09000000001", "new-device", "81", "").request(context);

        assertTrue(result.getStatus());
        assertEquals("uuid-0001", result.getUuid());
        assertEquals("T0001", result.getTguardId());
        assertTrue(result.getDeviceChanged());
        assertEquals("E0001", PreferenceHelper.getShowEmtgId(context));
        assertEquals("new-device", server.state().user("fan01").device_token);
        // The session cookie of the answer is kept and sent with the next call.
        String session = PreferenceHelper.getSessionId(context);
        // A non-empty session id shows that the login answer's cookie was parsed into the
        // preferences.
        assertFalse(session.isEmpty());
        new LoginCheckApi("uuid-0001", "new-device").request(context);
        // The recorded header is looked up under its lower-case name; its value must be exactly
        // PHPSESSID= plus the kept id.
        assertEquals("PHPSESSID=" + session, server.state().lastRequest("/api/login_check").headers.get("cookie"));
    }

    @Test
    public void pushTokenUpdateSendsTokenAndChangedStampResult() {
        loggedInAs("uuid-0001", "T0001");
        // The stored FAILURE result is sent along with the token; the server records it as
        // stamp_check_status 1.
        PreferenceHelper.saveStampResult(context, ResultFragment.ResultType.FAILURE);
        // 0 means the task has not finished; the callbacks set 1 or 2, so the wait ends on either
        // outcome and the next assertion tells them apart.
        AtomicInteger outcome = new AtomicInteger(); // 1 success, 2 failure
        new UpdateFCMDeviceTokenTask("fcm-token-2", "uuid-0001", context) {
            @Override
            protected void onSuccess() {
                outcome.set(1);
            }

            @Override
            protected void onFailure() {
                outcome.set(2);
            }
        }.execute();

        // execute runs the task asynchronously, so the test polls; a timeout fails here rather
        // than on a wrong outcome.
        assertTrue(TestSupport.waitUntil(() -> outcome.get() != 0));
        assertEquals(1, outcome.get());
        State.User user = server.state().user("fan01");
        assertEquals("fcm-token-2", user.device_token);
        assertEquals(1, user.stamp_check_status);
        // What LoginCheckApi.parse keeps of the answer.
        assertEquals("山田 花子", PreferenceHelper.getShowUserName(context));
        assertEquals(1, PreferenceHelper.getMemocolleListFlg(context));
    }

    @Test
    public void contentsListsWhatTheUserHolds() {
        loggedInAs("uuid-0001", "T0001");

        // This call is a full load, so its request carries banner=1, as checked below.
        ContentsApiResult result = new ContentsApi("uuid-0001", null, 1).request(context);

        assertTrue(result.getStatus());
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), result.getConcertIds());
        assertEquals(5, result.getTicketsInbound().size());
        assertEquals("A0001", result.getTicketsInbound().get(0).getOrderNo());
        // A full load asks for the banners: those of no artist or of the user's artists.
        assertEquals("1", server.state().lastRequest("/api/contents").params.get("banner"));
        assertEquals(2, result.getBanners().size());
    }

    @Test
    public void feedPagesTenItemsAtATime() {
        loggedInAs("uuid-0001", "T0001");

        // The second argument is the offset. With 12 items on the server, offset 0 gives items 1
        // to 10 and offset 10 gives the remaining 2.
        FeedApiResult first = new FeedApi(null, 0).request(context);
        FeedApiResult next = new FeedApi(null, 10).request(context);

        assertEquals(10, first.getFeeds().size());
        assertTrue(first.hasMore());
        assertEquals("お知らせ 1", first.getFeeds().get(0).getTitle());
        assertEquals(2, next.getFeeds().size());
        assertFalse(next.hasMore());
        assertEquals("10", server.state().lastRequest("/api/feed").params.get("offset"));
    }

    @Test
    public void sendLogsBooksUseAndViewAndKeepsThePendingOneForResend() {
        loggedInAs("uuid-0002", "T0002");
        UsedTicketInfoTable used = new UsedTicketInfoTable();
        ViewedTicketInfoTable viewed = new ViewedTicketInfoTable();
        // 3104 is a plain use with the last flag false, which the server books as
        // consumption_status 1.
        used.insertOrUpdate(context, "3104", System.currentTimeMillis(), true, false);
        // 3101 is in a hand-over still waiting to be received: its use cannot be booked yet.
        used.insertOrUpdate(context, "3101", System.currentTimeMillis(), true, true);
        // The view time is given in seconds (millis / 1000), while the use rows above take
        // milliseconds.
        viewed.save(context, Collections.singletonList(new ViewedTicketInfo(-1, "3102", System.currentTimeMillis() / 1000)));

        // Both tables turn their rows into request data, so one call carries uses and views
        // together.
        SendLogsApiResult result = new SendLogsApi("uuid-0002", used.getApiRequestData(context),
                viewed.getApiRequestData(context)).request(context);

        assertTrue(result.getStatus());
        // Only 3101 is refused, and it stays at consumption_status 0 on the server.
        assertArrayEquals(new String[] {"3101"}, result.getFailedConsumedIds());
        // No view failed, so the failed view list is null, not an empty array.
        assertNull(result.getFailedViewedIds());
        assertEquals(1, server.state().ticket("3104").consumption_status);
        assertEquals(0, server.state().ticket("3101").consumption_status);
        assertTrue(server.state().ticket("3102").viewed);
    }

    @Test
    public void receivedTicketChangesHandsAndReturnGivesItBack() {
        loggedInAs("uuid-0001", "T0001");

        // The session_id query names the seed hand-over this user receives; afterwards the server
        // marks it received.
        DistributeApiResult received = new DistributeApi(DistributeApi.Type.RECEIVE, "session_id=seed-session-0001")
                .request(context);

        assertTrue(received.getStatus());
        assertEquals("3101", received.getTicketId());
        assertEquals("T0001", server.state().ticketHolder("3101"));
        assertEquals("received", server.state().handover("seed-session-0001").status);

        // The return needs only the ticket id and gives the ticket back to T0002.
        assertTrue(new ReturnDistributeApi("3101").request(context).getStatus());
        assertEquals("T0002", server.state().ticketHolder("3101"));
    }

    @Test
    public void afterLogoutTheNextCallIsNotLoggedIn() {
        loggedInAs("uuid-0001", "T0001");

        LogoutApiResult result = new LogoutApi("uuid-0001").request(context);

        assertTrue(result.getStatus());
        assertFalse(server.state().user("fan01").logged_in);
        // The same uuid, once logged out, gets STATUS_CODE_NOT_LOGIN, and the result asks for a
        // logout.
        ContentsApiResult after = new ContentsApi("uuid-0001", null, 1).request(context);
        assertEquals(BaseApiResult.STATUS_CODE_NOT_LOGIN, after.getCode());
        assertTrue(after.needLogout());
    }

    @Test
    public void uploadedFacePictureComesBackAsImage() {
        loggedInAs("uuid-0001", "T0001");
        HashMap<String, Object> params = new HashMap<>();
        params.put("tid", "T0001");
        params.put("fpid", "fp202");

        // Multipart, to the URL the web page's upload hook names.
        assertTrue(new UploadImageApi(server.baseUrl() + "/api/upload_image", params, PNG).request(context).getStatus());
        // Code 200 on face fp202 shows the picture was stored under the fpid parameter.
        assertEquals(200, server.state().user("fan01").faces.get("fp202").code);

        assertEquals(200, new FacePictureApi("fp202").request(context).getCode());
        // The download writes the image where FacePictureManager.get finds it by the same fpid.
        assertNotNull(FacePictureManager.get(context, null, "fp202"));
    }

    @Test
    public void serverErrorsTheAppActsOn() {
        // A wrong password for a known user gives PASSWORD_ERROR1, a message to show, and one more
        // counted failed login on the server.
        LoginApiResult wrongPassword = new LoginApi("fan01", "wrong", "", "", "", "").request(context);
        assertEquals(BaseApiResult.STATUS_CODE_LOGIN_PASSWORD_ERROR1, wrongPassword.getCode());
        assertFalse(wrongPassword.getMessage().isEmpty());
        assertEquals(1, server.state().user("fan01").failed_logins);

        LoginApiResult unknownUser = new LoginApi("nobody", "pass0101", "", "", "", "").request(context);
        // An unknown id gives a different code, and unlike the wrong password this one asks for a
        // logout.
        assertEquals(BaseApiResult.STATUS_CODE_LOGIN_ID_ERROR, unknownUser.getCode());
        assertTrue(unknownUser.needLogout());

        // fan03's login has ended on the server: a check of its uuid is expired.
        assertTrue(new LoginCheckApi("uuid-0003", "").request(context).isExpired());
    }
}
