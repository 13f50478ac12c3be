package jp.quatedor.ticket.util;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.quatedor.ticket.AppConfig;

/**
 * アナリティクス送信.
 * <p>
 * The analytics service is a host that is not rebuilt here, and its client package is not
 * served. Each method forms the hit from its arguments (screen name, event category / action /
 * label, timing) for the tracker {@link AppConfig#GA_ID} and hands it to {@link Tracker}, a plain
 * stand-in that only logs it with android.util.Log. Nothing is sent over the network.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private static Tracker sTracker;

    /** 画面 */
    public enum Screen {
        TICKET("Ticket"),
        MENU("Menu"),
        INPUT_NAME("InputName"),
        TICKET_SEND("TicketSend"),
        SMS_AUTH("SmsAuth"),
        NOTES("Notes"),
        LOGIN("Login"),
        NOTICE("Notice"),
        TICKET_DETAIL("TicketDetail"),
        TICKET_PRIVILEGE("TicketPrivilege"),
        VERSION("Version");

        private final String mName;

        Screen(String name) {
            mName = name;
        }
    }

    /** IDつきの画面 (画面名/ID で送る) */
    public enum ScreenWithId {
        ARTIST_TOP("ArtistTop"),
        ARTIST_DETAIL("ArtistDetail");

        private final String mName;

        ScreenWithId(String name) {
            mName = name;
        }
    }

    /** イベント */
    public enum Event {
        LAUNCH_DEFAULT("Launch", "Default"),
        LOGIN_LOGIN("Login", "Login");

        private final String mCategory;
        private final String mAction;

        Event(String category, String action) {
            mCategory = category;
            mAction = action;
        }
    }

    /** ラベルつきのイベント */
    public enum EventWithLabel {
        DISTRIBUTE_START_FROM_TICKET("Distribute", "StartFromTicket"),
        DISTRIBUTE_START_FROM_LIST("Distribute", "StartFromList"),
        DISTRIBUTE_SEND_WITH_LINE("Distribute", "SendWithLine"),
        DISTRIBUTE_SEND_WITH_MAIL("Distribute", "SendWithMail"),
        LAUNCH_NOTIFICATION("Launch", "Notification"),
        UPLOAD_START("Upload", "Start"),
        UPLOAD_COMPLETE("Upload", "Complete"),
        FEED_MOVIE("Feed", "Movie"),
        FEED_EXPAND("Feed", "Expand"),
        FEED_LINK("Feed", "Link"),
        HOME_BANNER("Home", "Banner"),
        TICKET_STAMP("Ticket", "Stamp");

        private final String mCategory;
        private final String mAction;

        EventWithLabel(String category, String action) {
            mCategory = category;
            mAction = action;
        }
    }

    /** 読み込み時間 */
    public enum Timing {
        HOME("Load", "Home"),
        DETAIL("Load", "Detail"),
        PRIVILEGE("Load", "Privilege");

        private final String mCategory;
        private final String mVariable;

        Timing(String category, String variable) {
            mCategory = category;
            mVariable = variable;
        }
    }

    private Analytics() {
    }

    public static void sendScreen(Context context, Screen screen) {
        sendScreenName(context, screen.mName);
    }

    public static void sendScreenWithId(Context context, ScreenWithId screen, String id) {
        sendScreenName(context, screen.mName + "/" + id);
    }

    /**
     * Webビューで開いたページを画面として送る
     */
    public static void sendWebScreen(Context context, String url) {
        sendScreenName(context, url);
    }

    public static void sendEvent(Context context, Event event) {
        sendEventHit(context, event.mCategory, event.mAction, null);
    }

    /**
     * @param label null のときはラベルなしで送る
     */
    public static void sendEvent(Context context, EventWithLabel event, String label) {
        sendEventHit(context, event.mCategory, event.mAction, label);
    }

    public static void sendTiming(Context context, Timing timing, long millis) {
        Map<String, String> hit = newHit("timing");
        hit.put("utc", timing.mCategory);
        hit.put("utv", timing.mVariable);
        hit.put("utt", String.valueOf(millis));
        getTracker(context).send(hit);
    }

    private static void sendScreenName(Context context, String screenName) {
        Map<String, String> hit = newHit("screenview");
        hit.put("cd", screenName);
        getTracker(context).send(hit);
    }

    private static void sendEventHit(Context context, String category, String action, String label) {
        Map<String, String> hit = newHit("event");
        hit.put("ec", category);
        hit.put("ea", action);
        if (label != null) {
            hit.put("el", label);
        }
        getTracker(context).send(hit);
    }

    private static Map<String, String> newHit(String type) {
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("t", type);
        return hit;
    }

    /**
     * The context is what a real client would be built from; the stand-in needs none, so a
     * detached fragment's null context is fine too.
     */
    private static synchronized Tracker getTracker(Context context) {
        if (sTracker == null) {
            sTracker = new Tracker(AppConfig.GA_ID);
        }
        return sTracker;
    }

    /**
     * Stand-in for the analytics client: logs each hit for its tracking id.
     */
    private static final class Tracker {
        private final String mTrackingId;

        Tracker(String trackingId) {
            mTrackingId = trackingId;
        }

        void send(Map<String, String> hit) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("tid", mTrackingId);
            params.putAll(hit);
            Log.i(TAG, params.toString());
        }
    }
}
