package jp.quatedor.ticket;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.quatedor.ticket.activity.home.HomeActivity;
import jp.quatedor.ticket.activity.ticket.TicketActivity;
import jp.quatedor.ticket.api.contents.ContentsApi;
import jp.quatedor.ticket.api.contents.ContentsApiResult;
import jp.quatedor.ticket.api.login.LoginApiResult;
import jp.quatedor.ticket.db.ArtistInboundTable;
import jp.quatedor.ticket.db.ArtistTable;
import jp.quatedor.ticket.db.BannerTable;
import jp.quatedor.ticket.db.ConcertInboundTable;
import jp.quatedor.ticket.db.ConcertTable;
import jp.quatedor.ticket.db.StampCoordinatesTable;
import jp.quatedor.ticket.db.StampGroupRelationsTable;
import jp.quatedor.ticket.db.StampGroupsTable;
import jp.quatedor.ticket.db.StampRelationsTable;
import jp.quatedor.ticket.db.StampsTable;
import jp.quatedor.ticket.db.TicketInboundTable;
import jp.quatedor.ticket.db.TicketTable;
import jp.quatedor.ticket.db.TourInboundTable;
import jp.quatedor.ticket.db.TourTable;
import jp.quatedor.ticket.db.base.DBOpenHelper;
import jp.quatedor.ticket.db.base.DBProvider;
import jp.quatedor.ticket.loader.LoginApiLoader;
import jp.quatedor.ticket.model.Ticket;
import jp.quatedor.ticket.model.Tour;
import jp.quatedor.ticket.util.LanguageUltility;
import jp.quatedor.ticket.util.PreferenceHelper;

import standin.server.StandInServer;

