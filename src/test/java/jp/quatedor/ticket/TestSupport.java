package jp.quatedor.ticket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.function.BooleanSupplier;

import jp.quatedor.ticket.db.base.DBOpenHelper;

import standin.server.StandInServer;

/**
 * What the tests share: the stand-in server, waiting for loaders and timers, and the answers a user
 * gives to the app's prompts.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The stand-in server, running and back at its seed, and the app as a fresh install would start:
     * an empty database, and the library content providers Android starts with the process
     * (Firebase's, which sets Firebase up from res/values), which Robolectric does not start.
     */
    public static StandInServer server() {
        Application app = RuntimeEnvironment.getApplication();
        DBOpenHelper helper = DBOpenHelper.getInstance(app);
        File database = new File(helper.getWritableDatabase().getPath());
        helper.close();
        SQLiteDatabase.deleteDatabase(database);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        StandInServer server = StandInServer.ensureStarted();
        server.reset();
        return server;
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
}
