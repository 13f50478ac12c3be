/*
 * Answers the app's API calls with JSON replies computed from one shared, mutable State, so a
 * change made by one call is what later calls read back. Most handlers first look up the caller by
 * uuid through activeUser and answer 804 when none is found. They then check the request
 * parameters, change ticket, hand-over or user records in State, and wrap the result in the
 * status/code/message envelope. Pending hand-overs opened by offer are checked by receive,
 * sendLogs, returnTicket and exhibition. sendLogs books each use in receivedLogs and stamp
 * relations, which contents and stampInfo then return.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.Exchange.Reply;
import standin.server.State.Handover;
import standin.server.State.LogEntry;
import standin.server.State.TicketRec;
import standin.server.State.User;

/**
 * The JSON calls of the app (POST form, answer {"status","code","message",...}). Each answer is
 * computed from the request and the state. Signature headers are not checked.
 */
final class Api {

    static final int OK = 200;
    static final int ERROR = 801;
    static final int PARAMETER_ERROR = 802;
    static final int NO_DATA = 803;
    static final int NOT_LOGIN = 804;
    private static final ZoneId TOKYO = ZoneId.of("Asia/Tokyo");

    private final State mState;

    Api(State state) {
        mState = state;
    }

    static JsonObject envelope(boolean status, int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    static Reply ok(JsonObject o) {
        return Reply.json(o);
    }

    static Reply fail(int code, String message) {
        return Reply.json(envelope(false, code, message));
    }

    private static Reply notLoggedIn() {
        return fail(NOT_LOGIN, "ログインしていません。再度ログインしてください。");
    }

    private static String sessionCookie(String sid) {
        return "PHPSESSID=" + sid + "; path=/";
    }

    private static JsonObject userIds(User u) {
        JsonObject o = envelope(true, OK, "");
        o.addProperty("uuid", u.uuid);
        o.addProperty("tguard_id", u.tguard_id);
        o.addProperty("emtg_id", u.emtg_id);
        o.addProperty("user_name", u.name);
        o.addProperty("is_kana_fullname_ok", u.is_kana_fullname_ok);
        o.addProperty("is_show_new_memocolle_link", u.show_memocolle_link);
        return o;
    }

    // ------------------------------------------------------------------------ login

    Reply login(Exchange ex) {
        String id = ex.param("id");
        boolean partner = ex.param("playguide").equals("eplus");
        User u = partner ? mState.userByPartnerId(id) : mState.userByLoginId(id);
        if (u == null) {
            return partner ? fail(3002, "連携先のIDが見つかりません。")
                    : fail(807, "IDが正しくありません。");
        }
        if (u.login_restricted) {
            return fail(805, "このIDはログインが制限されています。");
        }
        if (!u.password.equals(ex.param("password"))) {
            u.failed_logins++;
            return u.failed_logins >= 5 ? fail(808, "パスワードを続けて間違えました。しばらくしてからお試しください。")
                    : fail(806, "パスワードが正しくありません。");
        }
        u.failed_logins = 0;
        if (!u.sms_verified) {
            JsonObject o = envelope(false, 847, "SMS認証が必要です。");
            o.addProperty("tguard_id", u.tguard_id);
            return ok(o);
        }
        String device = ex.param("device_id");
        boolean deviceChanged = !device.isEmpty() && !u.device_token.isEmpty() && !device.equals(u.device_token);
        if (deviceChanged && u.login_limit) {
            JsonObject o = envelope(false, 842, "機種変更の回数が上限に達しています。");
            o.addProperty("tguard_id", u.tguard_id);
            return ok(o);
        }
        String phone = ex.param("phone_number");
        if (!phone.isEmpty() && !u.phone_number.isEmpty() && !phone.equals(u.phone_number)) {
            if (u.number_change_limit) {
                JsonObject o = envelope(false, 844, "電話番号の変更回数が上限に達しています。");
                o.addProperty("tguard_id", u.tguard_id);
                return ok(o);
            }
        }
        if (!phone.isEmpty()) {
            u.phone_number = phone;
        }
        if (!device.isEmpty()) {
            u.device_token = device;
        }
        u.stamp_check_status = ex.intParam("stamp_check_status", u.stamp_check_status);
        u.logged_in = true;
        JsonObject o = userIds(u);
        o.addProperty("auth_status", deviceChanged ? 1 : 0);
        return ok(o).header("Set-Cookie", sessionCookie(mState.openApiSession(u)));
    }

    // ------------------------------------------------------------------------ new_login

    Reply newLogin(Exchange ex, String baseUrl) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        JsonObject issued = mState.authCodes.get(ex.param("code"));
        if (issued == null || issued.get("used").getAsBoolean()) {
            return fail(PARAMETER_ERROR, "認証コードが正しくありません。");
        }
        if (!State.str(issued, "redirect_uri").equals(ex.param("redirect_url"))
                || !State.str(issued, "state").equals(ex.param("state"))) {
            return fail(PARAMETER_ERROR, "認証情報が一致しません。");
        }
        issued.addProperty("used", true);
        u.partner_linked = true;
        JsonObject o = envelope(true, OK, "");
        o.addProperty("refreshUrl", baseUrl + Web.PIA_CLOAK_PAGE + "?linked=1");
        return ok(o).header("Set-Cookie", sessionCookie(mState.openApiSession(u)));
    }

