package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server's state: users, sessions, the catalogue (artists, tours, concerts, banners,
 * feed, stamps), tickets with their owners, hand-overs, deliveries and the recorded logs.
 * Everything starts from the seed file and is changed only by the calls the app makes.
 *
 * The catalogue records are kept as the JSON objects the app parses; users, tickets, hand-overs
 * and deliveries are typed because the server changes them.
 *
 * Times in the seed may be written relative to the moment of loading: "now", "now+2d", "now-3h",
 * "now+90m", "now+30s" become unix seconds.
 *
 * All methods are synchronized on this object; the server handles one request at a time under
 * the same lock, so tests may read the state from their own thread.
 */
public final class State {

    /** A user account. Field names are the seed file's keys. */
    public static final class User {
        public String login_id = "";
        public String password = "";
        public String uuid = "";
        public String tguard_id = "";
        public String emtg_id = "";
        public String name = "";
        public String device_token = "";
        public String phone_number = "";
        /** Login id at the partner sign-in service ("playguide" login). */
        public String partner_login_id = "";
        public int stamp_check_status = -1;
        public int contents_api_mode = 1;
        public boolean is_kana_fullname_ok = true;
        public boolean show_memocolle_link;
        /** false: login answers 847 until the SMS page has been completed. */
        public boolean sms_verified = true;
        /** true: login answers 805. */
        public boolean login_restricted;
        /** true: login from another device answers 842 until the identity page is confirmed. */
        public boolean login_limit;
        /** true: login with another phone number answers 844 until the identity page is confirmed. */
        public boolean number_change_limit;
        /** Fan club member: may receive group transfers of fan-club-only concerts. */
        public boolean fc_member;
        public boolean partner_linked;
        public boolean logged_in = true;
        public int failed_logins;
        /** {status, image, expiredAt, inoculationDate} or null for none. */
        public JsonObject vaccine;
        /** Face pictures by fpid ("" = the general one). */
        public Map<String, Face> faces = new LinkedHashMap<>();
    }

    /** A face picture: code 200 with a Base64 image when registered, else one of 851-857. */
    public static final class Face {
        public int code = 851;
        public String image = "";
    }

    /** A ticket and who holds it. {@code fields} are shown as they are (seat, gate, qr data, ...). */
    public static final class TicketRec {
        public String tkid = "";
        public String cid = "";
        public String order_no = "";
        public int branch_no;
        /** tguard id of the current holder; "" while not delivered to anyone. */
        public String holder = "";
        /** tguard id of the one who bought it. */
        public String applicant = "";
        public int consumption_status;
        public long consumed_at;
        public int mirror_status;
        public int is_trading;
        public int is_trade_selected;
        /** Returned to the seller: no longer shown to anyone. */
        public boolean returned;
        public boolean viewed;
        public JsonObject fields = new JsonObject();
    }

    /** A hand-over of one ticket ("single") or of an order ("group") from one user to another. */
    public static final class Handover {
        public String session_id = "";
        public String kind = "single";
        public String from_tid = "";
        public String to_tid = "";
        /** pending, received, cancelled or returned. */
        public String status = "pending";
        public List<String> tkids = new ArrayList<>();
        public long created_at;
        public long expires_at;
    }

    /** Tickets waiting at the web receive pages (by display number, or by phone + codes). */
    public static final class Delivery {
        public String disp_no = "";
        public String phone_number = "";
        public String activation_code = "";
        public String pin = "";
        public List<String> tkids = new ArrayList<>();
        public String received_by = "";
    }

    /** Version check setting and other switches. */
    public static final class Settings {
        /** Versions below this get "1" (optional update). */
        public String latest_version = "0";
        /** Versions below this get "2" (forced update). */
        public String minimum_version = "0";
        /** Non-empty: contents answers code 901 with this text. */
        public String notice_text = "";
        public String information = "";
        public List<String> unsupported_models = new ArrayList<>();
        /** Lifetime of a hand-over offer, seconds. */
        public long handover_seconds = 7 * 24 * 3600L;
    }

    /** One ticket usage or view log received by send_logs. */
    public static final class LogEntry {
        /** consume, cancel, view, or rejected. */
        public String kind;
        public String uuid;
        public String tkid;
        public long at;
        public double latitude;
        public double longitude;
        public boolean manual;
    }

    /** One request as it reached the server. */
    public static final class Recorded {
        public String method;
        public String path;
        public Map<String, String> params;
        public Map<String, String> headers;
        public Set<String> files;
    }