/**
 * What the tests share: the stand-in server, a logged-in user and their saved contents, waiting for
 * loaders and timers, and what a user does on the screens and prompts.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** The stand-in server, running and back at its seed, and the app as a fresh install starts. */
    public static StandInServer server() {
        freshInstall();
        StandInServer server = StandInServer.ensureStarted();
        server.reset();
        return server;
    }

    /**
     * The app as a fresh install would start: an empty database (the app's database helper lives as
     * long as the test JVM), and the library content providers Android starts with the process
     * (Firebase's, which sets Firebase up from res/values), which Robolectric does not start.
     */
    public static void freshInstall() {
        Application app = RuntimeEnvironment.getApplication();
        DBOpenHelper helper = DBOpenHelper.getInstance(app);
        File database = new File(helper.getWritableDatabase().getPath());
        helper.close();
        SQLiteDatabase.deleteDatabase(database);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
    }

    /**
     * Preferences as the app's login leaves them for a seed user (uuid-NNNN), with the push token
     * Firebase delivered to the device (the seed's device-token-NNNN).
     */
    public static void loggedIn(String uuid, String tguardId) {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveDeviceToken(app, "device-token-" + uuid.substring(5));
        PreferenceHelper.saveUuid(app, uuid);
        PreferenceHelper.saveTguardId(app, tguardId);
        PreferenceHelper.saveTutorialViewed(app, true);
    }

    /**
     * loggedIn, with the user's name registered and the photos permission allowed: Home opens on the
     * list, without the name page or a permission prompt.
     */
    public static void loggedInForHome(String uuid, String tguardId) {
        loggedIn(uuid, tguardId);
        PreferenceHelper.setInputNameStatus(RuntimeEnvironment.getApplication(), true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    /**
     * Logs in through the app's login call and keeps what LoginActivity keeps (its onCreate has set
     * up the cookie sync). The device already has its push token (FCMMessagingService.onNewToken
     * keeps it in the preferences).
     */
    public static void logIn(StandInServer server, String loginId, String password) {
        Application app = RuntimeEnvironment.getApplication();
        CookieSyncManager.createInstance(app);
        PreferenceHelper.saveDeviceToken(app, server.state().user(loginId).device_token);
        LoginApiResult result = new LoginApiLoader(app, loginId, password, "", "", "").loadInBackground();
        PreferenceHelper.saveUuid(app, result.getUuid());
        PreferenceHelper.saveTguardId(app, result.getTguardId());
        PreferenceHelper.clearStampStatusChanged(app);
        PreferenceHelper.saveTutorialViewed(app, true);
    }

    /** A saved concert whose offline term starts only in an hour, in both languages' tables. */
    public static void offlineTermStartsLater(String cid) {
        ContentValues later = new ContentValues();
        later.put("offline_start", System.currentTimeMillis() / 1000 + 3600);
        for (String table : new String[] {"app_concerts", "app_concerts_inbound"}) {
            DBOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().update(table, later, "item_id = ?", new String[] {cid});
        }
    }

    /** This user's contents from the stand-in server, saved as saveContents saves them. */
    public static void loadContents(String uuid) {
        saveContents(new ContentsApi(uuid, null, 1).request(RuntimeEnvironment.getApplication()));
    }

    /**
     * A contents answer saved through the tables in the order HomeActivity.saveContents uses, in
     * one transaction (concerts are kept for the future tours of the language's table).
     */
    public static void saveContents(ContentsApiResult result) {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = DBOpenHelper.getInstance(app).getWritableDatabase();
        db.beginTransaction();
        try {
            DBProvider.preClearExtraneousContents(db);
            db.delete("app_banners", null, null);
            new ArtistTable().saveWithRollback(app, db, result.getArtists());
            new ArtistInboundTable().saveWithRollback(app, db, result.getArtistsInbound());
            new BannerTable().saveWithRollback(app, db, result.getBanners());
            new TourTable().saveAllTourList(app, db, result.getTours());
            new TourInboundTable().saveAllTourList(app, db, result.getToursInbound());
            List<String> ids = new ArrayList<>();
            for (Tour tour : LanguageUltility.isJa() ? new TourTable().getFutureTours(app) : new TourInboundTable().getFutureTours(app)) {
                ids.add(tour.getItemId());
            }
            new ConcertTable().saveBelongToTourIds(app, db, result.getConcerts(), ids);
            new ConcertInboundTable().saveBelongToTourIds(app, db, result.getConcertsInbound(), ids);
            boolean loaded = PreferenceHelper.hasLoadedContents(app);
            new TicketTable().saveBelongToConcertIds(app, db, result.getTickets(), result.getConcertIds(), loaded);
            new TicketInboundTable().saveBelongToConcertIds(app, db, result.getTicketsInbound(), result.getConcertIds(), loaded);
            new StampGroupRelationsTable().saveWithRollback(app, db, result.getStampGroupRelations());
            new StampGroupsTable().saveWithRollback(app, db, result.getStampGroups());
            new StampCoordinatesTable().saveWithRollback(app, db, result.getStampCoordinates());
            new StampRelationsTable().saveWithRollback(app, db, result.getStampRelations());
            new StampsTable().saveWithRollback(app, db, result.getStamps());
            db.setTransactionSuccessful();
            PreferenceHelper.setHasLoadedContents(app);
        } finally {
            db.endTransaction();
        }
    }

    /** HomeActivity started, once its contents load is over (the call made and no loader running). */
    public static ActivityController<HomeActivity> homeLoaded(StandInServer server) {
        int loads = server.state().requests("/api/contents").size();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        assertTrue(waitUntil(() -> server.state().requests("/api/contents").size() > loads
                && !home.get().getSupportLoaderManager().hasRunningLoaders()));
        return home;
    }

    /** The screens a test builds (a JUnit @Rule), closed after it so no loader of theirs outlives the test. */
    public static final class Screens extends ExternalResource {
        private final List<ActivityController<?>> mBuilt = new ArrayList<>();

        /** A screen started with this intent, as the system starts it. */
        public <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
            ActivityController<T> screen = Robolectric.buildActivity(type, intent);
            mBuilt.add(screen);
            return screen.setup();
        }

        @Override
        protected void after() {
            for (ActivityController<?> screen : mBuilt) {
                screen.close();
            }
        }
    }

    /** The intent the ticket list opens a saved ticket's screen with (its order, first page). */
    public static Intent ticketIntent(String tkid) {
        Application app = RuntimeEnvironment.getApplication();
        Ticket ticket = new TicketInboundTable().getByItemId(app, tkid);
        return new Intent(app, TicketActivity.class)
                .putExtra("ARG_CONCERT_ID", new ConcertInboundTable().getByItemId(app, ticket.getCId()).getRecordId())
                .putExtra("ARG_ORDER_NO", ticket.getOrderNo())
                .putExtra("ARG_PAGER_INDEX", 0);
    }

    /**
     * Runs the main looper until the condition holds; loaders, tasks and timers run on their own
     * threads meanwhile. Gives up after 10 seconds.
     */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** The next screen the app started, waiting for it (system permission prompts are passed over). */
    public static Intent nextStartedActivity() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(() -> {
            Intent next = app.peekNextStartedActivity();
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                app.getNextStartedActivity();
                return false;
            }
            return next != null;
        });
        return app.getNextStartedActivity();
    }

    /** The dialog on screen, waiting for it. */
    public static AlertDialog latestDialog() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The user taps a button of the dialog on screen (DialogInterface.BUTTON_*). */
    public static void tap(int which) {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user allows what the activity last asked for in the system permission prompt. */
    public static boolean grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return false;
        }
        int[] results = new int[request.requestedPermissions.length];
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        for (int i = 0; i < results.length; i++) {
            results[i] = PackageManager.PERMISSION_GRANTED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Fingers put down one after another at the points (view pixels), then lifted. */
    public static void press(View view, float[][] points) {
        press(view::dispatchTouchEvent, points);
    }

    /** The same press on the activity's screen, for a screen that reads touches itself. */
    public static void press(Activity activity, float[][] points) {
        press(activity::dispatchTouchEvent, points);
    }

    private static void press(Consumer<MotionEvent> target, float[][] points) {
        long down = SystemClock.uptimeMillis();
        int n = points.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        target.accept(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        for (int i = 1; i < n; i++) {
            int action = MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            target.accept(MotionEvent.obtain(down, down, action, i + 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        target.accept(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The first view showing this text, inside a view (side menu items have no ids). */
    public static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A page fetched as the browser fetches it (a GET, e.g. of a form's action with its fields). */
    public static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