    // ------------------------------------------------------------------------ login_check

    Reply loginCheck(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        if (!ex.param("device_id").isEmpty()) {
            u.device_token = ex.param("device_id");
        }
        u.stamp_check_status = ex.intParam("stamp_check_status", u.stamp_check_status);
        JsonObject o = userIds(u);
        o.addProperty("contents_api_mode", u.contents_api_mode);
        String sid = ex.cookies.get("PHPSESSID");
        if (sid == null || !u.uuid.equals(mState.apiSessions.get(sid))) {
            sid = mState.openApiSession(u);
        }
        return ok(o).header("Set-Cookie", sessionCookie(sid));
    }

    // ------------------------------------------------------------------------ logout

    Reply logout(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        mState.logout(u);
        return ok(envelope(true, OK, ""));
    }

    // ------------------------------------------------------------------------ mirror

    Reply mirror(Exchange ex, boolean active) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        String orderNo = ex.param("order_no");
        int branchNo = ex.intParam("branch_no", -1);
        TicketRec target = null;
        for (TicketRec t : mState.visibleTickets(u)) {
            if (t.holder.equals(u.tguard_id) && t.order_no.equals(orderNo) && t.branch_no == branchNo) {
                target = t;
            }
        }
        if (target == null) {
            return fail(NO_DATA, "対象のチケットが見つかりません。");
        }
        if (!State.str(mState.concert(target.cid), "passcode").equals(ex.param("passcode"))) {
            return fail(PARAMETER_ERROR, "パスコードが正しくありません。");
        }
        target.mirror_status = active ? 3 : 1;
        JsonArray list = new JsonArray();
        for (TicketRec t : mState.visibleTickets(u)) {
            if (t.holder.equals(u.tguard_id) && t.order_no.equals(orderNo)) {
                JsonObject item = new JsonObject();
                item.addProperty("order_no", t.order_no);
                item.addProperty("branch_no", t.branch_no);
                item.addProperty("tkid", t.tkid);
                item.addProperty("mirror_status", t.mirror_status);
                list.add(item);
            }
        }
        JsonObject o = envelope(true, OK, "");
        o.add("list", list);
        return ok(o);
    }

    // ------------------------------------------------------------------------ contents

    Reply contents(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        Set<String> tourFilter = new LinkedHashSet<>();
        for (String id : ex.param("tour_ids").split(",")) {
            if (!id.trim().isEmpty()) {
                tourFilter.add(id.trim());
            }
        }
        JsonArray tickets = new JsonArray();
        Set<String> cids = new LinkedHashSet<>();
        Set<String> tourIds = new LinkedHashSet<>();
        for (TicketRec t : mState.visibleTickets(u)) {
            String tourId = State.str(mState.concert(t.cid), "tour_id");
            if (!tourFilter.isEmpty() && !tourFilter.contains(tourId)) {
                continue;
            }
            tickets.add(ticketJson(t, u));
            cids.add(t.cid);
            tourIds.add(tourId);
        }
        JsonArray concerts = new JsonArray();
        for (String cid : cids) {
            JsonObject c = mState.concert(cid);
            if (c != null) {
                concerts.add(c.deepCopy());
            }
        }
        JsonArray tours = new JsonArray();
        Set<String> artistIds = new LinkedHashSet<>();
        for (String tourId : tourIds) {
            JsonObject t = mState.tour(tourId);
            if (t != null) {
                tours.add(t.deepCopy());
                artistIds.add(State.str(t, "artist_id"));
            }
        }
        JsonArray artists = new JsonArray();
        for (JsonObject a : mState.data.artists) {
            if (artistIds.contains(State.str(a, "id"))) {
                artists.add(a.deepCopy());
            }
        }
        JsonObject o = mState.data.settings.notice_text.isEmpty() ? envelope(true, OK, "")
                : envelope(true, 901, mState.data.settings.notice_text);
        o.addProperty("notice_text", mState.data.settings.notice_text);
        if (ex.param("banner").equals("1")) {
            JsonArray banners = new JsonArray();
            for (JsonObject b : mState.data.banners) {
                String artist = State.str(b, "artist_id");
                if (artist.isEmpty() || artistIds.contains(artist)) {
                    banners.add(b.deepCopy());
                }
            }
            o.add("app_banners", banners);
        }
        o.add("app_artists", artists);
        o.add("app_artists_inbound", artists.deepCopy());
        o.add("app_concert_tours", tours);
        o.add("app_concert_tours_inbound", tours.deepCopy());
        o.add("app_concerts", concerts);
        o.add("app_concerts_inbound", concerts.deepCopy());
        o.add("app_tickets", tickets);
        o.add("app_tickets_inbound", tickets.deepCopy());
        // Contents mode 2 (function_switch 2, or 3 from the background service) lists groups.
        if (ex.param("function_switch").equals("2") || ex.param("function_switch").equals("3")) {
            JsonObject groups = new JsonObject();
            groups.add("facilities", groupTickets(tickets));
            groups.add("facilities_inbound", groups.get("facilities").deepCopy());
            o.add("group_tickets", groups);
        }
        addStamps(o, cids, ticketIds(tickets));
        return ok(o);
    }

    /**
     * The mode 2 list: the tickets by facility (TableA, the concert's place), then by tour at that
     * facility (TableB), then by concert and seat type (TableC, with its ticket ids). A facility's
     * id is its place's position among the catalogue's places, so it is the same on every call;
     * most_short_days is the Tokyo midnight of its nearest concert, in unix seconds.
     */
    private JsonArray groupTickets(JsonArray tickets) {
        List<String> places = new ArrayList<>();
        for (JsonObject concert : mState.data.concerts) {
            if (!places.contains(State.str(concert, "place_name"))) {
                places.add(State.str(concert, "place_name"));
            }
        }
        JsonArray facilities = new JsonArray();
        Map<String, JsonObject> byKey = new HashMap<>();
        for (JsonElement e : tickets) {
            JsonObject ticket = e.getAsJsonObject();
            JsonObject concert = mState.concert(State.str(ticket, "cid"));
            String place = State.str(concert, "place_name");
            String tourId = State.str(concert, "tour_id");
            String facilityId = String.valueOf(places.indexOf(place) + 1);
            long day = LocalDate.ofInstant(Instant.ofEpochSecond(concert.get("start_date").getAsLong()), TOKYO)
                    .atStartOfDay(TOKYO).toEpochSecond();
            JsonObject a = byKey.get(place);
            if (a == null) {
                a = tableRow(byKey, place, facilityId, facilities);
                a.addProperty("facility_name", place);
                a.addProperty("facility_image", "");
                a.addProperty("most_short_days", String.valueOf(day));
                a.add("facility_groups", new JsonArray());
            }
            if (day < a.get("most_short_days").getAsLong()) {
                a.addProperty("most_short_days", String.valueOf(day));
            }
            JsonObject b = byKey.get(place + "/" + tourId);
            if (b == null) {
                b = tableRow(byKey, place + "/" + tourId, facilityId + "-" + tourId, a.getAsJsonArray("facility_groups"));
                b.addProperty("facility_id", facilityId);
                b.addProperty("facility_group_name", State.str(mState.tour(tourId), "title"));
                b.add("facility_group_ticket_types", new JsonArray());
            }
            String typeId = State.str(concert, "cid") + "-" + State.str(ticket, "seat_type");
            JsonObject c = byKey.get(typeId);
            if (c == null) {
                c = tableRow(byKey, typeId, typeId, b.getAsJsonArray("facility_group_ticket_types"));
                c.addProperty("facility_group_id", b.get("id").getAsString());
                c.addProperty("ticket_type_name", State.str(ticket, "seat_type"));
                c.addProperty("concert_start_date", State.str(concert, "start_date"));
                c.addProperty("concert_end_date", State.str(concert, "end_date"));
                c.add("tkid", new JsonArray());
            }
            c.getAsJsonArray("tkid").add(State.str(ticket, "tkid"));
            c.addProperty("ticket_count", c.getAsJsonArray("tkid").size());
        }
        return facilities;
    }

    /** A new entry of one of the group tables, put last in its list and kept under its key. */
    private static JsonObject tableRow(Map<String, JsonObject> byKey, String key, String id, JsonArray list) {
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("display_type", "0");
        row.addProperty("display_order", String.valueOf(list.size()));
        list.add(row);
        byKey.put(key, row);
        return row;
    }

    private static Set<String> ticketIds(JsonArray tickets) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement e : tickets) {
            ids.add(e.getAsJsonObject().get("tkid").getAsString());
        }
        return ids;
    }

    /** The ticket as this viewer sees it. */
    private JsonObject ticketJson(TicketRec t, User viewer) {
        JsonObject o = t.fields == null ? new JsonObject() : t.fields.deepCopy();
        User holder = mState.userByTid(t.holder);
        User applicant = mState.userByTid(t.applicant);
        Handover pending = mState.pendingHandover(t.tkid);
        Handover last = mState.lastHandover(t.tkid);
        int distribution = pending != null ? 1 : (!t.holder.equals(t.applicant) ? 2 : 0);
        o.addProperty("id", t.tkid);
        o.addProperty("tkid", t.tkid);
        o.addProperty("cid", t.cid);
        o.addProperty("order_no", t.order_no);
        o.addProperty("branch_no", t.branch_no);
        o.addProperty("tguard_id", t.holder);
        o.addProperty("applicant_tguard_id", t.applicant);
        o.addProperty("username", holder == null ? "" : holder.name);
        o.addProperty("ownername", applicant == null ? "" : applicant.name);
        o.addProperty("consumption_status", t.consumption_status);
        o.addProperty("consumed_at", t.consumed_at);
        o.addProperty("mirror_status", t.mirror_status);
        o.addProperty("is_trading", t.is_trading);
        o.addProperty("is_trade_selected", t.is_trade_selected);
        o.addProperty("is_new", t.viewed ? 0 : 1);
        o.addProperty("ticket_distributions_status", distribution);
        o.addProperty("kenri_flg", distribution == 2 && t.holder.equals(viewer.tguard_id) ? 1 : 0);
        o.addProperty("ticket_distributions_sessionId", pending == null ? "" : pending.session_id);
        o.addProperty("ticket_distributions_expiredAt", pending == null ? 0L : pending.expires_at);
        o.addProperty("ticket_distributions_type", last != null && last.kind.equals("group") ? 2 : 1);
        int group = 0;
        if (last != null && last.kind.equals("group")) {
            group = last.status.equals("pending") ? 1 : last.status.equals("received") ? 2 : 0;
        }
        o.addProperty("friend_ticket_transfer_status", group);
        return o;
    }

    /** Adds the stamp lists for these concerts and tickets. */
    private void addStamps(JsonObject o, Set<String> cids, Set<String> tkids) {
        Set<String> configurations = new LinkedHashSet<>();
        for (String cid : cids) {
            String conf = State.str(mState.concert(cid), "configuration_id");
            if (!conf.isEmpty()) {
                configurations.add(conf);
            }
        }
        JsonArray groupRelations = new JsonArray();
        Set<String> groups = new LinkedHashSet<>();
        for (JsonObject r : mState.data.stamp_group_relations) {
            if (configurations.contains(State.str(r, "configuration_id"))) {
                groupRelations.add(r.deepCopy());
                groups.add(State.str(r, "stamp_group_id"));
            }
        }
        o.add("app_stamp_group_relations", groupRelations);
        o.add("app_stamp_groups", select(mState.data.stamp_groups, "id", groups));
        o.add("app_stamp_coordinates", select(mState.data.stamp_coordinates, "stamp_group_id", groups));
        o.add("app_stamps", select(mState.data.stamps, "stamp_group_id", groups));
        o.add("app_stamp_relations", select(mState.data.stamp_relations, "tkid", tkids));
    }

    private static JsonArray select(List<JsonObject> list, String key, Set<String> values) {
        JsonArray a = new JsonArray();
        for (JsonObject item : list) {
            if (values.contains(State.str(item, key))) {
                a.add(item.deepCopy());
            }
        }
        return a;
    }

    // ------------------------------------------------------------------------ cancel

    Reply cancelDistribution(Exchange ex) {
        Handover h = mState.handoverRec(ex.param("session_id"));
        if (h == null || !h.status.equals("pending")) {
            return fail(NO_DATA, "取り消せる受け渡しがありません。");
        }
        h.status = "cancelled";
        return ok(envelope(true, OK, ""));
    }

    // ------------------------------------------------------------------------ distribute

    /** Offers one ticket (tkid) to a friend; answers the session id of the offer. */
    Reply distribute(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        TicketRec t = mState.ticketRec(ex.param("tkid"));
        if (t == null || t.returned || !t.holder.equals(u.tguard_id)) {
            return fail(NO_DATA, "対象のチケットが見つかりません。");
        }
        Handover h = offer(u, List.of(t), "single");
        if (h == null) {
            return fail(PARAMETER_ERROR, "このチケットは受け渡しできません。");
        }
        return ok(distributionBody("受け渡しの準備ができました。", h));
    }

    /**
     * Opens (or reuses) a pending hand-over of these tickets held by the user. Null when a ticket
     * is used, returned or already in another hand-over.
     */
    Handover offer(User u, List<TicketRec> tickets, String kind) {
        if (tickets.isEmpty()) {
            return null;
        }
        Handover existing = mState.pendingHandover(tickets.get(0).tkid);
        List<String> ids = new ArrayList<>();
        for (TicketRec t : tickets) {
            ids.add(t.tkid);
        }
        if (existing != null && existing.kind.equals(kind) && existing.tkids.equals(ids)
                && existing.from_tid.equals(u.tguard_id)) {
            return existing;
        }
        for (TicketRec t : tickets) {
            if (t.consumption_status != 0 || t.returned || mState.pendingHandover(t.tkid) != null
                    || !t.holder.equals(u.tguard_id)) {
                return null;
            }
        }
        Handover h = new Handover();
        h.session_id = mState.newId(kind.equals("group") ? "grp" : "dst");
        h.kind = kind;
        h.from_tid = u.tguard_id;
        h.tkids = ids;
        h.created_at = State.now();
        h.expires_at = h.created_at + mState.data.settings.handover_seconds;
        mState.data.handovers.add(h);
        return h;
    }

    private static JsonObject distributionBody(String message, Handover h) {
        JsonObject o = envelope(true, OK, "");
        JsonObject body = new JsonObject();
        body.addProperty("message", message);
        body.addProperty("sessionId", h.session_id);
        body.addProperty("tkid", h.tkids.isEmpty() ? "" : h.tkids.get(0));
        o.add("body", body);
        return o;
    }

    // ------------------------------------------------------------------------ receive

    Reply receive(Exchange ex, boolean group) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        if (ex.param("session_id").isEmpty()) {
            return fail(PARAMETER_ERROR, "受け取り情報がありません。");
        }
        Handover h = mState.handoverRec(ex.param("session_id"));
        if (h == null || !h.kind.equals(group ? "group" : "single")) {
            return fail(NO_DATA, "受け取れるチケットが見つかりません。");
        }
        if (h.status.equals("received") || h.status.equals("returned")) {
            return fail(NO_DATA, "このチケットはすでに受け取られています。");
        }
        if (h.status.equals("cancelled")) {
            return fail(NO_DATA, "このチケットの受け渡しは取り消されました。");
        }
        if (h.expires_at > 0 && h.expires_at < State.now()) {
            return fail(NO_DATA, "受け取り期限を過ぎています。");
        }
        if (h.from_tid.equals(u.tguard_id)) {
            return fail(PARAMETER_ERROR, "ご自身が送ったチケットは受け取れません。");
        }
        if (group && !u.fc_member && !mState.fcAuthorized.contains(u.tguard_id + "|" + h.session_id)) {
            for (String tkid : h.tkids) {
                TicketRec t = mState.ticketRec(tkid);
                JsonObject c = t == null ? null : mState.concert(t.cid);
                if (c != null && c.has("fc_only") && c.get("fc_only").getAsBoolean()) {
                    return fail(923, "ファンクラブ会員の認証が必要です。");
                }
            }
        }
        for (String tkid : h.tkids) {
            TicketRec t = mState.ticketRec(tkid);
            if (t != null) {
                t.holder = u.tguard_id;
                t.viewed = false;
                t.mirror_status = 0;
            }
        }
        h.status = "received";
        h.to_tid = u.tguard_id;
        return ok(distributionBody("チケットを受け取りました。", h));
    }

    // ------------------------------------------------------------------------ return distribution

    Reply returnDistribution(Exchange ex) {
        String tid = ex.param("tid");
        TicketRec t = mState.ticketRec(ex.param("tkid"));
        if (mState.userByTid(tid) == null || t == null || t.returned || !t.holder.equals(tid)
                || t.applicant.equals(tid)) {
            return fail(NO_DATA, "返却できるチケットがありません。");
        }
        if (t.consumption_status != 0) {
            return fail(PARAMETER_ERROR, "使用済みのチケットは返却できません。");
        }
        t.holder = t.applicant;
        t.mirror_status = 0;
        Handover h = mState.lastHandover(t.tkid);
        if (h != null && h.status.equals("received")) {
            h.status = "returned";
        }
        return ok(envelope(true, OK, ""));
    }

    // ------------------------------------------------------------------------ feed

    Reply feed(Exchange ex) {
        if (mState.activeUser(ex.param("uuid")) == null) {
            return notLoggedIn();
        }
        int offset = Math.max(0, ex.intParam("offset", 0));
        int limit = Math.max(1, ex.intParam("limit", 10));
        String artist = ex.param("artist_id");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject item : mState.data.feed) {
            if (artist.isEmpty() || artist.equals(State.str(item, "artist_id"))) {
                matching.add(item);
            }
        }
        JsonArray items = new JsonArray();
        for (int i = offset; i < matching.size() && i < offset + limit; i++) {
            items.add(matching.get(i).deepCopy());
        }
        JsonObject channel = new JsonObject();
        channel.add("item", items);
        JsonObject rss = new JsonObject();
        rss.add("channel", channel);
        JsonObject body = new JsonObject();
        body.add("rss", rss);
        JsonObject o = envelope(true, OK, "");
        o.add("body", body);
        return ok(o);
    }

    // ------------------------------------------------------------------------ send_logs

    Reply sendLogs(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        JsonObject data;
        try {
            data = JsonParser.parseString(ex.param("data")).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(PARAMETER_ERROR, "data が正しくありません。");
        }
        List<String> resendConsumed = new ArrayList<>();
        if (data.has("consumes") && data.get("consumes").isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray("consumes")) {
                JsonObject c = e.getAsJsonObject();
                String tkid = c.get("tkid").getAsString();
                TicketRec t = mState.ticketRec(tkid);
                LogEntry log = log(u, tkid);
                log.latitude = c.has("latitude") ? c.get("latitude").getAsDouble() : 0;
                log.longitude = c.has("longitude") ? c.get("longitude").getAsDouble() : 0;
                log.manual = c.has("isManualed") && c.get("isManualed").getAsBoolean();
                long consumedAt = c.has("consumed_at") ? c.get("consumed_at").getAsLong() : 0;
                long cancelledAt = c.has("cancelled_at") ? c.get("cancelled_at").getAsLong() : 0;
                if (t == null || t.returned || !t.holder.equals(u.tguard_id)) {
                    log.kind = "rejected";
                } else if (mState.pendingHandover(tkid) != null) {
                    // In a pending hand-over the use cannot be booked yet: the app sends it again.
                    log.kind = "rejected";
                    resendConsumed.add(tkid);
                } else if (cancelledAt > 0) {
                    log.kind = "cancel";
                    log.at = cancelledAt;
                    t.consumption_status = 0;
                    t.consumed_at = 0;
                    mState.data.stamp_relations.removeIf(r -> State.str(r, "tkid").equals(tkid));
                } else {
                    log.kind = "consume";
                    log.at = consumedAt;
                    t.consumption_status = 1;
                    t.consumed_at = consumedAt;
                    addStampRelation(t, consumedAt);
                }
            }
        }
        if (data.has("views") && data.get("views").isJsonArray()) {
            for (JsonElement e : data.getAsJsonArray("views")) {
                JsonObject v = e.getAsJsonObject();
                String tkid = v.get("tkid").getAsString();
                TicketRec t = mState.ticketRec(tkid);
                LogEntry log = log(u, tkid);
                log.at = v.has("viewed_at") ? v.get("viewed_at").getAsLong() : 0;
                boolean visible = t != null && mState.visibleTickets(u).contains(t);
                log.kind = visible ? "view" : "rejected";
                if (visible) {
                    t.viewed = true;
                }
            }
        }
        JsonObject o = envelope(true, OK, "");
        o.addProperty("resend_consumed_tkids", String.join("-", resendConsumed));
        o.addProperty("resend_received_tkids", "");
        return ok(o);
    }

    private LogEntry log(User u, String tkid) {
        LogEntry log = new LogEntry();
        log.uuid = u.uuid;
        log.tkid = tkid;
        mState.receivedLogs.add(log);
        return log;
    }

    /** A used ticket gets the first stamp of its concert's stamp group. */
    private void addStampRelation(TicketRec t, long at) {
        String conf = State.str(mState.concert(t.cid), "configuration_id");
        JsonObject relation = State.find(mState.data.stamp_group_relations, "configuration_id", conf);
        JsonObject stamp = relation == null ? null
                : State.find(mState.data.stamps, "stamp_group_id", State.str(relation, "stamp_group_id"));
        if (stamp == null || State.find(mState.data.stamp_relations, "tkid", t.tkid) != null) {
            return;
        }
        long id = 0;
        for (JsonObject existing : mState.data.stamp_relations) {
            id = Math.max(id, Long.parseLong(State.str(existing, "id")));
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(id + 1));
        r.addProperty("tkid", Long.parseLong(t.tkid));
        r.addProperty("stamp_id", Long.parseLong(State.str(stamp, "id")));
        r.addProperty("created_at", at);
        r.addProperty("updated_at", at);
        r.addProperty("deleted_at", 0);
        mState.data.stamp_relations.add(r);
    }

    // ------------------------------------------------------------------------ model_check

    Reply modelCheck(Exchange ex) {
        JsonObject o = envelope(true, OK, "");
        o.addProperty("support_status", mState.data.settings.unsupported_models.contains(ex.param("model")) ? 1 : 0);
        return ok(o);
    }

    // ------------------------------------------------------------------------ return ticket

    Reply returnTicket(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        TicketRec t = mState.ticketRec(ex.param("tkid"));
        if (t == null || t.returned || !t.holder.equals(u.tguard_id)) {
            return fail(NO_DATA, "返金できるチケットがありません。");
        }
        if (t.consumption_status != 0 || mState.pendingHandover(t.tkid) != null) {
            return fail(PARAMETER_ERROR, "このチケットは返金できません。");
        }
        t.returned = true;
        return ok(envelope(true, OK, ""));
    }

    // ------------------------------------------------------------------------ share cancel

    /** Cancels the pending group transfer that holds this ticket of the user. */
    Reply shareCancel(Exchange ex) {
        String tid = ex.param("user_id");
        int branchNo = ex.intParam("branch_no", -1);
        for (TicketRec t : mState.data.tickets) {
            if (t.holder.equals(tid) && t.order_no.equals(ex.param("order_no")) && t.branch_no == branchNo) {
                Handover h = mState.pendingHandover(t.tkid);
                if (h != null && h.kind.equals("group") && h.from_tid.equals(tid)) {
                    h.status = "cancelled";
                    JsonObject o = envelope(true, OK, "");
                    o.addProperty("user_ticket_id_list", String.join(",", h.tkids));
                    return ok(o);
                }
            }
        }
        return fail(NO_DATA, "取り消せる共有がありません。");
    }

    // ------------------------------------------------------------------------ stampinfo

    Reply stampInfo(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        Set<String> wanted = new LinkedHashSet<>();
        for (String id : ex.param("tkids").split(",")) {
            if (!id.trim().isEmpty()) {
                wanted.add(id.trim());
            }
        }
        Set<String> cids = new LinkedHashSet<>();
        Set<String> tkids = new LinkedHashSet<>();
        for (TicketRec t : mState.visibleTickets(u)) {
            if (wanted.isEmpty() || wanted.contains(t.tkid)) {
                cids.add(t.cid);
                tkids.add(t.tkid);
            }
        }
        JsonObject o = envelope(true, OK, "");
        addStamps(o, cids, tkids);
        return ok(o);
    }

    // ------------------------------------------------------------------------ resale listing

    Reply exhibition(Exchange ex, boolean approve) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        TicketRec t = mState.ticketRec(ex.param("tkid"));
        if (t == null || t.returned || !t.holder.equals(u.tguard_id)) {
            return fail(NO_DATA, "対象のチケットが見つかりません。");
        }
        if (approve) {
            if (t.is_trading != 0) {
                return fail(1001, "このチケットはすでに出品されています。");
            }
            if (t.consumption_status != 0 || mState.pendingHandover(t.tkid) != null) {
                return fail(PARAMETER_ERROR, "このチケットは出品できません。");
            }
            t.is_trading = 1;
            t.is_trade_selected = 1;
        } else {
            if (t.is_trading == 0) {
                return fail(NO_DATA, "出品されていません。");
            }
            t.is_trading = 0;
            t.is_trade_selected = 0;
        }
        JsonObject o = envelope(true, OK, "");
        JsonObject body = new JsonObject();
        body.addProperty("result", true);
        o.add("body", body);
        return ok(o);
    }

    // ------------------------------------------------------------------------ vaccine

    Reply vaccineCertificate(Exchange ex) {
        User u = mState.userByTid(ex.param("tguard_id"));
        if (u == null || !u.logged_in) {
            return notLoggedIn();
        }
        JsonObject o = envelope(true, OK, "");
        if (u.vaccine != null) {
            o.add("vaccinecert", u.vaccine.deepCopy());
        }
        return ok(o);
    }

    // ------------------------------------------------------------------------ face picture

    Reply facePicture(Exchange ex) {
        User u = mState.activeUser(ex.param("uuid"));
        if (u == null) {
            return notLoggedIn();
        }
        State.Face face = u.faces.get(ex.param("fpid"));
        if (face == null) {
            face = u.faces.get("");
        }
        if (face != null && face.code == OK && !face.image.isEmpty()) {
            return Reply.bytes("image/png", Base64.getDecoder().decode(face.image));
        }
        int code = face == null ? 851 : face.code;
        return fail(code, faceMessage(code));
    }

    static String faceMessage(int code) {
        switch (code) {
            case 852: return "顔写真を審査中です。";
            case 853: return "顔写真が承認されませんでした。再登録してください。";
            case 854: return "本人確認書類の提出が必要です。";
            case 855: return "顔写真の確認待ちです。";
            case 856: return "顔写真の登録をお待ちください。";
            case 857: return "IDの提出が必要です。";
            default: return "顔写真が登録されていません。";
        }
    }

    // ------------------------------------------------------------------------ upload image

    /** Multipart upload from a web page: the image becomes the user's face picture. */
    Reply uploadImage(Exchange ex) {
        String uuid = mState.webSessions.get(ex.param("skey"));
        if (uuid == null) {
            uuid = mState.apiSessions.get(ex.cookies.get("PHPSESSID"));
        }
        User u = uuid != null ? mState.activeUser(uuid) : mState.userByTid(ex.param("tid"));
        JsonObject o = new JsonObject();
        JsonObject error = new JsonObject();
        byte[] image = ex.files.get("image_file");
        if (u == null || !u.logged_in) {
            o.addProperty("status", 0);
            error.addProperty("message", "ログインしてください。");
        } else if (image == null || image.length == 0) {
            o.addProperty("status", 0);
            error.addProperty("message", "画像が選択されていません。");
        } else {
            State.Face face = new State.Face();
            face.code = OK;
            face.image = Base64.getEncoder().encodeToString(image);
            u.faces.put(ex.param("fpid"), face);
            o.addProperty("status", 1);
            error.addProperty("message", "");
        }
        o.add("error", error);
        return Reply.json(o);
    }

    // ------------------------------------------------------------------------ version check

    /** Body exactly "2" (forced), "1" (optional) or "0", from the "v" header. */
    Reply versionCheck(Exchange ex) {
        String v = ex.header("v");
        String answer = "0";
        if (!v.isEmpty()) {
            if (compareVersions(v, mState.data.settings.minimum_version) < 0) {
                answer = "2";
            } else if (compareVersions(v, mState.data.settings.latest_version) < 0) {
                answer = "1";
            }
        }
        return Reply.text(answer);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[.\\-]");
        String[] y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