    /** The seed file's layout. */
    static final class Seed {
        Settings settings = new Settings();
        List<User> users = new ArrayList<>();
        List<JsonObject> artists = new ArrayList<>();
        List<JsonObject> tours = new ArrayList<>();
        List<JsonObject> concerts = new ArrayList<>();
        List<JsonObject> banners = new ArrayList<>();
        List<JsonObject> feed = new ArrayList<>();
        List<JsonObject> stamp_groups = new ArrayList<>();
        List<JsonObject> stamps = new ArrayList<>();
        List<JsonObject> stamp_coordinates = new ArrayList<>();
        List<JsonObject> stamp_group_relations = new ArrayList<>();
        List<JsonObject> stamp_relations = new ArrayList<>();
        List<TicketRec> tickets = new ArrayList<>();
        List<Handover> handovers = new ArrayList<>();
        List<Delivery> deliveries = new ArrayList<>();
        List<LogEntry> received_logs = new ArrayList<>();
    }

    private static final Pattern RELATIVE_TIME = Pattern.compile("now(?:([+-])(\\d+)([smhd]))?");
    private static final Gson GSON = new Gson();

    private final Path mSeedFile;
    Seed data;
    /** PHPSESSID -> uuid (set by login, new_login and login_check). */
    final Map<String, String> apiSessions = new HashMap<>();
    /** CAKEPHP -> uuid (set by the web pages, used as skey by uploads). */
    final Map<String, String> webSessions = new HashMap<>();
    /** tid + "|" + group session id that passed the fan club page. */
    final Set<String> fcAuthorized = new HashSet<>();
    /** Authorization codes issued by the partner sign-in stand-in. */
    final Map<String, JsonObject> authCodes = new HashMap<>();
    /** SMS codes sent by the SMS page, by tid. */
    final Map<String, String> smsCodes = new HashMap<>();
    /** Sign-up mails sent: token -> mail address. */
    final Map<String, String> signups = new HashMap<>();
    final List<LogEntry> receivedLogs = new ArrayList<>();
    final List<Recorded> requests = new ArrayList<>();
    private int mSerial;

    State(Path seedFile) throws IOException {
        mSeedFile = seedFile;
        reset();
    }

    /** Puts everything back to the seed file's content and forgets sessions and logs. */
    public synchronized void reset() throws IOException {
        JsonElement tree = JsonParser.parseString(new String(Files.readAllBytes(mSeedFile), StandardCharsets.UTF_8));
        long now = now();
        data = GSON.fromJson(resolveTimes(tree, now), Seed.class);
        apiSessions.clear();
        webSessions.clear();
        fcAuthorized.clear();
        authCodes.clear();
        smsCodes.clear();
        signups.clear();
        receivedLogs.clear();
        receivedLogs.addAll(data.received_logs);
        requests.clear();
        mSerial = 0;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Replaces the relative time strings of the seed tree. */
    private static JsonElement resolveTimes(JsonElement e, long now) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                entry.setValue(resolveTimes(entry.getValue(), now));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, resolveTimes(a.get(i), now));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_TIME.matcher(e.getAsString());
            if (m.matches()) {
                long value = now;
                if (m.group(1) != null) {
                    long amount = Long.parseLong(m.group(2));
                    switch (m.group(3)) {
                        case "m": amount *= 60L; break;
                        case "h": amount *= 3600L; break;
                        case "d": amount *= 86400L; break;
                        default: break;
                    }
                    value += m.group(1).equals("+") ? amount : -amount;
                }
                return new JsonPrimitive(value);
            }
        }
        return e;
    }

    /** A new id for sessions, hand-overs and sign-ups. */
    synchronized String newId(String prefix) {
        mSerial++;
        return prefix + mSerial + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    // ------------------------------------------------------------------------ lookups

    synchronized User userByUuid(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        for (User u : data.users) {
            if (u.uuid.equals(uuid)) {
                return u;
            }
        }
        return null;
    }

    /** The user of a uuid that is logged in, else null (the app then gets 804). */
    synchronized User activeUser(String uuid) {
        User u = userByUuid(uuid);
        return u != null && u.logged_in ? u : null;
    }

    synchronized User userByTid(String tid) {
        if (tid == null || tid.isEmpty()) {
            return null;
        }
        for (User u : data.users) {
            if (u.tguard_id.equals(tid)) {
                return u;
            }
        }
        return null;
    }

    /** Login ids are the login id or the displayed emtg id. */
    synchronized User userByLoginId(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (User u : data.users) {
            if (u.login_id.equals(id) || u.emtg_id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    synchronized User userByPartnerId(String id) {
        for (User u : data.users) {
            if (id != null && !id.isEmpty() && u.partner_login_id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    synchronized TicketRec ticketRec(String tkid) {
        for (TicketRec t : data.tickets) {
            if (t.tkid.equals(tkid)) {
                return t;
            }
        }
        return null;
    }

    synchronized JsonObject concert(String cid) {
        return find(data.concerts, "cid", cid);
    }

    synchronized JsonObject tour(String tourId) {
        return find(data.tours, "tour_id", tourId);
    }

    static JsonObject find(List<JsonObject> list, String key, String value) {
        for (JsonObject o : list) {
            if (o.has(key) && o.get(key).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Tickets a user sees: those it holds, and those it bought and handed over. */
    synchronized List<TicketRec> visibleTickets(User u) {
        List<TicketRec> list = new ArrayList<>();
        for (TicketRec t : data.tickets) {
            if (!t.returned && !t.holder.isEmpty()
                    && (t.holder.equals(u.tguard_id) || t.applicant.equals(u.tguard_id))) {
                list.add(t);
            }
        }
        return list;
    }

    /** The pending hand-over that holds this ticket, or null. */
    synchronized Handover pendingHandover(String tkid) {
        for (Handover h : data.handovers) {
            if (h.status.equals("pending") && h.tkids.contains(tkid)) {
                return h;
            }
        }
        return null;
    }

    /** The last hand-over of this ticket that is not cancelled, or null. */
    synchronized Handover lastHandover(String tkid) {
        Handover last = null;
        for (Handover h : data.handovers) {
            if (!h.status.equals("cancelled") && h.tkids.contains(tkid)) {
                last = h;
            }
        }
        return last;
    }

    synchronized Handover handoverRec(String sessionId) {
        for (Handover h : data.handovers) {
            if (h.session_id.equals(sessionId)) {
                return h;
            }
        }
        return null;
    }

    synchronized String uuidOfSession(Map<String, String> sessions, String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    /** Starts a PHPSESSID session for a user and returns its id. */
    synchronized String openApiSession(User u) {
        String sid = newId("sess");
        apiSessions.put(sid, u.uuid);
        return sid;
    }

    /** Ends the login of a user: its uuid and sessions stop working. */
    synchronized void logout(User u) {
        u.logged_in = false;
        apiSessions.values().removeIf(u.uuid::equals);
        webSessions.values().removeIf(u.uuid::equals);
    }

    synchronized void record(Recorded r) {
        requests.add(r);
    }

    // ------------------------------------------------------------------------ for tests

    /** Every request received since the last reset, oldest first. */
    public synchronized List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    /** The requests to one path (e.g. "/api/login"), oldest first. */
    public synchronized List<Recorded> requests(String path) {
        List<Recorded> list = new ArrayList<>();
        for (Recorded r : requests) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The last request to one path, or null. */
    public synchronized Recorded lastRequest(String path) {
        List<Recorded> list = requests(path);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Usage and view logs received by send_logs since the last reset. */
    public synchronized List<LogEntry> receivedLogs() {
        return new ArrayList<>(receivedLogs);
    }

    /** tguard id of the holder of a ticket ("" when none), or null for an unknown ticket. */
    public synchronized String ticketHolder(String tkid) {
        TicketRec t = ticketRec(tkid);
        return t == null ? null : t.holder;
    }

    /** A copy of a ticket's state, or null. */
    public synchronized TicketRec ticket(String tkid) {
        TicketRec t = ticketRec(tkid);
        return t == null ? null : GSON.fromJson(GSON.toJson(t), TicketRec.class);
    }

    /** A copy of a user's state by login id or emtg id, or null. */
    public synchronized User user(String loginId) {
        User u = userByLoginId(loginId);
        return u == null ? null : GSON.fromJson(GSON.toJson(u), User.class);
    }

    /** A copy of a hand-over by its session id, or null. */
    public synchronized Handover handover(String sessionId) {
        Handover h = handoverRec(sessionId);
        return h == null ? null : GSON.fromJson(GSON.toJson(h), Handover.class);
    }

    /** The SMS code last sent to a user by the SMS page, or null. */
    public synchronized String smsCode(String tid) {
        return smsCodes.get(tid);
    }

    /** The sign-up token last mailed to an address, or null. */
    public synchronized String signupToken(String mail) {
        String token = null;
        for (Map.Entry<String, String> e : signups.entrySet()) {
            if (e.getValue().equals(mail)) {
                token = e.getKey();
            }
        }
        return token;
    }

    /** Sets the version check: below minimum gives "2", below latest "1", else "0". */
    public synchronized void setVersions(String latest, String minimum) {
        data.settings.latest_version = latest;
        data.settings.minimum_version = minimum;
    }

    /** A non-empty text makes contents answer code 901 with it. */
    public synchronized void setNoticeText(String text) {
        data.settings.notice_text = text == null ? "" : text;
    }
}
